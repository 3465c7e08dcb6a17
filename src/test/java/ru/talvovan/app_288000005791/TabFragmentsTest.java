/*
 * Tests the reminders tab shown for another user. The tab is attached to the main screen through
 * ElementTabsTest's helper, with the user's element string as its argument, and its captions start
 * the attention-mark and reminder screens. The third test builds those screens from the intents
 * the tab started and saves through them. It then checks that the tab refreshes its texts and a
 * history list that counts only this user's events. signIn registers two accounts and signs in as
 * the first before each test builds the main screen.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import app.messages.OtherUserMessagesFragment;

@RunWith(RobolectricTestRunner.class)
public class TabFragmentsTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * The activity that hosts every tab the tests show. It is built in signIn after the
     * credentials are stored.
     */
    private ContactsMainMenuActivity main;
    /**
     * The second account's server-assigned id, used to form the element string "2:" plus this id
     * that the tab takes.
     */
    private int boris;

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        ServerStandIn.registerAccount(standIn.server, "boris@example.ru", "password2");
        // Ids are read back from the server because registration assigns them.
        int anna = Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id"));
        boris = Integer.parseInt(standIn.server.getAccounts().find("boris@example.ru").get("id"));
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", anna, "", "");
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        settle();
    }

    /**
     * Delegates to ElementTabsTest, which attaches the tab to main. The arguments here are given
     * as a key followed by its value.
     */
    private <T extends Fragment> T showTab(T tab, String... arguments) {
        return ElementTabsTest.showTab(main, tab, arguments);
    }

    private static String text(Fragment tab, int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    private static List<String> history(Fragment tab) {
        // Each row is built through the adapter's getView with no recycled view, so rows are read
        // even if the ListView has not laid them out.
        ListView list = tab.getView().findViewById(R.id.otherUserRemindersHistoryListView);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.reminderHistoryItemText)).getText().toString());
        }
        return rows;
    }

    @Test
    public void theRemindersTabOpensTheUsersAttentionMarkAndReminder() {
        OtherUserMessagesFragment tab = showTab(new OtherUserMessagesFragment(), "bundle_param_element", "2:" + boris);
        tab.getView().findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
        // The attention caption only starts OneAttOnActivity. The test checks the extras that
        // screen receives: an oosubtype of 37 and boris as objectID.
        Intent mark = shadowOf(main).getNextStartedActivity();
        assertEquals(OneAttOnActivity.class.getName(), mark.getComponent().getClassName());
        assertEquals(37, mark.getIntExtra("oosubtype", 0));
        assertEquals(boris, mark.getIntExtra("objectID", 0));

        tab.getView().findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        Intent reminder = shadowOf(main).getNextStartedActivity();
        assertEquals(OneReminderActivity.class.getName(), reminder.getComponent().getClassName());
        // objectCatID carries the category part of the element string, here 2.
        assertEquals(2, reminder.getIntExtra("objectCatID", 0));
        assertEquals(boris, reminder.getIntExtra("objectID", 0));
    }

    @Test
    public void aUserWithNothingSetShowsThePromptsAndNoHistory() {
        OtherUserMessagesFragment tab = showTab(new OtherUserMessagesFragment(), "bundle_param_element", "2:" + boris);
        // With no mark set, the attention text shows the create prompt. With no reminder, the
        // default caption shows, and the history section is hidden.
        assertEquals("Создать пометку", text(tab, R.id.otherUserRemindersAttentionOnText));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.otherUserReminderLayoutCaptionDefText).getVisibility());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout).getVisibility());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.otherUserRemindersHistoryLayout).getVisibility());
    }

    @Test
    public void whatTheOpenedScreensSetShowsOnTheTabWithItsHistoryOfThisUserOnly() {
        OtherUserMessagesFragment tab = showTab(new OtherUserMessagesFragment(), "bundle_param_element", "2:" + boris);
        tab.getView().findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
        // The mark screen is built from the intent the tab started, so it gets the same extras.
        OneAttOnActivity mark = Robolectric.buildActivity(OneAttOnActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        mark.findViewById(R.id.oneAttOnActRadioBtnImportant).performClick();
        ((EditText) mark.findViewById(R.id.oneAttOnActText)).setText("Ждёт ответа");
        mark.findViewById(R.id.oneAttOnActBtnSet).performClick();
        // settle lets the save reach the server and the tab refresh before its text is read.
        settle();
        assertEquals("Ждёт ответа", text(tab, R.id.otherUserRemindersAttentionOnText));

        tab.getView().findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        Intent reminderIntent = shadowOf(main).getNextStartedActivity();
        OneReminderActivity reminder = Robolectric.buildActivity(OneReminderActivity.class, reminderIntent).setup().get();
        // The default button is pressed before Save so the reminder has a time, which the tab then
        // shows.
        reminder.findViewById(R.id.oneReminderSetDefaultBtn).performClick();
        ((EditText) reminder.findViewById(R.id.oneReminderText)).setText("Позвонить");
        reminder.findViewById(R.id.oneReminderBtnSave).performClick();
        settle();
        assertEquals("Позвонить", text(tab, R.id.otherUserReminderLayoutRealReminderText));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.otherUserReminderLayoutCaptionDefText).getVisibility());
        // The time is read back from the tab rather than computed, so the history row can be
        // matched whatever time the default gave.
        String time = text(tab, R.id.otherUserRemindersReminderTimeText);
        assertTrue(history(tab).contains("Установлен флаг"));
        assertTrue(history(tab).contains("Установлено напоминание на " + time));

        // Another user's reminder is not this user's history.
        Intent other = new Intent(reminderIntent).putExtra("objectID", 7);
        OneReminderActivity otherReminder = Robolectric.buildActivity(OneReminderActivity.class, other).setup().get();
        otherReminder.findViewById(R.id.oneReminderSetDefaultBtn).performClick();
        otherReminder.findViewById(R.id.oneReminderBtnSave).performClick();
        // A fresh screen built from the first intent deletes boris's reminder.
        Robolectric.buildActivity(OneReminderActivity.class, reminderIntent).setup().get().findViewById(R.id.oneReminderBtnDelete).performClick();
        settle();
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.otherUserReminderLayoutCaptionDefText).getVisibility());
        // Three rows: flag set, reminder set and reminder removed. The reminder saved for id 7
        // added none.
        assertEquals(3, history(tab).size());
        assertTrue(history(tab).contains("Снято напоминание"));
    }
}
