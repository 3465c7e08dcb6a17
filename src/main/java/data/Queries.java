package data;

/**
 * The SQL of the app's database, by table.
 */
public class Queries {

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
