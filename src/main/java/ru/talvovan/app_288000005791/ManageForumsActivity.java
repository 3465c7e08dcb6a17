/*
 * Builds a screen for adding channels and hands nearly all of its behaviour to a ManageForumsView
 * controller. onCreate inflates the layout, looks up its views, creates the controller with a
 * callback for the add button, then passes the views to it through bindViews. Once created, the
 * controller is reused by the other overrides: visibility changes switch its loading state, and
 * messages the base class leaves unhandled are forwarded to it. The add callback opens a web
 * screen at a new-channel URL.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.torvenor.ManageForumsView;

import core.CoreUtils;

import animation.UrlBuilder;
import app.animation.BundleUtils;
import app.animation.ViewUtils;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener {
    // контроллер управления каналами
    private ManageForumsView forumsController = null;

    @Override
    public void setupScreen() {
        super.setupScreen();
        setScreenTitle("Добавить канал");
        refreshHeader();
    }
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // если установлен контроллер
        if(forumsController!=null) {
            // The visibility flag is passed through unchanged, so becoming visible sets loading to
            // true and hiding sets it to false; before onCreate has created the controller, the
            // call is skipped.
            forumsController.setLoading(isVisible);
        }

    }
    @Override
    public boolean handleMessage(Message msg) {
        // пробуем обработать в верхней
        boolean handled = super.handleMessage(msg);
        // если обработали
        if(handled) {
            // The base class always gets the message first; only messages it leaves unhandled
            // reach the controller.
            return handled;
        }
        // если нет контроллера
        if(forumsController==null) {
            // The controller may not exist yet if a message arrives before onCreate has built it;
            // the null is logged and the message is reported as unhandled.
            CoreUtils.logNull("manageForumsRepresentationController", "handleMessage");
            return false;
        }
        // пробуем дальше
        return forumsController.handleMessage(msg);
    }
    @Override
    public String getScreenTag() {
        return "ManageForumsActivity";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // создаем экран
        super.onCreate(savedInstanceState);

        // layout главной страницы
        LayoutInflater inflater = getInflater(this);
        // The root is kept in baseRoot so that later lookups can search it directly; once it
        // becomes the content view, findViewById on the activity and on baseRoot search the same
        // tree.
        View baseRoot = inflater.inflate(R.layout.activity_manage_forums, null);
        setContentView(baseRoot);

        LinearLayout addBtnLayout = (LinearLayout)findViewById(R.id.manageForumsAddBtnLayout);
        TextView addBtnPlusText = (TextView)findViewById(R.id.manageForumsAddBtnPlusText);
        TextView addBtnCaptionText = (TextView)findViewById(R.id.manageForumsAddBtnCaptionText);
        ListView availableForumsListView = (ListView)findViewById(R.id.manageForumsAvailableForumsListView);
        ListView currentSearchListView = (ListView)findViewById(R.id.manageForumsCurrentSearchListView);
        LinearLayout nothingAvailableLayout = (LinearLayout)baseRoot.findViewById(R.id.manageForumsNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout = (LinearLayout) baseRoot.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption = (TextView) baseRoot.findViewById(R.id.manageForumsNothingAvailableCaption);
        LinearLayout btnSearch = (LinearLayout) baseRoot.findViewById(R.id.manageForumsBtnSearch);
        ImageView imgSearch = (ImageView) baseRoot.findViewById(R.id.manageForumsImgSearch);
        EditText searchText = (EditText) baseRoot.findViewById(R.id.manageForumsSearchText);
        ImageView searchTextClearImage = (ImageView) baseRoot.findViewById(R.id.manageForumsSearchTextClearImage);
        LinearLayout preloaderLayout = (LinearLayout) baseRoot.findViewById(R.id.manageForumsActivityPreloaderLayout);
        ImageView preloaderImageView = (ImageView) baseRoot.findViewById(R.id.manageForumsActivityPreloaderImageView);

        // стилизуем
        ViewUtils.prepareView(addBtnPlusText);
        ViewUtils.prepareView(addBtnCaptionText);
        ViewUtils.prepareView(nothingAvailableCaption);
        ViewUtils.prepareView(searchText);
        // создаём контроллер
        forumsController = new ManageForumsView(this, new ManageForumsView.AddClickListener() {

            @Override
            public void onAddClick() {
                // получим url для создания канала
                String url = CoreUtils.prepareUrl(UrlBuilder.getNewChannelUrl());
                // интент для запуска
                Intent bundleIntent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
                // These extras configure the web screen: its title, start URL and log tag, no
                // extra own URLs, no token, errors not shown as a dialog, and back drawn as an
                // arrow.
                BundleUtils.putString(bundleIntent, "web_app_title_param", "Создать новый канал");
                BundleUtils.putString(bundleIntent, "web_app_start_url_param", url);
                BundleUtils.putString(bundleIntent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
                BundleUtils.putString(bundleIntent, "web_app_own_urls_param", "");
                BundleUtils.putBoolean(bundleIntent, "web_app_need_token_param", false);
                BundleUtils.putBoolean(bundleIntent, "web_app_show_error_as_dialog_param", false);
                BundleUtils.putBoolean(bundleIntent, "web_app_back_is_arrow_param", true);
                // запускаем
                startActivityLogged(ManageForumsActivity.this, bundleIntent,"mfa:onAddNewClick>createNewChannel");
            }
        });
        // установим на него вьюшки
        forumsController.bindViews(addBtnLayout, addBtnPlusText, addBtnCaptionText, availableForumsListView, currentSearchListView, searchText, searchTextClearImage, nothingAvailableLayout, nothingAvailableCaption, nothingAvailableCaptionLayout, btnSearch, imgSearch, preloaderLayout, preloaderImageView);
    }
    @Override
    public void onClick(View clickedView) {
    }
}
