package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.adapters.ReminderFormat;

@RunWith(RobolectricTestRunner.class)
public class MarksTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * The signed-in account's own element key, "2:" plus its server id; the last test expects a
     * mark added from the attention list to carry it.
     */
    private String me;

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        // The id the server gave at registration comes back as a string and is parsed, so
        // storeCredentials and me both use the server's value.
        int userId = Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id"));
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", userId, "", "");
        me = "2:" + userId;
        // Seconds since the epoch: one mark's reminder lies a day (86400 s) ahead and another's 60
        // s behind, and the tests expect only the past one to count as fired.
        long now = System.currentTimeMillis() / 1000;
        // The folder's id is the last argument of the later add calls that file a mark under it;
        // the mark added with 0 shows before the folder row in the first test.
        int work = (Integer) standIn.server.getMarks().addFolder("anna@example.ru", me, "Работа").get("id");
        // The number after the text is what the colour filter reads: the two marks added with 4
        // survive the "Красный" filter and this one, added with 1, does not.
        standIn.server.getMarks().add("anna@example.ru", "2:7", "Купить билеты", 1, 0, 0);
        standIn.server.getMarks().add("anna@example.ru", "2:7", "Отчёт за квартал", 4, (int) now + 86400, work);
        standIn.server.getMarks().add("anna@example.ru", "1:3", "Созвон с отделом", 4, (int) now - 60, work);
    }

    /** The main screen opened on its marks tab, the account's marks taken in. */
    private static ListView marksTab(Intent extras) {
        // START_TAB_EXTRA chooses the tab to open; the caller's extras are merged on top of the
        // launcher intent.
        Intent start = AppStartTest.launcherIntent().putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, "all_marks_fragment_code").putExtras(extras);
        // setup takes the activity through create, start and resume, and settle lets the server
        // round trip that loads the marks finish before the list is read.
        Activity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup().get();
        settle();
        return main.findViewById(R.id.allMarksFragmentTotalMarksListView);
    }

    /** The list's rows as they read: a folder's name, or a mark's text. */
    private static List<String> rows(ListView list) {
        ArrayList<String> rows = new ArrayList<>();
        // Each row is inflated afresh through the adapter with no recycled view; folder rows and
        // mark rows both put their text in oneMarkTextView.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.oneMarkTextView)).getText().toString());
        }
        return rows;
    }

    /**
     * Selects the entry equal to the given string and settles so the filter reaches the list; an
     * absent entry fails the test with the entry as its message.
     */
    private static void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError(item);
    }

    @Test
    public void theAccountsMarksShowUnderTheirFolders() {
        ListView list = marksTab(new Intent());
        // Expected order: the unfiled mark first, then the folder row followed by its two marks,
        // the overdue one ahead of the one due tomorrow.
        assertEquals(List.of("Купить билеты", "Работа", "Созвон с отделом", "Отчёт за квартал"), rows(list));
        View tab = list.getRootView();
        // The alarm strip shows because one mark's reminder is already past, and its counter reads
        // "1".
        assertEquals(View.VISIBLE, tab.findViewById(R.id.allMarksAlarmsLayout).getVisibility());
        assertEquals("1", ((TextView) tab.findViewById(R.id.allMarksAlarmAnimationCountText)).getText().toString());
    }

    @Test
    public void filtersAndSearchNarrowTheListAndTheNavigationMovesBetweenHits() {
        ListView list = marksTab(new Intent());
        View tab = list.getRootView();
        // The colour filter drops the mark added with 1, leaving the folder and its two marks
        // added with 4.
        pick(tab.findViewById(R.id.allMarksFragmentColorFilter), "Красный");
        assertEquals(List.of("Работа", "Созвон с отделом", "Отчёт за квартал"), rows(list));
        // The reminder filter on top keeps only the mark whose time has passed, still under its
        // folder row.
        pick(tab.findViewById(R.id.allMarksFragmentReminderFilter), "Сработавшие");
        assertEquals(List.of("Работа", "Созвон с отделом"), rows(list));
        // Dropping the filters brings all four rows back.
        tab.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).performClick();
        assertEquals(4, rows(list).size());

        tab.findViewById(R.id.allMarksFragmentSearchBtnFromFilters).performClick();
        ((EditText) tab.findViewById(R.id.allMarksFragmentSearchText)).setText("от");
        TextView navigation = tab.findViewById(R.id.allMarksFragmentSearchNavigationText);
        // The counter reads hit index "из" hit count; "от" matches two marks.
        assertEquals("1 из 2", navigation.getText().toString());
        tab.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn).performClick();
        assertEquals("2 из 2", navigation.getText().toString());
        // Next moves to the second hit, and from the last hit wraps back to the first.
        tab.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn).performClick();
        assertEquals("1 из 2", navigation.getText().toString());
        ((EditText) tab.findViewById(R.id.allMarksFragmentSearchText)).setText("нет такого");
        // A query with no match replaces the counter with the not-found text.
        assertEquals("Не найдено", navigation.getText().toString());

        // A folder's tap shows the folders' last marks, and a hit is selected among them.
        list.getAdapter().getView(1, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
        // settle lets the folder tap finish before the last-marks list is searched.
        settle();
        ExpandableListView last = tab.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        ((EditText) tab.findViewById(R.id.allMarksFragmentSearchText)).setText("квартал");
        // The search now runs over the expandable last-marks list, where "квартал" has one hit,
        // and that hit becomes the list's selected item.
        assertEquals("1 из 1", navigation.getText().toString());
        assertEquals("Отчёт за квартал", ((ReminderFormat) last.getSelectedItem()).text);
    }

    @Test
    public void aDueMarkReminderFiresAndItsTapOpensItsMark() {
        marksTab(new Intent());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The shadow alarm manager gives the next alarm the app scheduled; its saved broadcast
        // intent is sent by hand, as if the alarm went off.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        settle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The notification carries the overdue mark's text, so the fired alarm belongs to that
        // mark.
        assertEquals("Созвон с отделом", posted.extras.getString(Notification.EXTRA_TEXT));

        // opened fires the content intent's broadcast and returns the activity the receiver
        // starts, here the mark editor with the mark's text.
        Intent tap = NotificationTapsTest.opened(posted.contentIntent);
        assertEquals(MarkEditActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Созвон с отделом", tap.getStringExtra("mark_text"));
    }

    @Test
    public void aMarkAddedFromTheAttentionListIsKeptSentAndShown() {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        // Choosing the marks option starts AttentionOnActivity, which is then built from the
        // intent the main screen started.
        main.processOptionClick(ContactsMainMenuActivity.OPTION_MARKS);
        AttentionOnActivity attention = Robolectric.buildActivity(AttentionOnActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        attention.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        attention.findViewById(R.id.otherUserMarksBtnSend).performClick();
        // Sending the empty form must raise the toast checked here.
        assertEquals("Надо задать текст, цвет или дату напоминания", ShadowToast.getTextOfLatestToast());

        ((EditText) attention.findViewById(R.id.otherUserMarksMarkText)).setText("Позвонить в банк");
        attention.findViewById(R.id.otherUserMarksBtnFlag).performClick();
        PopupMenu colors = ShadowPopupMenu.getLatestPopupMenu();
        // The flag button opens a popup menu; its item with id 5 is fed to the listener directly,
        // and the server then stores 5 as the mark's flag.
        shadowOf(colors).getOnMenuItemClickListener().onMenuItemClick(colors.getMenu().findItem(5));
        attention.findViewById(R.id.otherUserMarksBtnSend).performClick();
        // Sending runs in the background, so the test waits for the account's fourth mark; the
        // three from signIn come first, so index 3 is the new one.
        waitUntil(() -> standIn.server.getMarks().marksOf("anna@example.ru").size() == 4);
        Map<String, Object> sent = standIn.server.getMarks().marksOf("anna@example.ru").get(3);
        assertEquals("Позвонить в банк", sent.get("text"));
        assertEquals(5, sent.get("flag"));
        // A mark made from the attention list is attached to the signed-in account's own element.
        assertEquals(me, sent.get("element"));
        // settle lets the refreshed list reach the attention screen, where the new mark is the
        // first row.
        settle();
        assertEquals("Позвонить в банк", rows(attention.findViewById(R.id.otherUserMarksListView)).get(0));

        // A freshly opened marks tab also starts with the new mark.
        assertEquals("Позвонить в банк", rows(marksTab(new Intent())).get(0));
    }
}
