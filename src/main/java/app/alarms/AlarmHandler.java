package app.alarms;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.NotificationHelper;
import app.animation.PreferencesUtils;
import app.core.Attachments;
import app.settings.AttachmentSettings;
import app.animation.MainThreadRunner;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005791.utils.Alarmer;
import util.StringUtils;

/**
 * What happens when Alarmer's alarm goes off: the runnable waiting for it runs once. The
 * reminders the account set (on notes, and on other objects with a text) wait this way: the alarm
 * is set for the next of them, and when it goes off each reminder due is posted as a notification
 * and the alarm is set for the next.
 */
public class AlarmHandler {
    /** Reminder times are kept in seconds since 1 January 2010 (Unix 1262304000). */
    private static final long STORED_TIME_BASE = 1262304000L;
    private static final String STATE = "Reminders_State_Prefs_File";
    private static final int NOTE_REMINDERS = Attachments.makeKey(3, 67);
    private static final int OBJECT_REMINDERS = Attachments.makeKey(3, 36);
    /** Sent to the screens when the account's marks changed. */
    public static final int MSG_MARKS_CHANGED = 83;

    /**
     * fromAlarm is true when AlarmManager delivered the alarm. The waiting runnable is taken
     * before it runs, so one alarm runs it once.
     */
    public static void handleAlarm(boolean fromAlarm, Context context) {
        Runnable runnable = Alarmer.pendingRunnable;
        Alarmer.pendingRunnable = null;
        if (runnable == null) {
            Logger.debug("ALARM", "alarm with nothing waiting, fromAlarm=" + fromAlarm);
            return;
        }
        Integer id = Alarmer.runnableIds.remove(runnable);
        Logger.debug("ALARM", String.format("alarm runs #%s, fromAlarm=%s", id, fromAlarm));
        runnable.run();
    }

    /**
     * Sets the alarm for the first reminder not posted yet; without one the waiting runnable is
     * dropped.
     */
    public static void scheduleReminders() {
        long postedUntil = Long.parseLong(PreferencesUtils.getString(STATE, "posted_until", "0", false));
        long next = Long.MAX_VALUE;
        for (int store : new int[]{NOTE_REMINDERS, OBJECT_REMINDERS}) {
            for (Map.Entry<String, ?> entry : PreferencesUtils.getAll(AttachmentSettings.getStore(store).getGroup()).entrySet()) {
                long time = unixTime(entry.getValue());
                if (time > postedUntil && time < next) {
                    next = time;
                }
            }
        }
        Cursor marks = AppDataManager.rawQuery(Queries.MarksQueries.buildRemindersQuery());
        try {
            while (marks.moveToNext()) {
                long time = marks.getLong(12);
                if (time > postedUntil && time < next) {
                    next = time;
                }
            }
        } finally {
            marks.close();
        }
        if (next == Long.MAX_VALUE) {
            Alarmer.pendingRunnable = null;
            return;
        }
        final long dueBy = next;
        Runnable post = new Runnable() {
            @Override
            public void run() {
                postDueReminders(dueBy);
            }
        };
        Alarmer.pendingRunnable = post;
        Alarmer.runnableIds.put(post, (int) next);
        Alarmer.scheduleAlarm((int) next);
    }

