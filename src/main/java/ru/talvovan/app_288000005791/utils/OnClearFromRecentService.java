/*
 * Logs the lifecycle of a started service and stops it when the app's task is removed from
 * recents. onStartCommand returns START_NOT_STICKY, so the system does not recreate the service
 * after killing it. onTaskRemoved calls stopSelf, which leads to onDestroy logging that the app
 * was destroyed.
 */
package ru.talvovan.app_288000005791.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import logging.Logger;

public class OnClearFromRecentService extends Service {

    private static final String TAG = "ClearFromRecentService";
    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info( TAG, "Service Started" );
        Logger.logEvent("service started");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info( TAG, "Service Destroyed" );
        Logger.warning( TAG, "application destroyed" );
        Logger.logEvent("app destroyed");
    }

    /**
     * Android calls this when the user removes one of this app's tasks while the service runs.
     * Exceptions from logging or stopSelf are logged, not propagated.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            Logger.verbose( TAG, "END" );
            Logger.warning( TAG, "application removed" );
            Logger.logEvent("app removed");
            stopSelf();
        }
        catch( Exception e )
        {
            Logger.logException(e);
            Logger.logError( TAG, "OnClearFromRecentService.onTaskRemoved except", e);
        }
    }
}
