/*
 * Drives the admin start-page editor through Robolectric against the rule's in-process server.
 * Each test opens the editor the way the main screen's options menu does, edits its fields, and
 * saves by pressing back. A save is checked on the server's stored page and links, and again by
 * reopening the editor or the main screen's home tab, which both show what the server kept. The
 * colour picker dialog is tested for its component fields, its hex readout and its preset tiles.
 * Every test relies on signIn having registered the account and stored its credentials before any
 * screen is built.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.type;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPageTest {
    /**
     * The rule supplies the server that assertions read back through standIn.server. The static
     * helpers settle and waitUntil come from the same class.
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    @Before
    public void signIn() throws Exception {
        // The account is registered on the server first, then the same email and password are
        // stored locally so the app starts signed in. Both must be in place before openAdminPage
        // builds the main screen.
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", 1, "", "");
    }

    /** The admin start page as the main screen's menu opens it, with the kept page shown. */
    private ActivityEditAdminStartpage openAdminPage() {
        // The launcher intent is taken through setup, so the lifecycle up to resume has run before
        // the menu is filled.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        RoboMenu menu = new RoboMenu(main);
        // The menu is filled by hand into a RoboMenu. The title check also confirms that the
        // option id still maps to the start page item.
        main.onCreateOptionsMenu(menu);
        assertEquals("Домашняя страница", menu.findItem(ContactsMainMenuActivity.OPTION_ADMIN_STARTPAGE).getTitle().toString());
        main.onOptionsItemSelected(menu.findItem(ContactsMainMenuActivity.OPTION_ADMIN_STARTPAGE));
        // Selecting the item only records a started intent. The editor is built from that intent,
        // so it gets exactly the extras the main screen sent.
        ActivityEditAdminStartpage page = Robolectric.buildActivity(ActivityEditAdminStartpage.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // settle lets the editor's load of the kept page finish, so its fields already hold server
        // values when the page is returned.
        settle();
        return page;
    }

    /**
     * Setting the text directly fires the picker's reactions to edits. Validation toasts and the
     * hex field update come from this.
     */
    private static void typeComponent(Dialog picker, int id, String value) {
        ((EditText) picker.findViewById(id)).setText(value);
    }

    @Test
    public void theAdminPageKeepsANameAColourFromThePickerAndALink() {
        ActivityEditAdminStartpage page = openAdminPage();
        // The custom action bar's status line carries the screen title.
        assertEquals("Домашняя страница", ((TextView) page.customActionBarLayout.findViewById(R.id.AppBarUserExStatus)).getText().toString());
        type(page, R.id.activityEditAdminStartpageEditPageNameEdit, "Дача");
        type(page, R.id.activityEditAdminStartpageEditInfoEdit, "Всё о нашем посёлке");

        // The colour button opens the picker as a dialog, and getLatestDialog returns it because
        // it is the last one shown.
        page.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        typeComponent(picker, R.id.colorPickerDialogRedEdit, "200");
        typeComponent(picker, R.id.colorPickerDialogGreenEdit, "100");
        typeComponent(picker, R.id.colorPickerDialogBlueEdit, "50");
        // The components 200, 100 and 50 are 0xC8, 0x64 and 0x32, so the hex field reads C86432
        // with no leading #.
        assertEquals("C86432", ((EditText) picker.findViewById(R.id.colorPickerDialogHtmlColorEdit)).getText().toString());
        picker.findViewById(R.id.colorPickerDialogBtnOk).performClick();
        // After OK, the button text carries a # prefix, and that same string is what the server
        // stores as font_color.
        assertEquals("#C86432", ((TextView) page.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText)).getText().toString());

        page.findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout).performClick();
        // Each Add link press appends a row whose first child is the caption field and whose
        // second is the URL field.
        LinearLayout row = (LinearLayout) ((LinearLayout) page.findViewById(R.id.activityEditAdminStartpageEditLinksLayout)).getChildAt(0);
        ((EditText) row.getChildAt(0)).setText("Расписание электричек");
        ((EditText) row.getChildAt(1)).setText("https://dacha.example/trains");

        // Back is the save action. The server is read only after waitUntil sees the editor
        // finishing, because the save runs in the background.
        page.onBackPressed();
        waitUntil(page::isFinishing);
        assertEquals("Дача", standIn.server.getStartPages().pageOf("anna@example.ru").get("name"));
        assertEquals("Всё о нашем посёлке", standIn.server.getStartPages().pageOf("anna@example.ru").get("info"));
        assertEquals("#C86432", standIn.server.getStartPages().pageOf("anna@example.ru").get("font_color"));
        // Each link is stored as its caption and URL joined by a vertical bar.
        assertEquals(List.of("Расписание электричек|https://dacha.example/trains"), standIn.server.getStartPages().linksOf("anna@example.ru"));

        // Opened again, the page shows what the server kept.
        ActivityEditAdminStartpage again = openAdminPage();
        assertEquals("Дача", ((EditText) again.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).getText().toString());
        assertEquals("#C86432", ((TextView) again.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText)).getText().toString());
        // One link row shows, matching the single link that was saved.
        assertEquals(1, ((LinearLayout) again.findViewById(R.id.activityEditAdminStartpageEditLinksLayout)).getChildCount());

        // Used as the home page, the main screen's home tab shows it as the links page.
        ((CheckBox) again.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(true);
        again.onBackPressed();
        waitUntil(again::isFinishing);
        View tab = openHomeTab();
        // With the use-as-home-page box checked, the tab shows the links layout and hides the web
        // view layout.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        LinearLayout inner = tab.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        assertEquals("Дача", ((TextView) inner.getChildAt(0)).getText().toString());
        assertEquals("Всё о нашем посёлке", ((TextView) inner.getChildAt(1)).getText().toString());
        TextView link = (TextView) ((LinearLayout) tab.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout)).getChildAt(0);
        assertEquals("Расписание электричек", link.getText().toString());
        // The link caption is drawn in the saved font colour.
        assertEquals(Color.parseColor("#C86432"), link.getCurrentTextColor());
        assertEquals(View.GONE, tab.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout).getVisibility());
    }

    /** The main screen opened on its home page tab; the tab's view once it has loaded. */
    private static View openHomeTab() {
        // The start-tab extra names the fragment tag, and the same tag finds the fragment after
        // setup.
        Intent start = AppStartTest.launcherIntent().putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, "brand_homepage_fragment_code");
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup().get();
        // settle runs before getView so that the tab's content has loaded.
        settle();
        return main.getSupportFragmentManager().findFragmentByTag("brand_homepage_fragment_code").getView();
    }

    @Test
    public void withTheSettingsWebChoiceTheHomeTabLoadsTheStartPagesUrl() {
        ActivityEditAdminStartpage page = openAdminPage();
        type(page, R.id.activityEditAdminStartpageEditPageNameEdit, "Дача");
        ((RadioButton) page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
        // Choosing the URL radio button and filling its field stores a URL-type page. The name is
        // still filled in, since aPageWithoutANameIsNotSaved shows that a nameless page is
        // refused.
        type(page, R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit, "https://dacha.example/start");
        page.onBackPressed();
        waitUntil(page::isFinishing);

        // The settings screen's checkbox plus spinner position 1 select the web page as home. The
        // screen is then paused, with no save button pressed, before the main screen is built to
        // read these settings.
        ActivityController<ApplicationSettingsActivity> settings = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup();
        ((CheckBox) settings.get().findViewById(R.id.appSettingsHomePageCheckBox)).setChecked(true);
        ((Spinner) settings.get().findViewById(R.id.appSettingsHomePageSpinner)).setSelection(1);
        settings.pause();

        View tab = openHomeTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        WebView web = tab.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        // Robolectric's WebView shadow records the requested URL without fetching it.
        assertEquals("https://dacha.example/start", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void thePickerRefusesAComponentOver255AndTakesAClearedFieldSilently() {
        ActivityEditAdminStartpage page = openAdminPage();
        page.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // A cleared component field raises no toast.
        typeComponent(picker, R.id.colorPickerDialogGreenEdit, "");
        assertNull(ShadowToast.getLatestToast());
        // 300 exceeds 255 and raises the green-component warning toast. The hex field stays
        // 000000, so the rejected value never reaches the colour.
        typeComponent(picker, R.id.colorPickerDialogGreenEdit, "300");
        assertEquals("Неправильное значение оттенка зеленого!", ShadowToast.getTextOfLatestToast());
        assertEquals("000000", ((EditText) picker.findViewById(R.id.colorPickerDialogHtmlColorEdit)).getText().toString());
        // A preset tile sets all three components at once.
        LinearLayout tiles = picker.findViewById(R.id.colorPickerDialogDefColorsLayout);
        ((LinearLayout) ((LinearLayout) tiles.getChildAt(0)).getChildAt(2)).getChildAt(0).performClick();
        assertEquals("255", ((EditText) picker.findViewById(R.id.colorPickerDialogBlueEdit)).getText().toString());
        picker.findViewById(R.id.colorPickerDialogBtnOk).performClick();
        // OK with a valid colour closes the dialog.
        assertFalse(picker.isShowing());
        assertEquals("#0000FF", ((TextView) page.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText)).getText().toString());
    }

    @Test
    public void aPageWithoutANameIsNotSaved() {
        ActivityEditAdminStartpage page = openAdminPage();
        // Back with an empty name only shows a toast. settle lets any posted work run, so the
        // empty-server check below is not made too early.
        page.onBackPressed();
        settle();
        assertEquals("Задайте имя страницы", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        // The page map for the account is empty, so nothing was sent.
        assertTrue(standIn.server.getStartPages().pageOf("anna@example.ru").isEmpty());
    }
}
