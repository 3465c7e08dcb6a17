package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import app.messages.MessagesFragment;
import ru.talvovan.app_288000005791.utils.PushFcmListenerService;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Server ids of the two accounts, read back after registration; conversations on the server
     * are looked up by these.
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
    }

    /**
     * The conversation with Boris, added to the main screen with the arguments the user screen's
     * pager gives its messages tab, its messages brought from the server.
     */
    private View conversation() {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        Bundle args = new Bundle();
        // The other account's element key: category 2 and its id.
        args.putString("bundle_param_element", "2:" + boris);
        args.putString("messages_start_search_string", "");
        // The pager passes these flags as strings, not booleans.
        args.putString("need_to_scroll_type_msg", "false");
        args.putString("scroll_to_msg_from_mark", "false");
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, so its view exists when settle runs and getView
        // is returned.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contactsMainMenuContent, fragment, "messages_tab").commitNow();
        settle();
        return fragment.getView();
    }

    private static View row(View tab, int position) {
        ListView list = tab.findViewById(R.id.messagesListView);
        // A fresh row view is built for the position each time, with no recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.msgText)).getText().toString();
    }

    @Test
    public void aSentMessageReachesTheServerAndTheReplyShowsOnItsPush() {
        View tab = conversation();
        ((EditText) tab.findViewById(R.id.messagesSendText)).setText("Привет, Борис");
        tab.findViewById(R.id.messagesSendBtn).performClick();
        // Sending runs in the background; the test waits until the other account's side of the
        // conversation holds the message.
        waitUntil(() -> standIn.server.getMessages().conversationOf("boris@example.ru", anna).size() == 1);
        assertEquals("Привет, Борис", standIn.server.getMessages().conversationOf("boris@example.ru", anna).get(0).get("text"));
        settle();

        // The reply is stored on the server first, then a type "1" push is handed to the service
        // directly; the open conversation must fetch and show it.
        standIn.server.getMessages().send("boris@example.ru", anna, "Привет, Анна");
        Bundle push = new Bundle();
        push.putString("type", "1");
        push.putString("body", "Привет, Анна");
        Robolectric.buildService(PushFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        settle();
        ListView list = tab.findViewById(R.id.messagesListView);
        // Both messages show, oldest first; startsWith allows for anything the row adds after the
        // body.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(text(row(tab, 0)).startsWith("Привет, Борис"));
        assertTrue(text(row(tab, 1)).startsWith("Привет, Анна"));
        // Shown here, the reply is read, and the server is told.
        waitUntil(() -> Integer.valueOf(1).equals(standIn.server.getMessages().conversationOf("anna@example.ru", boris).get(1).get("read")));
    }

    @Test
    public void aFavouriteMessageIsTakenOutOfTheFavouritesThroughTheConfirmDialog() {
        // The message is stored, then marked favourite on the signed-in side by its ser and num
        // keys.
        Map<String, Object> message = standIn.server.getMessages().send("boris@example.ru", anna, "Договор во вложении");
        standIn.server.getMessages().setFavorite("anna@example.ru", (Integer) message.get("ser"), (Integer) message.get("num"), true);
        View tab = conversation();
        LinearLayout favorites = tab.findViewById(R.id.messagesFavoriteList);
        // A favourite makes the favourites strip visible, its first child showing the message
        // text.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.messagesFavoriteLayout).getVisibility());
        assertEquals("Договор во вложении", ((TextView) favorites.getChildAt(0).findViewById(R.id.oneFavoriteMessageText)).getText().toString());

        favorites.getChildAt(0).findViewById(R.id.oneFavoriteMessageMenuImg).performClick();
        // The menu opens in a popup window; the remove entry is its last child, and that entry's
        // second child is its label.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View remove = menu.getChildAt(menu.getChildCount() - 1);
        assertEquals("Удалить из избранного", ((TextView) ((ViewGroup) remove).getChildAt(1)).getText().toString());
        remove.performClick();
        assertEquals("Убрать из избранного?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString());
        // The dialog's view with id 2 confirms the removal.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();

        // The server keeps favourites as marks, so the removal shows up as the account's first
        // mark getting deleted = 1.
        waitUntil(() -> Integer.valueOf(1).equals(standIn.server.getMarks().marksOf("anna@example.ru").get(0).get("deleted")));
        settle();
        // With no favourite left, the strip hides.
        assertEquals(View.GONE, tab.findViewById(R.id.messagesFavoriteLayout).getVisibility());
    }

    @Test
    public void aQuoteWithoutMessageIdIsShownWithoutALinkToTheQuotedMessage() {
        // The quote header names a sender and a date but no message id.
        standIn.server.getMessages().send("boris@example.ru", anna, "[quote sender=2:" + anna + ";date=1700000000]Когда встреча?[/quote]Завтра в десять");
        standIn.server.getMessages().send("boris@example.ru", anna, "[quote sender=2:" + anna + ";date=1700000000]Где?[/quote]План [img]/files/plan.png[/img]");
        View tab = conversation();
        View row = row(tab, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageContentQuoteView).getVisibility());
        assertEquals("Когда встреча?", ((TextView) row.findViewById(R.id.messageContentQuoteTextValue)).getText().toString());
        // No tag on the quote view means it carries no link to a quoted message.
        assertNull(row.findViewById(R.id.messageContentQuoteView).getTag());
        assertTrue(text(row).startsWith("Завтра в десять"));

        // Shown again while its picture is still loading, a message keeps its quote out of its text.
        row(tab, 1);
        // This second build of the same row, made while the first build's picture is still
        // loading, is the one checked: the quote must still show "Где?" and stay out of the text.
        row = row(tab, 1);
        assertEquals("Где?", ((TextView) row.findViewById(R.id.messageContentQuoteTextValue)).getText().toString());
        assertTrue(text(row), text(row).startsWith("План"));
    }

    @Test
    public void theFilesBlockBecomesTheMessagesFilesAndOnlyNamedFilesWithAnAddressCount() {
        // The block lists three files: one named with an address, one with no name, one with an
        // empty file_url.
        standIn.server.getMessages().send("boris@example.ru", anna, "Смотри[files_json]{\"files\":["
                + "{\"file_ext\":\"pdf\",\"file_size\":2048,\"file_url\":\"/files/1/report.pdf\",\"file_info_url\":\"\",\"file_name\":\"Отчёт.pdf\",\"file_delete\":\"\"},"
                + "{\"file_ext\":\"txt\",\"file_size\":10,\"file_url\":\"/files/2/x.txt\",\"file_info_url\":\"\",\"file_name\":\"\",\"file_delete\":\"\"},"
                + "{\"file_ext\":\"doc\",\"file_size\":10,\"file_url\":\"\",\"file_info_url\":\"\",\"file_name\":\"Пусто.doc\",\"file_delete\":\"\"}]}[/files_json]");
        View row = row(conversation(), 0);
        ViewGroup files = row.findViewById(R.id.messageFileAttachmentsPanel);
        assertEquals(View.VISIBLE, files.getVisibility());
        // One child: only the named file with an address becomes a row.
        assertEquals(1, files.getChildCount());
        assertEquals("Отчёт.pdf", ((TextView) files.getChildAt(0).findViewById(R.id.fileAttachmentInListFileNameText)).getText().toString());
        // The files block is cut from the shown text, leaving the words before it.
        assertTrue(text(row).startsWith("Смотри"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageFileAttachmentsMsgTimeStatus).getVisibility());
    }
}
