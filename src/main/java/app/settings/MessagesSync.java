package app.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import animation.ConnectionHelper;
import app.animation.JsonUtils;
import app.animation.MainThreadRunner;
import app.animation.PreferencesUtils;
import contacts.ContactItem;
import core.CurrentUser;
import data.Queries;
import logging.Logger;
import tools.UrlSettings;
import util.StringUtils;

/**
 * The conversations' part of Sync: sends the messages written here (kept dirty until the server
 * takes them) and the read marks, then brings each conversation's new and changed messages into
 * the app's database. A conversation that changed is told with message 3 (arg1 2, obj the user).
 */
public class MessagesSync {
    public static final int MSG_CONVERSATION_CHANGED = 3;
    /** Per user id, the number up to which the user's messages were read here and the server is to be told. */
    static final String READ_GROUP = "messages_read_pending";
    /** Conversations opened on this device, fetched even before they hold a message. */
    private static final TreeSet<Integer> openedConversations = new TreeSet<Integer>();
    /** Local ids of the messages whose send request runs. */
    private static final HashSet<Integer> sendingIds = new HashSet<Integer>();

    /**
     * Runs in Sync's background round.
     */
    public static void sync(SQLiteDatabase db) throws Exception {
        TreeSet<Integer> changed = new TreeSet<Integer>();
        sendMessages(db, changed);
        sendReads();
        TreeSet<Integer> users = new TreeSet<Integer>();
        synchronized (openedConversations) {
            users.addAll(openedConversations);
        }
        Cursor cursor = db.rawQuery(Queries.Messages.SELECT_USERS, null);
        try {
            while (cursor.moveToNext()) {
                users.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        for (int userId : users) {
            if (fetch(db, userId)) {
                changed.add(userId);
            }
        }
        for (int userId : changed) {
            MainThreadRunner.post(MSG_CONVERSATION_CHANGED, ContactItem.CATEGORY_USER, userId, new ContactItem(userId, ContactItem.CATEGORY_USER));
        }
    }

    /**
     * The conversation with the user is fetched from now on, messages or not.
     */
    public static void addConversation(int userId) {
        synchronized (openedConversations) {
            openedConversations.add(userId);
        }
    }

    public static boolean isSending(int localId) {
        synchronized (sendingIds) {
            return sendingIds.contains(localId);
        }
    }

    /**
     * The user's messages up to num were read here; the server is told on the next round.
     */
    public static void queueRead(int userId, int num) {
        String key = String.valueOf(userId);
        if (num > StringUtils.parseIntOrDefault(PreferencesUtils.getString(READ_GROUP, key, "0", false), 0)) {
            PreferencesUtils.putString(READ_GROUP, key, String.valueOf(num), true);
        }
    }

    private static void sendMessages(SQLiteDatabase db, TreeSet<Integer> changed) throws Exception {
        Cursor dirty = db.rawQuery(Queries.Messages.SELECT_DIRTY, null);
        try {
            while (dirty.moveToNext()) {
                int localId = dirty.getInt(0);
                synchronized (sendingIds) {
                    sendingIds.add(localId);
                }
                try {
                    String body = "to=" + dirty.getInt(1) + "&text=" + StringUtils.urlEncode(dirty.getString(2)) + "&pending_id=" + (-localId);
                    JSONObject message = JsonUtils.getObject(request("POST", "/messages/send", body), "message", null);
                    if (message == null) {
                        throw new IllegalStateException("нет ответа");
                    }
                    db.execSQL(Queries.Messages.UPDATE_FROM_SERVER, values(message, localId));
                    changed.add(dirty.getInt(1));
                } finally {
                    synchronized (sendingIds) {
                        sendingIds.remove(localId);
                    }
                }
            }
        } finally {
            dirty.close();
        }
    }

    private static void sendReads() throws Exception {
        for (Map.Entry<String, ?> entry : PreferencesUtils.getAll(READ_GROUP).entrySet()) {
            request("POST", "/messages/read", "user_id=" + entry.getKey() + "&num=" + entry.getValue());
            PreferencesUtils.remove(READ_GROUP, entry.getKey(), true);
        }
    }

    /**
     * Takes the conversation's messages from the first own one not read yet (its state may have
     * changed), else after the last one kept; true when one was new or changed.
     */
    private static boolean fetch(SQLiteDatabase db, int userId) throws Exception {
        int after = 0;
        String[] args = {String.valueOf(userId), String.valueOf(CurrentUser.getId())};
        Cursor from = db.rawQuery(Queries.Messages.SELECT_FETCH_FROM, args);
        try {
            if (from.moveToFirst()) {
                after = from.isNull(0) ? from.getInt(1) : from.getInt(0) - 1;
            }
        } finally {
            from.close();
        }
        JSONArray messages = request("GET", "/messages?user_id=" + userId + "&after=" + after, null).optJSONArray("messages");
        if (messages == null) {
            throw new IllegalStateException("нет списка сообщений");
        }
        boolean changed = false;
        for (int i = 0; i < messages.length(); i++) {
            changed |= keep(db, userId, messages.getJSONObject(i));
        }
        return changed;
    }

    /**
     * Keeps the server's message as a new row, or over the row of the same number when it
     * differs.
     */
    private static boolean keep(SQLiteDatabase db, int userId, JSONObject message) {
        Cursor local = db.rawQuery(Queries.Messages.SELECT_BY_NUM, new String[]{String.valueOf(message.optInt("num"))});
        try {
            if (!local.moveToFirst()) {
                Object[] row = values(message, userId);
                // The conversation's user comes first in the insert, the server's fields after it.
                Object[] insert = new Object[row.length];
                insert[0] = userId;
                System.arraycopy(row, 0, insert, 1, row.length - 1);
                db.execSQL(Queries.Messages.INSERT_FROM_SERVER, insert);
                return true;
            }
            Object[] row = values(message, local.getInt(0));
            for (int i = 0; i < row.length - 1; i++) {
                if (!String.valueOf(row[i]).equals(local.getString(i + 1))) {
                    db.execSQL(Queries.Messages.UPDATE_FROM_SERVER, row);
                    return true;
                }
            }
            return false;
        } finally {
            local.close();
        }
    }

    /**
     * The server's fields in the order of UPDATE_FROM_SERVER, the row's id last.
     */
    private static Object[] values(JSONObject message, int id) {
        return new Object[]{message.optInt("ser"), message.optInt("num"), message.optInt("from"), JsonUtils.getString(message, "text", ""),
                message.optLong("date"), message.optInt("delivered"), message.optInt("read"), message.optInt("urgent"),
                message.optInt("important"), message.optInt("system"), message.optInt("blocked"), message.optInt("deleted"),
                JsonUtils.getString(message, "forwarded_from", ""), message.optLong("original_date"), id};
    }

    /**
     * One request to the app's server with the account's credentials; an answer other than 200
     * or with an error throws.
     */
    public static JSONObject request(String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(UrlSettings.withBase(path)).openConnection();
        try {
            ConnectionHelper.configure(connection);
            connection.setRequestMethod(method);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("код ответа " + connection.getResponseCode());
            }
            JSONObject answer = new JSONObject(StringUtils.readStream(connection.getInputStream()));
            String serverError = JsonUtils.getString(answer, "error", "");
            if (serverError.length() > 0) {
                throw new IllegalStateException(serverError);
            }
            return answer;
        } finally {
            Logger.closeConnection(connection);
        }
    }
}
