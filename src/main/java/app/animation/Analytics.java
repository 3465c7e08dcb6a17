package app.animation;

import logging.Logger;

/**
 * Usage events of the app's screens. No analytics service is linked into this build: events go to
 * the app's log under the "ANALYTICS" tag.
 */
public class Analytics {
    private static final String TAG = "ANALYTICS";
    private static String eventTitle = null;
    private static long eventStart = 0;

    public static void onScreenPaused(String screenId) {
        Logger.logEvent(TAG, "screen_paused:" + screenId);
    }

    /**
     * What happened to a tab of the main screen, e.g. "main:all_marks" and "allMarksFragment_resume".
     */
    public static void onTabEvent(String tabName, String event) {
        Logger.logEvent(TAG, "tab:" + tabName + ":" + event);
    }

    /**
     * Starts a timed event, e.g. a request to the server; endEvent logs it with its duration.
     */
    public static synchronized void beginEvent(String title) {
        eventTitle = title;
        eventStart = System.currentTimeMillis();
        Logger.logEvent(TAG, "begin:" + title);
    }

    /**
     * Ends the event that beginEvent started; without one it logs nothing.
     */
    public static synchronized void endEvent() {
        if (eventTitle != null) {
            Logger.logEvent(TAG, String.format("end:%s (%d ms)", eventTitle, System.currentTimeMillis() - eventStart));
            eventTitle = null;
        }
    }

    /** Begins a request's timed event under the session it is made in (beginEvent). */
    public static void begin(String sessionId) {
        beginEvent("request " + sessionId);
    }

    public static void end(String sessionId) {
        endEvent();
    }
}
