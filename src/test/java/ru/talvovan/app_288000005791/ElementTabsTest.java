package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.messages.OneElementMarksFragment;
import app.messages.OtherUserMarksFragment;
import app.messages.OtherUserPublicFilesFragment;

/**
 * The marks and files tabs of the user and element screens, each added as their pager adds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementTabsTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Main screen that hosts every tab the tests add; it is built once the sign-in and the seeded
     * marks are in place.
     */
    private ContactsMainMenuActivity main;
    private int anna;
    private int boris;

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        ServerStandIn.registerAccount(standIn.server, "boris@example.ru", "password2");
        anna = Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id"));
        boris = Integer.parseInt(standIn.server.getAccounts().find("boris@example.ru").get("id"));
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", anna, "", "");
        // Two marks for the other account's element: one with a zero time and one with a time
        // sixty seconds in the past. The reminder test expects only the second.
        standIn.server.getMarks().add("anna@example.ru", "2:" + boris, "Вернуть книгу", 0, 0, 0);
        standIn.server.getMarks().add("anna@example.ru", "2:" + boris, "Поздравить", 0, (int) (System.currentTimeMillis() / 1000) - 60, 0);
        // These marks belong to other elements, so the user's tab must leave out the one for
        // "2:7". The folder test opens the one for "10:3".
        standIn.server.getMarks().add("anna@example.ru", "2:7", "Чужая пометка", 1, 0, 0);
        standIn.server.getMarks().add("anna@example.ru", "10:3", "Созвон с отделом", 4, 0, 0);
        // The main screen is built only after credentials and marks exist, so its first requests
        // already see them.
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        settle();
    }

    /**
     * Shortcut to the static form on the main screen built in setup.
     */
    private <T extends Fragment> T showTab(T tab, String... arguments) {
        return showTab(main, tab, arguments);
    }

    /** The tab's fragment added on the screen as the screen's pager adds it: each argument as a String. */
    static <T extends Fragment> T showTab(ContactsMainMenuActivity main, T tab, String... arguments) {
        Bundle bundle = new Bundle();
        // Arguments come as key, value pairs, so the count must be even; an odd count makes
        // arguments[i + 1] run past the array.
        for (int i = 0; i < arguments.length; i += 2) {
            bundle.putString(arguments[i], arguments[i + 1]);
        }
        tab.setArguments(bundle);
        // commitNow attaches the fragment and creates its view before returning, so getView() is
        // usable right after settle.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab, "tab").commitNow();
        settle();
        return tab;
    }

    /** The marks list's rows as they read: a folder's name, or a mark's text. */
    private static List<String> marks(Fragment tab) {
        // Each row is built fresh through getView with no recycled view. This reads every
        // position, not only the children laid out on screen.
        ListView list = tab.getView().findViewById(R.id.otherUserMarksListView);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.oneMarkTextView)).getText().toString());
        }
        return rows;
    }

    private static void tapMark(Fragment tab, String row) {
        ListView list = tab.getView().findViewById(R.id.otherUserMarksListView);
        // The click goes to the row's image layout, not the list item, because that view opens a
        // folder row. No settle follows the send in addMark, so callers wait for the server
        // themselves.
        list.getAdapter().getView(marks(tab).indexOf(row), null, list).findViewById(R.id.oneMarkImageRelativeLay).performClick();
        settle();
    }

    private static void addMark(Fragment tab, String text) {
        // The add image reveals the mark editor; its text field is filled before the send button
        // is pressed.
        tab.getView().findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        ((EditText) tab.getView().findViewById(R.id.otherUserMarksMarkText)).setText(text);
        tab.getView().findViewById(R.id.otherUserMarksBtnSend).performClick();
    }

    /**
     * Reads the file names of a files tab the same way marks reads mark rows.
     */
    private static List<String> files(Fragment tab) {
        ListView list = tab.getView().findViewById(R.id.webdavPublicFilesListView);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.webdavFileItemName)).getText().toString());
        }
        return names;
    }

    @Test
    public void theUsersMarksTabShowsTheirMarksOnlyAndAddsOneForThem() {
        OtherUserMarksFragment tab = showTab(new OtherUserMarksFragment(), "bundle_param_element", "2:" + boris);
        // Only the two marks keyed to the other account's element are listed, with the timed one
        // first.
        assertEquals(List.of("Поздравить", "Вернуть книгу"), marks(tab));

        addMark(tab, "Отдать долг");
        // Four seeded marks plus the new one make five, so index 4 is the mark just sent.
        waitUntil(() -> standIn.server.getMarks().marksOf("anna@example.ru").size() == 5);
        Map<String, Object> sent = standIn.server.getMarks().marksOf("anna@example.ru").get(4);
        assertEquals("Отдать долг", sent.get("text"));
        assertEquals("2:" + boris, sent.get("element"));
        // The new mark appears on the tab only after the reply is processed, ahead of the older
        // two.
        settle();
        assertEquals(List.of("Отдать долг", "Поздравить", "Вернуть книгу"), marks(tab));
    }

    @Test
    public void aFolderMadeOnTheTabHoldsTheMarksAddedInItAndBackLeavesIt() {
        OneElementMarksFragment tab = showTab(new OneElementMarksFragment(), "bundle_param_element", "10:3");
        assertEquals(List.of("Созвон с отделом"), marks(tab));
        // refresh on this tab opens a dialog asking for a folder name; the test reads it as the
        // latest AlertDialog.
        tab.refresh();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Планёрки");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new folder row is listed above the element's existing mark.
        waitUntil(() -> marks(tab).equals(List.of("Планёрки", "Созвон с отделом")));
        assertEquals("10:3", standIn.server.getMarks().foldersOf("anna@example.ru").get(0).get("element"));

        // Opening the folder shows an empty list, since nothing was filed in it yet.
        tapMark(tab, "Планёрки");
        assertEquals(List.of(), marks(tab));
        addMark(tab, "Повестка на понедельник");
        int folder = (Integer) standIn.server.getMarks().foldersOf("anna@example.ru").get(0).get("id");
        waitUntil(() -> standIn.server.getMarks().marksOf("anna@example.ru").size() == 5);
        assertEquals(folder, standIn.server.getMarks().marksOf("anna@example.ru").get(4).get("folder"));
        settle();
        assertEquals(List.of("Повестка на понедельник"), marks(tab));

        // shouldRetainState returns true while a folder is open and, as its effect, the tab goes
        // back to the top list of folder and mark.
        assertTrue(tab.shouldRetainState());
        assertEquals(List.of("Планёрки", "Созвон с отделом"), marks(tab));
    }

    @Test
    public void theTabOpenedFromAReminderShowsTheDueMarks() {
        // The reminder flag limits the list to the mark whose time has passed; the mark with a
        // zero time is left out.
        OtherUserMarksFragment tab = showTab(new OtherUserMarksFragment(), "bundle_param_element", "2:" + boris, "marks_try_open_reminder", "true");
        assertEquals(List.of("Поздравить"), marks(tab));
    }

    @Test
    public void theFilesTabOfAUserOpensTheFolderTheyShareWithTheAccount() {
        // Shared folder path: the smaller id, "c/", then the larger id. Ids 3 and 8 give
        // "users/3c/8/".
        String shared = "users/" + Math.min(anna, boris) + "c/" + Math.max(anna, boris) + "/";
        standIn.server.getWebDav().write(shared + "договор.txt", "текст".getBytes(StandardCharsets.UTF_8));
        // A file in the other account's own folder, written so the test can show the default tab
        // leaves it out.
        standIn.server.getWebDav().write("users/" + boris + "/резюме.txt", "текст".getBytes(StandardCharsets.UTF_8));
        OtherUserPublicFilesFragment tab = showTab(new OtherUserPublicFilesFragment(), "bundle_param_element", "2:" + boris);
        // With no mode given, the tab lists only the shared folder.
        waitUntil(() -> files(tab).equals(List.of("договор.txt")));
        assertTrue(((TextView) tab.getView().findViewById(R.id.webdavPublicFilesCurrentTabCaptionText)).getText().toString().startsWith("Общие файлы с"));
    }

    @Test
    public void theFilesTabInModeThreeOpensTheUsersOwnFolderAndSwitchesBack() {
        String shared = "users/" + Math.min(anna, boris) + "c/" + Math.max(anna, boris) + "/";
        standIn.server.getWebDav().write(shared + "договор.txt", "текст".getBytes(StandardCharsets.UTF_8));
        standIn.server.getWebDav().write("users/" + boris + "/резюме.txt", "текст".getBytes(StandardCharsets.UTF_8));
        OtherUserPublicFilesFragment tab = showTab(new OtherUserPublicFilesFragment(), "bundle_param_element", "2:" + boris,
                "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", "3");
        // Mode "3" lists the other account's own folder, so only the file written there shows.
        waitUntil(() -> files(tab).equals(List.of("резюме.txt")));
        assertTrue(((TextView) tab.getView().findViewById(R.id.webdavPublicFilesCurrentTabCaptionText)).getText().toString().startsWith("Файлы \""));

        // The files menu's "files with the user" retargets the tab shown.
        tab.onElementUpdated(2, null, null, null, null);
        waitUntil(() -> files(tab).equals(List.of("договор.txt")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theElementsMessagesTabShowsItsLiveStatusCollapsedUntilExpanded() throws Exception {
        // One sentence plus forty repeats makes a status far longer than the collapsed box, so
        // expanding it must grow the height.
        StringBuilder status = new StringBuilder("Сегодня работаем до шести.");
        for (int i = 0; i < 40; i++) {
            status.append(" Приём заявок по телефону и почте.");
        }
        // Registers a company owned by the second account, with the long text as its status; the
        // element key is built from the returned id.
        int company = ServerStandIn.registerCompany(standIn.server, "boris@example.ru", "password2", "Ромашка", "7701234567", status.toString());
        Intent open = new Intent(main, OneElementActivity.class).putExtra("bundle_param_element", "1:" + company)
                .putExtra("one_element_start_fragment", "Сообщения");
        ActivityController<OneElementActivity> screen = Robolectric.buildActivity(OneElementActivity.class, open).setup();
        settle();
        // The screen is paused and resumed before the status layout is read.
        screen.pause().resume();
        settle();
        View tab = screen.get().findViewById(R.id.oneElementMessagesLiveStatusLayout);
        assertEquals(View.VISIBLE, tab.getVisibility());
        assertEquals(status.toString(), ((TextView) tab.findViewById(R.id.oneElementMessagesLiveStatusText)).getText().toString());
        View scroll = tab.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        // Height of the scroll box before the expand button is pressed, the baseline for the
        // growth check.
        int collapsed = scroll.getLayoutParams().height;
        tab.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout).performClick();
        settle();
        assertTrue(scroll.getLayoutParams().height > collapsed);
    }
}
