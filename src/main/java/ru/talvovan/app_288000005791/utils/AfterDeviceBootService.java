/*
 * Service that acts only when started by a boot-completed or reboot intent. It then marks its own
 * state through ServiceLauncher and, if the load-with-device preference is on, shows notification
 * 6. Any other action is only logged, and exceptions are recorded rather than thrown; the return
 * value is Service's default.
 */
package ru.talvovan.app_288000005791.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import common.SystemUtils;

import util.StringUtils;

import app.animation.NotificationHelper;
import app.animation.ServiceLauncher;
import logging.Logger;
import app.animation.PreferencesUtils;

public class AfterDeviceBootService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info("BOOT","AfterDeviceBootService destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A null intent gives a null action, which takes the logging-only branch below.
			String action = intent!=null ? intent.getAction() : null;
			if (action!=null && (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.REBOOT"))) {
				Logger.info("BOOT", "AfterDeviceBootService Started ");

				Logger.trace("adbs after device boot run");
				ServiceLauncher.setServiceState(this, "service.afterDeviceBootService",true, true);
				// The flag is read from the app settings file with a default of false, so a
				// missing key shows no notification.
				if (PreferencesUtils.getBoolean("App_Settings_Prefs_File", "load_with_device_ini_param", false, true)) {
					SystemUtils.debugLog("BOOT","create notification from service");
					NotificationHelper.getInstance().showNotification(6, null);
				}
			} else {
				Logger.info("BOOT","AfterDeviceBootService not started action=" + StringUtils.ifNull(action,"null"));
			}

		} catch (Exception e) {
			Logger.recordException(e);
			Logger.error("BOOT","AfterDeviceBootService.onStartCommand except", e);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
