package logging;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import common.SystemUtils;
import ru.talvovan.app_288000005791.ApplicationCustom;

/**
 * The app's log: every part writes through here to the system log under its own tag, and the
 * last lines are kept for a report (LogSender). Several names stand for one level; each has one
 * body and the others delegate to it.
 */
public class Logger {
    private static final String EVENT_TAG = "EVENT";
    private static final String EXCEPTION_TAG = "EXCEPTION";
    private static final int KEPT_LINES = 500;
    private static final long STORED_TIME_BASE = 1262304000L;
    private static final ArrayDeque<String> recentLines = new ArrayDeque<String>();

    /**
     * Keeps a line for the report, e.g. "12:30:05.120 W RUA: empty server response".
     */
    private static void keep(String level, String tag, String message) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        synchronized (recentLines) {
            if (recentLines.size() == KEPT_LINES) {
                recentLines.removeFirst();
            }
            recentLines.addLast(String.format("%s %s %s: %s", time, level, tag, message));
        }
    }

    /**
     * The kept lines, oldest first, one a line.
     */
    public static String getRecentLog() {
        synchronized (recentLines) {
            return String.join("\n", recentLines);
        }
    }

    public static void debug(String tag, String message) {
        keep("D", tag, message);
        Log.d(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        keep("I", tag, message);
        Log.i(tag, String.valueOf(message));
    }

    /**
     * A step of the app's work, for following it in the log.
     */
    public static void trace(String message) {
        debug("TRACE", message);
    }

    public static void logMessage(String tag, String message) {
        info(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message) {
        keep("W", tag, message);
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        warning(tag, message);
    }

    public static void w(String tag, String message) {
        warning(tag, message);
    }

    public static void log(String tag, String message) {
        warning(tag, message);
    }

    public static void error(String tag, String message) {
        keep("E", tag, message);
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable e) {
        keep("E", tag, message + " " + e);
        Log.e(tag, String.valueOf(message), e);
    }

    public static void logError(String tag, String message, Throwable e) {
        error(tag, message, e);
    }

    /**
     * Records a caught exception with its stack trace; a null exception is ignored.
     */
    public static void recordException(Throwable e) {
        if (e != null) {
            keep("E", EXCEPTION_TAG, String.valueOf(e));
            Log.e(EXCEPTION_TAG, String.valueOf(e.getMessage()), e);
        }
    }

    public static void logException(Throwable e) {
        recordException(e);
    }

    public static void error(Throwable e) {
        recordException(e);
    }

    public static void log(Throwable e) {
        recordException(e);
    }

    /**
     * A part of a screen that was not there when the screen called it, e.g. its controller.
     */
    public static void logMissing(String part, String call) {
        warning("MISSING", String.format("%s missing for %s", part, call));
    }

    public static void logEvent(String tag, String event) {
        keep("I", tag, event);
        Log.i(tag, String.valueOf(event));
    }

    public static void logEvent(String event) {
        logEvent(EVENT_TAG, event);
    }

    /**
     * Closes a connection that ends with an error; null is ignored.
     */
    public static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Reminder times are kept as seconds since 1 January 2010 (Unix 1262304000): Unix 1262304060
     * is kept as 60.
     */
    public static long toStoredTime(int unixSeconds) {
        return unixSeconds - STORED_TIME_BASE;
    }

    public static long fromStoredTime(int storedSeconds) {
        return storedSeconds + STORED_TIME_BASE;
    }

    public static boolean isSdkAtLeast(int api) {
        return SystemUtils.isSdkAtLeast(api);
    }

    public static boolean isApiAtLeast(int api) {
        return SystemUtils.isApiAtLeast(api);
    }

    /**
     * Whether the app is a debuggable build; the debug-only tools show only then.
     */
    public static boolean isDebugMode() {
        return ApplicationCustom.getAppContext() != null
                && (ApplicationCustom.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
