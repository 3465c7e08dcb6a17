package common;

import android.content.Context;
import android.content.Intent;

import logging.Logger;
import ru.talvovan.app_288000005791.utils.OnClearFromRecentService;

/**
 * Last steps of the app's start: starts the service that notices when the app's task is
 * removed from recents.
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
    }
}
