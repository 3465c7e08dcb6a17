/*
 * Robolectric tests of the main screen's messages and channels tabs and of the channel management
 * screen, run against the server held by the ServerStandIn rule. Each test seeds that server with
 * accounts, messages, channel posts or profile flags, then opens ContactsMainMenuActivity on a tab
 * through the start_tab_activity extra. It reads list rows by having the adapter build them, and
 * checks the intents the screens start. signIn stores credentials before any activity is built, so
 * every screen acts as the last registered account; settle() follows each launch or click before
 * views are read.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.tapMenuItem;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.adapters.AppItem;
import app.animation.ViewUtils;
import app.animation.SubscriptionHelper;
import contacts.ContactItem;
import elements.ElementFactory;
import tools.UrlSettings;

@RunWith(RobolectricTestRunner.class)
public class MainTabsAndChannelsTest {
    /**
     * Gives each test its own server; the tests seed it and later read back from it what the app
     * sent, through the server field.
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Ids the server assigned at registration; tests compare them with AppItem.elementId and build
     * element strings from them as "2:" plus the id.
     */
    private int anna;
    private int boris;
    private int vera;

    /**
     * Registers three accounts and stores the third as the signed-in user, with the id the server
     * gave it, before any activity is created.
     */
    @Before
    public void signIn() throws Exception {
        boris = register("boris@example.ru");
        vera = register("vera@example.ru");
        anna = register("anna@example.ru");
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", anna, "", "");
    }

    /**
     * Registers through the server object, then parses the id from the stored account record; a
     * record without an "id" entry would fail in parseInt.
     */
    private int register(String email) throws Exception {
        ServerStandIn.registerAccount(standIn.server, email, "password1");
        return Integer.parseInt(standIn.server.getAccounts().find(email).get("id"));
    }

    /** The main screen opened on a tab, as a notification opens it. */
    private static ContactsMainMenuActivity main(String tab) {
        // setup() takes the activity through create, start and resume; settle() then lets the work
        // started on launch finish before the tab's list is read.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                AppStartTest.launcherIntent().putExtra("start_tab_activity", tab)).setup().get();
        settle();
        return main;
    }

    /**
     * Passing no convertView makes the adapter build a new row, so a row can be read whether or
     * not the ListView has laid it out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Throws if the id is missing from the row or does not name a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theMessagesTabListsTheConversationsNewestFirstWithUnreadCountsAndOpensOne() {
        // Two messages come from the boris account and one from the vera account; that last one
        // holds a quote block and bold tags, which the row preview must drop.
        standIn.server.getMessages().send("boris@example.ru", anna, "Добрый день");
        standIn.server.getMessages().send("boris@example.ru", anna, "Жду ответа");
        standIn.server.getMessages().send("vera@example.ru", anna, "[quote sender=2:" + anna + ";date=1700000000]Когда?[/quote]Встреча в [b]пятницу[/b]");

        // Nobody opened these conversations here and the writers are in none of the account's
        // groups: the launcher's sync asks the server for news and who wrote them.
        ContactsMainMenuActivity main = main("messages_history_fragment_code");
        ListView list = main.findViewById(R.id.messagesHistoryListView);
        // Two rows, one per writer: the newest conversation is row 0, with 1 unread, and the boris
        // conversation is row 1, showing its latest text and 2 unread.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Встреча в пятницу", text(row(list, 0), R.id.messagesHistoryItemText));
        assertEquals("1", text(row(list, 0), R.id.messagesHistoryItemUnread));
        assertEquals("Жду ответа", text(row(list, 1), R.id.messagesHistoryItemText));
        assertEquals("Иванов Пётр", text(row(list, 1), R.id.messagesHistoryItemName));
        assertEquals("2", text(row(list, 1), R.id.messagesHistoryItemUnread));

        // Clicking row 1 starts OtherUserActivity on that writer's element with the messages
        // action.
        list.performItemClick(row(list, 1), 1, 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2:" + boris, opened.getStringExtra("bundle_param_element"));
        assertEquals(main.getString(R.string.action_messages_with_user), opened.getStringExtra("user_activity"));
    }

    @Test
    public void theChannelsTabListsTheChannelsAndItsMenuMovesAndRemovesOne() {
        // Each user posts before being followed, so each has a channel to list once subscribed.
        standIn.server.getChannels().post("boris@example.ru", "2:" + boris, "Открыли офис", false);
        standIn.server.getChannels().post("vera@example.ru", "2:" + vera, "Новое расписание", false);
        ContactsMainMenuActivity main = main("contacts_fragment_code");
        SubscriptionHelper.toggleFollow(ElementFactory.createContactItem(boris, ContactItem.CATEGORY_USER), main, true, null, false);
        SubscriptionHelper.toggleFollow(ElementFactory.createContactItem(vera, ContactItem.CATEGORY_USER), main, true, null, false);
        // Waits only until the server records the second follow, then settles so that nothing sent
        // is still pending when the activity is rebuilt.
        waitUntil(() -> standIn.server.getChannels().isSubscribed("anna@example.ru", "2:" + vera));
        settle();

        // A new activity on the channels tab loads the subscriptions from scratch; rows come in
        // the order the channels were followed.
        main = main("forums_fragment_code");
        ListView list = main.findViewById(R.id.forumsFragmentListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(boris, ((AppItem) list.getAdapter().getItem(0)).elementId);
        assertEquals("Иванов Пётр", text(row(list, 0), R.id.serviceItemNameText));

        // A tap opens the channel's feed on the user's screen.
        row(list, 0).findViewById(R.id.serviceItemMainLayout).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("2:" + boris, opened.getStringExtra("bundle_param_element"));
        assertEquals(main.getString(R.string.action_forum_with_user), opened.getStringExtra("user_activity"));

        // Row 0's menu "move down" swaps the two rows, so the vera channel becomes row 0.
        row(list, 0).findViewById(R.id.serviceItemMenuImage).performClick();
        tapMenuItem("Переместить вниз");
        assertEquals(vera, ((AppItem) list.getAdapter().getItem(0)).elementId);
        assertEquals(boris, ((AppItem) list.getAdapter().getItem(1)).elementId);

        // Deleting the new row 0 leaves one row and must also drop that subscription on the
        // server, which waitUntil polls for.
        row(list, 0).findViewById(R.id.serviceItemMenuImage).performClick();
        tapMenuItem("Удалить");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(boris, ((AppItem) list.getAdapter().getItem(0)).elementId);
        waitUntil(() -> !standIn.server.getChannels().isSubscribed("anna@example.ru", "2:" + vera));

        // The order kept holds when the tab is built anew.
        main = main("forums_fragment_code");
        assertEquals(boris, ((AppItem) ((ListView) main.findViewById(R.id.forumsFragmentListView)).getAdapter().getItem(0)).elementId);
    }

    /**
     * The phone-sized qualifier is what the caption text size and the one laid-out child asserted
     * below depend on.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void theServerSearchForChannelsLoadsMoreAndANewChannelOpensTheWebScreen() throws Exception {
        // Vera posts but, as Anna, of the same name, has no channel.
        standIn.server.getChannels().post("vera@example.ru", "2:" + vera, "Без канала", false);
        standIn.server.getChannels().post("boris@example.ru", "2:" + boris, "Привет", false);
        standIn.server.getDirectory().updateProfile("boris@example.ru", "channel", true);
        // Adds 31 channel accounts. With the followed boris channel that makes 32 found channels,
        // while the vera account has posts but no channel flag and is not counted.
        for (int i = 0; i < 31; i++) {
            String email = "user" + i + "@example.ru";
            standIn.server.getChannels().post(email, "2:" + register(email), "Пост " + i, false);
            standIn.server.getDirectory().updateProfile(email, "channel", true);
        }
        ContactsMainMenuActivity main = main("contacts_fragment_code");
        SubscriptionHelper.toggleFollow(ElementFactory.createContactItem(boris, ContactItem.CATEGORY_USER), main, true, null, false);
        settle();
        // processOptionClick returns true and starts the manage screen; that started intent is
        // used to build ManageForumsActivity.
        assertTrue(main.processOptionClick(ContactsMainMenuActivity.OPTION_MANAGE_FORUMS));
        ManageForumsActivity screen = Robolectric.buildActivity(ManageForumsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView saved = screen.findViewById(R.id.manageForumsAvailableForumsListView);
        assertEquals(1, saved.getAdapter().getCount());
        // On a phone's screen the caption has the base size and the saved channel's row shows under it.
        assertEquals(ViewUtils.spToPx(16, screen), ((TextView) screen.findViewById(R.id.manageForumsAddBtnCaptionText)).getTextSize(), 1f);
        assertEquals(1, saved.getChildCount());

        ((EditText) screen.findViewById(R.id.manageForumsSearchText)).setText("иванов");
        screen.findViewById(R.id.manageForumsBtnSearch).performClick();
        settle();
        ListView found = screen.findViewById(R.id.manageForumsCurrentSearchListView);
        assertEquals(View.VISIBLE, found.getVisibility());
        // The first page gives 30 channels plus a 31st row whose text is "Ещё", which loads the
        // next page.
        assertEquals(31, found.getAdapter().getCount());
        View more = row(found, 30);
        assertEquals("Ещё", text(more, R.id.applicationItemMoreText));
        // A page the server fails to give leaves "Ещё" to be tapped again.
        UrlSettings.setBaseUrl(standIn.server.getBaseUrl() + "/nowhere");
        more.findViewById(R.id.applicationItemClickLayout).performClick();
        settle();
        assertEquals(31, found.getAdapter().getCount());
        UrlSettings.setBaseUrl(standIn.server.getBaseUrl());
        more.findViewById(R.id.applicationItemClickLayout).performClick();
        settle();
        // The second page adds the last 2 channels in place of the "Ещё" row: 30 + 2 = 32 rows,
        // and item 31 has loadMore false, so no further page is offered.
        assertEquals(32, found.getAdapter().getCount());
        assertFalse(((AppItem) found.getAdapter().getItem(31)).loadMore);

        // A found channel opens on its owner's information, where the account subscribes.
        row(found, 0).findViewById(R.id.applicationItemClickLayout).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("2:" + boris, opened.getStringExtra("bundle_param_element"));
        assertEquals(screen.getString(R.string.action_other_user_info), opened.getStringExtra("user_activity"));

        // The caption click starts the web screen with a start URL ending in "/forum/create" and
        // the back-arrow flag set.
        screen.findViewById(R.id.manageForumsAddBtnCaptionText).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebAddTalvovanOrgCommunityActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("web_app_start_url_param").endsWith("/forum/create"));
        assertTrue(web.getBooleanExtra("web_app_back_is_arrow_param", false));
    }

    @Test
    public void theChannelsSearchFindsAnOrganizationsChannelByItsName() throws Exception {
        // Registers an organization under the vera account and turns on the organization's channel
        // flag, so the search can find it by part of its name.
        int company = ServerStandIn.registerCompany(standIn.server, "vera@example.ru", "password1", "Ромашка", "7701234567", "");
        standIn.server.getDirectory().updateOrganization("vera@example.ru", "channel", true);
        ContactsMainMenuActivity main = main("contacts_fragment_code");
        assertTrue(main.processOptionClick(ContactsMainMenuActivity.OPTION_MANAGE_FORUMS));
        ManageForumsActivity screen = Robolectric.buildActivity(ManageForumsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A search the user clears while it runs leaves the screen on the saved channels.
        EditText field = screen.findViewById(R.id.manageForumsSearchText);
        // Clearing the field before the first search settles must leave the results list GONE, so
        // the screen stays on the saved channels.
        field.setText("ромаш");
        screen.findViewById(R.id.manageForumsBtnSearch).performClick();
        field.setText("");
        settle();
        ListView found = screen.findViewById(R.id.manageForumsCurrentSearchListView);
        assertEquals(View.GONE, found.getVisibility());
        // The repeated search finds exactly the organization, whose elementId is the company id
        // returned at registration, with typeId 1.
        field.setText("ромаш");
        screen.findViewById(R.id.manageForumsBtnSearch).performClick();
        settle();
        assertEquals(1, found.getAdapter().getCount());
        AppItem channel = (AppItem) found.getAdapter().getItem(0);
        assertEquals("Ромашка", channel.name);
        assertEquals(company, channel.elementId);
        assertEquals(1, channel.typeId);
    }
}
