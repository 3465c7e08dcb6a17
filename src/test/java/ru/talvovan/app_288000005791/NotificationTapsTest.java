/*
 * Builds pushes as bundles, hands them straight to PushFcmListenerService, and finds the
 * notification each one posts by the newest id in the app's notifications table. opened then fires
 * a notification's content or delete intent and reports which activity started. One test checks,
 * push type by push type, which screen a tap opens and with what extras; the other checks that a
 * dismissal removes the kept rows of its type and leaves the rest. opened is public and also
 * serves MarksTest for a reminder's tap.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import data.AppDataManager;
import ru.talvovan.app_288000005791.utils.PushFcmListenerService;

/**
 * A tap on a notification the app posts goes through NotificationResponseReceiver to the screen
 * it names; a dismissal deletes what the app keeps of it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapsTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        int userId = Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id"));
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", userId, "", "");
    }

    /** The screen the notification's tap (or dismissal, with its delete intent) starts, null for none. */
    public static Intent opened(PendingIntent action) {
        // The PendingIntent is a broadcast: its saved intent is sent directly, the main looper is
        // drained so the receiver runs, and the activity it started is returned, or null.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(action).getSavedIntent());
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Posts a push of the type about the element ("cat:id"), with a tag, as the app's service gets it; its notification. */
    private static Notification push(String type, String element, String tag) {
        Bundle message = new Bundle();
        // The gcm.n. keys give the push its notification title and body; type, element and
        // notificationTagValue are the data the tests vary.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Оповещение");
        message.putString("gcm.n.body", "Текст");
        message.putString("type", type);
        message.putString("element", element);
        message.putString("notificationTagValue", tag);
        Robolectric.buildService(PushFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // The largest id in the notifications table is taken as the push just handled and used as
        // its notification's id in NotificationManager.
        Cursor kept = AppDataManager.getDatabase().rawQuery("SELECT MAX(id) FROM notifications", null);
        try {
            kept.moveToFirst();
            return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(kept.getInt(0));
        } finally {
            // The cursor is closed even when the lookup throws.
            kept.close();
        }
    }

    @Test
    public void aTapOnEachKindOpensItsScreenWithTheReceiversExtras() {
        // Type "1" with an element opens the user screen on its messages, scrolled to the first
        // unread; FLAG_ACTIVITY_NEW_TASK is needed to start it from a receiver.
        Intent messages = opened(push("1", "2:15", "").contentIntent);
        assertEquals(OtherUserActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals("2:15", messages.getStringExtra("bundle_param_element"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.action_messages_with_user), messages.getStringExtra("user_activity"));
        assertTrue(messages.getBooleanExtra("need_to_scroll_to_first_unread", false));
        assertTrue(messages.getBooleanExtra("from_push", false));
        assertTrue((messages.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Type "2" opens the element screen on its forums.
        Intent channel = opened(push("2", "1:40", "").contentIntent);
        assertEquals(OneElementActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.action_element_forums), channel.getStringExtra("one_element_start_fragment"));

        // Type "1" with no element opens the main screen's message history tab instead.
        Intent list = opened(push("1", "", "").contentIntent);
        assertEquals(ContactsMainMenuActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("messages_history_fragment_code", list.getStringExtra(ContactsMainMenuActivity.START_TAB_EXTRA));

        // Type "4" opens the notifications list on all types, carrying a kept row id above 0.
        Intent notifications = opened(push("4", "", "").contentIntent);
        assertEquals(TalvovanNotificationsActivity.class.getName(), notifications.getComponent().getClassName());
        assertEquals("Все", notifications.getStringExtra("talvovan_notification_type"));
        assertTrue(notifications.getIntExtra("talvovan_notification_id", -1) > 0);

        // Type "7" on element "-10:3" opens the note whose id is the part after the colon, 3.
        Intent note = opened(push("7", "-10:3", "").contentIntent);
        assertEquals(OneNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(3, note.getIntExtra("note_id", -1));

        // Type "5" routes on its tag, and the BIM_VERSION tag opens the about screen.
        Intent version = opened(push("5", "", "BIM_VERSION").contentIntent);
        assertEquals(AboutApplicationActivity.class.getName(), version.getComponent().getClassName());
        // Another event of the app opens nothing.
        assertEquals(null, opened(push("5", "", "OTHER").contentIntent));
    }

    @Test
    public void aDismissalDeletesTheKeptNotificationsOfItsType() {
        // Two kept rows, of types 4 and 1; dismissing the type-4 notification starts no screen and
        // must leave only the type-1 row.
        Notification first = push("4", "", "");
        push("1", "2:15", "");
        assertEquals(null, opened(first.deleteIntent));
        Cursor kept = AppDataManager.getDatabase().rawQuery("SELECT type FROM notifications", null);
        try {
            assertEquals(1, kept.getCount());
            kept.moveToFirst();
            assertEquals(1, kept.getInt(0));
        } finally {
            kept.close();
        }
    }
}
