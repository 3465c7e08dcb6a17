package common;

import android.content.Context;

import logging.Logger;

/**
 * Default handler of uncaught exceptions: logs the crash with the thread's name and hands it on
 * to the handler that was installed before, so the system still ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        this.context = context;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Logger.error("CRASH", String.format("%s crashed in thread \"%s\"", context.getPackageName(), thread.getName()), throwable);
        } catch (Exception ignored) {
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
