package common;

import android.os.Build;

import java.util.TimeZone;

import logging.Logger;

/**
 * Checks of the running system and the debug log.
 */
public class SystemUtils {

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static boolean isApiAtLeast(int api) {
        return isSdkAtLeast(api);
    }

    public static void debugLog(String tag, String message) {
        Logger.debug(tag, message);
    }

    /**
     * Reads the system time zone again, so times shown after a return to a screen follow a zone
     * the user changed meanwhile (the JVM otherwise keeps the zone it read first).
     */
    public static void refresh() {
        TimeZone.setDefault(null);
    }
}
