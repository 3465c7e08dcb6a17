/*
 * Builds the technical info screen's actions. bindViews styles the five texts and shows the server
 * address (or a no-server caption) above a line with the Android release, API level, manufacturer
 * and model. It then wires the clicks: sending the log or a screenshot goes to LogSender, clearing
 * settings runs clearIni only after a confirmation, and the font test is passed to the Listener.
 * bindViews must run once the views exist; every click uses the activity given to the constructor.
 */
package app.torvenor;

import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.animation.LoginState;
import app.animation.PreferencesUtils;
import app.settings.AccountSettings;
import common.LogSender;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.DialogActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;
import styling.ViewStyler;
import tools.UrlSettings;

/**
 * The technical info screen: the server address and the device, sending the app's log or a
 * picture of the screen to the server, clearing the app's settings (the INI), and the font test,
 * which the screen guards.
 */
public class TechInfoController {
    private final BaseActivity activity;
    private final Listener listener;

    /**
     * The controller does not open the font test itself; the host screen decides what a request
     * does.
     */
    public interface Listener {
        void onFontTestRequested();
    }

    public TechInfoController(BaseActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void bindViews(TextView serverText, TextView sendLogText, TextView sendScreenshotText, TextView clearIniText, TextView fontTestText) {
        for (TextView text : new TextView[]{serverText, sendLogText, sendScreenshotText, clearIniText, fontTestText}) {
            ViewStyler.applyTextStyle(text, activity);
        }
        String server = UrlSettings.getBaseUrl();
        // An empty base URL is replaced by the no-server caption before it is formatted into the
        // server string.
        serverText.setText(activity.getString(R.string.tech_info_server, server.length() > 0 ? server : activity.getString(R.string.tech_info_no_server))
                + "\n" + String.format("Android %s (API %d), %s %s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL));
        sendLogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the tag, the caption and the boolean flag differ from the screenshot send
                // below; the last two arguments are null in both.
                LogSender.sendReport(activity, "tech_info:log", "журнала", false, null, null);
            }
        });
        sendScreenshotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogSender.sendReport(activity, "tech_info:screenshot", "снимка экрана", true, null, null);
            }
        });
        clearIniText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogActivity.showDialog(activity, new ConfirmDialog("Настройки", "Очистить все настройки приложения?", 2, -1),
                        new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int result) {
                                // Settings are cleared only when the dialog's result equals 2, the
                                // first number given to the ConfirmDialog. Any other result leaves
                                // the settings as they are.
                                if (result == 2) {
                                    clearIni();
                                    Toast.makeText(activity, "Настройки очищены", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, false);
            }
        });
        fontTestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFontTestRequested();
            }
        });
    }

    /**
     * Empties every preference group of the app but the signed-in account's.
     */
    private void clearIni() {
        for (String group : PreferencesUtils.getGroups()) {
            // The LoginState group is skipped, so the stored sign-in state survives the clear.
            if (!group.equals(LoginState.PREFS_FILE)) {
                PreferencesUtils.clear(group, true);
            }
        }
        // Account settings are then reloaded, so they reflect the emptied groups.
        AccountSettings.refresh(activity);
    }
}
