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
}
