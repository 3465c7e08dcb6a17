package app.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;

import app.animation.BaseAsyncTask;
import app.animation.JsonUtils;
import app.animation.MainThreadRunner;
import app.elements.Element;
import app.forum.ChannelSettings;
import contacts.ContactItem;
import core.CurrentUser;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import logging.Logger;
import util.StringUtils;

/**
 * The channels (feeds) of users and elements the app keeps: their posts in the app's database and
 * the account's state of each channel (subscribed, tracking, read up to), brought from the server
 * (GET /forum/posts) and changed on it. Each channel brought is told to the screens with message 3
 * (arg1 its category, obj its element), its unread and important unread posts kept on the element.
 */
public class ChannelsSync {
    public static final int MSG_CHANNEL_CHANGED = 3;
    private static final String TAG = "ChannelsSync";

    /**
     * Brings every channel the app keeps: the ones with posts here and the ones the account is
     * subscribed to. Sync calls this in its round, off the main thread.
     */
    public static void sync(SQLiteDatabase db) throws Exception {
        LinkedHashSet<String> channels = new LinkedHashSet<String>();
        Cursor cursor = db.rawQuery(Queries.Posts.SELECT_CHANNELS, null);
        try {
            while (cursor.moveToNext()) {
                channels.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        channels.addAll(ChannelSettings.getKeptChannels());
        for (String channel : channels) {
            load(db, channel);
        }
    }

    /**
     * Brings one channel ("cat:id"): its posts replace the kept ones, the account's state of it is
     * kept, and the screens are told. Off the main thread.
     */
    public static void load(SQLiteDatabase db, String channel) throws Exception {
        JSONObject answer = request("GET", "/forum/posts?element=" + StringUtils.urlEncode(channel), null);
        JSONArray posts = answer.optJSONArray("posts");
        if (posts == null) {
            throw new IllegalStateException("нет списка сообщений канала");
        }
        int readNum = answer.optInt("read");
        boolean subscribed = answer.optInt("subscribed") == 1;
        boolean tracking = answer.optInt("tracking") == 1;
        int unread = 0;
        int important = 0;
        db.beginTransaction();
        try {
            db.execSQL(Queries.Posts.DELETE_CHANNEL, new Object[]{channel});
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                // The posts of others after the one read up to are unread.
                boolean read = post.optInt("num") <= readNum || post.optInt("ser") == CurrentUser.getUserId();
                if (!read) {
                    unread++;
                    important += post.optInt("important") == 1 ? 1 : 0;
                }
                db.execSQL(Queries.Posts.UPSERT, new Object[]{post.optInt("ser"), post.optInt("num"), post.optInt("root_ser"), post.optInt("root_num"),
                        channel, post.optInt("author"), post.optInt("reposter"), JsonUtils.getString(post, "text", ""), post.optLong("date"),
                        post.optInt("important"), post.optInt("pinned"), read ? 1 : 0, JsonUtils.getString(post, "subject", "")});
                name(post.optInt("author"), JsonUtils.getString(post, "author_name", ""));
                name(post.optInt("reposter"), JsonUtils.getString(post, "reposter_name", ""));
            }
            ContactItem element = elementOf(channel);
            if (element != null) {
                db.execSQL(Queries.Elements.SET_SUBSCRIBED, new Object[]{subscribed ? 1 : 0, element.getCategoryId(), element.getId()});
                db.execSQL(Queries.Elements.SET_TRACKING, new Object[]{tracking ? 1 : 0, element.getCategoryId(), element.getId()});
                db.execSQL(Queries.Elements.SET_UNREAD, new Object[]{unread, important, element.getCategoryId(), element.getId()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        ChannelSettings.keep(channel, subscribed, tracking, readNum);
        ContactItem element = elementOf(channel);
        if (element != null) {
            element.setUnreadCount(Element.UNREAD_POSTS, unread);
            element.setUnreadCount(Element.IMPORTANT_POSTS, important);
            MainThreadRunner.post(MSG_CHANNEL_CHANGED, element.getCategoryId(), 0, element);
        }
    }

    /**
     * Gives a post's author or reposter the name the server sent while the user's own is not known.
     */
    private static void name(int userId, String name) {
        if (userId > 0 && name.length() > 0) {
            ContactItem user = ElementFactory.createContactItem(userId, ContactItem.CATEGORY_USER);
            if (user.getName().length() == 0) {
                user.setName(name);
            }
        }
    }

    /**
     * Brings one channel in the background, e.g. when its feed opens.
     */
    public static void loadInBackground(String channel) {
        send(null, null, channel);
    }

    /**
     * Sends a change of the channel to the server in the background (a form to a path such as
     * /forum/subscribe), then brings the channel as it is now. A refused change is logged and the
     * channel is brought back as the server keeps it.
     */
    public static void send(final String path, final String form, final String channel) {
        new BaseAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (path != null) {
                        request("POST", path, form);
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, String.format("%s %s: %s", path, channel, e.getMessage()));
                }
                try {
                    load(AppDataManager.getDatabase(), channel);
                } catch (Exception e) {
                    Logger.warn(TAG, String.format("load %s: %s", channel, e.getMessage()));
                }
                return null;
            }
        }.execute();
    }

    /**
     * The element of a channel key "cat:id", or null when it is not such a key.
     */
    public static ContactItem elementOf(String channel) {
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(channel != null ? channel : "");
        int category = StringUtils.parseIntOrDefault(tokenizer.nextToken(":"), -1);
        int id = StringUtils.parseIntOrDefault(tokenizer.remaining(), -1);
        return category > 0 && id > 0 ? ElementFactory.createContactItem(id, category) : null;
    }

    /**
     * One request to the server, as {@link Sync#request} sends it.
     */
    public static JSONObject request(String method, String path, String form) throws Exception {
        return Sync.request(method, path, form);
    }
}
