/*
 * Tests the settings screen and the screens reached from it. The persistence tests change values,
 * take the activity through pause, stop and destroy, then build a new one and read the values
 * back, and also read them where other code does, through LoginState and PreferencesUtils. Other
 * tests follow the settings links to the about and tech info screens, and drive the password
 * dialog directly through its checker and result callbacks. Log and screenshot uploads are awaited
 * with waitUntil until the server holds the report. The font test screen must keep its values and
 * open three inspection screens.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.shown;
import static ru.talvovan.app_288000005791.FormInput.type;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.animation.LoginState;
import app.animation.PasswordCheckDialog;
import app.animation.PreferencesUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Even tests that never call the server need the rule: it makes settle and waitUntil count the
     * app's background tasks, and after each test it waits for tasks still running.
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /** The settings screen as the main screen's menu opens it. */
    private static ActivityController<ApplicationSettingsActivity> openSettings() {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(ContactsMainMenuActivity.OPTION_SETTINGS));
        Intent started = shadowOf(main).getNextStartedActivity();
        // Returns the controller rather than the activity, so a caller can drive pause, stop and
        // destroy itself.
        return Robolectric.buildActivity(ApplicationSettingsActivity.class, started).setup();
    }

    /** The screen a tap on the view of the settings screen starts. */
    private static Intent tapLink(ApplicationSettingsActivity settings, int viewId) {
        settings.findViewById(viewId).performClick();
        // Gives null when the tap started nothing, since Robolectric only records started
        // activities.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void settingsAreKeptAcrossARestartAndTheStartPageOpensFirst() {
        ActivityController<ApplicationSettingsActivity> controller = openSettings();
        ApplicationSettingsActivity settings = controller.get();
        assertEquals("Настройки", settings.getSupportActionBar().getTitle().toString());
        ((Spinner) settings.findViewById(R.id.appSettingsStartPageSpinner)).setSelection(3);
        ((CheckBox) settings.findViewById(R.id.appSettingsHomePageCheckBox)).setChecked(true);
        // The home page spinner's layout becomes visible only once its checkbox is checked.
        assertTrue(shown(settings, R.id.appSettingsHomePageSpinnerLayout));
        ((Spinner) settings.findViewById(R.id.appSettingsHomePageSpinner)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.appSettingSilentModeCheckBox)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.appSettingsStartTimeSpinner)).setSelection(9);
        ((CheckBox) settings.findViewById(R.id.appSettingsShowReportDialogCheckBox)).setChecked(false);
        // No save button is pressed; the values must already be kept by the time the activity has
        // been destroyed.
        controller.pause().stop().destroy();

        // Built without an intent, so everything it shows comes from what was kept.
        ApplicationSettingsActivity again = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        assertEquals(3, ((Spinner) again.findViewById(R.id.appSettingsStartPageSpinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.appSettingsHomePageCheckBox)).isChecked());
        assertEquals(1, ((Spinner) again.findViewById(R.id.appSettingsHomePageSpinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.appSettingSilentModeCheckBox)).isChecked());
        // The test never sets a start time for silent mode, so "22:00" is what shows once silent
        // mode is on and its start is left untouched.
        assertEquals("22:00", ((TextView) again.findViewById(R.id.appSettingsSilentModeStart)).getText().toString());
        assertEquals(9, ((Spinner) again.findViewById(R.id.appSettingsStartTimeSpinner)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.appSettingsShowReportDialogCheckBox)).isChecked());
        // The kept values are the ones the other parts read.
        assertTrue(LoginState.isAppUrlMode());
        // Spinner position 9 is kept as reminder_start_hour 9; the 8 is only the fallback getInt
        // returns when the key is missing, so reading 9 shows that the value was written.
        assertEquals(9, PreferencesUtils.getInt("App_Settings_Prefs_File", "reminder_start_hour", 8, true));

        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        // Position 3 on the start page spinner is expected to make the main screen open with the
        // fragment tagged "all_marks_fragment_code".
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("all_marks_fragment_code"));
    }

    @Test
    public void aboutShowsTheAppsVersion() {
        ApplicationSettingsActivity settings = openSettings().get();
        Intent about = tapLink(settings, R.id.appSettingsAboutText);
        AboutApplicationActivity activity = Robolectric.buildActivity(AboutApplicationActivity.class, about).setup().get();
        assertEquals("Версия 1.0 (1)", ((TextView) activity.findViewById(R.id.aboutAppInfoVersion)).getText().toString());
        assertEquals("Талвован", ((TextView) activity.findViewById(R.id.aboutAppInfoName)).getText().toString());
        // The upgrade layout stays hidden here.
        assertFalse(shown(activity, R.id.aboutAppInfoUpgradeLayout));
        // Tapping the tech image reveals text that includes the server address the rule set.
        activity.findViewById(R.id.aboutAppInfoTechImg).performClick();
        assertTrue(shown(activity, R.id.aboutAppInfoTechLayout));
        assertTrue(((TextView) activity.findViewById(R.id.aboutAppInfoTechText)).getText().toString().contains(standIn.server.getBaseUrl()));
    }

    @Test
    public void techInfoRefusesAWrongCodeForTheFontTest() {
        ApplicationSettingsActivity settings = openSettings().get();
        Intent techIntent = tapLink(settings, R.id.appSettingsTechLayout);
        TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class, techIntent).setup().get();
        assertTrue(((TextView) tech.findViewById(R.id.activityTechInfoServerText)).getText().toString().contains(standIn.server.getBaseUrl()));

        // The font test sits behind a password dialog.
        tech.findViewById(R.id.activityTechInfoFontTest).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.checkPwdDialogPwdEdit)).setText("1234");
        // A wrong code "1234" keeps the dialog open with its error caption showing and starts
        // nothing, so the font test screen is never reached.
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.checkPwdDialogErrorLayout).isShown());
        assertEquals("Неправильный код", ((TextView) dialog.findViewById(R.id.checkPwdDialogErrorCaption)).getText().toString());
        assertNull(shadowOf(tech).getNextStartedActivity());
    }

    @Test
    public void passwordDialogReportsASuccessOnceAndACancelOnce() {
        // The activity only hosts the dialog; no intent is needed.
        TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
        ArrayList<Integer> results = new ArrayList<>();
        // The checker returns 2 for "right" and 1 otherwise, and the callback gets its own codes:
        // "right" gives checker 2, the dialog closes and reports 0.
        PasswordCheckDialog.showPasswordCheckDialog(tech, pwd -> "right".equals(pwd) ? 2 : 1, results::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.checkPwdDialogPwdEdit)).setText("right");
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        // The result may be posted to the main looper, so the looper is idled before the list is
        // read.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("[0]", results.toString());

        results.clear();
        PasswordCheckDialog.showPasswordCheckDialog(tech, pwd -> 1, results::add);
        // Cancelling a dialog reports 1, exactly once.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("[1]", results.toString());

        // Its cancel button reports once too; one shown over an open one still closes on success.
        PasswordCheckDialog.showPasswordCheckDialog(tech, pwd -> 1, results::add);
        ShadowDialog.getLatestDialog().findViewById(R.id.checkPwdDialogBtnCancel).performClick();
        ShadowLooper.idleMainLooper();
        // The cancel button adds one more 1, giving two entries in total.
        assertEquals("[1, 1]", results.toString());
        PasswordCheckDialog.showPasswordCheckDialog(tech, pwd -> 2, results::add);
        // Two dialogs are opened one after the other; once the latest is confirmed, the list has
        // gained a 1 and then a 0, one report besides the success.
        PasswordCheckDialog.showPasswordCheckDialog(tech, pwd -> 2, results::add);
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[1, 1, 1, 0]", results.toString());
    }

    @Test
    public void techInfoSendsTheLogAndAScreenshot() {
        TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
        tech.findViewById(R.id.activityTechInfoSendLog).performClick();
        // The upload runs as a background task, so the test polls the server until the first
        // report arrives.
        waitUntil(() -> standIn.server.getReports().reports().size() == 1);
        // The sent log must contain the entry written when the app started.
        assertTrue(standIn.server.getReports().reports().get(0).fields.get("log").contains("ACOnCr: app started"));
        tech.findViewById(R.id.activityTechInfoSendScreenshot).performClick();
        waitUntil(() -> standIn.server.getReports().reports().size() == 2);
        byte[] png = standIn.server.getReports().reports().get(1).screenshot;
        // Byte 1 being 'P' matches the PNG signature, whose bytes 1 to 3 read "PNG".
        assertEquals('P', png[1]);
    }

    @Test
    public void fontTestKeepsItsSizeAndSpacing() {
        ActivityController<FontTestActivity> controller = Robolectric.buildActivity(FontTestActivity.class).setup();
        FontTestActivity activity = controller.get();
        type(activity, R.id.activityFontTestFontSizeValue, "20.0");
        // One tap of the increase button turns 20.0 into 21.0.
        activity.findViewById(R.id.activityFontTestIncSizeBtn).performClick();
        type(activity, R.id.activityFontTestLineSpacingValue, "");
        // Appending one key at a time passes the field through "4", "4." and "4.0", as typing on a
        // keyboard would, instead of setting the whole text at once.
        for (String key : new String[] {"4", ".", "0"}) {
            ((EditText) activity.findViewById(R.id.activityFontTestLineSpacingValue)).append(key);
        }
        controller.pause().stop().destroy();

        FontTestActivity again = Robolectric.buildActivity(FontTestActivity.class).setup().get();
        assertEquals("21.0", ((EditText) again.findViewById(R.id.activityFontTestFontSizeValue)).getText().toString());
        // Both values are read back from a newly built activity after the first one was destroyed.
        assertEquals("4.0", ((EditText) again.findViewById(R.id.activityFontTestLineSpacingValue)).getText().toString());
    }

    @Test
    public void fontTestOpensTheResourceIniAndDatabaseScreens() {
        FontTestActivity fontTest = Robolectric.buildActivity(FontTestActivity.class).setup().get();
        fontTest.findViewById(R.id.activityFontTestVMG).performClick();
        VMGDemoActivity vmg = Robolectric.buildActivity(VMGDemoActivity.class, shadowOf(fontTest).getNextStartedActivity()).setup().get();
        ListView resources = vmg.findViewById(R.id.vmgDemoListView);
        // The resource list is expected to hold 9 entries, and one tap of the increase button
        // shows 110%.
        assertEquals(9, resources.getAdapter().getCount());
        vmg.findViewById(R.id.vmgDemoBtnInc).performClick();
        assertEquals("110%", ((TextView) vmg.findViewById(R.id.vmgDemoCurrValue)).getText().toString());

        PreferencesUtils.putString("fonttests", "fonttests_text", "Проба", true);
        fontTest.findViewById(R.id.activityFontTestINI).performClick();
        IniContentsActivity ini = Robolectric.buildActivity(IniContentsActivity.class, shadowOf(fontTest).getNextStartedActivity()).setup().get();
        // A string put into the "fonttests" preferences appears in the INI text under its section
        // header as a "key = value" line.
        assertTrue(ini.describePreferences().contains("[fonttests]\nfonttests_text = Проба\n"));

        fontTest.findViewById(R.id.activityFontTestShowDB).performClick();
        AndroidDatabaseManager db = Robolectric.buildActivity(AndroidDatabaseManager.class, shadowOf(fontTest).getNextStartedActivity()).setup().get();
        // The database text must show the settings table's heading line and its columns type, name
        // and value.
        assertTrue(db.describeDatabase().contains("settings (2)\ntype | name | value\n"));
    }
}
