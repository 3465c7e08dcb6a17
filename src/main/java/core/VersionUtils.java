package core;

import logging.Logger;

/**
 * The Android version the app runs on, and server URLs made ready to call.
 */
public class VersionUtils {

    /** Whether the device runs at least this API level (Logger.isSdkAtLeast). */
    public static boolean isAtLeast(int api) {
        return Logger.isSdkAtLeast(api);
    }

    /** A server URL ready to call (CoreUtils.prepareUrl). */
    public static String prepareUrl(String url) {
        return CoreUtils.prepareUrl(url);
    }
}
