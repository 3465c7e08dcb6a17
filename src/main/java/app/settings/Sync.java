/*
 * Runs one background sync round at a time against the server. Notes changed here are sent and
 * then the server's notes are merged in. Marks changed here are sent and then the server's marks
 * and folders are merged in. After that, the directory, messages and channels syncs run. The first
 * exception ends the round and keeps its message. On the main thread the round then posts its
 * result, the changed marks and the changed notes. The static running and again flags, guarded by
 * the class lock, make any start() during a round collapse into one more round after it.
 */
package app.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import animation.ConnectionHelper;
import app.animation.BaseAsyncTask;
import app.animation.JsonUtils;
import app.animation.MainThreadRunner;
import app.alarms.AlarmHandler;
import app.common.RequestResult;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import tools.UrlSettings;
import util.StringUtils;

/**
 * Brings the app's kept data and the server's together: sends the account's notes changed here
 * (marked dirty), then takes the server's notes into the app's database, keeping an earlier
 * version of a note whose text changed in its archive. The screen that asked gets the outcome as
 * message 15; each note that changed is told with message 3 (arg1 -10, obj the note).
 */
public class Sync {
    /**
     * Posted once per round with a RequestResult built from the requesting screen's handler, code
     * 0 on success and 1 with the error text on failure.
     */
    public static final int MSG_RESULT = 15;
    /**
     * Posted once per note that a round added or changed, with ContactItem.CATEGORY_NOTE as arg1.
     */
    public static final int MSG_OBJECT_CHANGED = 3;
    /** A mark kept here took the server's version (arg1 its local id), for a screen editing it. */
    public static final int MSG_MARK_CHANGED = 64;
    /**
     * Set by start() and cleared only by finished() when the round's onPostExecute runs, so it
     * spans the whole round including the main-thread posting.
     */
    private static boolean running = false;
    /**
     * Any number of start() calls during a round set this to true only, so they cause a single
     * extra round.
     */
    private static boolean again = false;

    /**
     * Starts a round unless one runs; then one more round follows it.
     */
    public static synchronized void start() {
        // Both this and finished() lock on the Sync class, so the check and set of the two flags
        // cannot interleave.
        if (running) {
            again = true;
            return;
        }
        running = true;
        // The result goes to the screen resumed when the round starts, not when it ends; with no
        // resumed screen the requester is null.
        BaseActivity screen = BaseActivity.getLastResumed();
        new SyncTask(screen != null ? screen.getHandler() : null).execute();
    }

    /**
     * Clears running and consumes a pending rerun; true tells the caller to start again.
     */
    private static synchronized boolean finished() {
        running = false;
        if (again) {
            again = false;
            return true;
        }
        return false;
    }

    /**
     * Sends a request to the server (a form to post, or null) and gives its JSON answer; a code
     * other than 200 or an answer with an error throws.
     */
    public static JSONObject request(String method, String path, String form) throws Exception {
        // The path is joined to the configured base URL; each call opens its own connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(UrlSettings.withBase(path)).openConnection();
        try {
            ConnectionHelper.configure(connection);
            connection.setRequestMethod(method);
            // With a form the request carries a UTF-8 URL-encoded body; with null no body is
            // written. The stream is closed before the response code is read.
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
            // A 200 answer still throws if it holds a non-empty "error", so callers only ever get
            // answers without one.
            String serverError = JsonUtils.getString(answer, "error", "");
            if (serverError.length() > 0) {
                throw new IllegalStateException(serverError);
            }
            return answer;
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            Logger.closeConnection(connection);
        }
    }

    private static class SyncTask extends BaseAsyncTask {
        /**
         * The handler captured by start(); may be null.
         */
        private final Handler requester;
        /**
         * Stays null on success; String.valueOf below makes it non-null on any failure, even when
         * the exception has no message.
         */
        private String error = null;
        /**
         * Note ids to announce, filled by keep() on the background thread and read in
         * onPostExecute.
         */
        private final ArrayList<Integer> changed = new ArrayList<Integer>();
        /**
         * Local ids of marks whose server modified time differed from the stored one.
         */
        private final ArrayList<Integer> changedMarks = new ArrayList<Integer>();

