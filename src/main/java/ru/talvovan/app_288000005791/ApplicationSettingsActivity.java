/*
 * Shows the application settings screen. onCreate looks up every view in the layout and passes
 * them all to an ApplicationSettingsRepresentationController, which from then on drives those
 * views. The activity forwards resume, pause, handler messages and activity results to the
 * controller, and it logs through AppMonitor when the controller is missing. Three listener
 * callbacks lead back from the controller to this activity, which opens the about screen, the tech
 * info screen or the current user's notifications section.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import common.ScreenKeys;
import core.AppMonitor;
import core.CurrentUser;
import torvenor.ApplicationSettingsRepresentationController;
import util.StringUtils;

public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static so other code can get this screen's key without an instance; getScreenKey returns the
     * same value.
     */
    public static String getPageKey() {
        return "main:settings";
    }

    @Override
    public String getScreenKey() {
        return getPageKey();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls, which return null for ids that are not in the
        // current content view.
        setContentView(R.layout.activity_application_settings);

        // Each view is looked up here only to be passed to the controller; the activity keeps no
        // reference to any of them.
        LinearLayout totalLayout = (LinearLayout)findViewById(R.id.appSettingTotalLayout);
        TextView appSettingsMyInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);
        TextView appSettingsAppElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner appSettingsStartPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);
        TextView appSettingsStartPageCaption = (TextView)findViewById((R.id.appSettingsStartPageCaption));
        LinearLayout appSettingsHopePageTotalLayout = (LinearLayout)findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox appSettingsHomePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
        TextView appSettingsHomePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);
        CheckBox appSettingSilentModeCheckBoX = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
        TextView appSettingsSilentModeCaption = (TextView)findViewById(R.id.appSettingsSilentModeCaption);
        TextView appSettingsSilentModeTextAbout = (TextView)findViewById(R.id.appSettingsSilentModeTextAbout);
        TextView appSettingsSilentModeTextBefore = (TextView)findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView appSettingsSilentModeStart = (TextView)findViewById(R.id.appSettingsSilentModeStart);
        TextView appSettingsSilentModeTextBetween = (TextView)findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView appSettingsSilentModeEnd = (TextView)findViewById(R.id.appSettingsSilentModeEnd);
        TextView appSettingsStartTimeText = (TextView)findViewById(R.id.appSettingsStartTimeText);
        Spinner appSettingsStartTimeSpinner = (Spinner)findViewById(R.id.appSettingsStartTimeSpinner);
        ImageView appSettingsStartTimeSpinnerImg = (ImageView)findViewById(R.id.appSettingsStartTimeSpinnerImg);
        LinearLayout appSettingsAccountLayout = (LinearLayout)findViewById(R.id.appSettingsAccountLayout);
        LinearLayout appSettingsTechLayout = (LinearLayout)findViewById(R.id.appSettingsTechLayout);
        ImageView appSettingsAccountImg = (ImageView)findViewById(R.id.appSettingsAccountImg);
        ImageView appSettingsTechImg = (ImageView)findViewById(R.id.appSettingsTechImg);
        ImageView appSettingsAboutImg = (ImageView)findViewById(R.id.appSettingsAboutImg);
        TextView appSettingsAccountText = (TextView)findViewById(R.id.appSettingsAccountText);
        TextView appSettingsTechText = (TextView)findViewById(R.id.appSettingsTechText);
        TextView appSettingsAboutText = (TextView)findViewById(R.id.appSettingsAboutText);
        LinearLayout appSettingsBlackListLayout = (LinearLayout)findViewById(R.id.appSettingsBlackListLayout);
        ImageView appSettingsBlackListImg = (ImageView)findViewById(R.id.appSettingsBlackListImg);
        TextView appSettingsBlackListText = (TextView)findViewById(R.id.appSettingsBlackListText);
        ImageView appSettingsStartPageSpinnerImg = (ImageView)findViewById(R.id.appSettingsStartPageSpinnerImg);
        LinearLayout appSettingsStartPageSpinnerLayout =(LinearLayout)findViewById(R.id.appSettingsStartPageSpinnerLayout);
        CheckBox appSettingsShowReportDialogCheckBox = (CheckBox)findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView appSettingsShowReportDialog = (TextView)findViewById(R.id.appSettingsShowReportDialogText);
        ScrollView appSettingsScrollView = (ScrollView)findViewById(R.id.appSettingScrollView);
        Spinner appSettingsHomePageSpinner = (Spinner) findViewById(R.id.appSettingsHomePageSpinner);
        ImageView appSettingsHomePageSpinnerImg = (ImageView)findViewById(R.id.appSettingsHomePageSpinnerImg);
        LinearLayout appSettingsHomePageSpinnerLayout = (LinearLayout)findViewById(R.id.appSettingsHomePageSpinnerLayout);

        // Each listener sends one of the controller's clicks to an open method of this activity,
        // so navigation stays in the activity while the controller owns the views.
        controller = new ApplicationSettingsRepresentationController(this, new ApplicationSettingsRepresentationController.AboutListener() {
            @Override
            public void onAboutClick() {
                openAboutActivity();
            }
        },  new ApplicationSettingsRepresentationController.TechInfoListener() {
            @Override
            public void onTechInfoClick() {
                openTechInfoActivity();
            }
        }, new ApplicationSettingsRepresentationController.NotificationsListener() {
            @Override
            public void onNotificationsClick() {
                openNotifications();
            }
        });
        // The arguments are matched by position and many share a type, so swapping two TextViews
        // or LinearLayouts still compiles but binds the wrong view. Keep this order in step with
        // bind's parameter list.
        controller.bind(totalLayout, appSettingsMyInformationCaption, appSettingsAppElementSettingsLinkCaption, appSettingsStartPageSpinner,
                appSettingsStartPageCaption, appSettingsHopePageTotalLayout, appSettingsHomePageCheckBox, appSettingsHomePageCaption,
                appSettingSilentModeCheckBoX, appSettingsSilentModeCaption, appSettingsSilentModeTextAbout, appSettingsSilentModeTextBefore,
                appSettingsSilentModeStart, appSettingsSilentModeTextBetween, appSettingsSilentModeEnd, appSettingsStartTimeText,
                appSettingsStartTimeSpinner, appSettingsStartTimeSpinnerImg, appSettingsAccountLayout, appSettingsTechLayout, appSettingsAccountImg,
                appSettingsTechImg, appSettingsAboutImg, appSettingsAccountText, appSettingsTechText, appSettingsAboutText, appSettingsStartPageSpinnerImg,
                appSettingsStartPageSpinnerLayout, appSettingsShowReportDialogCheckBox, appSettingsShowReportDialog, appSettingsScrollView, appSettingsHomePageSpinner,
                appSettingsHomePageSpinnerImg, appSettingsHomePageSpinnerLayout, appSettingsBlackListLayout, appSettingsBlackListImg, appSettingsBlackListText);

    }

    @Override
    public void onInitView() {
        super.onInitView();
        setActionBarTitle(StringUtils.getString(this, R.string.action_application_settings));
        setupActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The controller is refreshed on every resume, including a return from the about or tech
        // info screen.
        if (controller != null) controller.onResume();
    }

    @Override
    public String getScreenName() {
        return "ApplicationSettingsActivity";
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // The controller is paused before super.onPause runs.
        if (controller != null) {
            controller.onPause();
        }
        else {
            // When the controller is null, the call is logged instead of silently skipped;
            // handleMessage and onActivityResult use the same name.
            AppMonitor.logMissingController("applicationSettingsRepresentationController", "onPause");
        }

        super.onPause();
    }

    @Override
    public String getDefaultKey() {
        return ScreenKeys.getDefault();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; the controller sees only messages the base class
        // did not handle.
        if (super.handleMessage(msg)) return true;

        if (controller != null) return controller.handleMessage(msg);

        AppMonitor.logMissingController("applicationSettingsRepresentationController", "handleMessage");

        // Returning false tells the caller the message was not handled.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded after super, so the base class handles the result first.
        if (controller != null) controller.handleActivityResult(requestCode, resultCode, data);
        else AppMonitor.logMissingController("applicationSettingsRepresentationController", "onActivityResult");
    }

    /**
     * Null until onCreate creates it, which is why every forwarding method checks it.
     */
    private ApplicationSettingsRepresentationController controller;

    public void openAboutActivity() {
        Intent intent = new Intent(this, AboutApplicationActivity.class);
        // The string tag marks this navigation for startScreen.
        startScreen(this, intent, "asa:about_act");
    }

    public void openNotifications() {
        int userId = CurrentUser.getUserId();

        // Only a positive id opens the section; for 0 or a negative id the tap does nothing and
        // gives no feedback.
        if (userId > 0) {
            openSection(this, userId, 2);
        }
    }

    public void openTechInfoActivity() {
        Intent intent = new Intent(this, TechInfoActivity.class);
        startScreen(this, intent, "asa:tech_info");
    }
}
