package core;

import app.animation.AppState;
import logging.Logger;
import ru.talvovan.app_288000005791.ApplicationCustom;

/**
 * Watches the app as a whole: started once per process, active while one of its screens is
 * shown, and told when it returns from the background.
 */
public class AppMonitor {
    private static long startedAt = 0;
    private static int foregroundReturns = 0;

    public static void init() {
        startedAt = System.currentTimeMillis();
        foregroundReturns = 0;
        Logger.logMessage("APPMON", "app monitor started");
    }

    public static boolean isActive() {
        return startedAt > 0 && ApplicationCustom.isAnyActivityStarted();
    }

    /**
     * A return from the background: the stored state is read again, since a push or a boot
     * service may have changed it while no screen was shown.
     */
    public static void onForeground() {
        foregroundReturns++;
        AppState.refresh();
        Logger.logEvent(String.format("app back in foreground (%d)", foregroundReturns));
    }

    public static void logMissingController(String controller, String call) {
        Logger.logMissing(controller, call);
    }
}
