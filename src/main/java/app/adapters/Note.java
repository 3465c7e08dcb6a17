package app.adapters;

import android.database.Cursor;

import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;

/**
 * A note as the notes list shows it, and what the app can do with its format: 1 text (opened in
 * the app), 2 a link (its text is the address, opened outside), 3 a drawing (not supported).
 */
public class Note {
    public static final int FORMAT_TEXT = 1;
    public static final int FORMAT_LINK = 2;
    public static final int FORMAT_DRAWING = 3;

    public final int id;
    public final int format;
    public final int subtype;
    public final String title;
    public final ContactItem.ObjectInfo objectInfo;

    public Note(int id, int format, int subtype, String title) {
        this.id = id;
        this.format = format;
        this.subtype = subtype;
        this.title = title;
        this.objectInfo = (ContactItem.ObjectInfo) ElementFactory.getObjectInfo(id, ContactItem.CATEGORY_NOTE);
    }

    public static boolean isSupported(int format, int subtype) {
        return format == FORMAT_TEXT || format == FORMAT_LINK;
    }

    public static boolean isLinkable(int format, int subtype) {
        return format == FORMAT_LINK;
    }

    public static String formatName(int format) {
        switch (format) {
            case FORMAT_TEXT:
                return "Текст";
            case FORMAT_LINK:
                return "Ссылка";
            case FORMAT_DRAWING:
                return "Рисунок";
            default:
                return "№" + format;
        }
    }

    /**
     * A link note's address: its text.
     */
    public static String buildUrl(int id) {
        return loadText(id);
    }

    /**
     * The note's kept text, "" when there is no such note.
     */
    public static String loadText(int id) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Notes.SELECT_TEXT, new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * The note for the log, e.g. "note 5 'Покупки'".
     */
    public String getInfo() {
        return String.format("note %d '%s'", id, title);
    }
}
