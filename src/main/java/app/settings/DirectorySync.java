package app.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

import app.animation.BaseAsyncTask;
import app.animation.JsonUtils;
import app.animation.LoginState;
import app.animation.MainThreadRunner;
import app.animation.PreferencesUtils;
import app.contacts.UserProfile;
import app.user.ServiceEvents;
import contacts.ContactItem;
import contacts.ContactSource;
import core.CurrentUser;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import logging.Logger;
import util.StringUtils;

/**
 * Brings who the account's contacts are from the server into the app's database and the
 * elements ElementFactory hands out: the account's groups of contacts and its own id (GET
 * /contacts; an account registered in the app is kept with id 0 until then), the users
 * in them and the account itself (GET /user/info), their departments and organizations and the
 * organizations and communities groups stand for (GET /element/info). The screens are told with message 63 when the groups changed and message 3
 * (arg1 the category, obj the element) when what is kept of an element did.
 */
public class DirectorySync {
    public static final int MSG_CONTACTS_CHANGED = 63;
    /** The keys of the elements fetchLater is asking the server about. */
    private static final HashSet<String> pending = new HashSet<String>();

    /**
     * One round, run by Sync in the background: the groups, then the account and each user in
     * them, with their departments and organizations.
     */
    public static void sync(SQLiteDatabase db) throws Exception {
        JSONObject answer = Sync.request("GET", "/contacts", null);
        JSONArray groups = answer.optJSONArray("groups");
        if (groups == null) {
            throw new IllegalStateException("нет списка контактов");
        }
        if (CurrentUser.getUserId() == 0 && answer.optInt("user_id") > 0) {
            PreferencesUtils.putInt(LoginState.PREFS_FILE, "user_id", answer.optInt("user_id"), true);
        }
        LinkedHashSet<Integer> users = new LinkedHashSet<Integer>();
        if (CurrentUser.getUserId() > 0) {
            users.add(CurrentUser.getUserId());
        }
        users.addAll(keepGroups(db, groups));
        HashSet<String> fetched = new HashSet<String>();
        for (int id : users) {
            fetch(db, ContactItem.CATEGORY_USER, id, fetched);
        }
        // The organizations and communities that groups stand for, which their menus name.
        for (int i = 0; i < groups.length(); i++) {
            Logger.ElementId element = ContactItem.parseElementId(JsonUtils.getString(groups.getJSONObject(i), "element", ""));
            if (element.id >= 0) {
                fetch(db, element.catNum, element.id, fetched);
            }
        }
    }

