/*
 * Robolectric tests of the users catalogue screen, run against the in-memory server that the
 * ServerStandIn rule provides. Before each test, three accounts are registered and the app is
 * signed in as the first one, so the tests can treat anna, boris and vera as user ids 1, 2 and 3.
 * openCatalog runs a sync and lets it settle before the catalogue is built, so the screen opens on
 * the server's list. The helpers lay out a list, pick its user rows and read each row's user id
 * from the tagged name view. serverGroupOf reads the server side, so a test can check that a
 * change made on screen reached the server as well as the local ContactSource.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.settings.Sync;
import contacts.ContactSource;

@RunWith(RobolectricTestRunner.class)
public class UsersCatalogTest {
    /**
     * Each test sets up its accounts, contacts and companies on standIn.server through this rule.
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Kept only as the Context for the intents that open the catalogue.
     */
    private ContactsMainMenuActivity main;

    @Before
    public void signIn() throws Exception {
        // Registration order matters: the tests address these accounts by the user ids 1, 2 and 3
        // and never look them up by email.
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        ServerStandIn.registerAccount(standIn.server, "boris@example.ru", "password2");
        ServerStandIn.registerAccount(standIn.server, "vera@example.ru", "password3");
        // The credentials are stored before the main screen is built, so it starts signed in as
        // anna, whose own row is user 1.
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", 1, "", "");
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
    }

    /** The catalogue as the contacts tab's menus open it (no extras), once the server's list is in. */
    private UsersCatalogActivity openCatalog() {
        // The sync and the first settle fill the local data before the catalogue exists. The
        // second settle lets the catalogue finish its own loading before any row is read.
        Sync.start();
        settle();
        UsersCatalogActivity catalog = Robolectric.buildActivity(UsersCatalogActivity.class,
                new Intent(main, UsersCatalogActivity.class)).setup().get();
        settle();
        return catalog;
    }

    /** The user rows a list shows, laid out as on a phone's screen. */
    private static List<View> rows(AbsListView list) {
        // A list that has never been measured and laid out has no child views. The exact 1080 by
        // 4000 size is tall enough for every row these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children that hold a ContactsUserName view are kept. This skips group headers,
            // such as the one the last test reads as child 0, but keeps the "Ещё" row, which also
            // has a name view.
            if (list.getChildAt(i).findViewById(R.id.ContactsUserName) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static int userOf(View row) {
        // The user id comes from the ContactItem set as the name view's tag, not from the text on
        // screen.
        return ((app.adapters.ContactItem) row.findViewById(R.id.ContactsUserName).getTag()).userId;
    }

    private static View rowOf(AbsListView list, int userId) {
        for (View row : rows(list)) {
            if (userOf(row) == userId) {
                return row;
            }
        }
        // Fails the test when no laid-out row belongs to that user, for example when a filter
        // hides it.
        throw new AssertionError("no row of user " + userId);
    }

    /** The name of the account's group the user is in on the server, or null. */
    private String serverGroupOf(int userId) {
        // Each group map from the server carries "name" and a "members" list of user ids. The
        // first of anna's groups that holds the user wins.
        for (Map<String, Object> group : standIn.server.getContacts().groupsOf("anna@example.ru")) {
            if (((List<?>) group.get("members")).contains(userId)) {
                return (String) group.get("name");
            }
        }
        return null;
    }

    @Test
    public void listsTheServersUsersAndFindsOneBySearch() {
        UsersCatalogActivity catalog = openCatalog();
        AbsListView serverList = catalog.findViewById(R.id.usersCatalogAvailableUsersListView);
        // With no search running, the server's list is the visible one.
        assertEquals(View.VISIBLE, serverList.getVisibility());
        List<View> rows = rows(serverList);
        assertEquals(3, rows.size());
        // Rows keep the server's order, so the second row is checked by the name the server gives
        // that account.
        assertEquals("Иванов Пётр", ((TextView) rows.get(1).findViewById(R.id.ContactsUserName)).getText().toString());
        // The account's own row has no "in contacts" toggle.
        assertEquals(View.GONE, rowOf(serverList, 1).findViewById(R.id.ContactsUserInContactsStatusLayout).getVisibility());

        // The global search button reveals the search bar before any text is typed.
        catalog.findViewById(R.id.usersCatalogGlobalSearchBtn).performClick();
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.usersCatalogBtnSearch).getVisibility());
        ((EditText) catalog.findViewById(R.id.usersCatalogSearchText)).setText("BOR");
        catalog.findViewById(R.id.usersCatalogImgSearch).performClick();
        settle();
        AbsListView found = catalog.findViewById(R.id.usersCatalogCurrentSearchListView);
        assertEquals(View.VISIBLE, found.getVisibility());
        // While results are shown, the search list replaces the server list instead of showing on
        // top of it.
        assertEquals(View.GONE, serverList.getVisibility());
        assertEquals(1, rows(found).size());
        assertEquals(2, userOf(rows(found).get(0)));
        // Tapped twice before the answer, the search still lists each user once.
        catalog.findViewById(R.id.usersCatalogImgSearch).performClick();
        catalog.findViewById(R.id.usersCatalogImgSearch).performClick();
        settle();
        // Two taps before the first answer arrives must not add the same user twice.
        assertEquals(1, rows(found).size());

        // Clearing the text brings the server list back.
        catalog.findViewById(R.id.usersCatalogSearchTextClearImage).performClick();
        assertEquals(View.GONE, found.getVisibility());
        assertEquals(View.VISIBLE, serverList.getVisibility());
    }

    @Test
    public void theMoreRowBringsTheNextPartOfTheSearch() throws Exception {
        // Nineteen more accounts bring the total to 22. The test expects all 22 to match the query
        // below.
        for (int i = 4; i <= 22; i++) {
            ServerStandIn.registerAccount(standIn.server, "user" + i + "@example.ru", "password" + i);
        }
        UsersCatalogActivity catalog = openCatalog();
        catalog.findViewById(R.id.usersCatalogGlobalSearchBtn).performClick();
        ((EditText) catalog.findViewById(R.id.usersCatalogSearchText)).setText("иванов");
        catalog.findViewById(R.id.usersCatalogImgSearch).performClick();
        settle();
        AbsListView found = catalog.findViewById(R.id.usersCatalogCurrentSearchListView);
        // The first part is expected to hold 20 users plus the "Ещё" row, giving a count of 21.
        assertEquals(21, found.getCount());
        // The "Ещё" row is the last laid-out row, and it has a name view like a user row.
        View more = rows(found).get(rows(found).size() - 1);
        assertEquals("Ещё", ((TextView) more.findViewById(R.id.ContactsUserName)).getText().toString());

        more.findViewById(R.id.ContactsUserName).performClick();
        settle();
        // After the tap, the remaining 2 users arrive and the "Ещё" row is gone: 20 + 2 = 22
        // items.
        assertEquals(22, found.getCount());
        // Collecting the ids in a set shows that the second part repeats no user of the first.
        java.util.Set<Integer> users = new java.util.HashSet<Integer>();
        for (int i = 0; i < found.getCount(); i++) {
            users.add(((app.adapters.ContactItem) found.getItemAtPosition(i)).userId);
        }
        assertEquals(22, users.size());
    }

    @Test
    public void addingAUserPutsThemInTheChosenGroup() {
        // Putting vera in "Работа" on the server makes that group exist, so the dialog's spinner
        // can offer it.
        standIn.server.getContacts().add("anna@example.ru", 3, "Работа");
        UsersCatalogActivity catalog = openCatalog();
        AbsListView serverList = catalog.findViewById(R.id.usersCatalogAvailableUsersListView);
        // Boris is not yet a contact, so tapping his toggle opens the add-to-contacts dialog.
        rowOf(serverList, 2).findViewById(R.id.ContactsUserInContactsStatusLayout).performClick();
        // Lets the dialog be shown before it is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner groups = dialog.findViewById(R.id.addToContactsDialogGroupSpinner);
        // The group is chosen by its name, not its position, because the spinner's order is not
        // fixed by this test.
        for (int i = 0; i < groups.getCount(); i++) {
            if ("Работа".equals(groups.getItemAtPosition(i))) {
                groups.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        // The add finishes in the background. The test polls until ContactSource knows the group,
        // then settles the rest.
        waitUntil(() -> ContactSource.groupOf(2) != null);
        settle();

        // Both the server and the local copy must place user 2 in the chosen group.
        assertEquals("Работа", serverGroupOf(2));
        assertEquals("Работа", ContactSource.groupOf(2).getName());
    }

    @Test
    public void theToggleTakesAContactOutOfTheContacts() {
        // Boris starts as a contact, so his toggle removes him instead of opening the dialog.
        standIn.server.getContacts().add("anna@example.ru", 2, "Работа");
        UsersCatalogActivity catalog = openCatalog();
        AbsListView serverList = catalog.findViewById(R.id.usersCatalogAvailableUsersListView);
        // The filter is reached as the third child of the filters layout. When checked, it leaves
        // anna's and vera's rows, which are not contacts.
        CheckBox notInContacts = (CheckBox) ((ViewGroup) catalog.findViewById(R.id.usersCatalogFiltersCBLayout)).getChildAt(2);
        notInContacts.setChecked(true);
        assertEquals(2, rows(serverList).size());
        // Unchecked again, so boris's row is laid out for the tap.
        notInContacts.setChecked(false);

        rowOf(serverList, 2).findViewById(R.id.ContactsUserInContactsStatusLayout).performClick();
        // No dialog appears on removal. The test waits until the local copy drops the group.
        waitUntil(() -> ContactSource.groupOf(2) == null);
        settle();

        assertNull(serverGroupOf(2));
        notInContacts.setChecked(true);
        // After removal, the "not in contacts" filter lists boris again.
        assertTrue(rows(serverList).stream().anyMatch(row -> userOf(row) == 2));
    }

    @Test
    public void theDefaultGroupOfTheExtrasComesFirstAndOpen() throws Exception {
        // registerCompany returns the organization's id. Only Ромашка's id is used, as the default
        // group key.
        ServerStandIn.registerCompany(standIn.server, "boris@example.ru", "password2", "Альфа", "7701234567", "");
        int romashka = ServerStandIn.registerCompany(standIn.server, "vera@example.ru", "password3", "Ромашка", "7701234568", "");
        Sync.start();
        settle();
        // The key is "cat:id": organization 2, not the element 1 of category 2 (a user).
        Intent intent = new Intent(main, UsersCatalogActivity.class)
                .putExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", "1:" + romashka)
                .putExtra("USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", 1);
        // Built with both extras, instead of through openCatalog, which passes none.
        UsersCatalogActivity catalog = Robolectric.buildActivity(UsersCatalogActivity.class, intent).setup().get();
        settle();

        AbsListView serverList = catalog.findViewById(R.id.usersCatalogAvailableUsersListView);
        List<View> rows = rows(serverList);
        // The first child is the default group's header: the organization's name with its member
        // count.
        assertEquals("Ромашка (1)", ((TextView) serverList.getChildAt(0)).getText().toString());
        // Only the first group is open: vera's row alone.
        assertEquals(1, rows.size());
        // Vera is user 3, and her row shows her company's name.
        assertEquals(3, userOf(rows.get(0)));
        assertEquals("Ромашка", ((TextView) rows.get(0).findViewById(R.id.ContactsUserCompany)).getText().toString());
    }
}
