package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.shown;
import static ru.talvovan.app_288000005791.FormInput.tapMenuItem;
import static ru.talvovan.app_288000005791.FormInput.type;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

import app.forum.ChannelSettings;
import contacts.ContactItem;
import elements.ElementFactory;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * The rule starts a fresh server for each test and points the app at it, so the account and
     * services added below exist for one test only.
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    @Before
    public void signInAndOfferServices() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        // The user id is read back from the server's account record, so it matches the id the
        // server assigned at registration.
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1",
                Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id")), "", "");
        // The test below expects the second service added here to be reached under id 2, as
        // channel key "7:2" and path "/services/2".
        standIn.server.getServices().add("Погода", "Прогноз на неделю");
        standIn.server.getServices().add("Курсы валют", "Курс рубля каждый день");
    }

    /** "Добавить сервис" as the main screen's menu opens it. */
    private static AddApplicationActivity openFromMainMenu() {
        // Robolectric records a started activity instead of launching it, so the intent the menu
        // item started is taken from the shadow and built into a new activity.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Добавить сервис", menu.findItem(ContactsMainMenuActivity.OPTION_ADD_SERVICE).getTitle().toString());
        main.onOptionsItemSelected(menu.findItem(ContactsMainMenuActivity.OPTION_ADD_SERVICE));
        AddApplicationActivity activity = Robolectric.buildActivity(AddApplicationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the screen's first request to the server finish before the title is checked and the
        // activity is handed to the test.
        settle();
        assertEquals("Добавить сервис", activity.getSupportActionBar().getTitle().toString());
        return activity;
    }

    /**
     * Builds each row from the adapter without a recycled view and reads one field's text, so rows
     * are checked even if the ListView has never laid out its children; an empty adapter gives an
     * empty list.
     */
    private static List<String> rows(ListView list, int field) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(field)).getText().toString());
        }
        return rows;
    }

    @Test
    public void serviceFoundBySearchIsAddedToTheChannels() {
        AddApplicationActivity activity = openFromMainMenu();
        ListView available = activity.findViewById(R.id.addApplicationAvailableAppsListView);
        // Before any search, the full list shows both services, in a different order from the one
        // they were added in.
        assertEquals(List.of("Курсы валют", "Погода"), rows(available, R.id.addApplicationItemName));

        // "рубл" appears in neither title, only in the description "Курс рубля каждый день", so a
        // single row found shows that the search also covers descriptions.
        type(activity, R.id.addApplicationSearchText, "рубл");
        activity.findViewById(R.id.addApplicationBtnSearch).performClick();
        settle();
        ListView found = activity.findViewById(R.id.addApplicationCurrentSearchListView);
        assertTrue(shown(activity, R.id.addApplicationCurrentSearchListView));
        assertFalse(shown(activity, R.id.addApplicationAvailableAppsListView));
        assertEquals(List.of("Курсы валют"), rows(found, R.id.addApplicationItemName));
        assertEquals(List.of("Добавить"), rows(found, R.id.addApplicationItemState));

        // Adding the service must reach three places, all checked below: the server's
        // subscription, the kept channel settings and a contact item built from (2, 7); the row's
        // state then reads "В каналах".
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        settle();
        assertTrue(standIn.server.getChannels().isSubscribed("anna@example.ru", "7:2"));
        assertTrue(ChannelSettings.getKeptChannels().contains("7:2"));
        assertEquals("Курсы валют", ElementFactory.createContactItem(2, 7).getName());
        assertTrue(ContactItem.isChannel(ElementFactory.createContactItem(2, 7)));
        assertEquals(List.of("В каналах"), rows(found, R.id.addApplicationItemState));

        // On the channels tab, the service's menu opens its application on the web screen.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                AppStartTest.launcherIntent().putExtra("start_tab_activity", "forums_fragment_code")).setup().get();
        settle();
        ListView channels = main.findViewById(R.id.forumsFragmentListView);
        // The row's menu image opens a popup, and tapMenuItem picks its entry by title.
        channels.getAdapter().getView(0, null, channels).findViewById(R.id.serviceItemMenuImage).performClick();
        tapMenuItem("Открыть приложение");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(standIn.server.getBaseUrl() + "/services/2", web.getStringExtra("web_app_start_url_param"));
    }

    @Test
    public void searchThatFindsNothingSaysSoAndClearingShowsAllAgain() {
        AddApplicationActivity activity = openFromMainMenu();
        // "такси" matches neither service, so the empty layout with the query in its caption is
        // shown.
        type(activity, R.id.addApplicationSearchText, "такси");
        activity.findViewById(R.id.addApplicationBtnSearch).performClick();
        settle();
        assertTrue(shown(activity, R.id.addApplicationNothingAvailableLayout));
        assertEquals("Ничего не найдено по запросу «такси»",
                ((TextView) activity.findViewById(R.id.addApplicationNothingAvailableCaption)).getText().toString());

        // No settle follows, so the switch back to the full list must happen on the tap itself.
        activity.findViewById(R.id.addApplicationSearchTextClearImage).performClick();
        assertFalse(shown(activity, R.id.addApplicationNothingAvailableLayout));
        assertTrue(shown(activity, R.id.addApplicationAvailableAppsListView));
    }
}
