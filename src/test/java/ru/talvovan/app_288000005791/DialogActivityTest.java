/*
 * Checks DialogActivity.showDialog with ConfirmDialog on a TechInfoActivity host. It covers the
 * labels of the buttons shown, the result each press hands to the callback, the don't-show-again
 * preference, closing by the cross, a callback that asks a follow-up question, and the send-report
 * link, which posts the dialog's title and message to a server as a report.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.animation.PreferencesUtils;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;
import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void confirmDialogReportsThePressedButtonAndKeepsDontShowAgain() {
        TechInfoActivity activity = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
        ConfirmDialog question = new ConfirmDialog("Канал", "Включить отслеживание?", 2, -1);
        // Labels button 2; pressing it reports 2, as the results show below.
        question.setButton(2, "Включить");
        question.setRememberChoice(true);
        // The preference file and key where a ticked don't-show-again is stored; before the press
        // the value reads true.
        question.setPrefsName("element_settings");
        question.setPrefsKey("show_complex_scheme_dialog");
        ArrayList<Integer> results = new ArrayList<>();
        DialogActivity.showDialog(activity, question, (dialog, result) -> results.add(result), false);

        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Включить отслеживание?", ((TextView) shown.findViewById(R.id.globalDialogMsgText)).getText().toString());
        LinearLayout buttons = shown.findViewById(R.id.globalDialogButtonsLayout);
        assertEquals("Включить", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("Отмена", ((TextView) buttons.getChildAt(1)).getText().toString());
        assertTrue(PreferencesUtils.getBoolean("element_settings", "show_complex_scheme_dialog", true, true));
        // The box is ticked before the button, so that the press stores false under the key.
        shown.findViewById(R.id.globalDialogDoNotShowAgainCheckbox).performClick();
        buttons.getChildAt(0).performClick();

        assertEquals("[2]", results.toString());
        assertFalse(shown.isShowing());
        assertTrue(((CheckBox) shown.findViewById(R.id.globalDialogDoNotShowAgainCheckbox)).isChecked());
        assertFalse(PreferencesUtils.getBoolean("element_settings", "show_complex_scheme_dialog", true, true));

        // Closed by its cross, a dialog reports -1; one without a preference offers no choice.
        DialogActivity.showDialog(activity, new ConfirmDialog("Канал", "Удалить?", 2, -3), (dialog, result) -> results.add(result), false);
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(second.findViewById(R.id.globalDialogDoNotShowAgainLayout).isShown());
        second.findViewById(R.id.globalDialogCaptionBtnClose).performClick();
        assertEquals("[2, -1]", results.toString());

        // A button whose callback asks a follow-up question gets the follow-up's answer.
        DialogActivity.showDialog(activity, new ConfirmDialog("Канал", "Удалить?", 2, -1), (dialog, result) ->
                DialogActivity.showDialog(activity, new ConfirmDialog("Канал", "Точно?", 2, -1), (d, r) -> results.add(100 + r), false), false);
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogButtonsLayout)).getChildAt(0).performClick();
        // Lets the follow-up dialog that the first callback opened be shown before it is looked
        // up.
        ShadowLooper.idleMainLooper();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogButtonsLayout)).getChildAt(0).performClick();
        // 102 is 100 plus the follow-up's button 2: the inner callback got the answer, and the
        // outer callback recorded nothing itself.
        assertEquals("[2, -1, 102]", results.toString());
    }

    @Test
    public void sendReportLinkSendsTheDialogsText() throws Exception {
        // A server started outside any rule, so it is stopped in finally even if the test fails.
        AppServer server = ServerStandIn.start();
        try {
            TechInfoActivity activity = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
            // The only call here that passes true, and its dialog is the one whose send-logs link
            // is tapped.
            DialogActivity.showDialog(activity, new ConfirmDialog("Ошибка", "Не удалось сохранить", 0), (dialog, result) -> { }, true);
            ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogSendLogs).performClick();
            // The report is sent asynchronously, so the test waits until the server has received
            // one.
            waitUntil(() -> server.getReports().reports().size() == 1);
            // The report text joins the host's class name, the error_dlg tag and the quoted title
            // and message.
            assertEquals("TechInfoActivity>error_dlg:\"Ошибка\" -> \"Не удалось сохранить\"", server.getReports().reports().get(0).fields.get("text"));
        } finally {
            server.stop();
        }
    }
}
