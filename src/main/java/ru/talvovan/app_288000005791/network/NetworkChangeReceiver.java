/*
 * Logs every network the connectivity service reports each time this receiver gets a broadcast,
 * followed by the current user's description. On API 21 and later it walks the Network handles and
 * looks up each one's NetworkInfo. On older versions it reads the NetworkInfo array directly.
 * Exceptions are recorded and logged instead of escaping onReceive.
 */
package ru.talvovan.app_288000005791.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import core.CurrentUser;
import common.SystemUtils;

import logging.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			StringBuilder sb=new StringBuilder();
			// The cast gives null when the service is unavailable, and the check below turns that
			// into a marker in the log line instead of a crash.
			final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
			if (connectivityManager!=null) {
				if (SystemUtils.isSdkAtLeast(21)) {
					// 21, 5.0, Lollipop
					Network[] networks = connectivityManager.getAllNetworks();
					if (networks!=null && networks.length>0) {
						for (int i = 0; i < networks.length; i++) {
							NetworkInfo nwi=connectivityManager.getNetworkInfo(networks[i]);
							// Each entry is labelled by its index with no separator between
							// entries, so two networks log as "network 0 : ...network 1 : ...".
							sb.append(String.format("network %s",String.valueOf(i)));
							if (nwi!=null)
								sb.append(String.format(" : %s",nwi.toString()));
							else
								sb.append(" info null");
						}
					} else {
						sb.append("!no AvailableNetworks!");
					}
				} else {
					NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
					if (networkInfo!=null && networkInfo.length>0) {
						for (int i = 0; i < networkInfo.length; i++) {
							NetworkInfo nwi=networkInfo[i];
							if (nwi!=null) {
								// Unlike the newer branch, entries here carry no index, and null
								// entries are dropped without a marker.
								sb.append(String.format(" : %s",nwi.toString()));
							}
						}
					} else {
						sb.append("!no AvailableNetworks!");
					}
				}
			} else {
				sb.append("!no ConnectivityManager!");
			}
			Logger.info("NCR",String.format("%s | %s",sb.toString(), CurrentUser.describe()));
		} catch (Exception e) {
			Logger.recordException(e);
			Logger.error("NCR","NetworkChangeReceiver.onReceive except", e);
		}
	}
}
