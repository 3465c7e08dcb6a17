/*
 * Shows a browsable file list for one WebDAV setting and hands nearly all of its behavior to a
 * FilesPresenter built in onCreate. onCreate reads the start URL, current URL, page history and
 * setting index from the saved bundle. It finishes early if ShareLinks is unavailable, the index
 * is negative or the start URL cannot be built; otherwise it builds the presenter and binds the
 * layout's views to it. Lifecycle, back, configuration, message and result callbacks forward to
 * the presenter when it exists, and saveState writes its state back under the same keys onCreate
 * reads.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.torvenor.FilesPresenter;

import logging.Logger;

import util.StringUtils;

import java.util.Stack;

import app.animation.ActivityResultHelper;
import app.animation.BundleUtils;
import app.animation.ShareLinks;

public class WebDavPublicFilesActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Stays null whenever onCreate finishes early, which is why every callback checks it before
     * forwarding.
     */
    private FilesPresenter controller;

    @Override
    public void setupCaption()
    {
        super.setupCaption();

        String captionString = StringUtils.getString(this, R.string.web_dav_public_files_caption);
        setCaption(captionString);

        setupViews();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class gets the first chance at each message; the presenter sees only messages
        // the base class did not consume, and false is returned when no presenter exists.
        if (super.handleMessage(msg))
            return true;

        if (controller != null)
            return controller.handleMessage(msg);

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // The controller is passed as it is here, so it can be null if onCreate finished before
        // creating it.
        if (ShareLinks.isAvailable())
            ActivityResultHelper.handleActivityResult(requestCode, resultCode, intent, controller);
    }

    @Override
    public void onBackPressed()
    {
        // If the presenter reports that it handled the back press, the activity stays open;
        // otherwise, or when no presenter was ever created, the default back behavior runs.
        if (controller != null)
        {
            if (controller.handleBackPressed())
                return;
        }
        else
            Logger.warning("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");

        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);

        if (controller != null)
            controller.onConfigurationChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.createInflater(this);

        View view = inflater.inflate(R.layout.activity_webdav_public_files_layout, null);
        setContentView(view);

        // The bundle can be null, in which case every value keeps its default and the -1 index
        // makes the activity finish below.
        Bundle bundle = getSavedBundle(savedInstanceState);

        String startUrl = null;
        String currentUrl = null;
        Stack<String> pagesHistory = null;
        // -1 marks a missing setting, and any negative index ends the activity before a presenter
        // is built.
        int webDavSettingIndex = -1;

        if (bundle != null)
        {
            startUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_START_URL", null);
            // When the current URL key is absent, the start URL read just above is used instead.
            currentUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
            // A missing history becomes an empty string before parsing into the page stack.
            final String pagesHistoryString = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", "");
            pagesHistory = StringUtils.parseHistory(pagesHistoryString);
            webDavSettingIndex = BundleUtils.getInt(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }

        // The three checks run in this order, and each calls finish and returns, so controller
        // stays null and every later callback skips forwarding.
        if (!ShareLinks.isAvailable())
        {
            finish();
            return;
        }

        if (webDavSettingIndex < 0)
        {
            finish();
            return;
        }

        // startUrl can still be null here when the key was absent; only a null result from
        // buildUrl ends the activity.
        String startFullUrl = ShareLinks.buildUrl(startUrl, webDavSettingIndex);
        if (startFullUrl == null)
        {
            finish();
            return;
        }

        // Unlike the start URL, this result is not checked, so a null current URL reaches the
        // presenter unchanged.
        String currentFullUrl = ShareLinks.buildUrl(currentUrl, webDavSettingIndex);

        LinearLayout listTotalLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout upFolderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout copyMoveLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView filesListView = (ListView) findViewById(R.id.webdavPublicFilesListView);

        LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoItemsCaptionText);

        TextView currentTabCaptionText = (TextView) findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView menuBtn = (ImageView) findViewById(R.id.webdavPublicFilesMenuBtn);

        LinearLayout noFilesLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionTextLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noFilesCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout uploadFileImgLayout = (RelativeLayout) findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadFileImg = (ImageView) findViewById(R.id.webdavPublicFilesUploadFileImg);

        LinearLayout preloaderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView preloaderImageView = (ImageView) findViewById(R.id.webdavPublicFilesPreloaderImageView);

        String baseUrl = ShareLinks.getBaseUrl();

        // The trailing null and -1 arguments are fixed values for this screen.
        controller = new FilesPresenter(this, baseUrl, startFullUrl, currentFullUrl, pagesHistory, null, null, -1, -1, -1);
        // Binding must follow construction; all seventeen views looked up above are passed in this
        // exact order.
        controller.bindViews(listTotalLayout, listViewLayout, upFolderLayout, copyMoveLayout, filesListView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionText, currentTabCaptionText, menuBtn, noFilesLayout, noFilesCaptionTextLayout, noFilesCaptionText, uploadFileImgLayout, uploadFileImg, preloaderLayout, preloaderImageView);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (controller != null)
            controller.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The helper gets the permission result first only while ShareLinks is available, and a
        // true return from it skips the base class handling.
        if (ShareLinks.isAvailable())
        {
            if (ActivityResultHelper.handlePermissionResult(requestCode, permissions, grantResults, this))
                return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (controller != null)
            controller.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (controller != null)
            controller.onStart();
    }

    @Override
    public void saveState(Bundle bundle)
    {
        // With no bundle nothing is saved.
        if (bundle == null)
            return;

        String startUrl = null;
        String currentUrl = null;
        Stack<String> pagesHistory = null;
        int webDavSettingIndex = -1;

        if (controller != null)
        {
            startUrl = controller.startUrl;
            currentUrl = controller.currentUrl;
            pagesHistory = controller.pagesHistory;

            // The index is written only when the presenter reports that it has one; otherwise -1
            // is saved, and on restore onCreate finishes at its negative-index check.
            if (controller.hasSettingIndex)
                webDavSettingIndex = controller.settingIndex;
        }

        // Any exception stops the remaining writes and is dropped, so the bundle can end up partly
        // filled.
        try
        {
            // Null URLs are stored as empty strings, so on restore the current URL key is present
            // and the fallback to the start URL in onCreate does not apply.
            BundleUtils.putString(bundle, "WEBDAV_PUBLIC_FILES_START_URL", StringUtils.nullToDefault(startUrl, ""));
            BundleUtils.putString(bundle, "WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.nullToDefault(currentUrl, ""));

            final String pagesHistoryString = StringUtils.toHistoryString(pagesHistory);
            BundleUtils.putString(bundle, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", pagesHistoryString);

            BundleUtils.putInt(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webDavSettingIndex);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public String toDebugString()
    {
        String startUrl = null;
        String currentUrl = null;

        if (controller != null)
        {
            startUrl = controller.startUrl;
            currentUrl = controller.currentUrl;
        }

        // Missing URLs print as "(null)", so the output stays readable before the presenter
        // exists.
        return String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;", StringUtils.nullToDefault(startUrl, "(null)"), StringUtils.nullToDefault(currentUrl, "(null)"));
    }

}
