/*
 * Drives the app's push, token, boot and connectivity paths under Robolectric and checks what each
 * leaves behind: posted notifications, the notifications screen's tabs and lists, the token on the
 * server and in ServiceLauncher, the service started at boot, and a log line. Pushes are built as
 * Firebase RemoteMessage bundles and handed straight to PushFcmListenerService, so no Firebase
 * connection takes part. System state is read through Robolectric shadows, and the main looper is
 * run by hand wherever the code under test posts work to it.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import app.animation.PreferencesUtils;
import app.animation.ServiceLauncher;
import logging.Logger;
import ru.talvovan.app_288000005791.network.NetworkChangeReceiver;
import ru.talvovan.app_288000005791.utils.AfterDeviceBootService;
import ru.talvovan.app_288000005791.utils.PushFcmListenerService;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * JUnit creates the test class afresh for each test method, so each test gets its own rule
     * instance and its own standIn.server.
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * gcm.n.title and gcm.n.body carry what the notification shows, while "type" and "important"
     * are data fields the app reads; a push sent with important "1" is the one that lands on the
     * important tab below.
     */
    private static RemoteMessage push(String title, String body, String important) {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", title);
        message.putString("gcm.n.body", body);
        message.putString("type", "4");
        message.putString("important", important);
        return new RemoteMessage(message);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushIsKeptPostedAndShownOnItsTab() {
        // Building the service through Robolectric runs its onCreate and gives it a context, which
        // a bare constructor would not.
        PushFcmListenerService service = Robolectric.buildService(PushFcmListenerService.class).create().get();
        // Two pushes arrive in order, an ordinary one and then an important one; the second is the
        // one whose notification is tapped below.
        service.onMessageReceived(push("Собрание", "Завтра в 10:00", "0"));
        service.onMessageReceived(push("Срочно", "Ответьте на письмо", "1"));

        // Index 1 is the notification of the second, important push.
        Notification posted = shadowOf(notifications()).getAllNotifications().get(1);
        assertEquals("Срочно", posted.extras.getString(Notification.EXTRA_TITLE));
        // A tap opens a screen while an account is signed in.
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", 1, "", "");
        Intent tap = NotificationTapsTest.opened(posted.contentIntent);
        // setup() takes the screen through create, start and resume; idling the main looper then
        // lets ViewPager2 attach its page fragments before they are looked up.
        TalvovanNotificationsActivity screen = Robolectric.buildActivity(TalvovanNotificationsActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = screen.findViewById(R.id.talvovanNotificationsTabLayout);
        // The tapped notification came from the important push, so the screen opens on the
        // important tab rather than on the first one.
        assertEquals("Важные", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, so "f1"
        // is the important tab's list and "f0" the list of all notifications.
        ListView important = screen.getSupportFragmentManager().findFragmentByTag("f1").getView().findViewById(R.id.bizonNotificationsListView);
        // Only the push sent with important "1" lands on this tab, while the list at "f0" holds
        // both.
        assertEquals(1, important.getAdapter().getCount());
        ListView all = screen.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.bizonNotificationsListView);
        assertEquals(2, all.getAdapter().getCount());
        // Newest first; the one the notification named is read now, the other one is not.
        TextView urgent = all.getAdapter().getView(0, null, all).findViewById(R.id.notificationItemTitle);
        TextView meeting = all.getAdapter().getView(1, null, all).findViewById(R.id.notificationItemTitle);
        assertEquals("Срочно", urgent.getText().toString());
        // A TextView whose typeface was never set returns null, which this check counts as normal
        // weight; the unread item is drawn bold.
        assertEquals(Typeface.NORMAL, urgent.getTypeface() == null ? Typeface.NORMAL : urgent.getTypeface().getStyle());
        assertEquals(Typeface.BOLD, meeting.getTypeface().getStyle());
    }

    @Test
    public void aNewTokenReachesTheServerAndIsClearedWhenSignedOut() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", 0, "", "");
        PushFcmListenerService service = Robolectric.buildService(PushFcmListenerService.class).create().get();
        service.onNewToken("token-1");
        // The test polls the server's account record until it shows token-1 rather than checking
        // right after onNewToken returns.
        waitUntil(() -> "token-1".equals(standIn.server.getAccounts().pushTokenOf("anna@example.ru")));
        assertEquals("token-1", ServiceLauncher.getToken());

        // With the account signed out first, a token arriving now leaves ServiceLauncher's token
        // empty instead of storing token-2.
        BaseActivity.storeCredentials(false, "", "", 0, "", "");
        service.onNewToken("token-2");
        assertEquals("", ServiceLauncher.getToken());
    }

    @Test
    public void bootShowsTheStartedNotificationOnlyWhenTheSettingAsks() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Idling the main looper after the broadcast runs the receivers for BOOT_COMPLETED, which
        // queue their service starts on the shadow application.
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // Other services may be started as well, so started intents are taken off the queue until
        // the one for AfterDeviceBootService turns up; null means the queue ran out.
        while (started != null && !started.getComponent().getClassName().equals(AfterDeviceBootService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        // Builds the service from the boot-started intent and runs onStartCommand with flags 0 and
        // start id 1; with the setting at its default nothing is posted.
        Robolectric.buildService(AfterDeviceBootService.class, started).create().startCommand(0, 1);
        assertEquals(0, shadowOf(notifications()).size());

        PreferencesUtils.setBoolean("App_Settings_Prefs_File", "load_with_device_ini_param", true, true);
        // A new service instance, start id 2, run after the setting is turned on, posts the
        // started notification.
        Robolectric.buildService(AfterDeviceBootService.class, started).create().startCommand(0, 2);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Приложение запущено вместе с устройством", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void networkChangesAreHeardWhileTheAppRuns() {
        Application app = RuntimeEnvironment.getApplication();
        boolean registered = false;
        // Robolectric creates the Application before the test runs, so receivers registered at
        // startup are already listed; the |= keeps the flag set once any registration pairs a
        // NetworkChangeReceiver with CONNECTIVITY_ACTION.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            registered |= receiver instanceof NetworkChangeReceiver && wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(registered);
        // Sending the action and idling the looper delivers it to the receiver, whose log lines
        // start with "NCR: ".
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(Logger.getRecentLog().contains("NCR: "));
    }
}
