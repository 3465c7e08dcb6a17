package app.animation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import base.AppInitializer;
import data.AppDataManager;
import contacts.ContactItem;
import logging.Logger;
import ru.talvovan.app_288000005791.ApplicationCustom;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.NotificationResponseActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.OneReminderActivity;
import ru.talvovan.app_288000005791.TalvovanNotificationsActivity;
import ru.talvovan.app_288000005791.utils.NotificationResponseReceiver;
import app.torvenor.TalvovanNotificationsRepresentationController;
import torvenor.ApplicationSettingsRepresentationController;
import util.StringUtils;

/**
 * The app's notifications and the screens' subscriptions to events about elements: a screen
 * registers the element it shows for an event kind ("what") while it is in front.
 */
public class NotificationHelper {
    /** New messages of a conversation, and new posts of a channel. */
    public static final int TYPE_MESSAGES = 1;
    public static final int TYPE_POSTS = 2;
    /** A reminder the account set, when it is due. */
    public static final int TYPE_REMINDER = 3;
    /** The notification shown after the device started, when the settings ask for it. */
    public static final int TYPE_STARTED_WITH_DEVICE = 6;
    private static final NotificationHelper instance = new NotificationHelper();
    /** How many taps or dismissals are being handled. */
    private static int processing = 0;
    private static final HashMap<Integer, HashSet<ContactItem>> subscriptions = new HashMap<>();
    private static final HashMap<Integer, HashMap<ContactItem, Long>> timedSubscriptions = new HashMap<>();

    /**
     * A screen's interest in events of kind what about owner.
     */
    public static class Subscription {
        public final ContactItem owner;
        public final int what;
        public final long since;
        public final int data;

        public Subscription(ContactItem owner, int what, long since, int data) {
            this.owner = owner;
            this.what = what;
            this.since = since;
            this.data = data;
        }
    }

    /**
     * A subscription that lapses at the time in data (milliseconds).
     */
    public static class TimedSubscription {
        private final ContactItem owner;
        public final int what;
        public final long data;

        public TimedSubscription(ContactItem owner, int what, long data) {
            this.owner = owner;
            this.what = what;
            this.data = data;
        }

        public ContactItem getOwner() {
            return owner;
        }
    }

    public static synchronized void register(ContactItem owner, int what) {
        HashSet<ContactItem> owners = subscriptions.get(what);
        if (owners == null) {
            owners = new HashSet<>();
            subscriptions.put(what, owners);
        }
        owners.add(owner);
    }

    public static synchronized void unregister(ContactItem owner, int what, int data) {
        HashSet<ContactItem> owners = subscriptions.get(what);
        if (owners != null) {
            owners.remove(owner);
        }
    }

    public static synchronized void registerTimed(ContactItem owner, int what, long untilMillis) {
        HashMap<ContactItem, Long> owners = timedSubscriptions.get(what);
        if (owners == null) {
            owners = new HashMap<>();
            timedSubscriptions.put(what, owners);
        }
        owners.put(owner, untilMillis);
    }

    public static synchronized void unregisterTimed(ContactItem owner, int what, long untilMillis) {
        HashMap<ContactItem, Long> owners = timedSubscriptions.get(what);
        if (owners != null) {
            owners.remove(owner);
        }
    }

    /**
     * The app went to the background: no screen is in front any more, so what arrives now is
     * notified whatever screen was shown last.
     */
    public static void onAppBackground(String reason) {
        Logger.logEvent(reason);
        NotificationResponseActivity.setActiveScreen(null, false);
    }

    public static NotificationHelper getInstance() {
        return instance;
    }

