package app.alarms;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.animation.NotificationHelper;
import app.animation.PreferencesUtils;
import app.contacts.GroupActions;
import app.core.Attachments;
import app.settings.AttachmentSettings;
import app.animation.MainThreadRunner;
import app.settings.Sync;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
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
     * Keeps a new mark from the mark editor, in the folder given (null: none), and sends it; a
     * mark of no link (linkType "", not a favourite, the link arguments null).
     */
    public static int createMark(ContactItem element, String text, int flag, int reminder, ContactItem.Entry folder, String linkType,
                                 boolean favorite, Logger.ElementId link, Object linkOwner, Object linkData) {
        int increment = createMark(element, text, flag, reminder, folder != null ? folder.getId() : 0);
        Sync.start();
        return increment;
    }

    /**
     * Changes the mark (its local id) as the editor gives it: its text, flag and reminder (Unix
     * seconds), each left as it is when null; to be sent.
     */
    public static void updateMark(ContactItem element, int increment, String text, Integer flag, Integer reminder) {
        AppDataManager.getDatabase().execSQL(Queries.Marks.UPDATE, new Object[]{text, flag, reminder, System.currentTimeMillis() / 1000, increment});
        marksChanged();
        Sync.start();
    }

    /**
     * Deletes the mark (its local id) here (state -1), to be sent.
     */
    public static void deleteMark(ContactItem element, int increment) {
        AppDataManager.getDatabase().execSQL(Queries.Marks.DELETE, new Object[]{System.currentTimeMillis() / 1000, increment});
        marksChanged();
        Sync.start();
    }

    /**
     * Sets the periodic reminder rule (null: none) of the mark (its server pair), to be sent.
     */
    public static void setReminderRule(ContactItem element, int markSer, int markNum, String rule) {
        AppDataManager.getDatabase().execSQL(Queries.Marks.SET_RULE, new Object[]{rule != null ? rule : "", System.currentTimeMillis() / 1000,
                markSer, markNum, rule != null ? rule : ""});
        Sync.start();
    }

    /**
     * The periodic reminder rule of the mark (its server pair); null for none.
     */
    public static String getReminderRule(int markSer, int markNum) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.SELECT_LINK, new String[]{String.valueOf(markSer), String.valueOf(markNum)});
        try {
            return cursor.moveToFirst() && cursor.getString(3).length() > 0 ? cursor.getString(3) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets whether the message the mark (its server pair) is linked to is a favourite; a link and
     * its type given (not null) are kept with it. To be sent.
     */
    public static void setMarkLink(ContactItem element, int markSer, int markNum, boolean favorite, Logger.ElementId link, Object linkOwner,
                                   String linkType, Object linkText, Object linkData) {
        AppDataManager.getDatabase().execSQL(Queries.Marks.SET_LINK, new Object[]{favorite ? 1 : 0, linkType, link != null ? link.ser : null,
                link != null ? link.num : null, System.currentTimeMillis() / 1000, markSer, markNum, favorite ? 1 : 0});
        marksChanged();
        Sync.start();
    }

    /**
     * What the mark (its server pair) is linked to; null when the mark is not kept.
     */
    public static MarkKey getMarkKey(Logger.ElementId mark) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.SELECT_LINK, new String[]{String.valueOf(mark.ser), String.valueOf(mark.num)});
        try {
            return cursor.moveToFirst() ? new MarkKey(cursor.getInt(1), cursor.getInt(2), cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether the mark (its server pair) is linked to a message.
     */
    public static boolean hasMarkLink(int markSer, int markNum) {
        MarkKey key = getMarkKey(new Logger.ElementId(markSer, markNum));
        return key != null && key.isValid();
    }

    /** Whether the mark (its server pair) on the element can be linked to the favourites: it has a link. */
    public static boolean isLinkable(int markSer, int markNum, int categoryId, int elementId) {
        return hasMarkLink(markSer, markNum);
    }

    /** The mark colours in the order the editor's colour list shows them. */
    private static final int[] FLAG_POSITIONS = {0, 1, 5, 2, 3, 4};

    /**
     * The colour list's position of the mark colour (0 for an unknown one).
     */
    public static int flagToPosition(int flag) {
        for (int position = 0; position < FLAG_POSITIONS.length; position++) {
            if (FLAG_POSITIONS[position] == flag) {
                return position;
            }
        }
        return 0;
    }

    /**
     * The mark colour at the colour list's position (0, none, outside the list).
     */
    public static int positionToFlag(int position) {
        return position >= 0 && position < FLAG_POSITIONS.length ? FLAG_POSITIONS[position] : 0;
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

    /**
     * What a mark is linked to: a message by its server pair and the kind of link, e.g.
     * "msgs_with_user" for a message of a conversation.
     */
    public static class MarkKey {
        public final int ser;
        public final int num;
        public final String linkType;
        /** The kind of link and the message (ser, num), as the mark editor reads them. */
        public final String type;
        public final Logger.ElementId elementId;
        /** The address a link of another kind opens; the marks keep none. */
        public String url = null;

        public MarkKey(int ser, int num, String linkType) {
            this.ser = ser;
            this.num = num;
            this.linkType = linkType;
            this.type = linkType;
            this.elementId = new Logger.ElementId(ser, num);
        }

        /** Whether there is a link: a kind with a message or an address. */
        public boolean isValid() {
            return linkType != null && linkType.length() > 0 && (ser > 0 && num > 0 || url != null && url.length() > 0);
        }

        public MarkKey(Logger.ElementId message, String linkType) {
            this(message.ser, message.num, linkType);
        }
    }

    /**
     * A mark linked to a message: whether it is kept (active, also visible), whether it is a
     * favourite (favorite, also scheduled), and the mark's own server pair (element, also
     * target; (0, 0) until the server has the mark).
     */
    public static class MessageMark {
        public final boolean active;
        public final boolean visible;
        public final boolean favorite;
        public final boolean scheduled;
        public final Logger.ElementId element;
        public final Logger.ElementId target;

        public MessageMark(boolean active, boolean favorite, Logger.ElementId element) {
            this.active = active;
            this.visible = active;
            this.favorite = favorite;
            this.scheduled = favorite;
            this.element = element;
            this.target = element;
        }
    }

    /**
     * The mark linked to the message, the kept one before a deleted one; null when there is none.
     */
    public static MessageMark findMark(MarkKey key) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.SELECT_BY_LINK,
                new String[]{key.linkType, String.valueOf(key.ser), String.valueOf(key.num)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new MessageMark(cursor.getInt(3) >= 0, cursor.getInt(2) == 1, new Logger.ElementId(cursor.getInt(0), cursor.getInt(1)));
        } finally {
            cursor.close();
        }
    }

    /**
     * The mark's flag or reminder (Unix seconds) by its server pair; null when the mark is not
     * kept.
     */
    public static Integer getMarkValue(Logger.ElementId mark, boolean flag) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.SELECT_BY_PAIR,
                new String[]{String.valueOf(mark.ser), String.valueOf(mark.num)});
        try {
            return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(flag ? 0 : 1)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The flags or reminders of all the kept marks, by their server pairs.
     */
    public static Map<Logger.ElementId, Integer> getMarkValues(boolean flag) {
        HashMap<Logger.ElementId, Integer> values = new HashMap<Logger.ElementId, Integer>();
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.SELECT_PAIRS, null);
        try {
            while (cursor.moveToNext()) {
                values.put(new Logger.ElementId(cursor.getInt(0), cursor.getInt(1)), cursor.getInt(flag ? 2 : 3));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * The mark's flag colour (0 for none).
     */
    public static int getFlagColor(Logger.ElementId mark) {
        Integer flag = mark != null ? getMarkValue(mark, true) : null;
        return flag != null ? flag : 0;
    }

    public static boolean hasReminder(Logger.ElementId mark) {
        Integer reminder = mark != null ? getMarkValue(mark, false) : null;
        return reminder != null && reminder > 0;
    }

    /**
     * The state of the mark's reminder: 1 when it is due, 0 when it is set for later, -1 when
     * there is none.
     */
    public static int getLatestAlarm(int markSer, int markNum) {
        Integer reminder = getMarkValue(new Logger.ElementId(markSer, markNum), false);
        if (reminder == null || reminder <= 0) {
            return -1;
        }
        return reminder <= System.currentTimeMillis() / 1000 ? 1 : 0;
    }

    /**
     * Whether the element has a favourite mark of its own.
     */
    public static boolean isFavoriteElement(int categoryId, int elementId) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.ELEMENT_FAVORITE,
                new String[]{String.valueOf(categoryId), String.valueOf(elementId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The keys ("cat:id") of the elements with a favourite mark of their own.
     */
    public static Set<String> getFavoriteElements() {
        HashSet<String> keys = new HashSet<String>();
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.FAVORITE_ELEMENTS, null);
        try {
            while (cursor.moveToNext()) {
                keys.add(ContactItem.formatElementId(cursor.getInt(0), cursor.getInt(1)));
            }
        } finally {
            cursor.close();
        }
        return keys;
    }

    /**
     * The flag of the element's own latest flagged mark (0 for none).
     */
    public static int getElementFlag(int categoryId, int elementId) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.ELEMENT_FLAG,
                new String[]{String.valueOf(categoryId), String.valueOf(elementId)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Puts the contact into a new group of contacts of this name on the server (the folder
     * dialogs' "create and save"), for the screen in front.
     */
    public static void createContact(String groupName, ContactItem contact) {
        GroupActions.addToNewGroup(contact, groupName, BaseActivity.getLastResumed(), null);
    }

    /**
     * The element's marks whose reminder is due now.
     */
    public static int countDueReminders(int categoryId, int elementId) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.DUE_REMINDERS,
                new String[]{String.valueOf(categoryId), String.valueOf(elementId), String.valueOf(System.currentTimeMillis() / 1000)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The account removes its mark (its server pair) on the element own, linked to the message;
     * the removal goes to the server with the next Sync.
     */
    public static void uiRemoveMark(ContactItem own, int markSer, int markNum, int msgSer, int msgNum, String linkType) {
        AppDataManager.getDatabase().execSQL(Queries.Marks.REMOVE, new Object[]{System.currentTimeMillis() / 1000, markSer, markNum,
                own.getCategoryId(), own.getId(), linkType, msgSer, msgNum});
        marksChanged();
        Sync.start();
    }

    /**
     * Removes the marks linked to the message; the removal goes to the server with the next Sync.
     */
    public static void removeMark(int msgSer, int msgNum, String linkType) {
        AppDataManager.getDatabase().execSQL(Queries.Marks.REMOVE_BY_LINK, new Object[]{System.currentTimeMillis() / 1000, linkType, msgSer, msgNum});
        marksChanged();
        Sync.start();
    }

    /**
     * The periodic reminder rule of the mark (its server pair), as the notifications pass it on.
     */
    public static String formatReminderKey(int markSer, int markNum) {
        return getReminderRule(markSer, markNum);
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