        SyncTask(Handler requester) {
            this.requester = requester;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SQLiteDatabase db = AppDataManager.getDatabase();
                // Columns read are 0 id, 1 title, 2 text. Each dirty note is sent with its own
                // request, for example id=5&title=…&text=….
                Cursor dirty = db.rawQuery(Queries.Notes.SELECT_DIRTY, null);
                try {
                    while (dirty.moveToNext()) {
                        String body = "id=" + dirty.getInt(0) + "&title=" + StringUtils.urlEncode(dirty.getString(1))
                                + "&text=" + StringUtils.urlEncode(dirty.getString(2));
                        JSONObject answer = request("POST", "/notes/update", body);
                        // An answer without a "note" object stops the whole round here. That note
                        // and the ones after it stay dirty for the next round.
                        if (JsonUtils.getObject(answer, "note", null) == null) {
                            throw new IllegalStateException(JsonUtils.getString(answer, "error", "нет ответа"));
                        }
                        // Runs only after the server accepted this note, so a note is never marked
                        // sent without a good answer.
                        db.execSQL(Queries.Notes.SENT, new Object[]{dirty.getInt(0)});
                    }
                } finally {
                    dirty.close();
                }
                // Fetched after sending, so the server's list already holds what was just sent.
                JSONArray notes = request("GET", "/notes", null).optJSONArray("notes");
                if (notes == null) {
                    throw new IllegalStateException("нет списка заметок");
                }
                for (int i = 0; i < notes.length(); i++) {
                    keep(db, notes.getJSONObject(i));
                }
                // Marks follow the same order: local changes go first, then the server's set is
                // read back.
                sendMarks(db);
                JSONObject marks = request("GET", "/marks", null);
                // Either array may be absent; keepMarks treats null as empty.
                keepMarks(db, marks.optJSONArray("marks"), marks.optJSONArray("folders"));
                // These three run only when notes and marks succeeded, and each gets the same
                // database.
                DirectorySync.sync(db);
                MessagesSync.sync(db);
                ChannelsSync.sync(db);
            } catch (Exception e) {
                Logger.recordException(e);
                error = String.valueOf(e.getMessage());
            }
            return null;
        }

        /**
         * Takes the server's note unless it was changed here and not sent yet.
         */
        private void keep(SQLiteDatabase db, JSONObject note) {
            // A note without "id" is handled as id 0.
            int id = note.optInt("id");
            String text = JsonUtils.getString(note, "text", "");
            Cursor local = db.rawQuery("SELECT text, dirty, deleted FROM notes WHERE id = ?", new String[]{String.valueOf(id)});
            try {
                if (local.moveToFirst()) {
                    // A row still dirty holds a local edit not yet sent, so the server's version
                    // is ignored for it this round.
                    if (local.getInt(1) == 1) {
                        return;
                    }
                    // Archiving happens only when the text or the deleted flag differs. It runs
                    // before the upsert so the archive gets the old row, stamped with the current
                    // time in seconds.
                    if (!local.getString(0).equals(text) || local.getInt(2) != note.optInt("deleted")) {
                        db.execSQL(Queries.Notes.ARCHIVE, new Object[]{System.currentTimeMillis() / 1000, id});
                        changed.add(id);
                    }
                } else {
                    // A note not known here counts as changed, so screens learn of it.
                    changed.add(id);
                }
            } finally {
                local.close();
            }
            // Every non-dirty note is written, changed or not. Absent fields fall back to format 1
            // and type 13. The text is bound twice along with its length.
            db.execSQL(Queries.Notes.UPSERT, new Object[]{id, JsonUtils.getString(note, "desktop", ""), JsonUtils.getString(note, "title", ""),
                    note.optInt("format", 1), note.optInt("subtype"), note.optInt("type", 13), JsonUtils.getString(note, "color", ""), text,
                    text.length(), text, note.optLong("created"), note.optLong("modified"), note.optInt("deleted")});
        }

        /**
         * The account's marks changed here go to the server, which gives a new one its pair.
         */
        private void sendMarks(SQLiteDatabase db) throws Exception {
            // Columns: 0 local id, 1 num, 2–3 the element parts, 4 text, 5 flag, 6 reminder, 7
            // rule, 8 folder, 9 favorite, 10 deleted state, 11–13 link fields.
            Cursor dirty = db.rawQuery(Queries.Marks.SELECT_DIRTY, null);
            try {
                while (dirty.moveToNext()) {
                    // A negative deleted state is sent as deleted=1 and any other value as 0. For
                    // example -1 gives 1 and 0 gives 0.
                    String body = "num=" + dirty.getInt(1) + "&element=" + ContactItem.formatElementId(dirty.getInt(2), dirty.getInt(3))
                            + "&text=" + StringUtils.urlEncode(dirty.getString(4)) + "&flag=" + dirty.getInt(5) + "&reminder=" + dirty.getInt(6)
                            + "&rule=" + StringUtils.urlEncode(dirty.getString(7)) + "&folder=" + dirty.getInt(8) + "&favorite=" + dirty.getInt(9)
                            + "&deleted=" + (dirty.getInt(10) < 0 ? 1 : 0) + "&link_type=" + StringUtils.urlEncode(dirty.getString(11))
                            + "&link_ser=" + dirty.getInt(12) + "&link_num=" + dirty.getInt(13);
                    // The answer's mark supplies the server's ser and num, which a newly created
                    // mark does not have yet.
                    JSONObject mark = JsonUtils.getObject(request("POST", "/marks/update", body), "mark", null);
                    if (mark == null) {
                        throw new IllegalStateException("нет ответа");
                    }
                    // The server pair comes first, then the values just sent. The local id is
                    // last, so only this row is updated.
                    db.execSQL(Queries.Marks.SENT, new Object[]{mark.optInt("ser"), mark.optInt("num"), dirty.getString(4), dirty.getInt(5),
                            dirty.getInt(6), dirty.getString(7), dirty.getInt(8), dirty.getInt(9), dirty.getInt(10), dirty.getInt(0)});
                }
            } finally {
                dirty.close();
            }
        }