    /**
     * Posts a notification on the app's channel: a tap on a kept notification (item) or a
     * reminder goes to NotificationResponseReceiver with the key it reads (a reminder set on a
     * user opens that reminder), as does its dismissal; type 6 says the app started with the
     * device and opens the app. During the settings' silent hours it comes without sound.
     */
    public void showNotification(int type, Object item) {
        if (item instanceof ContactItem.TalvovanNotificationItem && !isNeeded((ContactItem.TalvovanNotificationItem) item)) {
            Logger.debug("NOTIFY", "shown on the screen in front: " + ((ContactItem.TalvovanNotificationItem) item).element);
            return;
        }
        Context context = ApplicationCustom.getAppContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppInitializer.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setSilent(isSilentNow());
        Intent open;
        int id;
        if (item instanceof ContactItem.TalvovanNotificationItem) {
            ContactItem.TalvovanNotificationItem notification = (ContactItem.TalvovanNotificationItem) item;
            id = notification.getId();
            builder.setContentTitle(notification.title).setContentText(notification.body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.body));
            if (notification.important) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            open = type == TYPE_REMINDER ? reminderIntent(context, notification)
                    : new Intent(context, TalvovanNotificationsActivity.class)
                    .putExtra("talvovan_notification_type", TalvovanNotificationsRepresentationController.getTabName(notification))
                    .putExtra("talvovan_notification_id", id);
            if (type == TYPE_REMINDER) {
                // A user's, a note's and a mark's reminder each take every third id, so none shares one.
                int kind = "mark".equals(notification.tag) ? 2 : String.valueOf(notification.element).startsWith(ContactItem.CATEGORY_NOTE + ":") ? 1 : 0;
                id = -(TYPE_REMINDER * 100000 + id * 3 + kind);
            }
        } else if (type == TYPE_STARTED_WITH_DEVICE) {
            id = -TYPE_STARTED_WITH_DEVICE;
            builder.setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.notification_started_with_device));
            open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            Logger.warning("NOTIFY", "nothing to show for type " + type);
            return;
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (item instanceof ContactItem.TalvovanNotificationItem) {
            // A tap and a dismissal go to NotificationResponseReceiver, which opens the screen.
            ContactItem.TalvovanNotificationItem notification = (ContactItem.TalvovanNotificationItem) item;
            String key = responseKey(type, notification);
            if (key != null) {
                content = PendingIntent.getBroadcast(context, id, responseIntent(context, type, key, notification, false),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, id, responseIntent(context, type, key != null ? key : "", notification, true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        builder.setContentIntent(content);
        if (processing > 0) {
            Logger.debug("NOTIFY", "posted while a tap is handled: " + getTypeName(type));
        }
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            // Without the permission to post notifications the notification stays kept only.
            Logger.recordException(e);
        }
    }

    /**
     * The key NotificationResponseReceiver reads, "type:cat:obj": a conversation's messages (from
     * a push: category -13), a channel's posts, a note's (category -10) or an element's mark
     * reminder, a kept notification of the app or an app event (type 5), both as category 4 and
     * the notification's id; null for what the receiver has no screen for (a reminder set on a user).
     */
    static String responseKey(int type, ContactItem.TalvovanNotificationItem notification) {
        StringUtils.Tokenizer element = new StringUtils.Tokenizer(notification.element != null ? notification.element : "");
        int category = element.nextInt(':', -1);
        int id = element.nextInt(':', -1);
        switch (type) {
            case TYPE_MESSAGES:
                return id >= 0 ? TYPE_MESSAGES + ":-13:" + id : TYPE_MESSAGES + ":-1:-1";
            case TYPE_REMINDER:
                if (category == ContactItem.CATEGORY_NOTE || "mark".equals(notification.tag)) {
                    return TYPE_REMINDER + ":" + category + ":" + id;
                }
                return null;
            case TYPE_STARTED_WITH_DEVICE:
                return null;
            case 4:
            case 5:
                return type + ":" + ContactItem.CATEGORY_NOTIFICATION + ":" + notification.getId();
            default:
                return type + ":" + category + ":" + id;
        }
    }

    /**
     * The intent a tap (or, deleted, a dismissal) on the notification sends to
     * NotificationResponseReceiver; a dismissal names the time it was kept, in seconds.
     */
    private static Intent responseIntent(Context context, int type, String key, ContactItem.TalvovanNotificationItem notification, boolean deleted) {
        return new Intent(context, NotificationResponseReceiver.class)
                .setAction(NotificationResponseReceiver.buildResponseAction(deleted))
                .putExtra("nrr_start_notification", key)
                .putExtra("nrr_start_obj_type", type)
                .putExtra("nrr_element", notification.element)
                .putExtra("nrr_user_deleted_notification", deleted)
                .putExtra("nrr_notification_type_max_date", (int) (Math.max(notification.created, System.currentTimeMillis()) / 1000));
    }

    /**
     * A name of the notification type for the log.
     */
    public static String getTypeName(int type) {
        switch (type) {
            case TYPE_MESSAGES: return "messages";
            case TYPE_POSTS: return "posts";
            case TYPE_REMINDER: return "reminders";
            case 4: return "notifications";
            case 5: return "app event";
            case TYPE_STARTED_WITH_DEVICE: return "started with device";
            case 7: return "notes";
            case 8: return "periodic reminders";
            default: return "type " + type;
        }
    }

    /**
     * A tap or dismissal is being handled; the notifications posted meanwhile are logged as such.
     */
    public static synchronized void beginProcessing() {
        processing++;
    }

    public static synchronized void endProcessing() {
        processing = Math.max(0, processing - 1);
    }

    /**
     * The account dismissed the notifications of the type kept up to maxDate (seconds): they are
     * deleted and the screens told.
     */
    public static void deleteNotification(int type, String reason, long maxDate, boolean byUser) {
        int deleted = AppDataManager.getDatabase().delete("notifications", "type = ? AND created < ?",
                new String[]{String.valueOf(type), String.valueOf((maxDate + 1) * 1000)});
        Logger.debug("NOTIFY", String.format("%s: %d of %s deleted%s", reason, deleted, getTypeName(type), byUser ? " by the user" : ""));
        MainThreadRunner.post(ServiceLauncher.MSG_NOTIFICATIONS_CHANGED, 0, 0, null);
    }

    /**
     * Whether the notification is needed: not when the screen in front already shows what it is
     * about, as the screen says for new messages of a user or an element (type 1) and new posts
     * of a channel (type 2).
     */
    private static boolean isNeeded(ContactItem.TalvovanNotificationItem notification) {
        BaseActivity screen = BaseActivity.getLastResumed();
        Logger.ElementId element = ContactItem.parseElementId(notification.element);
        if (screen == null || !screen.isInFront() || element.id < 0) {
            return true;
        }
        if (notification.type == TYPE_MESSAGES) {
            return element.catNum == ContactItem.CATEGORY_USER ? screen.canUpdateForMessages(element.id)
                    : screen.needMessageNotification(element.id, element.catNum);
        }
        return notification.type != TYPE_POSTS || screen.canUpdateForMessageList(element.id, element.catNum);
    }

    /**
     * A reminder set on a user opens that reminder.
     */
    private static Intent reminderIntent(Context context, ContactItem.TalvovanNotificationItem reminder) {
        return new Intent(context, OneReminderActivity.class).putExtra("objectCatID", ContactItem.CATEGORY_USER).putExtra("objectID", reminder.getId());
    }

    /**
     * Whether the settings' silent mode is on and now is within its hours, which may run over
     * midnight (22:00 to 08:00).
     */
    public static boolean isSilentNow() {
        String prefs = ApplicationSettingsRepresentationController.PREFS;
        if (!PreferencesUtils.getBoolean(prefs, ApplicationSettingsRepresentationController.SILENT_MODE, false, false)) {
            return false;
        }
        int start = PreferencesUtils.getInt(prefs, ApplicationSettingsRepresentationController.SILENT_MODE_START,
                ApplicationSettingsRepresentationController.DEFAULT_SILENT_START, false);
        int end = PreferencesUtils.getInt(prefs, ApplicationSettingsRepresentationController.SILENT_MODE_END,
                ApplicationSettingsRepresentationController.DEFAULT_SILENT_END, false);
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return start <= end ? minute >= start && minute < end : minute >= start || minute < end;
    }
}
