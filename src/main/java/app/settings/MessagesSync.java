package app.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import app.animation.JsonUtils;
import app.animation.MainThreadRunner;
import app.animation.PreferencesUtils;
import app.elements.Element;
import contacts.ContactItem;
import core.CurrentUser;
import elements.ElementFactory;
import data.Queries;
import logging.Logger;
import util.StringUtils;

/**
 * The conversations' part of Sync: sends the messages written here (sending until the server
 * takes them) and the read marks, then brings each conversation's new and changed messages into
 * the app's database: those opened here or kept, and those the server has news in (GET
 * /messages/news), with who wrote them when the app keeps nothing of them yet (GET /user/info).
 * A conversation that changed is told with message 3 (arg1 2, obj the user).
 */
public class MessagesSync {
    public static final int MSG_CONVERSATION_CHANGED = 3;
    /** Per user id, the number up to which the user's messages were read here and the server is to be told. */
    static final String READ_GROUP = "messages_read_pending";
    private static final String PENDING_GROUP = "messages_pending_ids";
    /** Conversations opened on this device, fetched even before they hold a message. */
    private static final TreeSet<Integer> openedConversations = new TreeSet<Integer>();
    /** Pending ids of the messages whose send request runs. */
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
        Cursor cursor = db.rawQuery(Queries.Messages.SELECT_PEERS, null);
        try {
            while (cursor.moveToNext()) {
                users.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        JSONArray news = request("GET", "/messages/news", null).optJSONArray("users");
        for (int i = 0; news != null && i < news.length(); i++) {
            users.add(news.getInt(i));
        }
        for (int userId : users) {
            // A writer the app keeps nothing of yet is asked about, so the messages tab names them.
            if (firstInt(db, Queries.Users.SELECT_ONE, String.valueOf(userId)) < 0) {
                DirectorySync.fetch(db, ContactItem.CATEGORY_USER, userId, new HashSet<String>());
            }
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

    public static boolean isSending(int pendingId) {
        synchronized (sendingIds) {
            return sendingIds.contains(pendingId);
        }
    }

    /**
     * The id a message written here is known by until the server numbers it: negative, one
     * below the last one given.
     */
    public static synchronized int nextPendingId() {
        int id = PreferencesUtils.getInt(PENDING_GROUP, "last", 0, false) - 1;
        PreferencesUtils.putInt(PENDING_GROUP, "last", id, true);
        return id;
    }

    /**
     * The user's messages up to num were read here; the server is told on the next round.
     */
    public static synchronized void queueRead(int userId, int num) {
        String key = String.valueOf(userId);
        if (num > StringUtils.parseIntOrDefault(PreferencesUtils.getString(READ_GROUP, key, "0", false), 0)) {
            PreferencesUtils.putString(READ_GROUP, key, String.valueOf(num), true);
        }
    }

    private static void sendMessages(SQLiteDatabase db, TreeSet<Integer> changed) throws Exception {
        Cursor pending = db.rawQuery(Queries.Messages.SELECT_PENDING, null);
        try {
            while (pending.moveToNext()) {
                int pendingId = pending.getInt(3);
                synchronized (sendingIds) {
                    sendingIds.add(pendingId);
                }
                try {
                    String body = "to=" + pending.getInt(4) + "&text=" + StringUtils.urlEncode(pending.getString(6)) + "&pending_id=" + pendingId;
                    JSONObject message = JsonUtils.getObject(request("POST", "/messages/send", body), "message", null);
                    if (message == null) {
                        throw new IllegalStateException("нет ответа");
                    }
                    db.execSQL(Queries.Messages.SENT, new Object[]{message.optInt("ser"), message.optInt("num"), message.optLong("date"), pendingId});
                    changed.add(pending.getInt(4));
                } finally {
                    synchronized (sendingIds) {
                        sendingIds.remove(pendingId);
                    }
                }
            }
        } finally {
            pending.close();
        }
    }

    private static void sendReads() throws Exception {
        for (Map.Entry<String, ?> entry : PreferencesUtils.getAll(READ_GROUP).entrySet()) {
            String sent = String.valueOf(entry.getValue());
            request("POST", "/messages/read", "user_id=" + entry.getKey() + "&num=" + sent);
            synchronized (MessagesSync.class) {
                if (sent.equals(PreferencesUtils.getString(READ_GROUP, entry.getKey(), "", false))) {
                    PreferencesUtils.remove(READ_GROUP, entry.getKey(), true);
                }
            }
        }
    }

    /**
     * Takes the conversation's messages from the first own one not read yet (its state may have
     * changed), else after the last one kept; true when one was new or changed. The user's unread
     * messages are counted anew.
     */
    private static boolean fetch(SQLiteDatabase db, int userId) throws Exception {
        int after = firstInt(db, Queries.Messages.SELECT_FIRST_UNREAD_OWN, String.valueOf(userId), String.valueOf(CurrentUser.getId())) - 1;
        if (after < 0) {
            after = Math.max(firstInt(db, Queries.Messages.SELECT_LAST_NUM, String.valueOf(userId)), 0);
        }
        JSONArray messages = request("GET", "/messages?user_id=" + userId + "&after=" + after, null).optJSONArray("messages");
        if (messages == null) {
            throw new IllegalStateException("нет списка сообщений");
        }
        boolean changed = false;
        for (int i = 0; i < messages.length(); i++) {
            changed |= keep(db, userId, messages.getJSONObject(i));
        }
        countUnread(db, userId);
        return changed;
    }

    /**
     * The user's messages not read here, kept on the user for the badges.
     */
    public static void countUnread(SQLiteDatabase db, int userId) {
        int unread = Math.max(firstInt(db, Queries.Messages.COUNT_UNREAD, String.valueOf(userId)), 0);
        db.execSQL(Queries.Users.SET_UNREAD, new Object[]{unread, userId});
        ElementFactory.createContactItem(userId, ContactItem.CATEGORY_USER).setUnreadCount(Element.UNREAD_MESSAGES, unread);
    }

    /**
     * The first column of the first row, -1 for none or NULL.
     */
    private static int firstInt(SQLiteDatabase db, String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps the server's message as a new row, or over the kept one of the same pair when it
     * differs.
     */
    private static boolean keep(SQLiteDatabase db, int userId, JSONObject message) {
        Object[] values = {JsonUtils.getString(message, "text", ""), message.optLong("date"), message.optInt("delivered"), message.optInt("read"),
                message.optInt("urgent"), message.optInt("important"), message.optInt("system"), message.optInt("blocked"),
                message.optInt("deleted"), message.optInt("forwarded_from"), message.optLong("original_date")};
        Cursor local = db.rawQuery(Queries.Messages.SELECT_BY_PAIR, new String[]{String.valueOf(message.optInt("ser")), String.valueOf(message.optInt("num"))});
        try {
            if (!local.moveToFirst()) {
                Object[] row = new Object[17];
                row[0] = message.optInt("ser");
                row[1] = message.optInt("num");
                row[2] = 0;
                row[3] = userId;
                row[4] = message.optInt("from");
                System.arraycopy(values, 0, row, 5, values.length);
                row[16] = 0;
                db.execSQL(Queries.Messages.INSERT, row);
                return true;
            }
            // The kept columns from text (6) on are in the order of the values.
            for (int i = 0; i < values.length; i++) {
                if (!String.valueOf(values[i]).equals(local.getString(6 + i))) {
                    Object[] row = java.util.Arrays.copyOf(values, values.length + 2);
                    row[values.length] = message.optInt("ser");
                    row[values.length + 1] = message.optInt("num");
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
     * One request to the server, as {@link Sync#request} sends it.
     */
    public static JSONObject request(String method, String path, String form) throws Exception {
        return Sync.request(method, path, form);
    }
}
