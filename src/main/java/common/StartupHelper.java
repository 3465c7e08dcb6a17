package common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import logging.Logger;
import ru.talvovan.app_288000005791.network.NetworkChangeReceiver;
import ru.talvovan.app_288000005791.utils.OnClearFromRecentService;

/**
 * Last steps of the app's start: starts the service that notices when the app's task is
 * removed from recents, and listens to network changes (Android delivers them only to receivers
 * registered while the app runs).
 */
public class StartupHelper {

    public static void init(Context context) {
        try {
            context.startService(new Intent(context, OnClearFromRecentService.class));
        } catch (Exception e) {
            // A start while the app is not in front is refused from Android 8 on.
            Logger.recordException(e);
            Logger.warning("STARTUP", "OnClearFromRecentService not started: " + e.getMessage());
        }
        ContextCompat.registerReceiver(context, new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
