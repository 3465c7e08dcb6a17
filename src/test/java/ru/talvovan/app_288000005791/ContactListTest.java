/*
 * Drives the launcher's contacts tab through Robolectric against the server held by the
 * ServerStandIn rule. Each test seeds accounts, groups and profiles on that server, starts
 * ContactsMainMenuActivity and waits until the tab's adapter shows as many groups as the server
 * holds. It then taps rows, popup menus and dialogs, and checks both the list and the server. The
 * helpers lay the list out at a fixed size so rows exist as child views, read group names back
 * through the adapter, and pick popup items by title. Changes made through the screen reach the
 * server asynchronously, so server-side checks sit inside waitUntil and are followed by settle so
 * the list can catch up.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.messages.ForumFragment;
import ru.talvovan.app_288000005791.utils.PushFcmListenerService;

/** The main screen's contacts tab, its group and contact menus, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Set by start; a test that restarts the screen replaces it, so the helpers always read the
     * latest activity.
     */
    private ActivityController<ContactsMainMenuActivity> controller;
    /**
     * Server-assigned ids of the two contacts, read back after registration rather than assumed.
     */
    private int boris;
    private int vera;

    /**
     * Registers three accounts and stores the first as signed in, before any activity is built,
     * because start reads the credentials at launch. The other two users are put into two groups,
     * and that order gives the tab Работа first and Друзья second.
     */
    @Before
    public void signIn() throws Exception {
        for (String email : new String[]{"anna@example.ru", "boris@example.ru", "vera@example.ru"}) {
            ServerStandIn.registerAccount(standIn.server, email, "password1");
        }
        boris = id("boris@example.ru");
        vera = id("vera@example.ru");
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", id("anna@example.ru"), "", "");
        standIn.server.getContacts().add("anna@example.ru", boris, "Работа");
        standIn.server.getContacts().add("anna@example.ru", vera, "Друзья");
        // Only vera is online, so hide-offline empties group 0 (boris) while group 1 keeps one
        // child.
        standIn.server.getDirectory().updateProfile("vera@example.ru", "online", true);
    }

    private int id(String email) {
        // The server's account map holds the id as a string, hence the parse.
        return Integer.parseInt(standIn.server.getAccounts().find(email).get("id"));
    }

    /** The launcher, on its first tab, with the groups the tab asked the server for. */
    private ExpandableListView start() {
        // setup runs the activity through create, start and resume with the launcher intent.
        controller = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup();
        // Returns only once the tab shows as many groups as the server keeps for the account,
        // meaning its request has been answered; with no groups on the server the wait would pass
        // at once.
        waitUntil(() -> groups().size() == standIn.server.getContacts().groupsOf("anna@example.ru").size());
        // Runs whatever the answer posted, such as adapter refreshes, before rows are read.
        settle();
        return list();
    }

    private ExpandableListView list() {
        return controller.get().findViewById(R.id.contactsListView);
    }

    private List<String> groups() {
        List<String> names = new ArrayList<>();
        ExpandableListView list = list();
        // The adapter null check makes this return an empty list, instead of throwing, while the
        // tab has not set its adapter yet.
        for (int i = 0; list.getExpandableListAdapter() != null && i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Each group view is built fresh through the adapter with no convertView, so names can
            // be read even for groups outside the laid-out area.
            names.add(((TextView) list.getExpandableListAdapter().getGroupView(i, false, null, list).findViewById(R.id.contactListGroupName)).getText().toString());
        }
        return names;
    }

    /**
     * The names in the server's own order, used to check that a reorder or rename really reached
     * the server.
     */
    private List<String> serverGroups() {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> group : standIn.server.getContacts().groupsOf("anna@example.ru")) {
            names.add((String) group.get("name"));
        }
        return names;
    }

    /** The list's row on the screen of the group, or of the user with a group position. */
    private View row(int group, int user) {
        ExpandableListView list = list();
        // A fixed 480 by 2000 pixel layout makes the rows real child views, and the height is
        // enough for the few rows these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // A negative user selects the group's header: row(1, -1) packs group 1, and row(0, 0)
        // packs the first child of group 0.
        long packed = user < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, user);
        // getChildAt indexes visible children only, so the flat position is offset by the first
        // visible one.
        return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
    }

    /** Taps the row of the popup menu shown last that has the title. */
    private static void choose(String title) {
        FormInput.tapMenuItem(title);
        // Runs what the item's click posts, such as opening a dialog or sending a request.
        settle();
    }

    /**
     * The group argument is the row's position in the list, not a server id.
     */
    private void groupMenu(int group, String title) {
        row(group, -1).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        choose(title);
    }

    /** Types the name into the group name dialog and taps OK; whether the dialog closed. */
    private static boolean name(String text) {
        // Works on the latest dialog, so it must follow the action that opened the name dialog. It
        // returns true only when OK closed the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.createFolderNameText)).setText(text);
        dialog.findViewById(R.id.createFolderBtnOk).performClick();
        settle();
        return !dialog.isShowing();
    }

    @Test
    public void theTabListsTheGroupsAndKeepsExpandedGroupsAndHideOfflineAcrossARestart() {
        ExpandableListView list = start();
        assertEquals(List.of("Работа", "Друзья"), groups());
        assertEquals(boris, row(0, 0).findViewById(R.id.contactListContactLayout).getTag());
        // Both groups start expanded, since row(1, 0) finds vera's row.
        assertEquals(vera, row(1, 0).findViewById(R.id.contactListContactLayout).getTag());

        // Clicking the header of group 1 collapses it.
        list.performItemClick(row(1, -1), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        // Hides offline users; boris is offline, so group 0 loses its only child.
        shadowOf(controller.get()).clickMenuItem(R.id.action_hide_offline);
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
        // The old activity is destroyed so the next start builds a new one, and expansion and
        // hide-offline can only come from what the app stored.
        controller.pause().stop().destroy();

        list = start();
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
        // Hide-offline still holds after the restart: group 0 stays empty while the collapsed
        // group 1 keeps online vera.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void anImportantNotificationArrivingWhileTheTabIsShownShowsTheStripThatOpensIt() {
        start();
        // The gcm.n.* keys carry the title and body in the bundle RemoteMessage reads; important
        // marks the push for the tab's strip.
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Срочно");
        push.putString("gcm.n.body", "Ответьте на <b>письмо</b>");
        push.putString("important", "1");
        // The service's handler is called directly, as the messaging library would on arrival.
        Robolectric.buildService(PushFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        settle();
        View strip = controller.get().findViewById(R.id.contactlistTalvovanNotificationsLayout);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The caption shows the body with its HTML tags dropped.
        assertEquals("Ответьте на письмо", ((TextView) controller.get().findViewById(R.id.contactlistTalvovanNotificationsCaption)).getText().toString());
        strip.performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TalvovanNotificationsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Важные", started.getStringExtra("talvovan_notification_type"));
        // A positive id shows that the notification the strip opens was stored under an id.
        assertTrue(started.getIntExtra("talvovan_notification_id", -1) > 0);
    }

    @Test
    public void movingAGroupUpChangesItsPlaceOnTheServerAndInTheList() {
        // Adding the account's own user under a new name appends a third group, giving Работа,
        // Друзья, Семья; one move up swaps the last two.
        standIn.server.getContacts().add("anna@example.ru", id("anna@example.ru"), "Семья");
        start();
        groupMenu(2, "Переместить группу");
        choose("Выше");
        // The server is checked first because the list only refreshes after the server answers the
        // move.
        waitUntil(() -> serverGroups().equals(List.of("Работа", "Семья", "Друзья")));
        settle();
        assertEquals(List.of("Работа", "Семья", "Друзья"), groups());
    }

    @Test
    public void theFirstGroupKeepsItsPlaceAndTheOthersMoveOnlyWhereAGroupCanGive() {
        // Three groups, so the first, a middle and the last group each show their own move
        // choices.
        standIn.server.getContacts().add("anna@example.ru", id("anna@example.ru"), "Семья");
        start();
        // Opens group 0's menu without choosing anything, so titles reads that menu.
        row(0, -1).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        assertFalse(titles().contains("Переместить группу"));
        groupMenu(1, "Переместить группу");
        // The middle group is not offered Выше, which would put it above the fixed first group;
        // the last group is not offered a move down.
        assertEquals(List.of("Ниже", "В конец списка"), titles());
        groupMenu(2, "Переместить группу");
        assertEquals(List.of("В начало списка", "Выше"), titles());
    }

    /** The titles of the popup menu shown last. */
    private static List<String> titles() {
        // Reads whichever popup was shown last, so it must follow the click that opened the menu.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Only children that are ViewGroups count as item rows, and each row's title is its
            // second child; other children are skipped.
            if (menu.getChildAt(i) instanceof ViewGroup) {
                titles.add(((TextView) ((ViewGroup) menu.getChildAt(i)).getChildAt(1)).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void aGroupNameThatIsEmptyOrTakenIsRefusedAndAGoodOneKept() {
        start();
        groupMenu(1, "Переименовать группу");
        // The rename dialog opens with the group's current name.
        assertEquals("Друзья", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.createFolderNameText)).getText().toString());
        // A name of blanks only is refused: the dialog stays open and a toast says why.
        assertFalse(name(" "));
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast());
        // The taken-name check ignores case, so работа clashes with Работа.
        assertFalse(name("работа"));
        assertEquals("Это имя уже занято", ShadowToast.getTextOfLatestToast());
        assertTrue(name("Коллеги"));
        waitUntil(() -> serverGroups().equals(List.of("Работа", "Коллеги")));

        // The new-group item sits in a group's menu, and its name check covers the group just
        // renamed, again ignoring case.
        groupMenu(0, "Новая группа контактов");
        assertFalse(name("коллеги"));
        assertEquals("Это имя уже занято", ShadowToast.getTextOfLatestToast());
        assertTrue(name("Соседи"));
        waitUntil(() -> serverGroups().equals(List.of("Работа", "Коллеги", "Соседи")));
        settle();
        assertEquals(List.of("Работа", "Коллеги", "Соседи"), groups());
    }

    @Test
    public void deletingAGroupAsksFirst() {
        start();
        groupMenu(0, "Удалить группу");
        assertEquals("Удалить группу вместе с пользователями из контактов?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString());
        // Until the question is confirmed, the server still has both groups.
        assertEquals(List.of("Работа", "Друзья"), serverGroups());
        // The view with id 2 in the question dialog; the wait below shows that tapping it deletes
        // the group.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        waitUntil(() -> serverGroups().equals(List.of("Друзья")));
        settle();
        assertEquals(List.of("Друзья"), groups());
    }

    @Test
    public void eachContactMenuItemOpensTheScreenItNames() {
        start();
        // Each row lists the menu title, the activity expected to start, the extra to check (or
        // null), and its expected value. The file screen gets a relative path built from the
        // contact's id.
        String[][] items = {
                {"Информация", OtherUserActivity.class.getName(), "user_activity", "Информация"},
                {"Сообщения", OtherUserActivity.class.getName(), "user_activity", "Сообщения"},
                {"Пометки", OtherUserActivity.class.getName(), "user_activity", "Пометки"},
                {"Общие файлы с пользователем", OtherUserActivity.class.getName(), "user_activity", "Общие файлы"},
                {"Файлы пользователя", WebDavPublicFilesActivity.class.getName(), "WEBDAV_PUBLIC_FILES_START_URL", "users/" + boris + "/"},
                {"Справочник и добавление контактов", UsersCatalogActivity.class.getName(), null, null}};
        for (String[] item : items) {
            // The menu is reopened on every pass because choosing an item closes it.
            row(0, 0).findViewById(R.id.contactListContactMenuImgBtnLayout).performClick();
            choose(item[0]);
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            // The item's title is the assertion message, so a failure names the menu item.
            assertEquals(item[0], item[1], started.getComponent().getClassName());
            if (item[2] != null) {
                assertEquals(item[0], item[3], started.getStringExtra(item[2]));
            }
            if (item[1].equals(OtherUserActivity.class.getName())) {
                // Every user screen gets the element key "2:" plus the user's id.
                assertEquals("2:" + boris, started.getStringExtra("bundle_param_element"));
            }
        }
        // Tapping the row itself opens the messages page, and tapping the photo opens the
        // information page.
        row(0, 0).findViewById(R.id.contactListContactLayout).performClick();
        assertEquals("Сообщения", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("user_activity"));
        row(0, 0).findViewById(R.id.contactListContactPhoto).performClick();
        assertEquals("Информация", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("user_activity"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMoveDialogShowsItsOkButtonOnAPhoneScreen() {
        start();
        row(0, 0).findViewById(R.id.contactListContactMenuImgBtnLayout).performClick();
        choose("Переместить в группу");
        // Native graphics at a phone-sized configuration give the dialog real sizes for the check
        // below.
        View ok = ShadowDialog.getLatestDialog().findViewById(R.id.moveFromContactsDialogBtnOk);
        int[] at = new int[2];
        ok.getLocationOnScreen(at);
        assertTrue(ok.getHeight() > 0);
        // The button's bottom edge, its top plus its height, must fit within the display's height
        // in pixels.
        assertTrue(at[1] + ok.getHeight() <= ok.getResources().getDisplayMetrics().heightPixels);
    }

    @Test
    public void theGroupOfTheAccountsOrganizationOpensItsInformationAndItsChannelFromItsMenu() throws Exception {
        // Registering an organization for the account adds a group for it to the tab; that group
        // is found by name because its position is not fixed.
        int company = ServerStandIn.registerCompany(standIn.server, "anna@example.ru", "password1", "Ромашка", "7701234567", "");
        // Turning on the organization's channel makes its menu offer the channel item.
        standIn.server.getDirectory().updateOrganization("anna@example.ru", "channel", true);
        start();
        groupMenu(groups().indexOf("Ромашка"), "Информация о Ромашка");
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), started.getComponent().getClassName());
        // Organization screens get the key "1:" plus the organization's id.
        assertEquals("1:" + company, started.getStringExtra("bundle_param_element"));
        groupMenu(groups().indexOf("Ромашка"), "Канал Ромашка");
        // Builds the screen that the channel item started, to check that it opens on the forum.
        OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        settle();
        assertEquals(ForumFragment.class, screen.elementController.getCurrentFragment().getClass());
    }

    @Test
    public void theSearchOfAUsersScreenFindsOnlyInThatUsersMessagesAndMarks() {
        // Both contacts have a message and a mark containing the search word, so a single hit per
        // tab shows the search keeps to boris.
        standIn.server.getMessages().send("boris@example.ru", id("anna@example.ru"), "Отчёт готов");
        standIn.server.getMessages().send("vera@example.ru", id("anna@example.ru"), "Отчёт будет завтра");
        standIn.server.getMarks().add("anna@example.ru", "2:" + boris, "Отчёт проверить", 1, 0, 0);
        standIn.server.getMarks().add("anna@example.ru", "2:" + vera, "Отчёт переслать", 1, 0, 0);
        start();
        row(0, 0).findViewById(R.id.contactListContactLayout).performClick();
        ActivityController<OtherUserActivity> screen = Robolectric.buildActivity(OtherUserActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
        OtherUserActivity user = screen.get();
        settle();
        // The options menu is rebuilt after the screen has loaded, so that the search item is
        // present.
        user.invalidateOptionsMenu();
        settle();
        MenuItem item = shadowOf(user).getOptionsMenu().findItem(BaseActivity.OPTION_GLOBAL_SEARCH);
        assertEquals("Поиск", item.getTitle().toString());
        user.onOptionsItemSelected(item);
        // The search comes over the user's screen, whose conversation is no longer shown.
        screen.pause().stop();
        GlobalSearchActivity search = Robolectric.buildActivity(GlobalSearchActivity.class, shadowOf(user).getNextStartedActivity()).setup().get();
        // Each pair is a tab index and its one expected hit; the texts show that tab 1 lists
        // messages and tab 3 marks.
        String[][] pages = {{"1", "Отчёт готов"}, {"3", "Отчёт проверить"}};
        for (String[] page : pages) {
            ((TabLayout) search.findViewById(R.id.globalSearchTabLayout)).getTabAt(Integer.parseInt(page[0])).select();
            settle();
            // Each tab's fragment is looked up by the tag "f" plus its position.
            View results = search.getSupportFragmentManager().findFragmentByTag("f" + page[0]).getView();
            ((EditText) results.findViewById(R.id.searchResultsSearchText)).setText("отчёт");
            ListView list = results.findViewById(R.id.searchResultsListView);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(page[1], ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.searchResultText)).getText().toString());
        }
    }

    @Test
    public void removingAContactAsksFirstAndRemovesIt() {
        start();
        row(0, 0).findViewById(R.id.contactListContactMenuImgBtnLayout).performClick();
        choose("Удалить из контактов");
        assertEquals("Удалить пользователя из группы контактов?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString());
        // Before the question is confirmed, the first group still has boris as its only member.
        assertEquals(List.of(boris), standIn.server.getContacts().groupsOf("anna@example.ru").get(0).get("members"));
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        // Waits for the server to empty the group; the tab's first group then has no children.
        waitUntil(() -> ((List<?>) standIn.server.getContacts().groupsOf("anna@example.ru").get(0).get("members")).isEmpty());
        settle();
        assertEquals(0, list().getExpandableListAdapter().getChildrenCount(0));
    }
}
