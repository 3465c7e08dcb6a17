/*
 * Exercises the other-user screen and the element screen as the main screen opens them. Most tests
 * seed the server and run a Sync round so the app knows the contacts and elements. They then call
 * main.openContact and build the screen from the intent it started. Every activity is built
 * through build, which records its controller so that closeScreens can take it down after the test
 * while the server still exists. idle follows each action that posts background work, so
 * assertions see its results.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.messages.ElementInfoFragment;
import app.messages.ForumFragment;
import app.messages.MessagesFragment;
import app.messages.OneElementMarksFragment;
import app.messages.OtherUserInfoFragment;
import app.messages.OtherUserMarksFragment;
import app.messages.OtherUserPublicFilesFragment;
import app.contacts.UserProfile;
import app.settings.Sync;
import app.user.ElementStore;
import contacts.ContactItem;
import elements.ElementFactory;

/**
 * Another user's screen and an element's screen: the tab they open on, their tabs' jobs as the
 * pager starts them, their menus and their back.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAndElementScreensTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Built once per test in signIn. Every open call goes through its openContact.
     */
    private ContactsMainMenuActivity main;
    /** The screens a test built, closed after it so that they hear nothing of the next one. */
    private final List<ActivityController<?>> built = new ArrayList<>();
    /**
     * Server-assigned ids of the two accounts, used in element strings and in the shared folder
     * path.
     */
    private int anna;
    private int boris;

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        ServerStandIn.registerAccount(standIn.server, "boris@example.ru", "password2");
        anna = Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id"));
        boris = Integer.parseInt(standIn.server.getAccounts().find("boris@example.ru").get("id"));
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", anna, "", "");
        main = build(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).get();
        idle();
    }

    @After
    public void closeScreens() {
        // Settling first ensures no work started by the test is still running when the screens
        // close.
        idle();
        for (ActivityController<?> screen : built) {
            // The lifecycle runs in Android's order of pause, stop, destroy, so each screen's
            // teardown callbacks run.
            screen.pause().stop().destroy();
        }
        // What closing them started ends while the server is there.
        idle();
    }

    /**
     * Waits until the app's background work has ended and its results are on the screen; a task
     * just handed to a new thread counts too.
     */
    private static void idle() {
        ServerStandIn.settle();
    }

    private <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // The controller is recorded before setup, so a screen whose setup throws is still closed
        // by closeScreens.
        built.add(controller);
        return controller.setup();
    }

    /** The screen the main screen opens for the element on the tab with this caption. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, int category, int id, int caption) {
        // openContact only starts an intent and does not build the screen.
        main.openContact(ElementFactory.createContactItem(id, category), caption);
        Intent started = shadowOf(main).getNextStartedActivity();
        // For OtherUserActivity, the expected class name is the app's package name plus
        // ".OtherUserActivity". A screen from another package, or a different screen, fails here
        // before build is reached.
        assertEquals(main.getPackageName() + "." + screen.getSimpleName(), started.getComponent().getClassName());
        ActivityController<T> controller = build(screen, started);
        idle();
        return controller;
    }

    private OtherUserActivity borisScreen(int caption) {
        return open(OtherUserActivity.class, ContactItem.CATEGORY_USER, boris, caption).get();
    }

    /** A Sync round, after which the app knows the account's contacts, their users and organizations. */
    private static void syncRound() {
        // Sync.start only begins the round, and idle waits for it to end.
        Sync.start();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows of a list as they read in the view with this id. */
    private static List<String> rows(ListView list, int textId) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list), textId));
        }
        return rows;
    }

    private static List<String> marks(Fragment tab) {
        return rows(tab.getView().findViewById(R.id.otherUserMarksListView), R.id.oneMarkTextView);
    }

    /** The tab the person taps: the one over the page of this kind. */
    private static void tapTab(Activity screen, int tabLayout, String tabId) {
        // This is the pager's page order. A screen with fewer than five tabs has no feed tab, so
        // feed_tab is removed and the later tabs shift left. For example, with four tabs,
        // marks_tab moves from index 3 to 2.
        ArrayList<String> order = new ArrayList<>(List.of("messages_tab", "feed_tab", "public_files_tab", "marks_tab", "info_tab"));
        TabLayout tabs = screen.findViewById(tabLayout);
        if (tabs.getTabCount() < order.size()) {
            order.remove("feed_tab");
        }
        // Clicks the tab's custom view, the view a person touches, rather than selecting the tab
        // in code.
        tabs.getTabAt(order.indexOf(tabId)).getCustomView().performClick();
        idle();
    }

    private static MenuItem menuItem(Activity screen, int option) {
        // invalidateOptionsMenu makes the activity rebuild its menu. idle lets that run, so the
        // item's title reflects the current state.
        screen.invalidateOptionsMenu();
        idle();
        return shadowOf(screen).getOptionsMenu().findItem(option);
    }

    @Test
    public void aUsersScreenOpensOnTheTabItsCaptionNames() {
        // The profile gets a channel and a status. With the channel, the user's screen later shows
        // all five tabs.
        standIn.server.getDirectory().updateProfile("boris@example.ru", "channel", true);
        standIn.server.getDirectory().updateProfile("boris@example.ru", "status", "В отпуске");
        standIn.server.getContacts().add("anna@example.ru", boris, "Работа");
        syncRound();

        // Each caption opens a new screen for the same user, which is checked on the fragment it
        // lands on.
        assertEquals(MessagesFragment.class, borisScreen(R.string.action_messages_with_user).getCurrentFragment().getClass());
        assertEquals(ForumFragment.class, borisScreen(R.string.action_forum_with_user).getCurrentFragment().getClass());
        assertEquals(OtherUserPublicFilesFragment.class, borisScreen(R.string.action_public_files_with_user).getCurrentFragment().getClass());
        assertEquals(OtherUserMarksFragment.class, borisScreen(R.string.action_marks_with_user).getCurrentFragment().getClass());
        OtherUserActivity screen = borisScreen(R.string.action_other_user_info);
        assertEquals(OtherUserInfoFragment.class, screen.getCurrentFragment().getClass());
        assertEquals(5, ((TabLayout) screen.findViewById(R.id.activityOtherUserPagerTabLayout)).getTabCount());
        View bar = screen.getWindow().getDecorView();
        // The app bar's name and status lines read back what the directory holds for boris.
        assertEquals("Иванов Пётр", text(bar, R.id.AppBarUserName));
        assertEquals("В отпуске", text(bar, R.id.AppBarUserExStatus));
    }

    @Test
    public void theElementScreenOpensOnItsStartTabAndShowsItsFeed() throws Exception {
        // registerCompany returns the organization's id, which is used as the element id with
        // category 1.
        int company = ServerStandIn.registerCompany(standIn.server, "boris@example.ru", "password2", "Ромашка", "7701234567", "");
        standIn.server.getDirectory().updateOrganization("boris@example.ru", "channel", true);
        // The post is addressed to "1:" plus the company id, the same element the screen opens.
        standIn.server.getChannels().post("boris@example.ru", "1:" + company, "Открыли новый офис", false);
        standIn.server.getContacts().add("anna@example.ru", boris, "Работа");
        syncRound();

        OneElementActivity screen = open(OneElementActivity.class, 1, company, R.string.action_element_forums).get();
        Fragment feed = screen.elementController.getCurrentFragment();
        assertEquals(ForumFragment.class, feed.getClass());
        // The feed loads in the background, so its rows are polled until they equal the single
        // post.
        waitUntil(() -> rows(feed.getView().findViewById(R.id.forumFragmentListView), R.id.oneForumMsgStandardContentTextView)
                .equals(List.of("Открыли новый офис")));
        assertEquals("Ромашка", text(screen.getWindow().getDecorView(), R.id.AppBarUserName));

        // The name in the action bar opens the element's card.
        screen.getWindow().getDecorView().findViewById(R.id.AppBarUserName).performClick();
        idle();
        assertEquals(ElementInfoFragment.class, screen.elementController.getCurrentFragment().getClass());
    }

    @Test
    public void theMenusAddToContactsPutsTheUserInTheChosenGroup() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "vera@example.ru", "password3");
        ServerStandIn.registerAccount(standIn.server, "gleb@example.ru", "password4");
        // Two groups exist before the dialog opens, so the spinner has more than one name to
        // choose from.
        standIn.server.getContacts().add("anna@example.ru", Integer.parseInt(standIn.server.getAccounts().find("vera@example.ru").get("id")), "Работа");
        standIn.server.getContacts().add("anna@example.ru", Integer.parseInt(standIn.server.getAccounts().find("gleb@example.ru").get("id")), "Семья");
        syncRound();
        OtherUserActivity screen = borisScreen(R.string.action_other_user_info);
        // The option with id 10007 is looked up fresh on each check because its title changes once
        // boris is a contact.
        MenuItem add = menuItem(screen, 10007);
        assertEquals("Добавить в контакты", add.getTitle().toString());
        screen.onOptionsItemSelected(add);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner groups = dialog.findViewById(R.id.addToContactsDialogGroupSpinner);
        // The group is selected by its name instead of a fixed position.
        for (int i = 0; i < groups.getCount(); i++) {
            if ("Семья".equals(groups.getItemAtPosition(i))) {
                groups.setSelection(i);
            }
        }
        idle();
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        idle();
        boolean inGroup = false;
        // Scans every group. The |= keeps a true from any group named Семья whose members include
        // boris.
        for (Map<String, Object> group : standIn.server.getContacts().groupsOf("anna@example.ru")) {
            inGroup |= group.get("name").equals("Семья") && ((List<?>) group.get("members")).contains(boris);
        }
        assertTrue(inGroup);
        assertEquals("Удалить из контактов", menuItem(screen, 10007).getTitle().toString());
    }

    @Test
    public void theMarksTabAddsAMarkForTheUser() {
        standIn.server.getMarks().add("anna@example.ru", "2:" + boris, "Вернуть книгу", 0, 0, 0);
        syncRound();
        Fragment tab = borisScreen(R.string.action_marks_with_user).getCurrentFragment();
        assertEquals(List.of("Вернуть книгу"), marks(tab));

        tab.getView().findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        ((EditText) tab.getView().findViewById(R.id.otherUserMarksMarkText)).setText("Отдать долг");
        tab.getView().findViewById(R.id.otherUserMarksBtnSend).performClick();
        // Sending is asynchronous, so the server's mark count is polled until the new mark arrives
        // at index 1.
        waitUntil(() -> standIn.server.getMarks().marksOf("anna@example.ru").size() == 2);
        Map<String, Object> sent = standIn.server.getMarks().marksOf("anna@example.ru").get(1);
        assertEquals("Отдать долг", sent.get("text"));
        assertEquals("2:" + boris, sent.get("element"));
        idle();
        // After idle, the tab lists the new mark ahead of the seeded one.
        assertEquals(List.of("Отдать долг", "Вернуть книгу"), marks(tab));
    }

    @Test
    public void theFilesTabOpensTheFolderSharedWithTheUser() {
        // The shared folder name is the smaller id, then "c/", then the larger id. For example,
        // ids 3 and 5 give users/3c/5/ whichever user is which.
        String shared = "users/" + Math.min(anna, boris) + "c/" + Math.max(anna, boris) + "/";
        standIn.server.getWebDav().write(shared + "договор.txt", "текст".getBytes(StandardCharsets.UTF_8));
        // A file in boris's own folder must not appear, so the list is expected to hold only the
        // shared file.
        standIn.server.getWebDav().write("users/" + boris + "/резюме.txt", "текст".getBytes(StandardCharsets.UTF_8));
        Fragment tab = borisScreen(R.string.action_public_files_with_user).getCurrentFragment();
        waitUntil(() -> rows(tab.getView().findViewById(R.id.webdavPublicFilesListView), R.id.webdavFileItemName).equals(List.of("договор.txt")));
    }

    @Test
    public void aReminderNotificationOpensTheElementsMarksOnTheDueOnes() {
        // Times are in seconds since the epoch. One mark is due 60 seconds ago, and the other is
        // 86400 seconds, one day, ahead.
        long now = System.currentTimeMillis() / 1000;
        standIn.server.getMarks().add("anna@example.ru", "10:3", "Созвон с отделом", 4, (int) now - 60, 0);
        standIn.server.getMarks().add("anna@example.ru", "10:3", "Отчёт за квартал", 4, (int) now + 86400, 0);
        syncRound();
        // As NotificationResponseReceiver builds it: the flag as a boolean.
        Intent tap = new Intent(main, OneElementActivity.class)
                .putExtra("bundle_param_element", "10:3")
                .putExtra("one_element_start_fragment", main.getString(R.string.action_element_marks))
                .putExtra("marks_try_open_reminder", true);
        // With marks_try_open_reminder true, the marks tab lists only the mark whose time has
        // passed.
        OneElementActivity screen = build(OneElementActivity.class, tap).get();
        idle();
        Fragment tab = screen.elementController.getCurrentFragment();
        assertEquals(OneElementMarksFragment.class, tab.getClass());
        assertEquals(List.of("Созвон с отделом"), marks(tab));
    }

    @Test
    public void backWalksTheTabsTakenAlsoAfterTheScreenIsRecreated() {
        // The screen opens on messages, then marks and info are tapped, which leaves a back
        // history of messages, marks and info.
        ActivityController<OtherUserActivity> controller = open(OtherUserActivity.class, ContactItem.CATEGORY_USER, boris, R.string.action_messages_with_user);
        tapTab(controller.get(), R.id.activityOtherUserPagerTabLayout, "marks_tab");
        tapTab(controller.get(), R.id.activityOtherUserPagerTabLayout, "info_tab");
        // recreate destroys and rebuilds the activity. The back steps below pass only if the tab
        // history is restored on the new instance.
        controller.recreate();
        idle();
        OtherUserActivity screen = controller.get();
        assertEquals(OtherUserInfoFragment.class, screen.getCurrentFragment().getClass());

        screen.onBackPressed();
        idle();
        assertEquals(OtherUserMarksFragment.class, screen.getCurrentFragment().getClass());
        screen.onBackPressed();
        idle();
        assertEquals(MessagesFragment.class, screen.getCurrentFragment().getClass());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        // Once the tab history is used up, back finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void whenTheUsersChannelClosesTheScreenStaysOnItsTab() {
        standIn.server.getDirectory().updateProfile("boris@example.ru", "channel", true);
        // The user's element is refreshed directly, so hasFeed can be polled without a Sync round.
        UserProfile user = (UserProfile) ElementFactory.createContactItem(boris, ContactItem.CATEGORY_USER);
        ElementStore.refresh(user);
        waitUntil(user::hasFeed);
        // As the mark editor and the notifications open it.
        Intent intent = new Intent(main, OtherUserActivity.class)
                .putExtra("bundle_param_element", "2:" + boris)
                .putExtra("user_activity", main.getString(R.string.action_marks_with_user));
        OtherUserActivity screen = build(OtherUserActivity.class, intent).get();
        idle();
        // Five tabs show while the channel is open.
        assertEquals(5, ((TabLayout) screen.findViewById(R.id.activityOtherUserPagerTabLayout)).getTabCount());

        // Closing the channel removes the feed tab, which shifts the later pages left. The screen
        // must stay on marks and not on whatever page now sits at the old index.
        standIn.server.getDirectory().updateProfile("boris@example.ru", "channel", false);
        ElementStore.refresh(user);
        waitUntil(() -> !user.hasFeed());
        idle();
        assertEquals(OtherUserMarksFragment.class, screen.getCurrentFragment().getClass());
    }

    @Test
    public void theElementMenuSubscribesToItsChannel() throws Exception {
        int company = ServerStandIn.registerCompany(standIn.server, "boris@example.ru", "password2", "Ромашка", "7701234567", "");
        standIn.server.getDirectory().updateOrganization("boris@example.ru", "channel", true);
        standIn.server.getContacts().add("anna@example.ru", boris, "Работа");
        syncRound();
        OneElementActivity screen = open(OneElementActivity.class, 1, company, R.string.action_element_forums).get();

        // The option with id 10023 is read again after subscribing, because its title changes.
        MenuItem subscribe = menuItem(screen, 10023);
        assertEquals("Подписаться на канал", subscribe.getTitle().toString());
        screen.onOptionsItemSelected(subscribe);
        LinearLayout buttons = ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogButtonsLayout);
        assertEquals("Подписаться", ((TextView) buttons.getChildAt(0)).getText().toString());
        // The confirmation dialog's first button subscribes.
        buttons.getChildAt(0).performClick();
        // The subscription is polled on the server for the element "1:" plus the company id.
        waitUntil(() -> standIn.server.getChannels().isSubscribed("anna@example.ru", "1:" + company));
        idle();
        assertEquals("Отписаться от канала", menuItem(screen, 10023).getTitle().toString());
    }
}
