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
        public static final String SELECT_BY_NUM = "SELECT increment, dirty FROM marks WHERE num = ?";
        public static final String SELECT_DIRTY = "SELECT increment, num, element_cat, element_id, text, flag, reminder, rule, folder, favorite, state "
                + "FROM marks WHERE dirty = 1";
        public static final String INSERT = "INSERT INTO marks (element_cat, element_id, text, flag, reminder, folder, created, modified, dirty) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)";
        public static final String SENT = "UPDATE marks SET ser = ?, num = ?, dirty = 0 WHERE increment = ?";
        public static final String INSERT_FROM_SERVER = "INSERT INTO marks (ser, num, element_cat, element_id, text, flag, reminder, rule, folder, "
                + "favorite, created, modified, state) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        public static final String UPDATE_FROM_SERVER = "UPDATE marks SET ser = ?, element_cat = ?, element_id = ?, text = ?, flag = ?, reminder = ?, "
                + "rule = ?, folder = ?, favorite = ?, created = ?, modified = ?, state = ? WHERE increment = ?";
        public static final String SELECT_FOLDERS = "SELECT id, element, name FROM mark_folders ORDER BY position, id";
        public static final String CLEAR_FOLDERS = "DELETE FROM mark_folders";
        public static final String INSERT_FOLDER = "INSERT INTO mark_folders (id, element, name, position) VALUES (?, ?, ?, ?)";
    }

    public static class MarksQueries {
        /**
         * The marks with a reminder, the soonest first.
         */
        public static Query buildRemindersQuery() {
            return new Query().add(Marks.COLUMNS + " WHERE state >= 0 AND reminder > 0 ORDER BY reminder, increment");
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
    }
}
