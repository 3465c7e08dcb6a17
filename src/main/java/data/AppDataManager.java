package data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import logging.Logger;
import ru.talvovan.app_288000005791.ApplicationCustom;
import tools.UrlSettings;

/**
 * Keeps the app's SQLite database: one helper, opened on first use.
 */
public class AppDataManager {
    public static final String DATABASE_NAME = "talvovan.db";
    public static final int DATABASE_VERSION = 7;
    private static DatabaseHelper helper = null;
    private static Context helperContext = null;

    /**
     * The database of the running app; a new app context (the app started anew in the same
     * process) opens its own.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null || helperContext != ApplicationCustom.getAppContext()) {
            if (helper != null) {
                helper.close();
            }
            helperContext = ApplicationCustom.getAppContext();
            helper = new DatabaseHelper(helperContext);
        }
        return helper.getWritableDatabase();
    }

    public static Cursor rawQuery(Queries.Query query) {
        return getDatabase().rawQuery(query.statements.get(0), query.selectionArgs());
    }

    public static Cursor query(Queries.Query query) {
        return rawQuery(query);
    }

    /**
     * An address the server gave, whole: a relative one ("/files/a.png", "files/a.png") on the
     * server's address; one with a scheme as it is; one without a scheme ("//host/a") with the
     * server's scheme.
     */
    public static String resolveUrl(String url) {
        if (url == null || url.contains("://")) {
            return url;
        }
        if (url.startsWith("//")) {
            return Uri.parse(UrlSettings.getBaseUrl()).getScheme() + ":" + url;
        }
        return UrlSettings.withBase(url.startsWith("/") ? url : "/" + url);
    }

    /**
     * Writes a change the server is to get: its statements run at once, in one transaction, and
     * mark what Sync sends.
     */
    public static void enqueue(Queries.Query query) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < query.statements.size(); i++) {
                db.execSQL(query.statements.get(i), query.arguments.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the database with all its data; the next use creates it anew from the schema.
     */
    public static synchronized void clearDatabase() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        ApplicationCustom.getAppContext().deleteDatabase(DATABASE_NAME);
    }

    /**
     * Opens the database and describes it, e.g. "db talvovan.db v1 at /data/.../talvovan.db";
     * a failure to open is described instead of thrown.
     */
    public static String getInfo() {
        try {
            SQLiteDatabase db = getDatabase();
            return String.format("db %s v%d at %s", DATABASE_NAME, db.getVersion(), db.getPath());
        } catch (Exception e) {
            Logger.recordException(e);
            return String.format("db %s not available: %s", DATABASE_NAME, e.getMessage());
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The schema lives here, in one place; each feature's tables join it with the
            // feature.
            db.execSQL(Queries.Settings.CREATE);
            db.execSQL(Queries.Notifications.CREATE);
            db.execSQL(Queries.Notes.CREATE);
            db.execSQL(Queries.Notes.CREATE_ARCHIVE);
            db.execSQL(Queries.Marks.CREATE);
            db.execSQL(Queries.Marks.CREATE_FOLDERS);
            createDirectory(db);
            // The server's URLs for registering a company, by section; the app's server address
            // gives them scheme and host.
            db.execSQL(Queries.Settings.UPSERT, new Object[]{"RVS_SETTINGS_TYPE", "REALTY_URLS",
                    "<talvovan_create_community>/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__</talvovan_create_community>"});
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                db.execSQL(Queries.Notifications.CREATE);
            }
            if (oldVersion < 3) {
                db.execSQL(Queries.Notes.CREATE);
                db.execSQL(Queries.Notes.CREATE_ARCHIVE);
            }
            if (oldVersion < 4) {
                db.execSQL(Queries.Marks.CREATE);
                db.execSQL(Queries.Marks.CREATE_FOLDERS);
            }
            if (oldVersion < 5) {
                createDirectory(db);
            } else if (oldVersion < 6) {
                db.execSQL(Queries.ContactGroups.ADD_POSITION);
                db.execSQL(Queries.Users.ADD_NOTE_TIME);
                db.execSQL(Queries.Posts.ADD_SUBJECT);
            }
            if (oldVersion >= 5 && oldVersion < 7) {
                db.execSQL(Queries.Elements.ADD_DOMAIN);
            }
        }

        /**
         * The users and elements, the account's groups of contacts, its conversations, the
         * channels' posts and the reminders' history.
         */
        private static void createDirectory(SQLiteDatabase db) {
            db.execSQL(Queries.Users.CREATE);
            db.execSQL(Queries.Elements.CREATE);
            db.execSQL(Queries.ContactGroups.CREATE);
            db.execSQL(Queries.ContactGroups.CREATE_MEMBERS);
            db.execSQL(Queries.Messages.CREATE);
            db.execSQL(Queries.Posts.CREATE);
            db.execSQL(Queries.ReminderQuery.CREATE);
        }
    }
}