    /**
     * Posts each reminder due and not posted yet (the alarm set for dueBy makes those up to it due),
     * then sets the alarm for the next.
     */
    static void postDueReminders(long dueBy) {
        long now = Math.max(System.currentTimeMillis() / 1000, dueBy);
        long postedUntil = Long.parseLong(PreferencesUtils.getString(STATE, "posted_until", "0", false));
        AttachmentSettings.AttachmentSettingsStore notes = AttachmentSettings.getStore(NOTE_REMINDERS);
        for (Map.Entry<String, ?> entry : PreferencesUtils.getAll(notes.getGroup()).entrySet()) {
            long time = unixTime(entry.getValue());
            int noteId = StringUtils.parseIntOrDefault(entry.getKey(), -1);
            if (time > postedUntil && time <= now && noteId > 0) {
                ContactItem note = ElementFactory.find(noteId, ContactItem.CATEGORY_NOTE);
                post(noteId, ContactItem.formatElementId(ContactItem.CATEGORY_NOTE, noteId), note != null ? note.getName() : "Заметка", "");
            }
        }
        AttachmentSettings.AttachmentSettingsStore objects = AttachmentSettings.getStore(OBJECT_REMINDERS);
        for (Map.Entry<String, ?> entry : PreferencesUtils.getAll(objects.getGroup()).entrySet()) {
            long time = unixTime(entry.getValue());
            int objectId = StringUtils.parseIntOrDefault(entry.getKey(), -1);
            if (time > postedUntil && time <= now && objectId > 0) {
                post(objectId, ContactItem.formatElementId(ContactItem.CATEGORY_USER, objectId),
                        StringUtils.unescape(objects.getString("xmsg" + objectId, "")), "");
            }
        }
        Cursor marks = AppDataManager.rawQuery(Queries.MarksQueries.buildRemindersQuery());
        try {
            while (marks.moveToNext()) {
                long time = marks.getLong(12);
                if (time > postedUntil && time <= now) {
                    post(marks.getInt(2), ContactItem.formatElementId(marks.getInt(3), marks.getInt(4)), marks.getString(13), "mark");
                }
            }
        } finally {
            marks.close();
        }
        PreferencesUtils.putString(STATE, "posted_until", String.valueOf(now), true);
        scheduleReminders();
    }

    /**
     * Keeps a new mark on the element, for the server to get; its local id (increment).
     */
    public static int createMark(ContactItem element, String text, int flag, int reminder, int folderId) {
        long now = System.currentTimeMillis() / 1000;
        SQLiteDatabase db = AppDataManager.getDatabase();
        db.execSQL(Queries.Marks.INSERT, new Object[]{element.getCategoryId(), element.getId(), text, flag, reminder, folderId, now, now});
        Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
        try {
            cursor.moveToFirst();
            marksChanged();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The screens are told, and the reminders are set anew.
     */
    public static void marksChanged() {
        scheduleReminders();
        MainThreadRunner.post(MSG_MARKS_CHANGED, 0, 0, null);
    }

    /**
     * The account's mark folders by id, in their order.
     */
    public static Map<Integer, ContactItem.Entry> getAlarms() {
        LinkedHashMap<Integer, ContactItem.Entry> folders = new LinkedHashMap<Integer, ContactItem.Entry>();
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.SELECT_FOLDERS, null);
        try {
            while (cursor.moveToNext()) {
                ContactItem.Entry folder = new ContactItem.Entry(cursor.getInt(0), cursor.getString(1));
                folder.setName(cursor.getString(2));
                folders.put(folder.getId(), folder);
            }
        } finally {
            cursor.close();
        }
        return folders;
    }

    /**
     * Whether the mark (its server pair) is a favourite one.
     */
    public static boolean isAlarmActive(int markSer, int markNum) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery("SELECT favorite FROM marks WHERE ser = ? AND num = ? AND num > 0",
                new String[]{String.valueOf(markSer), String.valueOf(markNum)});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    private static void post(int id, String element, String text, String tag) {
        ContactItem.TalvovanNotificationItem reminder = new ContactItem.TalvovanNotificationItem(id);
        reminder.type = NotificationHelper.TYPE_REMINDER;
        reminder.title = "Напоминание";
        reminder.body = text;
        reminder.element = element;
        reminder.tag = tag;
        NotificationHelper.getInstance().showNotification(NotificationHelper.TYPE_REMINDER, reminder);
    }

    /**
     * A kept reminder time as Unix seconds; 0 for an entry that is not one.
     */
    private static long unixTime(Object stored) {
        long time = stored != null ? StringUtils.parseLongOrDefault(stored.toString(), 0) : 0;
        return time > 0 ? time + STORED_TIME_BASE : 0;
    }
}