        /**
         * Takes the server's marks, but not one changed here and not sent yet, and its folders.
         */
        private void keepMarks(SQLiteDatabase db, JSONArray marks, JSONArray folders) throws Exception {
            // A null array skips the loop, leaving the folders step to run.
            for (int i = 0; marks != null && i < marks.length(); i++) {
                JSONObject mark = marks.getJSONObject(i);
                // The element string is split at the first ':'. The part before it gives the
                // category and the rest gives the element id. Either part falls back to 0 when it
                // does not parse.
                StringUtils.Tokenizer element = new StringUtils.Tokenizer(JsonUtils.getString(mark, "element", ""));
                int category = StringUtils.parseIntOrDefault(element.nextToken(":"), 0);
                int elementId = StringUtils.parseIntOrDefault(element.remaining(), 0);
                // Server deleted=1 is stored as -1 and anything else as 0, mirroring the sign test
                // in sendMarks.
                Object[] values = {mark.optInt("ser"), category, elementId, JsonUtils.getString(mark, "text", ""), mark.optInt("flag"),
                        mark.optInt("reminder"), JsonUtils.getString(mark, "rule", ""), mark.optInt("folder"), mark.optInt("favorite"),
                        mark.optLong("created"), mark.optLong("modified"), mark.optInt("deleted") == 1 ? -1 : 0,
                        JsonUtils.getString(mark, "link_type", ""), mark.optInt("link_ser"), mark.optInt("link_num")};
                Cursor local = db.rawQuery(Queries.Marks.SELECT_BY_NUM, new String[]{String.valueOf(mark.optInt("num"))});
                try {
                    // For an unknown num, num is put at index 1 and the values shift right. A
                    // 15-value array becomes a 16-value row: ser, num, category, and so on.
                    if (!local.moveToFirst()) {
                        Object[] row = new Object[values.length + 1];
                        row[0] = values[0];
                        row[1] = mark.optInt("num");
                        System.arraycopy(values, 1, row, 2, values.length - 1);
                        db.execSQL(Queries.Marks.INSERT_FROM_SERVER, row);
                    } else if (local.getInt(1) == 0) {
                        // The local id is appended as the final parameter of the update.
                        Object[] row = java.util.Arrays.copyOf(values, values.length + 1);
                        row[values.length] = local.getInt(0);
                        db.execSQL(Queries.Marks.UPDATE_FROM_SERVER, row);
                        // Compares the modified time read before this update with the server's, so
                        // only marks really changed are announced.
                        if (local.getLong(2) != mark.optLong("modified")) {
                            changedMarks.add(local.getInt(0));
                        }
                    }
                } finally {
                    local.close();
                }
            }
            // Folders are replaced wholesale each round; a missing folders array leaves none.
            db.execSQL(Queries.Marks.CLEAR_FOLDERS);
            for (int i = 0; folders != null && i < folders.length(); i++) {
                JSONObject folder = folders.getJSONObject(i);
                db.execSQL(Queries.Marks.INSERT_FOLDER, new Object[]{folder.optInt("id"), JsonUtils.getString(folder, "element", ""),
                        JsonUtils.getString(folder, "name", ""), folder.optInt("position")});
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Posted before the change messages, so the requesting screen learns the outcome
            // first.
            MainThreadRunner.post(MSG_RESULT, 0, 0, new RequestResult(requester, error == null ? 0 : 1, error));
            // Called on every round, including failed ones.
            AlarmHandler.marksChanged();
            for (int increment : changedMarks) {
                // arg1 carries the mark's local id.
                MainThreadRunner.post(MSG_MARK_CHANGED, increment, 0, null);
            }
            for (int id : changed) {
                MainThreadRunner.post(MSG_OBJECT_CHANGED, ContactItem.CATEGORY_NOTE, 0, new ContactItem(id, ContactItem.CATEGORY_NOTE));
            }
            // Runs after all posts, so a queued round starts only once this one is fully done.
            if (finished()) {
                start();
            }
        }
    }
}
