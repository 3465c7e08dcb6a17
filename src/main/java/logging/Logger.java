package logging;

import android.util.Log;

import java.net.HttpURLConnection;

/**
 * The app's log: every part writes through here to the system log under its own tag. Several
 * names stand for one level; each has one body and the others delegate to it.
 */
public class Logger {
    private static final String EVENT_TAG = "EVENT";
    private static final String EXCEPTION_TAG = "EXCEPTION";

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logMessage(String tag, String message) {
        info(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        warning(tag, message);
    }

    public static void w(String tag, String message) {
        warning(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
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
            Log.e(EXCEPTION_TAG, String.valueOf(e.getMessage()), e);
        }
    }

    public static void logException(Throwable e) {
        recordException(e);
    }

    public static void error(Throwable e) {
        recordException(e);
    }

    public static void logEvent(String tag, String event) {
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
}
