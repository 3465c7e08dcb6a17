/*
 * Tests the channel feed (ForumFragment) and the user card (OtherUserInfoFragment) as anna,
 * against the server of the ServerStandIn rule. Each test posts through the server's channel store
 * or sets profile fields there, and hosts the fragment inside the main screen with show(). It
 * reads rows through the adapter's getView, then drives taps and checks the server's state
 * afterwards. Covered are markup removal, quoted replies arriving on Sync, the read marker, search
 * highlighting, expanding long posts, threads in the user's own channel, and subscribing from the
 * card.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.messages.ForumFragment;
import app.messages.OtherUserInfoFragment;
import app.settings.Sync;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Element strings of the form "2:" plus an account id: the other user's channel and the
     * signed-in user's own one.
     */
    private String boris;
    private String mine;

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        ServerStandIn.registerAccount(standIn.server, "boris@example.ru", "password2");
        // The real server id is stored with the credentials, so the app's own id matches the owner
        // of the channel in mine.
        int me = Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id"));
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", me, "", "");
        mine = "2:" + me;
        boris = "2:" + standIn.server.getAccounts().find("boris@example.ru").get("id");
    }

    /**
     * A tab fragment as the pager adds it, with the arguments it passes (all strings), hosted in
     * the main screen.
     */
    private static <T extends Fragment> T show(T fragment, String element) {
        // Each call builds a new main screen and swaps the fragment into its content container
        // under the tag "tab". commitNow attaches the fragment synchronously, so getView() is not
        // null on return, and settle lets its first load finish.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        Bundle args = new Bundle();
        // Every argument goes in as a string under "bundle_param_element", the key the tab pager
        // uses.
        args.putString("bundle_param_element", element);
        fragment.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contactsMainMenuContent, fragment, "tab").commitNow();
        settle();
        return fragment;
    }

    private static ListView feed(ForumFragment fragment) {
        return fragment.getView().findViewById(R.id.forumFragmentListView);
    }

    private static View row(ListView list, int position) {
        // A fresh row is built on each call, so a row read after a change shows the adapter's
        // current data and not a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The feed's posts as they read: their text without the time after it. */
    private static List<String> texts(ListView list) {
        // Rows are counted through the adapter, so posts that would lie off screen are included.
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString());
        }
        return texts;
    }

    @Test
    public void theFeedShowsTheChannelsPostsAndAnotherAccountsNewPostAfterSync() {
        standIn.server.getChannels().post("boris@example.ru", boris, "Открыли новый офис", false);
        Map<String, Object> first = standIn.server.getChannels().post("boris@example.ru", boris, "Сегодня [b]собрание[/b] в 15:00", true);
        ListView list = feed(show(new ForumFragment(), boris));
        // Posts appear in the order posted, and the [b] tags are removed from the text shown.
        assertEquals(List.of("Открыли новый офис", "Сегодня собрание в 15:00"), texts(list));
        assertEquals("Иванов Пётр", ((TextView) row(list, 0).findViewById(R.id.oneForumMsgContentSenderName)).getText().toString());

        // The quote header is built from the first post's ser, num, sender and date. The reply row
        // must show the quoted body in its quote view and only the new text in the post body.
        standIn.server.getChannels().post("boris@example.ru", boris, "[quote msgid=" + first.get("ser") + ":" + first.get("num") + ";sender=" + boris
                + ";date=" + first.get("date") + "]Сегодня собрание[/quote]Перенесли на 16:00", false);
        // Sync.start fetches the new post. The feed already on screen grows to three rows without
        // the fragment being rebuilt.
        Sync.start();
        settle();
        assertEquals(3, list.getAdapter().getCount());
        View reply = row(list, 2);
        assertEquals("Перенесли на 16:00", ((TextView) reply.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString());
        assertEquals(View.VISIBLE, reply.findViewById(R.id.oneForumMsgContentQuoteView).getVisibility());
        assertEquals("Сегодня собрание", ((TextView) reply.findViewById(R.id.oneForumMsgContentQuoteTextValue)).getText().toString());
    }

    @Test
    public void showingTheFeedMarksItReadOnTheServerUnlessReadingIsTracked() {
        standIn.server.getChannels().post("boris@example.ru", boris, "Первое", false);
        Map<String, Object> last = standIn.server.getChannels().post("boris@example.ru", boris, "Второе", false);
        show(new ForumFragment(), boris);
        // Passes once the server's read position for anna in this channel equals the number of the
        // last post. Merely showing the feed must send that read position.
        waitUntil(() -> standIn.server.getChannels().readOf("anna@example.ru", boris) == (Integer) last.get("num"));
    }

    @Test
    public void searchCountsAndMarksTheHitsAndALongPostExpandsOnItsArrow() {
        // The post has a header and 30 more lines, 31 in all, which is more than the collapsed
        // six-line limit asserted below.
        StringBuilder longText = new StringBuilder("Отчёт");
        for (int i = 1; i <= 30; i++) {
            longText.append("\nСтрока ").append(i);
        }
        standIn.server.getChannels().post("boris@example.ru", boris, longText.toString(), false);
        standIn.server.getChannels().post("boris@example.ru", boris, "Итоги квартала", false);
        ForumFragment fragment = show(new ForumFragment(), boris);
        ((EditText) fragment.getView().findViewById(R.id.forumFragmentSearchText)).setText("итоги");
        assertEquals("Найдено: 1", ((TextView) fragment.getView().findViewById(R.id.forumFragmentSearchCount)).getText().toString());
        ListView list = feed(fragment);
        // The matching row gets a background, and its text carries exactly one BackgroundColorSpan
        // over the hit.
        assertTrue(((LinearLayout) row(list, 1).findViewById(R.id.oneForumMsgActualLayout)).getBackground() != null);
        android.text.Spanned hit = (android.text.Spanned) ((TextView) row(list, 1).findViewById(R.id.oneForumMsgStandardContentTextView)).getText();
        assertEquals(1, hit.getSpans(0, hit.length(), android.text.style.BackgroundColorSpan.class).length);

        View longRow = row(list, 0);
        TextView text = longRow.findViewById(R.id.oneForumMsgStandardContentTextView);
        // Long posts start collapsed to six lines. After the arrow is tapped, a newly built row
        // shows no line limit, so the expanded state lives in the adapter and not only in the old
        // view.
        assertEquals(6, text.getMaxLines());
        longRow.findViewById(R.id.oneForumMsgStandardContentMoreLay).performClick();
        assertEquals(Integer.MAX_VALUE, ((TextView) row(list, 0).findViewById(R.id.oneForumMsgStandardContentTextView)).getMaxLines());
    }

    @Test
    public void theOwnChannelTakesANewPostAndARepliesThreadOpensAtItsFirstPost() {
        ForumFragment fragment = show(new ForumFragment(), mine);
        View view = fragment.getView();
        ((EditText) view.findViewById(R.id.forumFragmentSendText)).setText("Всем привет");
        view.findViewById(R.id.forumFragmentSendBtn).performClick();
        // The send is confirmed on the server first, then settle lets the feed refresh before its
        // rows are read.
        waitUntil(() -> standIn.server.getChannels().postsOf(mine).size() == 1);
        settle();
        ListView list = feed(fragment);
        assertEquals(List.of("Всем привет"), texts(list));

        // A reply in the thread shows under its first post as a count; a tap opens the thread.
        Map<String, Object> root = standIn.server.getChannels().postsOf(mine).get(0);
        // Menu item 3 of the post's popup opens the thread. Its listener is called directly with
        // that item, as if the item were tapped.
        row(list, 0).findViewById(R.id.oneForumMsgContentMenuImg).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
        assertEquals(View.VISIBLE, view.findViewById(R.id.forumFragmentThreadLayout).getVisibility());
        ((EditText) view.findViewById(R.id.forumFragmentSendText)).setText("Ответ в обсуждении");
        view.findViewById(R.id.forumFragmentSendBtn).performClick();
        waitUntil(() -> standIn.server.getChannels().postsOf(mine).size() == 2);
        settle();
        // The reply is stored with root_num equal to the first post's num, which ties it to that
        // thread.
        assertEquals(root.get("num"), standIn.server.getChannels().postsOf(mine).get(1).get("root_num"));
        // While the thread is open, the feed shows the root post followed by its reply.
        assertEquals(List.of("Всем привет", "Ответ в обсуждении"), texts(list));

        view.findViewById(R.id.forumFragmentThreadCloseBtn).performClick();
        // Closing the thread returns to top-level posts only, and the reply appears on its root as
        // a count.
        assertEquals(List.of("Всем привет"), texts(list));
        assertEquals("Ответов: 1", ((TextView) row(list, 0).findViewById(R.id.oneForumMsgContentAnswerTextValue)).getText().toString());
    }

    @Test
    public void theUserCardShowsTheProfileAndItsSubscribeReachesTheServer() {
        // The profile fields are set on the server before the card is built, so the card's first
        // load shows them. The channel flag is what makes the subscribe button appear.
        standIn.server.getDirectory().updateProfile("boris@example.ru", "status", "На встрече");
        standIn.server.getDirectory().updateProfile("boris@example.ru", "note", "Отвечаю после обеда");
        standIn.server.getDirectory().updateProfile("boris@example.ru", "channel", true);
        OtherUserInfoFragment card = show(new OtherUserInfoFragment(), boris);
        View view = card.getView();
        assertEquals("Иванов Пётр", ((TextView) view.findViewById(R.id.otherUserInfoName)).getText().toString());
        assertEquals("На встрече", ((TextView) view.findViewById(R.id.otherUserInfoStatus)).getText().toString());
        assertEquals("Отвечаю после обеда", ((TextView) view.findViewById(R.id.otherUserInfoNote)).getText().toString());
        assertEquals("Добавить в контакты", ((TextView) view.findViewById(R.id.otherUserInfoContactsBtn)).getText().toString());

        TextView channel = view.findViewById(R.id.otherUserInfoChannelBtn);
        assertEquals("Подписаться на канал", channel.getText().toString());
        channel.performClick();
        // The first button of the shared global dialog confirms the subscription.
        LinearLayout buttons = ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogButtonsLayout);
        buttons.getChildAt(0).performClick();
        waitUntil(() -> standIn.server.getChannels().isSubscribed("anna@example.ru", boris));
        settle();
        // The label turns to "unsubscribe" only after the server has the subscription and the UI
        // has settled.
        assertEquals("Отписаться от канала", channel.getText().toString());
    }
}
