/*
 * Covers reminders end to end: the reminder dialog in its one-time, relative and periodic forms,
 * the alarm it schedules, the notification the alarm's broadcast posts, and the reminder and
 * attention-mark screens that save, reload and delete per object. Each test starts signed in with
 * one note on the server, and openNote opens the notes list first so the note is loaded before its
 * own screen is built from the note's id. Chosen times are read back as epoch seconds from the
 * alarm spinner's tag and compared with a Calendar built the same way, at minute precision.
 * Periodic rules travel as expression strings that ReminderFormatter builds and parses.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.animation.ReminderDialog;
import app.animation.ReminderFormatter;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * A new rule instance, and so a new server, for each test method.
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * The server's id for the note made in signIn; it opens the note's screen and is what the
     * reminder's tap intent must carry.
     */
    private int noteId;

    @Before
    public void signIn() throws Exception {
        // The user has let the app set exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", 0, "", "");
        // The note's id comes back in the map add returns, boxed as an Integer.
        noteId = (Integer) standIn.server.getNotes().add("anna@example.ru", "Покупки", "Хлеб, молоко", "Дом", 1).get("id");
    }

    /** The note's screen with the account's notes taken in, as the notes list opens it. */
    private OneNoteActivity openNote() {
        // The notes list is opened from the main menu and built from the intent the menu starts,
        // so it takes in the account's notes; settling lets that finish before the note's screen
        // looks the note up.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        main.processOptionClick(ContactsMainMenuActivity.OPTION_NOTES);
        Robolectric.buildActivity(NotesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ServerStandIn.settle();
        // The note's screen finds its note by the note_id extra.
        return Robolectric.buildActivity(OneNoteActivity.class, new Intent().putExtra("note_id", noteId)).setup().get();
    }

    /** The reminder dialog as a tap on the note's reminder row opens it. */
    private static Dialog reminderDialog(OneNoteActivity note) {
        note.findViewById(R.id.oneNoteActivityReminderLayout).performClick();
        // Idling lets the dialog show before it is fetched as the latest one.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static int reminderOf(OneNoteActivity note) {
        // The alarm spinner keeps the chosen time in its tag as a string of epoch seconds.
        return Integer.parseInt((String) note.findViewById(R.id.activityOneNoteAlarmSpinner).getTag());
    }

    /**
     * Depth-first search for a TextView whose text equals the given string; the first match in
     * child order wins and null means none. It is used to tap calendar cells and the month arrow.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Zeroes seconds and milliseconds so the value is whole minutes, the precision the dialog
     * works in; for example 10:30:47.512 becomes 10:30:00.000 before dividing by 1000. It changes
     * the Calendar passed in, which a later test relies on.
     */
    private static int epochSeconds(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    @Test
    public void aOneTimeReminderIsTheDayAndTimePickedAndThePastIsRefused() {
        OneNoteActivity note = openNote();
        Dialog dialog = reminderDialog(note);
        EditText time = dialog.findViewById(R.id.markSetReminderDialogTimeEdit);
        // Midnight today is already past, so OK is refused with a toast and the dialog stays open.
        time.setText("00:00");
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        View calendar = dialog.findViewById(R.id.markSetReminderDialogCalendarLayout);
        // "›" moves the calendar one month ahead, and then day 15 of that month is picked.
        findText(calendar, "›").performClick();
        findText(calendar, "15").performClick();
        time.setText("10:30");
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        Calendar want = Calendar.getInstance();
        // Calendar.add clamps the day, so on the 31st it lands on the next month's last day;
        // setting day 15 afterwards gives the same month the dialog shows.
        want.add(Calendar.MONTH, 1);
        want.set(Calendar.DAY_OF_MONTH, 15);
        want.set(Calendar.HOUR_OF_DAY, 10);
        want.set(Calendar.MINUTE, 30);
        assertEquals(epochSeconds(want), reminderOf(note));
    }

    @Test
    public void aRelativeChoiceCountsFromNowAndADayGoesToTheDefaultHour() {
        OneNoteActivity note = openNote();
        // Position 0 is the prompt; 7 is "Завтра".
        ((Spinner) reminderDialog(note).findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(7);
        // A relative choice sets the reminder as soon as it is selected, with no OK; idling lets
        // the selection listener run.
        ShadowLooper.idleMainLooper();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // A day-based choice takes ReminderDialog's default hour and minute, not the current time.
        tomorrow.set(Calendar.HOUR_OF_DAY, ReminderDialog.getDefaultStartHour());
        tomorrow.set(Calendar.MINUTE, ReminderDialog.getDefaultStartMinute());
        assertEquals(epochSeconds(tomorrow), reminderOf(note));
    }

    @Test
    public void aPeriodicChoiceGivesItsExpression() {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        ArrayList<Object[]> results = new ArrayList<>();
        // The callback collects each operation, seconds and expression triple for the checks
        // below.
        ReminderDialog.showReminderDialog(main, 0, null, (operation, seconds, expression) -> results.add(new Object[]{operation, seconds, expression}),
                true, null, true, true);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the period caption switches the dialog to its periodic section; spinner position
        // 1 is the weekly rule, as type "1" in the result shows.
        dialog.findViewById(R.id.markSetReminderDialogPeriodCaptionText).performClick();
        ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        int[] days = {R.id.markSetReminderDialogPeriodicWeeklyMondayCB, R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB,
                R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB, R.id.markSetReminderDialogPeriodicWeeklyThursdayCB,
                R.id.markSetReminderDialogPeriodicWeeklyFridayCB, R.id.markSetReminderDialogPeriodicWeeklySaturdayCB,
                R.id.markSetReminderDialogPeriodicWeeklySundayCB};
        // Ticks only Monday and Wednesday, positions 0 and 2, which come back as "m;w;".
        for (int i = 0; i < days.length; i++) {
            ((CheckBox) dialog.findViewById(days[i])).setChecked(i == 0 || i == 2);
        }
        ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit)).setText("2");
        ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).setText("23:59");
        // With every 2 weeks at 23:59, OK hands the rule to the callback.
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();

        // A periodic result has no single time: seconds is -1 and the rule is in the expression.
        assertEquals(-1, results.get(0)[1]);
        HashMap<String, String> rule = ReminderFormatter.parseExpression((String) results.get(0)[2]);
        assertEquals("1", rule.get("type"));
        assertEquals("2", rule.get("week_index"));
        assertEquals("m;w;", rule.get("days"));
        assertEquals("23", rule.get("hours_start"));
        assertEquals("59", rule.get("minutes_start"));
    }

    @Test
    public void aSavedYearlyRuleOnTheThirtyFirstOpensOnItsSectionAndIsKept() {
        // The rule begins three days from now at midnight.
        Calendar begin = Calendar.getInstance();
        begin.add(Calendar.DAY_OF_YEAR, 3);
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        HashMap<String, String> rule = new HashMap<>();
        rule.put("month_index", "0");
        rule.put("month_day", "31");
        // Rule dates are in milliseconds; the seconds are widened to long before multiplying so
        // the product does not overflow int.
        rule.put("date_begin", String.valueOf(epochSeconds(begin) * 1000L));
        rule.put("hours_start", "7");
        rule.put("minutes_start", "5");
        // epochSeconds has already zeroed begin's seconds in place, so adding a year gives an end
        // exactly one year after the begin date.
        begin.add(Calendar.YEAR, 1);
        rule.put("date_end", String.valueOf(epochSeconds(begin) * 1000L));
        // Rule type 3 is the yearly rule, as the spinner position checked below shows.
        String expression = ReminderFormatter.buildExpression(3, rule);
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        ArrayList<String> results = new ArrayList<>();
        ReminderDialog.showReminderDialog(main, 0, expression, (operation, seconds, kept) -> results.add(kept), true, null, true, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens on the saved rule's section, position 3, and since the rule has an end
        // date its end field is enabled.
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).getSelectedItemPosition());
        assertTrue(dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue).isEnabled());
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        ShadowLooper.idleMainLooper();
        // OK with nothing changed hands back the very same expression string.
        assertEquals("[" + expression + "]", results.toString());

        // Its end date unticked, the rule is kept without one.
        ReminderDialog.showReminderDialog(main, 0, expression, (operation, seconds, kept) -> results.add(kept), true, null, true, true);
        dialog = ShadowDialog.getLatestDialog();
        // Clicking the end checkbox unticks it, so the rule comes back with no date_end.
        dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB).performClick();
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        assertNull(ReminderFormatter.parseExpression(results.get(1)).get("date_end"));
    }

    @Test
    public void aSetReminderFiresAndPostsItsNotification() {
        OneNoteActivity note = openNote();
        // Position 1 is "Через 5 минут".
        ((Spinner) reminderDialog(note).findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(1);
        // The five-minute choice sets the note's reminder and schedules an alarm for it.
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm is compared in milliseconds within one second, since the reminder is kept in
        // whole seconds.
        assertEquals(reminderOf(note) * 1000L, alarm.getTriggerAtMs(), 1000);

        // Broadcasting the alarm's saved intent acts as the alarm firing; idling runs the receiver
        // that posts the notification.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Напоминание", posted.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the note's title, and its tap leads back to the same note by
        // id.
        assertEquals("Покупки", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = NotificationTapsTest.opened(posted.contentIntent);
        assertEquals(noteId, tap.getIntExtra("note_id", -1));
    }

    @Test
    public void aMarksAndAUsersReminderOfEqualNumbersBothStayPosted() {
        // The account's mark 1 (its local number) and a reminder on user 1 both come due.
        standIn.server.getMarks().add("anna@example.ru", "2:5", "Позвонить в банк", 0, (int) (System.currentTimeMillis() / 1000) + 600, 0);
        // The main screen's sync brings the mark.
        Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup();
        ServerStandIn.settle();
        // A reminder on object 1 of category 2, saved with the default time.
        OneReminderActivity user = Robolectric.buildActivity(OneReminderActivity.class, new Intent().putExtra("objectCatID", 2).putExtra("objectID", 1)).setup().get();
        user.findViewById(R.id.oneReminderSetDefaultBtn).performClick();
        user.findViewById(R.id.oneReminderBtnSave).performClick();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm removes the alarm it returns, so the loop fires two different
        // alarms, the mark's and the user's.
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
            ShadowLooper.idleMainLooper();
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Neither notification replaces the other, although both objects are numbered 1.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void anObjectsReminderIsSavedReloadedAndDeleted() {
        Intent intent = new Intent().putExtra("objectCatID", 2).putExtra("objectID", 17);
        OneReminderActivity screen = Robolectric.buildActivity(OneReminderActivity.class, intent).setup().get();
        // Saving with no time set is refused with a toast and the screen stays open.
        screen.findViewById(R.id.oneReminderBtnSave).performClick();
        assertEquals("Не задано время напоминания", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The default time and a text are set, and saving then finishes the screen.
        screen.findViewById(R.id.oneReminderSetDefaultBtn).performClick();
        ((EditText) screen.findViewById(R.id.oneReminderText)).setText("Позвонить");
        screen.findViewById(R.id.oneReminderBtnSave).performClick();
        assertTrue(screen.isFinishing());

        // A new screen with the same category and object ids finds the saved reminder, so it is
        // stored under that pair.
        OneReminderActivity again = Robolectric.buildActivity(OneReminderActivity.class, intent).setup().get();
        assertEquals("Позвонить", ((EditText) again.findViewById(R.id.oneReminderText)).getText().toString());
        assertEquals("Напоминание установлено", ((TextView) again.findViewById(R.id.oneReminderCaption)).getText().toString());
        // Delete removes it: a third screen shows the unset caption and hides the delete button.
        again.findViewById(R.id.oneReminderBtnDelete).performClick();

        OneReminderActivity deleted = Robolectric.buildActivity(OneReminderActivity.class, intent).setup().get();
        assertEquals("Напоминание не установлено", ((TextView) deleted.findViewById(R.id.oneReminderCaption)).getText().toString());
        assertEquals(View.GONE, deleted.findViewById(R.id.oneReminderBtnDelete).getVisibility());
    }

    @Test
    public void anAttentionMarkIsSetReloadedAndCancelled() {
        // A mark is found again by the same oosubtype and object id, so every screen here opens
        // the same mark.
        Intent intent = new Intent().putExtra("oosubtype", 37).putExtra("objectID", 17);
        ActivityController<OneAttOnActivity> first = Robolectric.buildActivity(OneAttOnActivity.class, intent).setup();
        first.get().findViewById(R.id.oneAttOnActRadioBtnImportant).performClick();
        ((EditText) first.get().findViewById(R.id.oneAttOnActText)).setText("Ждёт ответа; срочно");
        first.get().findViewById(R.id.oneAttOnActBtnSet).performClick();

        OneAttOnActivity again = Robolectric.buildActivity(OneAttOnActivity.class, intent).setup().get();
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.oneAttOnActRadioBtnImportant)).isChecked());
        assertEquals("Ждёт ответа; срочно", ((EditText) again.findViewById(R.id.oneAttOnActText)).getText().toString());
        // Cancelling clears both the chosen kind and the text, as the next screen shows.
        again.findViewById(R.id.oneAttOnActBtnCancel).performClick();

        OneAttOnActivity cancelled = Robolectric.buildActivity(OneAttOnActivity.class, intent).setup().get();
        assertFalse(((android.widget.RadioButton) cancelled.findViewById(R.id.oneAttOnActRadioBtnImportant)).isChecked());
        assertEquals("", ((EditText) cancelled.findViewById(R.id.oneAttOnActText)).getText().toString());
    }
}
