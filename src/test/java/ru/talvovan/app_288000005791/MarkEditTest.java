/*
 * Robolectric tests of MarkEditActivity, run against the server held by the ServerStandIn rule.
 * signIn registers and stores the account, allows exact alarms and seeds one mark with a reminder
 * a day ahead. Most tests reach the editor as a user does: they open the marks tab, click the row
 * whose text matches, and build the editor from the intent that click started. Edits are checked
 * on the server's stored record through sent(), polled with waitUntil. Confirmation dialogs are
 * answered by answer(), which clicks a button by its position.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Map;

import app.adapters.ReminderFormat;
import app.adapters.SpinnerItem;
import app.alarms.AlarmHandler;
import app.animation.ReminderDialog;

/**
 * Editing a mark: opened from the marks tab as a tap on a mark opens it, its changes kept and
 * sent to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkEditTest {
    /**
     * Gives each test its own server, which is seeded in signIn and read back through sent().
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Reminder time in Unix seconds, 86400 seconds after the test starts. It seeds the mark and,
     * through ReminderFormat.format, gives the label the reminder spinner must show.
     */
    private int reminder;

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        int userId = Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id"));
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", userId, "", "");
        // Makes the shadowed AlarmManager report that exact alarms may be scheduled, so reminders
        // set by the editor are not refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        reminder = (int) (System.currentTimeMillis() / 1000) + 86400;
        // Seeds the one mark the tests open: element "2:7", flag 4, which the editor shows as
        // "Красный", and the reminder above.
        standIn.server.getMarks().add("anna@example.ru", "2:7", "Купить билеты на поезд", 4, reminder, 0);
    }

    /** The marks tab with the account's marks; a tap on the mark's text, the editor it opens. */
    private static MarkEditActivity openFromMarksTab(String text) {
        // START_TAB_EXTRA selects the marks tab; settle() lets the list fill from the server
        // before rows are read.
        Intent start = AppStartTest.launcherIntent().putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, "all_marks_fragment_code");
        Activity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup().get();
        settle();
        ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        // Builds each row through the adapter and clicks the content of the first row whose text
        // matches exactly. It fails with the text as message when no row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.oneMarkTextView)).getText().toString())) {
                row.findViewById(R.id.oneMarkContentLayout).performClick();
                Intent edit = shadowOf(main).getNextStartedActivity();
                assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
                return open(edit);
            }
        }
        throw new AssertionError(text);
    }

    /**
     * setup() takes the activity through create, start and resume; settle() lets the editor's
     * loading finish before its fields are read.
     */
    private static MarkEditActivity open(Intent intent) {
        MarkEditActivity edit = Robolectric.buildActivity(MarkEditActivity.class, intent).setup().get();
        settle();
        return edit;
    }

    private static EditText text(Activity edit) {
        return edit.findViewById(R.id.activityMarkEditMarkText);
    }

    /** Presses the button at the place given of the dialog shown last. */
    private static void answer(int button) {
        // Idling first shows any dialog that the previous click posted, so getLatestDialog returns
        // it. The index is a child position in the dialog's button layout, and the tests pass 0
        // where the action must go ahead.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((LinearLayout) dialog.findViewById(R.id.globalDialogButtonsLayout)).getChildAt(button).performClick();
        settle();
    }

    /**
     * Always reads the first mark the server holds for the account; tests that create a second one
     * read index 1 themselves.
     */
    private Map<String, Object> sent() {
        return standIn.server.getMarks().marksOf("anna@example.ru").get(0);
    }

    @Test
    public void aMarkOpenedFromTheMarksTabShowsItsTextFlagAndReminder() {
        MarkEditActivity edit = openFromMarksTab("Купить билеты на поезд");
        assertEquals("Купить билеты на поезд", text(edit).getText().toString());
        Spinner flags = edit.findViewById(R.id.activityMarkEditFlagSpinner);
        assertEquals("Красный", ((SpinnerItem) flags.getSelectedItem()).text);
        Spinner reminders = edit.findViewById(R.id.activityMarkEditAlarmSpinner);
        assertEquals(ReminderFormat.format(reminder, true), ((SpinnerItem) reminders.getSelectedItem()).text);
    }

    @Test
    public void aChangedTextFlagAndReminderAreKeptAndReachTheStandIn() {
        MarkEditActivity edit = openFromMarksTab("Купить билеты на поезд");
        // The colour is picked in its list after a touch; a tap on the reminder opens its dialog.
        Spinner flags = edit.findViewById(R.id.activityMarkEditFlagSpinner);
        // Selects by index the item whose text is "Зелёный" after a touch on the spinner; if
        // several matched, the last one would win.
        flags.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < flags.getCount(); i++) {
            if ("Зелёный".equals(((SpinnerItem) flags.getItemAtPosition(i)).text)) {
                flags.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
        // A touch release on the reminder spinner opens the reminder dialog; each idle lets the
        // posted UI work run.
        edit.findViewById(R.id.activityMarkEditAlarmSpinner).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        // Position 7 of the reminder dialog is "Завтра", at the default hour.
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(7);
        ShadowLooper.idleMainLooper();
        // Expected reminder: tomorrow at the dialog's default hour and minute, with seconds and
        // milliseconds zeroed. For a default of 9:00 and a run on day D at 14:30, that is D+1 at
        // 09:00:00, as whole seconds.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, ReminderDialog.getDefaultStartHour());
        tomorrow.set(Calendar.MINUTE, ReminderDialog.getDefaultStartMinute());
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        int tomorrowSeconds = (int) (tomorrow.getTimeInMillis() / 1000);
        // The colour and the reminder are kept at once, the text when the editor is left.
        waitUntil(() -> Integer.valueOf(5).equals(sent().get("flag")) && Integer.valueOf(tomorrowSeconds).equals(sent().get("reminder")));
        assertEquals("Купить билеты на поезд", sent().get("text"));

        // Leaving with changed text asks to save; answer(0) saves, the new text reaches the server
        // and the editor finishes.
        text(edit).setText("Купить билеты на самолёт");
        edit.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Сохранить изменения в тексте пометки?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString());
        answer(0);
        waitUntil(() -> "Купить билеты на самолёт".equals(sent().get("text")));
        assertTrue(edit.isFinishing());
        // The flag kept by AlarmHandler for the mark, keyed by the ser and num the server holds,
        // must be the same 5.
        assertEquals(Integer.valueOf(5), AlarmHandler.getMarkValue(new logging.Logger.ElementId((Integer) sent().get("ser"), (Integer) sent().get("num")), true));
    }

    @Test
    public void aNewMarkSavedWithTheButtonIsCreated() {
        // An intent carrying only an element opens an empty editor; saving creates a second mark
        // for the account, read at index 1.
        MarkEditActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), MarkEditActivity.class)
                .putExtra("bundle_param_element", "2:7"));
        text(edit).setText("Позвонить Ивану");
        edit.findViewById(R.id.activityMarkEditBtnSave).performClick();
        waitUntil(() -> standIn.server.getMarks().marksOf("anna@example.ru").size() == 2);
        Map<String, Object> created = standIn.server.getMarks().marksOf("anna@example.ru").get(1);
        assertEquals("Позвонить Ивану", created.get("text"));
        assertEquals("2:7", created.get("element"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void deleteAsksAndRemovesTheMark() {
        MarkEditActivity edit = openFromMarksTab("Купить билеты на поезд");
        // Delete first shows a question and leaves the editor open; only after answer(0) does the
        // server mark the record deleted and the editor finish.
        edit.findViewById(R.id.activityMarkEditBtnDelete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Удалить пометку?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString());
        assertFalse(edit.isFinishing());
        answer(0);
        waitUntil(() -> Integer.valueOf(1).equals(sent().get("deleted")));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void anImagePickedFromTheGalleryIsAttachedAndSavedWithTheMark() throws Exception {
        MarkEditActivity edit = openFromMarksTab("Купить билеты на поезд");
        // Granting read storage lets the gallery item start the picker directly; the menu is the
        // latest popup, and the matched label's parent takes the click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.activityMarkEditMarkSearchImg).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((View) findText(menu, "Выбрать из галереи").getParent()).performClick();
        // The queue also holds the marks tab's start of the editor, before the gallery.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Drains the started-for-result queue until the pick intent. When the queue runs empty,
        // getNextStartedActivityForResult gives null and the loop ends in a NullPointerException.
        while (!Intent.ACTION_PICK.equals(pick.getAction())) {
            pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        }

        // Writes a 40 by 30 PNG to the cache directory for the picked content address to stream
        // from.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ticket.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery gives the picture as its content address.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(picture);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Delivers RESULT_OK with the content address as data, as a gallery would; the editor must
        // then show one attachment preview.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ViewGroup previews = edit.findViewById(R.id.activityMarkEditAttachmentsLayout);
        assertEquals(1, previews.getChildCount());

        edit.findViewById(R.id.activityMarkEditBtnSave).performClick();
        // The saved text must open with an attachments block holding a file: image ending in .png,
        // followed by the original mark text.
        waitUntil(() -> ((String) sent().get("text")).endsWith("[/attachments]Купить билеты на поезд"));
        String saved = (String) sent().get("text");
        assertTrue(saved, saved.startsWith("[attachments][img]file:") && saved.contains(".png[/img]"));
    }

    @Test
    public void goToSourceOpensTheUsersConversationAtTheMessage() throws Exception {
        // A second account receives a message from the signed-in account. Marking it favourite is
        // what puts it on the marks tab, where openFromMarksTab finds it by its text.
        ServerStandIn.registerAccount(standIn.server, "boris@example.ru", "password2");
        int boris = Integer.parseInt(standIn.server.getAccounts().find("boris@example.ru").get("id"));
        Map<String, Object> message = standIn.server.getMessages().send("anna@example.ru", boris, "Договор на подпись");
        standIn.server.getMessages().setFavorite("anna@example.ru", (Integer) message.get("ser"), (Integer) message.get("num"), true);

        MarkEditActivity edit = openFromMarksTab("Договор на подпись");
        TextView source = edit.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);
        assertTrue(source.isShown());
        assertEquals("Перейти к источнику", source.getText().toString());
        // "Перейти к источнику" starts the conversation screen on the receiver's element, with the
        // messages action and the message's "ser:num" to scroll to.
        source.performClick();
        Intent conversation = shadowOf(edit).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("2:" + boris, conversation.getStringExtra("bundle_param_element"));
        assertEquals("Сообщения", conversation.getStringExtra("user_activity"));
        assertEquals(message.get("ser") + ":" + message.get("num"), conversation.getStringExtra("msg_to_scroll_to_on_start"));
    }

    @Test
    public void theSearchWordOpensGlobalSearchOnMarks() {
        Intent start = AppStartTest.launcherIntent().putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, "all_marks_fragment_code");
        Activity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup().get();
        settle();
        // Opens the marks tab's search and filters by a word, then opens the first matching mark.
        main.findViewById(R.id.allMarksFragmentSearchBtnFromFilters).performClick();
        ((EditText) main.findViewById(R.id.allMarksFragmentSearchText)).setText("поезд");
        ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
        MarkEditActivity edit = open(shadowOf(main).getNextStartedActivity());
        // Idling 200 ms of main-looper time lets the editor show its search bar, with "1 из 1" for
        // the one match.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(edit.findViewById(R.id.markEditSearchLayout).isShown());
        assertEquals("1 из 1", ((TextView) edit.findViewById(R.id.markEditSearchNavigationText)).getText().toString());

        // The search button starts GlobalSearchActivity with type 3 and the same word; its
        // fragment tagged "f3" must list the mark's text.
        edit.findViewById(R.id.markEditSearchBtn).performClick();
        Intent search = shadowOf(edit).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(3, search.getIntExtra("global_search_type", 0));
        assertEquals("поезд", search.getStringExtra("global_search_string"));
        GlobalSearchActivity global = Robolectric.buildActivity(GlobalSearchActivity.class, search).setup().get();
        settle();
        ListView found = global.getSupportFragmentManager().findFragmentByTag("f3").getView().findViewById(R.id.searchResultsListView);
        assertEquals("Купить билеты на поезд", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.searchResultText)).getText().toString());
    }

    @Test
    public void aNewerVersionFromTheServerIsOfferedForReload() throws Exception {
        MarkEditActivity edit = openFromMarksTab("Купить билеты на поезд");
        // The account changes the mark on another device a second later, as that client sends it.
        Thread.sleep(1100);
        // Posts the update as another client would: Basic auth with the account's credentials and
        // a form body with the mark's num and new text; the server must answer 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.server.getBaseUrl() + "/marks/update").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna@example.ru:password1".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("num=" + sent().get("num") + "&text=" + URLEncoder.encode("Билеты куплены", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());

        // A sync run brings the newer version, and the open editor asks whether to reload it;
        // answer(0) replaces the text.
        app.settings.Sync.start();
        settle();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString()
                .startsWith("Получена другая версия пометки. Актуализировать ее?"));
        answer(0);
        assertEquals("Билеты куплены", text(edit).getText().toString());
        // After the reload the text matches the server, so leaving asks nothing and the editor
        // finishes at once.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    /**
     * Depth-first walk over the view tree that returns the first TextView whose text equals the
     * given one, or null. The loop condition stops at views that are not ViewGroups.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
