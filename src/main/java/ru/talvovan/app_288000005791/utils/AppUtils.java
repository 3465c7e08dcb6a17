package ru.talvovan.app_288000005791.utils;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import animation.ConnectionHelper;
import app.animation.BaseAsyncTask;
import app.animation.JsonUtils;
import app.animation.MainThreadRunner;
import app.contacts.UserProfile;
import contacts.ContactItem;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.DialogActivity;
import tools.UrlSettings;
import util.StringUtils;

/**
 * The account's blacklist, kept on the server: the ids of the blocked users as the server last
 * answered, and the requests that change it. Each answer replaces the list and tells the screens
 * with message 153. Also what the app knows of a newer version of itself: whether there is one,
 * and whether the update is important or optional; nothing is known until the app hears of a new
 * version.
 */
public class AppUtils {
    public static final int MSG_BLACKLIST_CHANGED = 153;

    /** Ids of the blocked users, in the order they were blocked. */
    public static List<Integer> blacklist = new ArrayList<Integer>();

    /**
     * 1 when the user is blocked, else 0.
     */
    public static int blacklistCount(int userId) {
        return blacklist.contains(userId) ? 1 : 0;
    }

    public static int getBlacklistState(int userId) {
        return blacklistCount(userId);
    }

    public static boolean isBlacklisted(int userId) {
        return blacklistCount(userId) > 0;
    }

    /**
     * Asks the server for the list again.
     */
    public static void loadBlacklist() {
        new BlacklistTask("GET", "/user/blacklist").execute();
    }

    public static void setBlacklisted(int userId, boolean blocked) {
        new BlacklistTask("POST", (blocked ? "/user/blacklist/add?user_id=" : "/user/blacklist/remove?user_id=") + userId).execute();
    }

    public static void setBlacklistState(int userId, boolean blocked) {
        setBlacklisted(userId, blocked);
    }

    public static void clearBlacklist() {
        new BlacklistTask("POST", "/user/blacklist/clear").execute();
    }

    /**
     * Complains to the server about a user, after the user confirms when confirm is set; source
     * names the place the complaint came from, e.g. "ms_user". The answer is shown in a toast.
     */
    public static void showComplaint(BaseActivity activity, ContactItem user, boolean confirm, Object message, String source) {
        openComplaint(activity, user, confirm, message, source);
    }

    public static void openComplaint(final BaseActivity activity, final ContactItem user, boolean confirm, final Object message, final String source) {
        if (!confirm) {
            new ComplaintTask(activity, user, source).execute();
            return;
        }
        DialogActivity.showDialog(activity, new ConfirmDialog("Жалоба", "Пожаловаться на пользователя?", 2, -1), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onResult(ConfirmDialog dialog, int result) {
                if (result == 2) {
                    new ComplaintTask(activity, user, source).execute();
                }
            }
        }, false);
    }

    /**
     * The server's answer, or null when there is none.
     */
    private static JSONObject request(String method, String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(UrlSettings.withBase(path)).openConnection();
            ConnectionHelper.configure(connection);
            connection.setRequestMethod(method);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warning("AU", String.format("%s %s answered %d", method, path, connection.getResponseCode()));
                return null;
            }
            return new JSONObject(StringUtils.readStream(connection.getInputStream()));
        } catch (Exception e) {
            Logger.recordException(e);
            return null;
        } finally {
            Logger.closeConnection(connection);
        }
    }

    private static class BlacklistTask extends BaseAsyncTask {
        private final String method;
        private final String path;
        private ArrayList<Integer> ids = null;

        BlacklistTask(String method, String path) {
            this.method = method;
            this.path = path;
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject answer = request(method, path);
            JSONArray users = answer != null ? answer.optJSONArray("users") : null;
            if (users == null) {
                Logger.warning("AU", String.format("blacklist %s: %s", path, answer != null ? JsonUtils.getString(answer, "error", "") : "no answer"));
                return null;
            }
            ids = new ArrayList<Integer>();
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                if (user != null && user.optInt("id", 0) > 0) {
                    ids.add(user.optInt("id"));
                    ElementFactory.createContactItem(user.optInt("id"), ContactItem.CATEGORY_USER).setName(JsonUtils.getString(user, "name", ""));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (ids != null) {
                blacklist = ids;
                MainThreadRunner.post(MSG_BLACKLIST_CHANGED, 0, 0, null);
            }
        }
    }

    private static class ComplaintTask extends BaseAsyncTask {
        private final BaseActivity activity;
        private final ContactItem user;
        private final String source;
        private JSONObject answer = null;

        ComplaintTask(BaseActivity activity, ContactItem user, String source) {
            this.activity = activity;
            this.user = user;
            this.source = source;
        }

        @Override
        public boolean isActivityValid() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            answer = request("POST", "/user/complaint?user_id=" + user.getId() + "&source=" + StringUtils.urlEncode(StringUtils.orDefault(source, "")));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isActivityValid()) {
                boolean accepted = answer != null && JsonUtils.getString(answer, "error", "").length() == 0;
                Toast.makeText(activity, accepted ? "Жалоба отправлена" : "Не удалось отправить жалобу", Toast.LENGTH_LONG).show();
            }
        }
    }

    static boolean newVersion = false;
    static boolean important = false;
    static boolean optional = false;

    public static boolean hasNewVersion() {
        return newVersion;
    }

    public static boolean isNewVersionImportant() {
        return newVersion && important;
    }

    public static boolean isNewVersionOptional() {
        return newVersion && optional;
    }
}
