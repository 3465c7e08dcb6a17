package app.animation;

import android.content.ContentValues;
import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import animation.ConnectionHelper;
import app.settings.Sync;
import contacts.ContactItem;
import data.AppDataManager;
import logging.Logger;
import tools.UrlSettings;
import util.StringUtils;

/**
 * What the app's services do with what reaches them: a push becomes a kept notification that is
 * posted and shown on the notifications screen; the push token is kept and sent to the server;
 * the services note when they ran.
 */
public class ServiceLauncher {
    private static final String PUSH_PREFS = "Push_Prefs_File";
    private static final String SERVICES_PREFS = "Services_Prefs_File";
    /** Message to the screens: the kept notifications changed (the contacts tab's strip reads 78). */
    public static final int MSG_NOTIFICATIONS_CHANGED = 78;

    /**
     * Keeps a push as a notification of the type its data names ("type", 4 when absent), with
     * the title and body of its notification part or of its data, "important" and
     * "needs_response" ("1" or "true") and the "element" it is about; posts it and tells the
     * screens. A push about a message or a post starts a Sync round that brings it.
     */
    public static ContactItem.TalvovanNotificationItem handlePushData(Map<String, String> data, Context context) {
        ContentValues values = new ContentValues();
        values.put("type", StringUtils.parseIntOrDefault(data.get("type"), 4));
        values.put("tag", StringUtils.orDefault(data.get("notificationTagValue"), ""));
        values.put("title", StringUtils.orDefault(data.get("notificationTitleValue"), StringUtils.orDefault(data.get("title"), "")));
        values.put("body", StringUtils.orDefault(data.get("notificationBodyValue"), StringUtils.orDefault(data.get("body"), "")));
        values.put("element", StringUtils.orDefault(data.get("element"), ""));
        values.put("important", isSet(data.get("important")) ? 1 : 0);
        values.put("needs_response", isSet(data.get("needs_response")) ? 1 : 0);
        values.put("created", System.currentTimeMillis());
        long id = AppDataManager.getDatabase().insert("notifications", null, values);
        Logger.logEvent("PUSH", String.format("kept notification %d of type %s", id, values.get("type")));

        ContactItem.TalvovanNotificationItem item = new ContactItem.TalvovanNotificationItem((int) id);
        item.type = values.getAsInteger("type");
        item.tag = values.getAsString("tag");
        item.title = values.getAsString("title");
        item.body = values.getAsString("body");
        item.element = values.getAsString("element");
        item.important = values.getAsInteger("important") == 1;
        item.needsResponse = values.getAsInteger("needs_response") == 1;
        item.created = values.getAsLong("created");
        NotificationHelper.getInstance().showNotification(item.type, item);
        MainThreadRunner.post(MSG_NOTIFICATIONS_CHANGED, 0, 0, null);
        if (item.type == NotificationHelper.TYPE_MESSAGES || item.type == NotificationHelper.TYPE_POSTS) {
            Sync.start();
        }
        return item;
    }

    private static boolean isSet(String flag) {
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }

    public static void saveToken(String token) {
        PreferencesUtils.putString(PUSH_PREFS, "token", token, true);
    }

    public static String getToken() {
        return PreferencesUtils.getString(PUSH_PREFS, "token", "", false);
    }

    /**
     * Sends the kept token to the server for the signed-in account, off the main thread; reason
     * says what asked for it, for the log.
     */
    public static void requestToken(Context context, final String reason) {
        final String token = getToken();
        new BaseAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(UrlSettings.withBase("/user/push_token?token=" + StringUtils.urlEncode(token))).openConnection();
                    ConnectionHelper.configure(connection);
                    connection.setRequestMethod("POST");
                    Logger.info("PUSH", String.format("token sent for %s: %d", reason, connection.getResponseCode()));
                } catch (Exception e) {
                    Logger.recordException(e);
                } finally {
                    Logger.closeConnection(connection);
                }
                return null;
            }
        }.execute();
    }

    public static void clearPushToken(Context context) {
        saveToken("");
    }

    /**
     * Notes a service's state, e.g. that the boot service ran, and when.
     */
    public static void setServiceState(Context context, String service, boolean running, boolean commit) {
        PreferencesUtils.setBoolean(SERVICES_PREFS, service, running, commit);
        PreferencesUtils.putString(SERVICES_PREFS, service + "_time", String.valueOf(System.currentTimeMillis()), commit);
    }
}
