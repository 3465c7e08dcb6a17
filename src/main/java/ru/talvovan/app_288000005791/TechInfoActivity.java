/*
 * Shows a technical info screen whose five text views are handed to a TechInfoController. When the
 * controller asks for the font test, a password dialog compares the entered text with a key built
 * from two account settings parts. The dialog's result decides whether FontTestActivity opens.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.animation.PasswordCheckDialog;

import app.torvenor.TechInfoController;

import app.settings.AccountSettings;

import util.StringUtils;

public class TechInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Joins the account key prefix and suffix in that order, with nothing between them.
     */
    public static String buildServerKey() {
        return AccountSettings.getKeyPrefix() + AccountSettings.getKeySuffix();
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getString(this, ru.talvovan.app_288000005791.R.string.action_tech_info));
        updateActionBar();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ru.talvovan.app_288000005791.R.layout.activity_tech_info);
        TextView textView = (TextView) findViewById(ru.talvovan.app_288000005791.R.id.activityTechInfoServerText);
        TextView textView2 = (TextView) findViewById(ru.talvovan.app_288000005791.R.id.activityTechInfoSendLog);
        TextView textView3 = (TextView) findViewById(ru.talvovan.app_288000005791.R.id.activityTechInfoSendScreenshot);
        TextView textView4 = (TextView) findViewById(ru.talvovan.app_288000005791.R.id.activityTechInfoClearIni);
        TextView textView5 = (TextView) findViewById(ru.talvovan.app_288000005791.R.id.activityTechInfoFontTest);
        TechInfoController techInfoController = new TechInfoController(this, new TechInfoController.Listener() { // from class: ru.talvovan.app_288000005791.TechInfoActivity.1
            @Override // app.torvenor.TechInfoController.Listener
            public void onFontTestRequested() {
                PasswordCheckDialog.showPasswordCheckDialog(TechInfoActivity.this, new PasswordCheckDialog.PasswordValidator() { // from class: ru.talvovan.app_288000005791.TechInfoActivity.1.1
                    @Override
                    public int validate(String str) {
                        // Null or blank input gives 0, input that differs from the built key gives
                        // 1, and an exact, case-sensitive match gives 2. The input is trimmed only
                        // for the blank check, not for the comparison.
                        if (str == null || str.trim().length() == 0) {
                            return 0;
                        }
                        TechInfoActivity techInfoActivity = TechInfoActivity.this;
                        return !str.equals(TechInfoActivity.buildServerKey()) ? 1 : 2;
                    }
                }, new PasswordCheckDialog.ResultListener() {
                    @Override
                    public void onResult(int i) {
                        // Only a result of 0 from the dialog starts the font test screen; every
                        // other result does nothing.
                        if (i == 0) {
                            Intent intent = new Intent(TechInfoActivity.this, FontTestActivity.class);
                            startActivityWithTag(TechInfoActivity.this, intent, "tia:font_test");
                        }
                    }
                });
            }
        });
        this.techInfoController = techInfoController;
        // The five views are bound in the order server, send-log, send-screenshot, clear-ini and
        // font-test.
        techInfoController.bindViews(textView, textView2, textView3, textView4, textView5);
    }

    private TechInfoController techInfoController;

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public String getScreenTag() {
        return "TechInfoActivity";
    }
}
