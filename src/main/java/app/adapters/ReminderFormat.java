package app.adapters;

import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.animation.ResourceUtils;
import contacts.ContactItem;
import elements.ElementFactory;

/**
 * How a reminder's time is shown; and a row of the marks lists: a mark (its text, element, flag,
 * reminder), a folder of marks, or the "Ещё" row.
 */
public class ReminderFormat {
    public boolean isMoreRow = false;
    public boolean isFolder = false;
    public boolean isHighlighted = false;
    /** The element the mark is on. */
    public ContactItem contact;
    /** The mark's pair on the server (ser, num). */
    public int alarmOwnerId;
    public int alarmIndex;
    public int flagType;
    public int increment;
    public int folderId;
    public int reminder;
    public long modified;
    public boolean favorite;
    public String text = "";
    /** The mark's periodic reminder rule ("" none). */
    public String rule = "";
    /** A folder's count of marks whose reminder is due. */
    public int dueCount;

    /**
     * "05.03.2024 14:30" for Unix seconds; with withCaption "Напомнить 05.03.2024 14:30".
     */
    public static String format(int unixSeconds, boolean withCaption) {
        String time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(unixSeconds * 1000L));
        return withCaption ? "Напомнить " + time : time;
    }

    public static String formatReminder(int unixSeconds, boolean withCaption) {
        return format(unixSeconds, withCaption);
    }

    /**
     * The title of a mark's element, with the mark's folder after it ("Иван / Работа"); "" for
     * no element.
     */
    public static String formatElementTitle(ContactItem element, int folderId) {
        if (element == null) {
            return "";
        }
        ContactItem.Entry folder = folderId > 0 ? app.alarms.AlarmHandler.getAlarms().get(folderId) : null;
        String title = element.getTitle() != null ? element.getTitle() : "";
        return folder != null ? title + " / " + folder.getName() : title;
    }

    /**
     * A mark from a row of Queries.Marks.COLUMNS.
     */
    public static ReminderFormat mark(Cursor cursor) {
        ReminderFormat mark = new ReminderFormat();
        mark.alarmOwnerId = cursor.getInt(0);
        mark.alarmIndex = cursor.getInt(1);
        mark.increment = cursor.getInt(2);
        mark.contact = ElementFactory.createContactItem(cursor.getInt(4), cursor.getInt(3));
        mark.modified = cursor.getLong(8);
        mark.flagType = cursor.getInt(11);
        mark.reminder = cursor.getInt(12);
        mark.text = cursor.getString(13);
        mark.folderId = cursor.getInt(14);
        mark.rule = cursor.getString(15);
        mark.favorite = cursor.getInt(16) == 1;
        return mark;
    }

    public static ReminderFormat folder(int id, String name, boolean highlighted) {
        ReminderFormat folder = new ReminderFormat();
        folder.isFolder = true;
        folder.folderId = id;
        folder.text = name;
        folder.isHighlighted = highlighted;
        return folder;
    }

    public static ReminderFormat more(int folderId) {
        ReminderFormat more = new ReminderFormat();
        more.isMoreRow = true;
        more.folderId = folderId;
        return more;
    }

    /**
     * Whether the mark's reminder time has come.
     */
    public boolean isDue() {
        return reminder > 0 && reminder <= System.currentTimeMillis() / 1000;
    }

    public int getColor() {
        if (isFolder) {
            return isHighlighted ? 0xFFFFE0B2 : 0xFFFFF8E1;
        }
        return isMoreRow ? 0x00000000 : 0xFFFFFFFF;
    }

    /**
     * Below 0 no reminder, 0 one to come, 1 a due one (for a folder: one due inside).
     */
    public int getAlarmLevel() {
        if (isFolder) {
            return dueCount > 0 ? 1 : -1;
        }
        return reminder <= 0 ? -1 : (isDue() ? 1 : 0);
    }

    public Drawable getDefaultImage() {
        return ResourceUtils.getDrawable("@drawable;vmg_empty");
    }

    /**
     * When the mark was last changed.
     */
    public CharSequence getDisplayText() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(modified * 1000L));
    }

    public CharSequence getMarkText(float size, float textSize, Paint paint) {
        if (isFolder) {
            return text;
        }
        return text.length() > 0 ? text : "Без текста";
    }

    public String getElementText() {
        if (contact == null) {
            return "";
        }
        if (contact.getName().length() > 0) {
            return contact.getName();
        }
        return (contact.getCategoryId() == ContactItem.CATEGORY_USER ? "Пользователь " : "Элемент ") + contact.getId();
    }

    public CharSequence getReminderText() {
        return reminder > 0 ? format(reminder, true) : "";
    }
}
