package data;

import java.util.ArrayList;

/**
 * The SQL of the app's database, by table.
 */
public class Queries {

    /**
     * Statements with their values as parameters, run in order; a read uses the first.
     */
    public static class Query {
        public final ArrayList<String> statements = new ArrayList<String>();
        public final ArrayList<Object[]> arguments = new ArrayList<Object[]>();

        public Query add(String sql, Object... args) {
            statements.add(sql);
            arguments.add(args);
            return this;
        }

        /**
         * The first statement's values as text, for a read.
         */
        public String[] selectionArgs() {
            Object[] args = arguments.get(0);
            String[] texts = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                texts[i] = String.valueOf(args[i]);
            }
            return texts;
        }
    }

    /**
     * The account's notes, as the server keeps them (id is the server's), with the local changes
     * not sent yet (dirty), and each note's earlier versions (note_archive).
     */
    public static class Notes {
        public static final String CREATE = "CREATE TABLE notes (id INTEGER PRIMARY KEY, desktop TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', "
                + "format INTEGER NOT NULL DEFAULT 1, subtype INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 13, text_type INTEGER NOT NULL DEFAULT 1, "
                + "color TEXT NOT NULL DEFAULT '', text TEXT NOT NULL DEFAULT '', text_state INTEGER NOT NULL DEFAULT 1, plain_length INTEGER NOT NULL DEFAULT 0, "
                + "plain_text TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL DEFAULT 0, modified INTEGER NOT NULL DEFAULT 0, "
                + "deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0)";
        public static final String CREATE_ARCHIVE = "CREATE TABLE note_archive (id INTEGER PRIMARY KEY AUTOINCREMENT, note_id INTEGER NOT NULL, "
                + "changed INTEGER NOT NULL, format INTEGER, subtype INTEGER, type INTEGER, title TEXT, modified INTEGER, text TEXT)";
        public static final String SELECT_ONE = "SELECT id, desktop, title, format, subtype, type, color, text, text_state, created, modified, deleted FROM notes WHERE id = ?";
        public static final String SELECT_ALL = "SELECT id, desktop, title, format, subtype, type, color, text, text_state, created, modified, deleted FROM notes "
                + "WHERE deleted = 0 ORDER BY modified DESC, id DESC";
        public static final String SELECT_DIRTY = "SELECT id, title, plain_text FROM notes WHERE dirty = 1";
        public static final String SELECT_TEXT = "SELECT text FROM notes WHERE id = ?";
        public static final String ARCHIVE = "INSERT INTO note_archive (note_id, changed, format, subtype, type, title, modified, text) "
                + "SELECT id, ?, format, subtype, type, title, modified, text FROM notes WHERE id = ?";
        public static final String UPSERT = "INSERT OR REPLACE INTO notes (id, desktop, title, format, subtype, type, color, text, text_state, plain_length, "
                + "plain_text, created, modified, deleted, dirty) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, 0)";
        public static final String SENT = "UPDATE notes SET dirty = 0 WHERE id = ?";

        /**
         * A note's earlier versions, newest first: column 1 when it was replaced (Unix seconds),
         * 6 its title, 8 its text.
         */
        public static Query noteArchiveQuery(int noteId) {
            return new Query().add("SELECT id, changed, note_id, format, subtype, type, title, modified, text FROM note_archive "
                    + "WHERE note_id = ? ORDER BY changed DESC, id DESC", noteId);
        }
    }

    /**
     * The account's marks: ser and num are the server's (0 until it has the mark), increment the
     * local id; the reminder is in Unix seconds, a state below 0 is a deleted mark, and dirty ones
     * are still to be sent. The marks' readers take COLUMNS by position. Mark folders as the
     * server keeps them.
     */
    public static class Marks {
        public static final String CREATE = "CREATE TABLE marks (ser INTEGER NOT NULL DEFAULT 0, num INTEGER NOT NULL DEFAULT 0, "
                + "increment INTEGER PRIMARY KEY AUTOINCREMENT, element_cat INTEGER NOT NULL, element_id INTEGER NOT NULL, "
                + "link_type TEXT NOT NULL DEFAULT '', link_ser INTEGER NOT NULL DEFAULT 0, link_num INTEGER NOT NULL DEFAULT 0, "
                + "modified INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL DEFAULT 0, state INTEGER NOT NULL DEFAULT 0, "
                + "flag INTEGER NOT NULL DEFAULT 0, reminder INTEGER NOT NULL DEFAULT 0, text TEXT NOT NULL DEFAULT '', "
                + "folder INTEGER NOT NULL DEFAULT 0, rule TEXT NOT NULL DEFAULT '', favorite INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0)";
        public static final String CREATE_FOLDERS = "CREATE TABLE mark_folders (id INTEGER PRIMARY KEY, element TEXT NOT NULL DEFAULT '', "
                + "name TEXT NOT NULL, position INTEGER NOT NULL DEFAULT 0)";
        public static final String COLUMNS = "SELECT ser, num, increment, element_cat, element_id, link_type, link_ser, link_num, modified, "
                + "created, state, flag, reminder, text, folder, rule, favorite FROM marks";
        public static final String SELECT_ALL = COLUMNS + " WHERE state >= 0 ORDER BY modified DESC, increment DESC";
        public static final String SELECT_BY_NUM = "SELECT increment, dirty, modified FROM marks WHERE num = ?";
        public static final String SELECT_DIRTY = "SELECT increment, num, element_cat, element_id, text, flag, reminder, rule, folder, favorite, state, "
                + "link_type, link_ser, link_num FROM marks WHERE dirty = 1";
        public static final String INSERT = "INSERT INTO marks (element_cat, element_id, text, flag, reminder, folder, created, modified, dirty) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)";
        /** The server's pair for the sent mark; it stays to be sent when it changed while it was sent. */
        public static final String SENT = "UPDATE marks SET ser = ?, num = ?, dirty = CASE WHEN text = ? AND flag = ? AND reminder = ? AND rule = ? "
                + "AND folder = ? AND favorite = ? AND state = ? THEN 0 ELSE dirty END WHERE increment = ?";
        public static final String INSERT_FROM_SERVER = "INSERT INTO marks (ser, num, element_cat, element_id, text, flag, reminder, rule, folder, "
                + "favorite, created, modified, state, link_type, link_ser, link_num) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        public static final String UPDATE_FROM_SERVER = "UPDATE marks SET ser = ?, element_cat = ?, element_id = ?, text = ?, flag = ?, reminder = ?, "
                + "rule = ?, folder = ?, favorite = ?, created = ?, modified = ?, state = ?, link_type = ?, link_ser = ?, link_num = ? WHERE increment = ?";
        /** A mark of the account by its server pair; a mark linked to a message by the link. */
        public static final String SELECT_BY_PAIR = "SELECT flag, reminder FROM marks WHERE ser = ? AND num = ? AND num > 0 AND state >= 0";
        public static final String SELECT_PAIRS = "SELECT ser, num, flag, reminder FROM marks WHERE num > 0 AND state >= 0";
        public static final String SELECT_BY_LINK = "SELECT ser, num, favorite, state FROM marks WHERE link_type = ? AND link_ser = ? AND link_num = ? "
                + "ORDER BY state DESC, modified DESC, increment DESC LIMIT 1";
        /** An element's own marks (no link): its favourite one, its flag; DUE_REMINDERS counts all its marks. */
        public static final String ELEMENT_FAVORITE = "SELECT 1 FROM marks WHERE element_cat = ? AND element_id = ? AND link_type = '' "
                + "AND favorite = 1 AND state >= 0 LIMIT 1";
        public static final String FAVORITE_ELEMENTS = "SELECT DISTINCT element_cat, element_id FROM marks WHERE link_type = '' AND favorite = 1 AND state >= 0";
        public static final String ELEMENT_FLAG = "SELECT flag FROM marks WHERE element_cat = ? AND element_id = ? AND link_type = '' AND flag > 0 "
                + "AND state >= 0 ORDER BY modified DESC, increment DESC LIMIT 1";
        public static final String DUE_REMINDERS = "SELECT COUNT(*) FROM marks WHERE element_cat = ? AND element_id = ? AND state >= 0 "
                + "AND reminder > 0 AND reminder <= ?";
        /** Deletes marks here (state -1), for Sync to send: by the mark and its link, or by the link. */
        public static final String REMOVE = "UPDATE marks SET state = -1, dirty = 1, modified = ? WHERE ser = ? AND num = ? AND element_cat = ? "
                + "AND element_id = ? AND link_type = ? AND link_ser = ? AND link_num = ? AND state >= 0";
        public static final String REMOVE_BY_LINK = "UPDATE marks SET state = -1, dirty = 1, modified = ? WHERE link_type = ? AND link_ser = ? "
                + "AND link_num = ? AND state >= 0";
        /** A conversation's favourite messages; a message mark's flag and reminder set here, to be sent. */
        public static final String SELECT_MESSAGE_FAVORITES = "SELECT link_ser, link_num FROM marks WHERE link_type = ? AND element_cat = ? "
                + "AND element_id = ? AND favorite = 1 AND state >= 0 ORDER BY modified, increment";
        public static final String SET_FLAG = "UPDATE marks SET flag = ?, modified = ?, dirty = 1 WHERE ser = ? AND num = ? AND state >= 0";
        public static final String SET_REMINDER = "UPDATE marks SET reminder = ?, modified = ?, dirty = 1 WHERE ser = ? AND num = ? AND state >= 0";
        /** The mark editor's changes: by the local id (a null value keeps the field), by the server pair. */
        public static final String UPDATE = "UPDATE marks SET text = COALESCE(?, text), flag = COALESCE(?, flag), reminder = COALESCE(?, reminder), "
                + "modified = ?, dirty = 1 WHERE increment = ? AND state >= 0";
        public static final String DELETE = "UPDATE marks SET state = -1, dirty = 1, modified = ? WHERE increment = ? AND state >= 0";
        public static final String SET_RULE = "UPDATE marks SET rule = ?, modified = ?, dirty = 1 WHERE ser = ? AND num = ? AND num > 0 AND state >= 0 "
                + "AND rule <> ?";
        public static final String SET_LINK = "UPDATE marks SET favorite = ?, link_type = COALESCE(?, link_type), link_ser = COALESCE(?, link_ser), "
                + "link_num = COALESCE(?, link_num), modified = ?, dirty = 1 WHERE ser = ? AND num = ? AND num > 0 AND state >= 0 AND favorite <> ?";
        public static final String SELECT_LINK = "SELECT link_type, link_ser, link_num, rule FROM marks WHERE ser = ? AND num = ? AND num > 0 AND state >= 0";
        public static final String SELECT_FOLDERS = "SELECT id, element, name FROM mark_folders ORDER BY position, id";
        public static final String CLEAR_FOLDERS = "DELETE FROM mark_folders";
        public static final String INSERT_FOLDER = "INSERT INTO mark_folders (id, element, name, position) VALUES (?, ?, ?, ?)";
    }

    /** One mark by its local id (increment), the columns given in the table's order ("*"). */
    public static class MarkTable {
        public static Query select(String columns, int increment) {
            return new Query().add("SELECT " + columns + " FROM marks WHERE increment = ?", increment);
        }
    }

    public static class ForumQueries {
        /**
         * The first and last of the channel's unread important posts (their num), no row when
         * there is none.
         */
        public static Query buildForumQuery(int elementId, int categoryId) {
            return new Query().add("SELECT MIN(num), MAX(num) FROM posts WHERE element = ? AND important = 1 AND read = 0 GROUP BY element HAVING COUNT(*) > 0",
                    categoryId + ":" + elementId);
        }
    }

    public static class MarksQueries {
        /**
         * The marks with a reminder, the soonest first.
         */
        public static Query buildRemindersQuery() {
            return new Query().add(Marks.COLUMNS + " WHERE state >= 0 AND reminder > 0 ORDER BY reminder, increment");
        }

        /** The element's marks with a reminder. */
        public static Query buildRemindersQuery(int categoryId, int elementId) {
            return new Query().add(Marks.COLUMNS + " WHERE state >= 0 AND reminder > 0 AND element_cat = ? AND element_id = ? ORDER BY reminder, increment",
                    categoryId, elementId);
        }

        public static Query buildElementMarksQuery(int categoryId, int elementId) {
            return new Query().add(Marks.COLUMNS + " WHERE state >= 0 AND element_cat = ? AND element_id = ? ORDER BY modified DESC, increment DESC",
                    categoryId, elementId);
        }
    }

    public static class NoteQueries {
        /**
         * A note's text as edited, marked to be sent; its version before goes to the archive.
         * modifiedTime is in seconds since 1 January 2010.
         */
        public static Query update(int noteId, int modifiedTime, int textType, int textState, int plainLength, String layoutText, String plainText) {
            return new Query()
                    .add(Notes.ARCHIVE, System.currentTimeMillis() / 1000, noteId)
                    .add("UPDATE notes SET modified = ?, text_type = ?, text_state = ?, plain_length = ?, text = ?, plain_text = ?, dirty = 1 WHERE id = ?",
                            modifiedTime + 1262304000L, textType, textState, plainLength, layoutText, plainText, noteId);
        }
    }

    /**
     * The history of the reminders and attention marks set on objects (attachment_history): per
     * change its kind (subtype, Attachments.subtypeId), when it was made (changed, Unix
     * milliseconds), the settings as they became (settings, JSON by object id) and the objects it
     * touched (links, "<id>" each, e.g. "<42><7>").
     */
    public static class ReminderQuery {
        public static final String CREATE = "CREATE TABLE attachment_history (id INTEGER PRIMARY KEY AUTOINCREMENT, subtype INTEGER NOT NULL, "
                + "changed INTEGER NOT NULL, settings TEXT NOT NULL DEFAULT '', links TEXT NOT NULL DEFAULT '')";
        public static final String COLUMNS = "SELECT id, subtype, changed, settings, links FROM attachment_history";
        public static final String INSERT = "INSERT INTO attachment_history (subtype, changed, settings, links) VALUES (?, ?, ?, ?)";

        /**
         * The changes of the two kinds that touched the object, newest first; columns as COLUMNS.
         */
        public static Query historyQuery(int objectId, int reminderSubtype, int attentionSubtype) {
            return new Query().add(COLUMNS + " WHERE subtype IN (?, ?) AND links LIKE ? ORDER BY changed DESC, id DESC",
                    reminderSubtype, attentionSubtype, "%<" + objectId + ">%");
        }
    }

    /**
     * The users the app knows, as the server describes them: status and when it was set (Unix
     * seconds), online, verified, private (status hidden), live, the department and organization
     * ("cat:id", "" none), the public note, channel (runs one), and the unread messages from the
     * user.
     */
    public static class Users {
        public static final String CREATE = "CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', "
                + "status TEXT NOT NULL DEFAULT '', status_time INTEGER NOT NULL DEFAULT 0, online INTEGER NOT NULL DEFAULT 0, "
                + "verified INTEGER NOT NULL DEFAULT 0, private INTEGER NOT NULL DEFAULT 0, live INTEGER NOT NULL DEFAULT 0, "
                + "department TEXT NOT NULL DEFAULT '', organization TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT '', "
                + "channel INTEGER NOT NULL DEFAULT 0, unread INTEGER NOT NULL DEFAULT 0, note_time INTEGER NOT NULL DEFAULT 0)";
        /** When the user's public note was set, Unix seconds (version 6). */
        public static final String ADD_NOTE_TIME = "ALTER TABLE users ADD COLUMN note_time INTEGER NOT NULL DEFAULT 0";
        public static final String COLUMNS = "SELECT id, name, avatar, status, status_time, online, verified, private, live, department, "
                + "organization, note, channel, unread, note_time FROM users";
        public static final String SELECT_ONE = COLUMNS + " WHERE id = ?";
        /** The ids of the kept users, by name (the users catalogue). */
        public static final String SELECT_IDS = "SELECT id FROM users ORDER BY name COLLATE NOCASE, id";
        public static final String UPSERT = "INSERT OR REPLACE INTO users (id, name, avatar, status, status_time, online, verified, private, live, "
                + "department, organization, note, channel, unread, note_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        public static final String SET_UNREAD = "UPDATE users SET unread = ? WHERE id = ?";
    }

    /**
     * The elements other than users (organizations, departments, groups, channels, services) by
     * category and id: name, icon (a drawable descriptor), description, parent ("cat:id"),
     * group_in_org_type (e.g. "отдел"), channel (has a feed), whether the account is subscribed
     * to its channel and tracks its reading, access (e.g. "files"), and its unread and important
     * posts.
     */
    public static class Elements {
        public static final String CREATE = "CREATE TABLE elements (category INTEGER NOT NULL, id INTEGER NOT NULL, name TEXT NOT NULL DEFAULT '', "
                + "icon TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', parent TEXT NOT NULL DEFAULT '', "
                + "group_in_org_type TEXT NOT NULL DEFAULT '', channel INTEGER NOT NULL DEFAULT 0, subscribed INTEGER NOT NULL DEFAULT 0, "
                + "tracking INTEGER NOT NULL DEFAULT 0, access TEXT NOT NULL DEFAULT '', unread INTEGER NOT NULL DEFAULT 0, "
                + "important INTEGER NOT NULL DEFAULT 0, domain TEXT NOT NULL DEFAULT '', PRIMARY KEY (category, id))";
        /** A service's web address (version 7). */
        public static final String ADD_DOMAIN = "ALTER TABLE elements ADD COLUMN domain TEXT NOT NULL DEFAULT ''";
        public static final String COLUMNS = "SELECT category, id, name, icon, description, parent, group_in_org_type, channel, subscribed, "
                + "tracking, access, unread, important, domain FROM elements";
        public static final String SELECT_ONE = COLUMNS + " WHERE category = ? AND id = ?";
        public static final String UPSERT = "INSERT OR REPLACE INTO elements (category, id, name, icon, description, parent, group_in_org_type, "
                + "channel, subscribed, tracking, access, unread, important, domain) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        public static final String SET_SUBSCRIBED = "UPDATE elements SET subscribed = ? WHERE category = ? AND id = ?";
        public static final String SET_TRACKING = "UPDATE elements SET tracking = ? WHERE category = ? AND id = ?";
        public static final String SET_UNREAD = "UPDATE elements SET unread = ?, important = ? WHERE category = ? AND id = ?";
        /** A channel the account adds from a server's list: kept with its name, description and web address. */
        public static final String ADD_LISTED_CHANNEL = "INSERT OR IGNORE INTO elements (category, id) VALUES (?, ?)";
        public static final String SET_LISTED_CHANNEL = "UPDATE elements SET name = ?, description = ?, domain = ?, channel = 1, subscribed = 1 "
                + "WHERE category = ? AND id = ?";
    }

    /**
     * The account's groups of contacts: name, type (1 for «Прочие контакты»), hidden (a system
     * group), deleted, the element a group stands for ("cat:id", "" none); and which users are in
     * which group.
     */
    public static class ContactGroups {
        public static final String CREATE = "CREATE TABLE contact_groups (id INTEGER PRIMARY KEY, name TEXT NOT NULL DEFAULT '', "
                + "type INTEGER NOT NULL DEFAULT 0, hidden INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, "
                + "element TEXT NOT NULL DEFAULT '', position INTEGER NOT NULL DEFAULT 0)";
        /** The group's place in the account's list (version 6). */
        public static final String ADD_POSITION = "ALTER TABLE contact_groups ADD COLUMN position INTEGER NOT NULL DEFAULT 0";
        public static final String CREATE_MEMBERS = "CREATE TABLE contact_group_members (group_id INTEGER NOT NULL, user_id INTEGER NOT NULL, "
                + "PRIMARY KEY (group_id, user_id))";
        public static final String COLUMNS = "SELECT id, name, type, hidden, deleted, element, position FROM contact_groups";
        public static final String SELECT_ALL = COLUMNS + " ORDER BY name, id";
        public static final String UPSERT = "INSERT OR REPLACE INTO contact_groups (id, name, type, hidden, deleted, element, position) VALUES (?, ?, ?, ?, ?, ?, ?)";
        public static final String CLEAR = "DELETE FROM contact_groups";
        public static final String SELECT_MEMBERS = "SELECT user_id FROM contact_group_members WHERE group_id = ?";
        public static final String SELECT_GROUPS_OF_USER = "SELECT group_id FROM contact_group_members WHERE user_id = ?";
        public static final String ADD_MEMBER = "INSERT OR IGNORE INTO contact_group_members (group_id, user_id) VALUES (?, ?)";
        public static final String REMOVE_MEMBER = "DELETE FROM contact_group_members WHERE group_id = ? AND user_id = ?";
        public static final String REMOVE_USER = "DELETE FROM contact_group_members WHERE user_id = ?";
        public static final String CLEAR_MEMBERS = "DELETE FROM contact_group_members";
    }

    /**
     * The messages of the account's conversations: the server's pair (ser, num; 0 until the
     * server has the message, pending_id naming it meanwhile), peer (the user the conversation
     * is with), sender, the BB-code text, date (Unix seconds), the message's states, the
     * forwarded message's author and first date, and sending (1 until the server has it).
     */
    public static class Messages {
        public static final String CREATE = "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, ser INTEGER NOT NULL DEFAULT 0, "
                + "num INTEGER NOT NULL DEFAULT 0, pending_id INTEGER NOT NULL DEFAULT 0, peer INTEGER NOT NULL, sender INTEGER NOT NULL, "
                + "text TEXT NOT NULL DEFAULT '', date INTEGER NOT NULL DEFAULT 0, delivered INTEGER NOT NULL DEFAULT 0, "
                + "read INTEGER NOT NULL DEFAULT 0, urgent INTEGER NOT NULL DEFAULT 0, important INTEGER NOT NULL DEFAULT 0, "
                + "system INTEGER NOT NULL DEFAULT 0, blocked INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, "
                + "forwarded_from INTEGER NOT NULL DEFAULT 0, original_date INTEGER NOT NULL DEFAULT 0, sending INTEGER NOT NULL DEFAULT 0)";
        public static final String COLUMNS = "SELECT id, ser, num, pending_id, peer, sender, text, date, delivered, read, urgent, important, "
                + "system, blocked, deleted, forwarded_from, original_date, sending FROM messages";
        public static final String SELECT_CONVERSATION = COLUMNS + " WHERE peer = ? ORDER BY date, id";
        public static final String SELECT_BY_PAIR = COLUMNS + " WHERE ser = ? AND num = ?";
        public static final String SELECT_LAST_NUM = "SELECT MAX(num) FROM messages WHERE peer = ?";
        public static final String INSERT = "INSERT INTO messages (ser, num, pending_id, peer, sender, text, date, delivered, read, urgent, "
                + "important, system, blocked, deleted, forwarded_from, original_date, sending) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        public static final String UPDATE_FROM_SERVER = "UPDATE messages SET text = ?, date = ?, delivered = ?, read = ?, urgent = ?, important = ?, "
                + "system = ?, blocked = ?, deleted = ?, forwarded_from = ?, original_date = ? WHERE ser = ? AND num = ?";
        public static final String SENT = "UPDATE messages SET ser = ?, num = ?, date = ?, sending = 0 WHERE pending_id = ?";
        public static final String MARK_READ = "UPDATE messages SET read = 1 WHERE peer = ? AND sender = peer AND num <= ?";
        /** The messages to send; the conversations to fetch, from the first own one not read yet; the user's unread. */
        public static final String SELECT_PENDING = COLUMNS + " WHERE sending = 1 ORDER BY id";
        public static final String SELECT_PEERS = "SELECT DISTINCT peer FROM messages";
        public static final String SELECT_FIRST_UNREAD_OWN = "SELECT MIN(num) FROM messages WHERE peer = ? AND sender = ? AND read = 0 AND num > 0";
        public static final String COUNT_UNREAD = "SELECT COUNT(*) FROM messages WHERE peer = ? AND sender = peer AND read = 0";
        /** The conversations, newest first: the user, the last message's date and text, and the user's unread messages. */
        public static final String SELECT_CONVERSATIONS = "SELECT peer, MAX(date) AS last, (SELECT text FROM messages m WHERE m.peer = messages.peer "
                + "ORDER BY date DESC, id DESC LIMIT 1), SUM(CASE WHEN sender = peer AND read = 0 THEN 1 ELSE 0 END) FROM messages GROUP BY peer "
                + "ORDER BY last DESC, MAX(num) DESC";
    }

    /**
     * The posts of the channels: the server's pair (ser, num), the thread's first post (root_ser,
     * root_num; the post itself for a first post), the channel ("cat:id"), author and reposter
     * (user ids, 0 none), the BB-code text, date (Unix seconds), important, pinned and read.
     */
    public static class Posts {
        public static final String CREATE = "CREATE TABLE posts (ser INTEGER NOT NULL, num INTEGER NOT NULL, root_ser INTEGER NOT NULL DEFAULT 0, "
                + "root_num INTEGER NOT NULL DEFAULT 0, element TEXT NOT NULL, author INTEGER NOT NULL DEFAULT 0, reposter INTEGER NOT NULL DEFAULT 0, "
                + "text TEXT NOT NULL DEFAULT '', date INTEGER NOT NULL DEFAULT 0, important INTEGER NOT NULL DEFAULT 0, "
                + "pinned INTEGER NOT NULL DEFAULT 0, read INTEGER NOT NULL DEFAULT 0, subject TEXT NOT NULL DEFAULT '', PRIMARY KEY (ser, num))";
        /** The posts' subject, for a database made before posts had one. */
        public static final String ADD_SUBJECT = "ALTER TABLE posts ADD COLUMN subject TEXT NOT NULL DEFAULT ''";
        public static final String COLUMNS = "SELECT ser, num, root_ser, root_num, element, author, reposter, text, date, important, pinned, read, subject FROM posts";
        public static final String SELECT_ONE = COLUMNS + " WHERE ser = ? AND num = ?";
        public static final String SELECT_CHANNEL = COLUMNS + " WHERE element = ? ORDER BY date, num";
        public static final String SELECT_THREAD = COLUMNS + " WHERE element = ? AND root_ser = ? AND root_num = ? ORDER BY date, num";
        public static final String UPSERT = "INSERT OR REPLACE INTO posts (ser, num, root_ser, root_num, element, author, reposter, text, date, important, "
                + "pinned, read, subject) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        public static final String MARK_READ = "UPDATE posts SET read = 1 WHERE element = ? AND num <= ?";
        public static final String SELECT_CHANNELS = "SELECT DISTINCT element FROM posts";
        public static final String SELECT_SER = "SELECT ser FROM posts WHERE element = ? AND num = ?";
        public static final String DELETE_CHANNEL = "DELETE FROM posts WHERE element = ?";
        public static final String COUNT_UNREAD = "SELECT COUNT(*), SUM(important) FROM posts WHERE element = ? AND read = 0";
    }

    /**
     * What the global search looks in: the users and elements, the account's contacts, the
     * conversations' messages, the channels' posts and the marks, the newest first.
     */
    public static class Search {
        public static final String USERS = "SELECT id, name, status FROM users WHERE name <> '' ORDER BY name, id";
        public static final String CONTACT_IDS = "SELECT DISTINCT user_id FROM contact_group_members";
        public static final String ELEMENTS = "SELECT category, id, name, description FROM elements WHERE name <> '' ORDER BY name, id";
        public static final String MESSAGES = "SELECT peer, text FROM messages WHERE deleted = 0 ORDER BY date DESC, id DESC";
        public static final String POSTS = "SELECT element, text FROM posts ORDER BY date DESC, num DESC";
        public static final String MARKS = "SELECT element_cat, element_id, text FROM marks WHERE state >= 0 ORDER BY modified DESC, increment DESC";
    }

    /**
     * Settings by type and name, e.g. the server's address.
     */
    public static class Settings {
        public static final String CREATE = "CREATE TABLE settings (type TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (type, name))";
        public static final String SELECT = "SELECT value FROM settings WHERE type = ? AND name = ?";
        public static final String UPSERT = "INSERT OR REPLACE INTO settings (type, name, value) VALUES (?, ?, ?)";
    }

    /**
     * The notifications the app was sent, by type (1 messages, 2 channels, 3 reminders, 4 the
     * app's own notifications, ...): state 0 while unread.
     */
    public static class Notifications {
        public static final String CREATE = "CREATE TABLE notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, tag TEXT, "
                + "title TEXT, body TEXT, element TEXT, important INTEGER NOT NULL DEFAULT 0, needs_response INTEGER NOT NULL DEFAULT 0, "
                + "state INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL)";
        public static final String COLUMNS = "SELECT id, type, tag, title, body, element, important, needs_response, state, created FROM notifications";
        public static final String SELECT_ALL = COLUMNS + " ORDER BY created DESC, id DESC";
        public static final String SELECT_IMPORTANT = COLUMNS + " WHERE important = 1 ORDER BY created DESC, id DESC";
        public static final String SELECT_NEEDS_RESPONSE = COLUMNS + " WHERE needs_response = 1 ORDER BY created DESC, id DESC";
        public static final String MARK_READ = "UPDATE notifications SET state = 1 WHERE id = ?";
        public static final String SELECT_ONE = COLUMNS + " WHERE id = ?";
    }

    /**
     * The important notifications not read yet, newest first: id and text.
     */
    public static class ImportantNotifications {
        public static Query selectSql() {
            return new Query().add("SELECT id, body FROM notifications WHERE important = ? AND state = ? ORDER BY created DESC, id DESC", 1, 0);
        }
    }
}
