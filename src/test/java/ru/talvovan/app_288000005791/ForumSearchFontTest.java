package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.animation.ViewUtils;
import app.messages.ForumFragment;
import app.settings.MessagesSync;
import app.settings.Sync;
import app.torvenor.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ForumSearchFontTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Server id of the signed-in account, used in element keys and as the message recipient.
     */
    private int me;
    private int boris;
    private ContactsMainMenuActivity main;

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        ServerStandIn.registerAccount(standIn.server, "boris@example.ru", "password2");
        me = Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id"));
        boris = Integer.parseInt(standIn.server.getAccounts().find("boris@example.ru").get("id"));
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", me, "", "");
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
    }

    /** The screen the last tap started, built from the Intent it was started with. */
    private static <T extends BaseActivity> T opened(BaseActivity from, Class<T> screen) {
        // The next Intent the given screen started is checked to be for the expected class before
        // the screen is built from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    private static void choose(View menuButton, int item) {
        menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is found by its id and its listener fired through the shadow; item 4 is
        // the edit entry and item 5 the history entry.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private static List<String> texts(ListView list, int id) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh per position and the view with the given id is read from each.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void aPostWrittenAndThenEditedShowsItsChangeHistory() {
        String mine = "2:" + me;
        ForumFragment feed = new ForumFragment();
        Bundle args = new Bundle();
        args.putString("bundle_param_element", mine);
        feed.setArguments(args);
        // The feed replaces the main screen's content so it lives where the real tabs do.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contactsMainMenuContent, feed, "tab").commitNow();
        settle();

        feed.getView().findViewById(R.id.forumFragmentFullEditorBtn).performClick();
        OneForumMessageActivity writer = opened(main, OneForumMessageActivity.class);
        ((CheckBox) writer.findViewById(R.id.oneForumMessageImportantCheckBox)).setChecked(true);
        ((EditText) writer.findViewById(R.id.oneForumMessageSubjectValue)).setText("Собрание");
        ((EditText) writer.findViewById(R.id.oneForumMessageText)).setText("В пятницу в 10:00");
        writer.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        assertTrue(writer.isFinishing());
        waitUntil(() -> standIn.server.getChannels().postsOf(mine).size() == 1);
        settle();
        Map<String, Object> post = standIn.server.getChannels().postsOf(mine).get(0);
        // The checkbox is stored as important = 1 along with the subject and text.
        assertEquals(List.of("Собрание", "В пятницу в 10:00", 1), List.of(post.get("subject"), post.get("text"), post.get("important")));
        ListView list = feed.getView().findViewById(R.id.forumFragmentListView);
        // A post row shows the subject and text on two lines.
        assertEquals(List.of("Собрание\nВ пятницу в 10:00"), texts(list, R.id.oneForumMsgStandardContentTextView));

        // The post's menu edits it: the editor shows it as posted.
        choose(list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentMenuImg), 4);
        OneForumMessageActivity editor = opened(main, OneForumMessageActivity.class);
        assertEquals("Собрание", ((EditText) editor.findViewById(R.id.oneForumMessageSubjectValue)).getText().toString());
        ((EditText) editor.findViewById(R.id.oneForumMessageText)).setText("Перенесли на понедельник");
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        // The change list holds the original and the edit, so two entries.
        waitUntil(() -> standIn.server.getChannels().changesOf((Integer) post.get("num")).size() == 2);
        settle();
        assertEquals(List.of("Собрание\nПеренесли на понедельник"), texts(list, R.id.oneForumMsgStandardContentTextView));

        choose(list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentMenuImg), 5);
        ForumOneMsgChangesActivity history = opened(main, ForumOneMsgChangesActivity.class);
        ListView versions = history.findViewById(R.id.forumMsgChangesListView);
        // The title counts edits, not versions: two versions listed give "(1)".
        assertEquals("История изменений (1)", history.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("В пятницу в 10:00", "Перенесли на понедельник"), texts(versions, R.id.forumMsgChangeText));
    }

    @Test
    public void anotherAccountsPostOffersNoEditAndTheServerRefusesItsEdit() {
        String channel = "1:5";
        // A post made by the other account, so the signed-in account does not own it.
        Map<String, Object> post = standIn.server.getChannels().post("boris@example.ru", channel, "Новости", false);
        ForumFragment feed = new ForumFragment();
        Bundle args = new Bundle();
        args.putString("bundle_param_element", channel);
        feed.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contactsMainMenuContent, feed, "tab").commitNow();
        settle();
        ListView list = feed.getView().findViewById(R.id.forumFragmentListView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentMenuImg).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu offers no edit item for someone else's post, while history stays.
        assertEquals(null, menu.getMenu().findItem(4));
        assertEquals("История изменений", menu.getMenu().findItem(5).getTitle().toString());

        // Sent anyway (as from an editor opened with its ids), the server keeps the post as it was.
        Intent intent = new Intent(main, OneForumMessageActivity.class).putExtra("forum_action_type", 1).putExtra("bundle_param_element", channel)
                .putExtra("forum_msg_ser_id", (Integer) post.get("ser")).putExtra("forum_msg_num_id", (Integer) post.get("num"));
        // The editor is started directly with the post's ids and action type 1, as an edit opened
        // from the menu would be, and it loads the post's text.
        OneForumMessageActivity editor = Robolectric.buildActivity(OneForumMessageActivity.class, intent).setup().get();
        assertEquals("Новости", ((EditText) editor.findViewById(R.id.oneForumMessageText)).getText().toString());
        ((EditText) editor.findViewById(R.id.oneForumMessageText)).setText("Чужая правка");
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        settle();
        // The server refuses the edit: only the original version is stored and the feed still
        // shows it.
        assertEquals(1, standIn.server.getChannels().changesOf((Integer) post.get("num")).size());
        assertEquals(List.of("Новости"), texts(list, R.id.oneForumMsgStandardContentTextView));
    }

    @Test
    public void searchForAWordFindsAUserAMessageAndAMarkAndBackWalksThePages() {
        // A message from the other account, its conversation and a mark give page 1 and page 3
        // something to find once Sync runs.
        standIn.server.getMessages().send("boris@example.ru", me, "Отчёт для Иванова готов");
        MessagesSync.addConversation(boris);
        standIn.server.getMarks().add("anna@example.ru", "2:" + boris, "Позвонить Иванову", 1, 0, 0);
        Sync.start();
        settle();

        main.processOptionClick(ContactsMainMenuActivity.OPTION_SEARCH);
        GlobalSearchActivity search = opened(main, GlobalSearchActivity.class);
        ViewPager2 pager = search.findViewById(R.id.globalSearchViewPager);
        TabLayout tabs = search.findViewById(R.id.globalSearchTabLayout);
        // Pages 0, 1 and 3 are searched in turn; page 2 is skipped, so the page history holds 0,
        // 1, 3.
        int[] pages = {0, 1, 3};
        String[] found = {"Иванов Пётр", "Отчёт для Иванова готов", "Позвонить Иванову"};
        for (int i = 0; i < pages.length; i++) {
            tabs.getTabAt(pages[i]).select();
            settle();
            // ViewPager2's fragment adapter tags each page's fragment "f" plus its item id, which
            // is the position here.
            View page = search.getSupportFragmentManager().findFragmentByTag("f" + pages[i]).getView();
            ((EditText) page.findViewById(R.id.searchResultsSearchText)).setText("иванов");
            ListView results = page.findViewById(R.id.searchResultsListView);
            // Page 0 shows its hit in the title view; the other pages show it in the text view.
            int id = pages[i] == 0 ? R.id.searchResultTitle : R.id.searchResultText;
            assertTrue(texts(results, id).toString(), texts(results, id).contains(found[i]));
        }
        // The bar names the area of the page shown last, page 3.
        assertEquals("В пометках", ((TextView) search.findViewById(R.id.AppBarGlobalSearchAreaName)).getText().toString());

        // Back goes through the pages shown, then closes the search.
        search.onBackPressed();
        settle();
        // Back from page 3 goes to page 1, then page 0, then closes the search, in reverse of the
        // order they were shown.
        assertEquals(1, pager.getCurrentItem());
        search.onBackPressed();
        settle();
        assertEquals(0, pager.getCurrentItem());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    @Test
    public void aRecreatedSearchComesBackOnItsPageWithItsHistory() {
        // Type 0 starts the search on page 0, so the history is 0 then 2 once tab 2 is selected.
        ActivityController<GlobalSearchActivity> controller = Robolectric.buildActivity(GlobalSearchActivity.class,
                new Intent().putExtra("global_search_type", 0)).setup();
        ((TabLayout) controller.get().findViewById(R.id.globalSearchTabLayout)).getTabAt(2).select();
        settle();
        controller.recreate();
        settle();
        GlobalSearchActivity search = controller.get();
        ViewPager2 pager = search.findViewById(R.id.globalSearchViewPager);
        // After recreate the pager is back on page 2, and one back returns to page 0, so the
        // history outlives the recreation.
        assertEquals(2, pager.getCurrentItem());
        search.onBackPressed();
        settle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void fontAdjustmentKeepsASizeFromTheSettingsAndTheMessagesShowIt() {
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        settings.findViewById(R.id.appSettingsFontMessagesText).performClick();
        FontAdjustmentActivity fonts = opened(settings, FontAdjustmentActivity.class);
        assertEquals("Текст сообщений", fonts.getSupportActionBar().getTitle().toString());
        // A size of 100 means the base scale.
        assertEquals("100", ((EditText) fonts.findViewById(R.id.fontAdjustMessagesTextSizeValue)).getText().toString());
        fonts.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        // Each press adds 10, so two presses make 120.
        fonts.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        fonts.findViewById(R.id.fontAdjustMessagesSave).performClick();
        assertTrue(fonts.isFinishing());
        // A saved 120 sets the primary text size to the text scale times 1.2.
        assertEquals(AppSettings.getTextScale() * 1.2f, AppSettings.getPrimaryTextSize(), 0.001f);

        settings.findViewById(R.id.appSettingsFontMessagesText).performClick();
        FontAdjustmentActivity again = opened(settings, FontAdjustmentActivity.class);
        // Reopening shows the saved 120, and the sample text is drawn at that size, within half a
        // pixel.
        assertEquals("120", ((EditText) again.findViewById(R.id.fontAdjustMessagesTextSizeValue)).getText().toString());
        TextView sample = again.findViewById(R.id.fontAdjustMessagesText);
        assertEquals(ViewUtils.scaledTextSize(AppSettings.getTextScale() * 1.2f, again), sample.getTextSize(), 0.5f);
    }

    @Test
    public void backWithUnsavedSizesShowsTheKeptOnesAndKeepsNothing() {
        // Type 2 opens the screen on the marks line-spacing controls used below.
        ActivityController<FontAdjustmentActivity> controller = Robolectric.buildActivity(FontAdjustmentActivity.class,
                new Intent().putExtra("font_adjustment_type", 2)).setup();
        FontAdjustmentActivity fonts = controller.get();
        fonts.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn).performClick();
        // One press adds 10, from 100 to 110.
        assertEquals("110", ((EditText) fonts.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue)).getText().toString());
        // The first back with unsaved changes resets the shown value to the kept 100 and stays
        // open; the second back closes it.
        fonts.onBackPressed();
        assertEquals("100", ((EditText) fonts.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue)).getText().toString());
        assertTrue(!fonts.isFinishing());
        fonts.onBackPressed();
        assertTrue(fonts.isFinishing());
        // Nothing was saved, so line spacing stays at 1.
        assertEquals(1f, AppSettings.getMarkLineSpacing(), 0.001f);
    }
}
