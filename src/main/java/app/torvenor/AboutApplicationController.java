package app.torvenor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.DisplayUtils;
import data.AppDataManager;
import listeners.ObjectOpenListener;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.AppUtils;
import styling.ViewStyler;
import tools.UrlSettings;

/**
 * The About screen: the app's name, description and version, the upgrade block while a newer
 * version is known (with the store link), and the technical details a tap on their icon shows.
 */
public class AboutApplicationController {
    /** Message to the screens: the app's update state changed (arg1 7). */
    public static final int MSG_UPDATE_STATE = 3;

    private final Activity activity;
    private TextView nameText;
    private TextView descriptionText;
    private TextView versionText;
    private TextView upgradeText;
    private LinearLayout upgradeLayout;
    private ImageView techImage;
    private TextView techText;
    private TextView storeText;
    private LinearLayout storeLayout;

    /**
     * The screen's own reactions; it has none beyond the controller's.
     */
    public interface Callback {
    }

    public AboutApplicationController(Activity activity, ObjectOpenListener openListener, Callback callback) {
        this.activity = activity;
    }

    public void bindViews(TextView nameText, ImageView iconImage, TextView descriptionText, TextView versionText, ImageView upgradeImage,
                          TextView upgradeText, LinearLayout upgradeLayout, ScrollView scrollView, ImageView techImage, TextView techText,
                          ImageView storeIconImage, ImageView storeImage, TextView storeText, LinearLayout storeLayout) {
        this.nameText = nameText;
        this.descriptionText = descriptionText;
        this.versionText = versionText;
        this.upgradeText = upgradeText;
        this.upgradeLayout = upgradeLayout;
        this.techImage = techImage;
        this.techText = techText;
        this.storeText = storeText;
        this.storeLayout = storeLayout;
    }

    /**
     * Fills the fixed texts and the taps: the store link, and the tech icon that shows or hides
     * the technical details.
     */
    public void init() {
        nameText.setText(R.string.app_name);
        descriptionText.setText(R.string.about_application_description);
        versionText.setText(activity.getString(R.string.about_application_version, getVersion()));
        for (TextView text : new TextView[]{nameText, descriptionText, versionText, upgradeText, storeText, techText}) {
            ViewStyler.applyTextStyle(text, activity);
        }
        storeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                BaseActivity.startActivityWithTag(activity, store, "aac:store");
            }
        });
        techImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View techLayout = (View) techText.getParent();
                boolean show = techLayout.getVisibility() != View.VISIBLE;
                if (show) {
                    techText.setText(getTechInfo());
                }
                techLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the upgrade block and the store link while a newer version is known.
     */
    public void refresh() {
        boolean newVersion = AppUtils.hasNewVersion();
        upgradeLayout.setVisibility(newVersion ? View.VISIBLE : View.GONE);
        storeLayout.setVisibility(newVersion ? View.VISIBLE : View.GONE);
        if (newVersion) {
            upgradeText.setText(AppUtils.isNewVersionImportant() ? R.string.about_application_upgrade_important : R.string.about_application_upgrade);
            storeText.setText(R.string.about_application_store);
        }
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_UPDATE_STATE && msg.arg1 == 7) {
            refresh();
        }
        return false;
    }

    public void onResume() {
        refresh();
    }

    /**
     * Back from the store the app may know of the new version's install: the block is shown
     * again as it stands.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refresh();
    }

    /**
     * "1.0 (1)": the version name and code the app is built with.
     */
    private String getVersion() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return String.format("%s (%d)", info.versionName, info.versionCode);
        } catch (Exception e) {
            Logger.recordException(e);
            return "?";
        }
    }

    private String getTechInfo() {
        return String.format("%s\nAndroid %s (API %d), %s %s\n%s\n%s\n%s", activity.getPackageName(), Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                Build.MANUFACTURER, Build.MODEL, DisplayUtils.getDisplaySizeDescription(), AppDataManager.getInfo(),
                activity.getString(R.string.tech_info_server, UrlSettings.getBaseUrl()));
    }
}
