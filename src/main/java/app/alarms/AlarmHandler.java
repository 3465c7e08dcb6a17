package app.alarms;

import android.content.Context;

import java.util.Map;

import app.animation.NotificationHelper;
import app.animation.PreferencesUtils;
import app.core.Attachments;
import app.settings.AttachmentSettings;
import contacts.ContactItem;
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
                post(noteId, ContactItem.formatElementId(ContactItem.CATEGORY_NOTE, noteId), note != null ? note.getName() : "Заметка");
            }
        }
        AttachmentSettings.AttachmentSettingsStore objects = AttachmentSettings.getStore(OBJECT_REMINDERS);
        for (Map.Entry<String, ?> entry : PreferencesUtils.getAll(objects.getGroup()).entrySet()) {
            long time = unixTime(entry.getValue());
            int objectId = StringUtils.parseIntOrDefault(entry.getKey(), -1);
            if (time > postedUntil && time <= now && objectId > 0) {
                post(objectId, ContactItem.formatElementId(ContactItem.CATEGORY_USER, objectId),
                        StringUtils.unescape(objects.getString("xmsg" + objectId, "")));
            }
        }
        PreferencesUtils.putString(STATE, "posted_until", String.valueOf(now), true);
        scheduleReminders();
    }

    private static void post(int id, String element, String text) {
        ContactItem.TalvovanNotificationItem reminder = new ContactItem.TalvovanNotificationItem(id);
        reminder.type = NotificationHelper.TYPE_REMINDER;
        reminder.title = "Напоминание";
        reminder.body = text;
        reminder.element = element;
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
