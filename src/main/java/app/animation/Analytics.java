package app.animation;

import logging.Logger;

/**
 * Usage events of the app's screens. No analytics service is linked into this build: events go to
 * the app's log under the "ANALYTICS" tag.
 */
public class Analytics {
    private static final String TAG = "ANALYTICS";

    public static void onScreenPaused(String screenId) {
        Logger.logEvent(TAG, "screen_paused:" + screenId);
    }
}
