/*
 * Passes each broadcast it gets on to AfterDeviceBootService, keeping the broadcast's action on
 * the service intent.
 */
package ru.talvovan.app_288000005791.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;

/**
 * Hands the device's start (boot completed, reboot) on to AfterDeviceBootService.
 */
public class AfterDeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A failure to start the service is recorded rather than thrown out of the receiver.
        try {
            context.startService(new Intent(context, AfterDeviceBootService.class).setAction(intent.getAction()));
        } catch (Exception e) {
            Logger.recordException(e);
        }
    }
}
