package logging;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import app.torvenor.AppSettings;
import common.SystemUtils;
import contacts.ContactItem;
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

    public static void DEBUG(String tag, String message) {
        debug(tag, message);
    }

    /**
     * A step of the app's work, for following it in the log.
     */
    public static void trace(String message) {
        debug("TRACE", message);
    }

    /**
     * A timed step: logs the step with the milliseconds since start (a time this returned
     * before; 0 for the first step) and returns now, e.g. start = trace("OUA.create>", 0L) and
     * later trace("OUA.create<", start).
     */
    public static long trace(String step, long start) {
        long now = System.currentTimeMillis();
        debug("TRACE", start > 0 ? String.format(Locale.ROOT, "%s %d ms", step, now - start) : step);
        return now;
    }

    public static long traceTime(String step, long start) {
        return trace(step, start);
    }

    public static long logTime(String step, long start) {
        return trace(step, start);
    }

    public static long logTiming(String step, long start) {
        return trace(step, start);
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

    /** A field the code needed was not set yet, e.g. a screen's controller before onCreate. */
    public static void logNullField(String field, String where) {
        warning(field, "null at " + where);
    }

    /** The signed-in account's token, as CurrentUser.getToken gives it. */
    public static String getToken() {
        return core.CurrentUser.getToken();
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void WARN(String tag, String message) {
        warn(tag, message);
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

    /** An exception caught and carried on from, logged like the others. */
    public static void exception(Throwable e) {
        recordException(e);
    }

    /** Logs an object's description while debugging, e.g. an element a row shows. */
    public static void d(Object object) {
        debug("D", String.valueOf(object));
    }

    /** Whether the app runs as a server's own client, with rows coloured by the server's items and no menus; never in this app. */
    public static boolean isServerMode() {
        return false;
    }

    /** Logs the server's refusal: the answer's code and the body of its error stream. */
    public static void logErrorResponse(HttpURLConnection connection) {
        try {
            java.io.InputStream error = connection.getErrorStream();
            warn("HTTP", String.format("%d %s", connection.getResponseCode(), error != null ? util.StringUtils.readStream(error) : ""));
        } catch (java.io.IOException e) {
            recordException(e);
        }
    }

    public static void error(Throwable e) {
        recordException(e);
    }

    public static void logError(Throwable e) {
        error(e);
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

    public static void logMissingObject(String part, String call) {
        logMissing(part, call);
    }

    /**
     * An element a screen opens, e.g. "element 2:15 Анна".
     */
    public static void logContact(ContactItem element) {
        if (element != null) {
            logEvent("ELEMENT", String.format("element %s %s", element.getTypeKey(), element.getName()));
        }
    }

    public static void registerElement(ContactItem element) {
        logContact(element);
    }

    public static void trackElement(ContactItem element) {
        logContact(element);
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

    /**
     * A kept reminder time as Unix seconds; 0 (no reminder) stays 0.
     */
    public static long toReminderTime(long storedSeconds) {
        return storedSeconds > 0 ? fromStoredTime((int) storedSeconds) : 0;
    }

    /**
     * A history record's time (attachment_history.changed, Unix milliseconds) as Unix seconds.
     */
    public static long toRecordTime(long recordTime) {
        return recordTime / 1000;
    }

    public static void disconnect(HttpURLConnection connection) {
        closeConnection(connection);
    }

    public static boolean isSdkAtLeast(int api) {
        return SystemUtils.isSdkAtLeast(api);
    }

    public static boolean isApiAtLeast(int api) {
        return SystemUtils.isApiAtLeast(api);
    }

    /**
     * The app's mode, one setting of the app (APP_MODE): "lite" leaves out the channel, files
     * and marks tabs of a user; "ecc" is the mode where the element's files and marks are kept
     * elsewhere (their tabs' icons are left out); "readonly" shows channel posts without
     * highlighting or expanding them. The full app ("") by default.
     */
    private static String getAppMode() {
        return AppSettings.getString(AppSettings.APP_SETTINGS_TYPE, "APP_MODE", "");
    }

    public static boolean isLiteMode() {
        return "lite".equals(getAppMode());
    }

    public static boolean isECCAvailable() {
        return "ecc".equals(getAppMode());
    }

    public static boolean isDisabled() {
        return "readonly".equals(getAppMode());
    }

    /**
     * Whether the app is a debuggable build; the debug-only tools show only then.
     */
    public static boolean isDebugMode() {
        return ApplicationCustom.getAppContext() != null
                && (ApplicationCustom.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Two ints that together name one thing: an element (category, id), a message or a mark
     * (the server's ser and num). The callers read the pair under their own names, so each part
     * is kept under all of them, set together: the first part as catNum, categoryId, ser, userId,
     * type, groupId, first and serId; the second as id, elementId, num, index, itemId, second and
     * numId.
     */
    public static class ElementId {
        public final int catNum;
        public final int categoryId;
        public final int ser;
        public final int userId;
        public final int type;
        public final int groupId;
        public final int first;
        public final int serId;
        public final int id;
        /** The element's id and category (typeId), which a list's row may set on its own. */
        public int elementId;
        public int typeId;
        public final int num;
        public final int index;
        public final int itemId;
        public final int second;
        public final int numId;

        public ElementId(int first, int second) {
            this.catNum = first;
            this.categoryId = first;
            this.ser = first;
            this.userId = first;
            this.type = first;
            this.groupId = first;
            this.first = first;
            this.serId = first;
            this.id = second;
            this.elementId = second;
            this.typeId = first;
            this.num = second;
            this.index = second;
            this.itemId = second;
            this.second = second;
            this.numId = second;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ElementId && ((ElementId) other).first == first && ((ElementId) other).second == second;
        }

        @Override
        public int hashCode() {
            return 31 * first + second;
        }

        /**
         * "first:second", e.g. "2:15".
         */
        @Override
        public String toString() {
            return first + ":" + second;
        }

        /**
         * A set of pairs, e.g. the messages a search found.
         */
        public static class ImageGroup extends HashSet<ElementId> {
            public boolean contains(int first, int second) {
                return contains(new ElementId(first, second));
            }
        }
    }
}