    /**
     * Asks the server about one user or element in the background, keeps what it says and
     * applies it to the element; nothing when a request for it is under way.
     */
    public static void fetchLater(final int categoryId, final int id) {
        final String key = ContactItem.formatElementId(categoryId, id);
        synchronized (pending) {
            if (!pending.add(key)) {
                return;
            }
        }
        new BaseAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    fetch(AppDataManager.getDatabase(), categoryId, id, new HashSet<String>());
                } catch (Exception e) {
                    Logger.recordException(e);
                } finally {
                    synchronized (pending) {
                        pending.remove(key);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Asks the server about the user (category 2) or element, keeps its answer and applies it to
     * the element, telling the screens when it changed; a user's department and organization
     * follow, each element once per round (fetched holds the keys asked for).
     *
     * @throws IllegalStateException with the server's error, e.g. "not found"
     */
    static void fetch(SQLiteDatabase db, int categoryId, int id, HashSet<String> fetched) throws Exception {
        String key = ContactItem.formatElementId(categoryId, id);
        if (!fetched.add(key)) {
            return;
        }
        boolean user = categoryId == ContactItem.CATEGORY_USER;
        JSONObject answer = Sync.request("GET", user ? "/user/info?id=" + id : "/element/info?element=" + StringUtils.urlEncode(key), null);
        JSONObject info = JsonUtils.getObject(answer, user ? "user" : "element", null);
        if (info == null) {
            throw new IllegalStateException("нет ответа");
        }
        String[] kept = keptRow(db, categoryId, id);
        Object[] row;
        if (user) {
            row = userRow(id, info, kept);
        } else {
            // The icon, subscription, tracking, unread counts and web address come from elsewhere and stay as kept.
            row = new Object[]{categoryId, id, JsonUtils.getString(info, "name", ""), kept != null ? kept[3] : "",
                    JsonUtils.getString(info, "description", ""), JsonUtils.getString(info, "parent", ""),
                    JsonUtils.getString(info, "group_in_org_type", ""), flag(info, "channel"), kept != null ? kept[8] : "0",
                    kept != null ? kept[9] : "0", info.optBoolean("files") ? "files" : "", kept != null ? kept[11] : "0", kept != null ? kept[12] : "0",
                    kept != null ? kept[13] : ""};
        }
        db.execSQL(user ? Queries.Users.UPSERT : Queries.Elements.UPSERT, row);
        ContactItem element = ElementFactory.createContactItem(id, categoryId);
        boolean channel = ContactItem.isChannel(element);
        load(element);
        if (!Arrays.equals(kept, keptRow(db, categoryId, id))) {
            MainThreadRunner.post(Sync.MSG_OBJECT_CHANGED, categoryId, 0, element);
        }
        if (!user && ContactItem.isChannel(element) != channel) {
            MainThreadRunner.post(AttachmentSettings.MSG_ATTACHMENTS_CHANGED, ServiceEvents.STATE_CHANGED, 0, element);
        }
        if (user) {
            for (String group : new String[]{JsonUtils.getString(info, "department", ""), JsonUtils.getString(info, "organization", "")}) {
                Logger.ElementId groupId = ContactItem.parseElementId(group);
                if (groupId.id >= 0) {
                    fetch(db, groupId.catNum, groupId.id, fetched);
                }
            }
        }
    }

    /**
     * The users row of what the server tells of a user (/user/info, the catalogue). The picture,
     * live status and unread count come from elsewhere and stay as kept.
     */
    private static Object[] userRow(int id, JSONObject info, String[] kept) {
        return new Object[]{id, JsonUtils.getString(info, "name", ""), kept != null ? kept[2] : "", JsonUtils.getString(info, "status", ""),
                info.optLong("status_time"), flag(info, "online"), flag(info, "verified"), flag(info, "private"),
                kept != null ? kept[8] : "0", JsonUtils.getString(info, "department", ""), JsonUtils.getString(info, "organization", ""),
                JsonUtils.getString(info, "note", ""), flag(info, "channel"), kept != null ? kept[13] : "0", info.optLong("note_time")};
    }

    /**
     * Keeps the users the server listed in its users catalogue and applies them to their
     * elements; the organizations and departments they are in are asked for when not kept yet.
     *
     * @return the users, in the server's order
     */
    public static ArrayList<UserProfile> keepUsers(SQLiteDatabase db, JSONArray users) throws Exception {
        ArrayList<UserProfile> result = new ArrayList<UserProfile>();
        HashSet<String> fetched = new HashSet<String>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject info = users.getJSONObject(i);
            int id = info.optInt("id");
            db.execSQL(Queries.Users.UPSERT, userRow(id, info, keptRow(db, ContactItem.CATEGORY_USER, id)));
            for (String group : new String[]{JsonUtils.getString(info, "department", ""), JsonUtils.getString(info, "organization", "")}) {
                Logger.ElementId groupId = ContactItem.parseElementId(group);
                if (groupId.id >= 0 && keptRow(db, groupId.catNum, groupId.id) == null) {
                    try {
                        fetch(db, groupId.catNum, groupId.id, fetched);
                    } catch (Exception e) {
                        Logger.recordException(e);
                    }
                }
            }
            UserProfile user = (UserProfile) ElementFactory.createContactItem(id, ContactItem.CATEGORY_USER);
            load(user);
            result.add(user);
        }
        return result;
    }

    private static int flag(JSONObject info, String key) {
        return info.optBoolean(key) ? 1 : 0;
    }

    /**
     * What the app's database keeps of the user or element, as texts in the columns' order; null
     * when it keeps nothing.
     */
    private static String[] keptRow(SQLiteDatabase db, int categoryId, int id) {
        Cursor cursor = categoryId == ContactItem.CATEGORY_USER
                ? db.rawQuery(Queries.Users.SELECT_ONE, new String[]{String.valueOf(id)})
                : db.rawQuery(Queries.Elements.SELECT_ONE, new String[]{String.valueOf(categoryId), String.valueOf(id)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
            return row;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets the element's fields from what the app's database keeps of it; a user also gets the
     * group of contacts it is in. An element the database keeps nothing of stays as it is.
     */
    public static void load(ContactItem element) {
        String[] row = keptRow(AppDataManager.getDatabase(), element.getCategoryId(), element.getId());
        if (element instanceof UserProfile) {
            UserProfile user = (UserProfile) element;
            user.contactGroup = ContactSource.groupOf(user.getId());
            if (row == null) {
                return;
            }
            user.setName(row[1]);
            user.avatar = row[2];
            user.statusText = row[3];
            user.statusTime = StringUtils.parseIntOrDefault(row[4], 0);
            user.online = "1".equals(row[5]);
            user.verified = "1".equals(row[6]);
            user.privacy = new UserProfile.Privacy(!"1".equals(row[7]));
            user.live = "1".equals(row[8]);
            user.putString("department", row[9]);
            user.putString("organization", row[10]);
            user.group = elementOf(row[9].length() > 0 ? row[9] : row[10]);
            user.putString("note", row[11]);
            user.publicNote = new UserProfile.PublicNote(row[11], StringUtils.parseLongOrDefault(row[14], 0));
            user.forum = "1".equals(row[12]);
        } else if (row != null) {
            element.setName(row[2]);
            element.setIcon(row[3]);
            element.putString("description", row[4]);
            element.putString("parent", row[5]);
            element.putString("group_in_org_type", row[6]);
            element.setHasFeed("1".equals(row[7]));
            element.putString("access", row[10]);
            element.putString("domain", row[13]);
        }
    }

    /**
     * The element of a key "cat:id", or null for "".
     */
    public static ContactItem elementOf(String key) {
        Logger.ElementId id = ContactItem.parseElementId(key);
        return id.id >= 0 ? ElementFactory.createContactItem(id.id, id.catNum) : null;
    }

    /**
     * Keeps the account's groups of contacts as the server listed them, with the users in each,
     * and gives each user who was or is in one the group it is in now.
     *
     * @return the ids of the users in the groups now
     */
    public static LinkedHashSet<Integer> keepGroups(SQLiteDatabase db, JSONArray groups) throws Exception {
        HashSet<Integer> before = new HashSet<Integer>();
        ArrayList<ContactItem> kept = new ArrayList<ContactItem>();
        new ContactSource(-1).fillItems(kept);
        for (ContactItem group : kept) {
            before.addAll(((ContactItem.ContactGroup) group).members);
        }
        LinkedHashSet<Integer> members = new LinkedHashSet<Integer>();
        db.beginTransaction();
        try {
            db.execSQL(Queries.ContactGroups.CLEAR_MEMBERS);
            db.execSQL(Queries.ContactGroups.CLEAR);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                db.execSQL(Queries.ContactGroups.UPSERT, new Object[]{group.optInt("id"), JsonUtils.getString(group, "name", ""),
                        group.optInt("type"), group.optInt("hidden"), group.optInt("deleted"), JsonUtils.getString(group, "element", ""), i});
                JSONArray users = group.optJSONArray("members");
                for (int j = 0; users != null && j < users.length(); j++) {
                    db.execSQL(Queries.ContactGroups.ADD_MEMBER, new Object[]{group.optInt("id"), users.getInt(j)});
                    members.add(users.getInt(j));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        before.addAll(members);
        for (int id : before) {
            ((UserProfile) ElementFactory.createContactItem(id, ContactItem.CATEGORY_USER)).contactGroup = ContactSource.groupOf(id);
        }
        return members;
    }
}
