/*
 * Robolectric tests of what exists once the application has started: the application class, its
 * database file, an Alarmer receiver, and the first service it started. They also check that the
 * launcher intent resolves to ContactsMainMenuActivity and check its tabs. Other tests select a
 * tab through the "start_tab_activity" extra, both when the activity is created and later through
 * onNewIntent, check the static mapping in getTabForFragment, and check that CrashHandler passes a
 * crash on. ChannelsTest and CommunitiesTest reuse launcherIntent to open the main screen.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import common.CrashHandler;
import ru.talvovan.app_288000005791.utils.Alarmer;
import ru.talvovan.app_288000005791.utils.OnClearFromRecentService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The launcher's activity as the manifest gives it, started the way the home screen does. */
    static Intent launcherIntent() {
        // Asks the package manager for this package's MAIN/LAUNCHER activities and takes the first
        // match; get(0) throws IndexOutOfBoundsException if the manifest declares none. The intent
        // is then made explicit so that Robolectric.buildActivity gets the same component the home
        // screen would start.
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return main.setClassName(app, info.activityInfo.name);
    }

    @Test
    public void appStartsAndLauncherShowsTheTabs() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application before the test body runs, so startup has already
        // run and these lines only read its results.
        assertTrue(app instanceof ApplicationCustom);
        assertTrue(app.getDatabasePath("talvovan.db").exists());
        boolean alarmerRegistered = false;
        // Scans every receiver registered at runtime. The |= keeps the flag true once any receiver
        // matches, so the order of registration does not matter. A receiver counts only if it is
        // an Alarmer and its filter has the action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            alarmerRegistered |= receiver instanceof Alarmer && wrapper.getIntentFilter().hasAction("alarmer_receiver_intent");
        }
        assertTrue(alarmerRegistered);
        // getNextStartedService removes and returns the oldest queued service start, so
        // OnClearFromRecentService must be the first service started. If none was started, the
        // call returns null and getComponent throws.
        assertEquals(OnClearFromRecentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent launch = launcherIntent();
        assertEquals(ContactsMainMenuActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the tabs and the first fragment are attached
        // before the lookups below.
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
        TabLayout tabs = activity.findViewById(R.id.contactsMainMenuTabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Контакты", tabs.getTabAt(0).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("contacts_fragment_code"));
    }

    @Test
    public void startTabExtraOpensThatTab() {
        // The extra's value is a fragment tag, not a tab index. The all-marks tag must select
        // position 3.
        Intent intent = launcherIntent().putExtra("start_tab_activity", "all_marks_fragment_code");
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        TabLayout tabs = activity.findViewById(R.id.contactsMainMenuTabs);
        assertEquals(3, tabs.getSelectedTabPosition());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("all_marks_fragment_code"));

        // A notification for the running screen comes as a new intent.
        activity.onNewIntent(new Intent(intent).putExtra("start_tab_activity", "forums_fragment_code"));
        // The same TabLayout instance moves to position 2, so the running activity switches tabs
        // in place instead of being recreated.
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    @Test
    public void tabForFragmentFollowsTheFragmentsFirstWord() {
        // The mapping keys on the text before the first underscore: "forums…" gives the forums tab
        // and "messages…" the messages-history tab. Both an unknown name and null fall back to the
        // contacts tab.
        assertEquals("forums_fragment_code", ContactsMainMenuActivity.getTabForFragment("forums_last_fragment"));
        assertEquals("messages_history_fragment_code", ContactsMainMenuActivity.getTabForFragment("messages_last_fragment"));
        assertEquals("contacts_fragment_code", ContactsMainMenuActivity.getTabForFragment("unknown"));
        assertEquals("contacts_fragment_code", ContactsMainMenuActivity.getTabForFragment(null));
    }

    @Test
    public void crashHandlerHandsTheCrashOnToThePreviousHandler() {
        // The previous default handler is saved and restored in finally, so a failed assertion
        // cannot leave the recording lambda installed for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] seen = new Throwable[1];
        try {
            // The recorder is installed before CrashHandler is constructed. A one-element array
            // lets the lambda store the Throwable, because captured locals must be effectively
            // final. assertSame then requires that the very same instance arrives, not a wrapped
            // copy.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
            RuntimeException crash = new RuntimeException("boom");
            new CrashHandler(RuntimeEnvironment.getApplication()).uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, seen[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
