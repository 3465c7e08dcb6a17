/*
 * Builds the screen for adding a service: onCreate inflates the layout, looks up its list, search,
 * empty-state and preloader views and hands them to a representation controller that drives them.
 * Progress and message handling go to that controller once onCreate has created it. Until then,
 * progress calls are dropped, and messages the base class does not consume are logged and reported
 * as unhandled.
 */
package ru.talvovan.app_288000005791;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.torvenor.AddApplicationsRepresentationController;
import logging.Logger;
import styling.ViewStyler;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null until onCreate assigns it, so every forwarding method checks it first.
     */
    private AddApplicationsRepresentationController controller;

    @Override
    public void setupViews() {
        super.setupViews();
        // Title comes from a fixed escaped string; updateHeader then refreshes the header to show
        // it.
        setTitleText("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0438\u0441");
        updateHeader();
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Reading the field once into a local means the null check and the call use the same
        // reference.
        AddApplicationsRepresentationController current = controller;
        if(current != null) {
            current.setProgressVisible(visible);
        }
    }

    @Override
    public boolean handleMessage(Message inputMessage) {
        // The base class gets first refusal; only messages it does not consume reach the
        // controller.
        if(super.handleMessage(inputMessage)) return true;
        AddApplicationsRepresentationController current = controller;
        if(current != null) {
            return current.handleMessage(inputMessage);
        }
        else {
            // Controller is not created yet
            Logger.logNullField("addApplicationsRepresentationController", "handleMessage");
        }
        // Returning false reports the message as unhandled when no controller exists yet.
        return false;
    }

    @Override
    public void onClick(View v)
    {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root is inflated with no parent and kept in v, so the later lookups can search it
        // directly.
        View v = BaseActivity.inflaterFor(this).inflate(R.layout.activity_add_application, null);
        setContentView(v);

        final ListView addApplicationAvailableAppsListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
        final ListView addApplicationCurrentSearchListView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
        final LinearLayout addApplicationBtnSearch = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
        final ImageView addApplicationImgSearch = (ImageView) findViewById(R.id.addApplicationImgSearch);
        final EditText addApplicationSearchText = (EditText) findViewById(R.id.addApplicationSearchText);
        final ImageView addApplicationSearchTextClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);
        ViewStyler.applyStyle(addApplicationSearchText);

        // Looked up on v rather than the activity; both search the same tree because v is the
        // content view.
        LinearLayout addApplicationNothingAvailableLayout = (LinearLayout)v.findViewById(R.id.addApplicationNothingAvailableLayout);
        LinearLayout addApplicationNothingAvailableCaptionLayout = (LinearLayout)v.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
        TextView addApplicationNothingAvailableCaption = (TextView)v.findViewById(R.id.addApplicationNothingAvailableCaption);
        LinearLayout addApplicationActivityPreloaderLayout = (LinearLayout)v.findViewById(R.id.addApplicationActivityPreloaderLayout);
        ImageView addApplicationActivityPreloaderImageView = (ImageView)v.findViewById(R.id.addApplicationActivityPreloaderImageView);
        ViewStyler.applyStyle(addApplicationNothingAvailableCaption);

        // Created only after setContentView, so every view passed to bindViews has already been
        // found.
        controller = new AddApplicationsRepresentationController(AddApplicationActivity.this);
        // Several arguments share a type (ListView, LinearLayout, ImageView), so the compiler will
        // not catch swapped positions; the order must match bindViews.
        controller.bindViews(addApplicationAvailableAppsListView, addApplicationCurrentSearchListView, addApplicationNothingAvailableLayout, addApplicationNothingAvailableCaption, addApplicationSearchText, addApplicationSearchTextClearImage,
                addApplicationBtnSearch, addApplicationImgSearch, addApplicationNothingAvailableCaptionLayout,addApplicationActivityPreloaderLayout, addApplicationActivityPreloaderImageView);
    }

    @Override
    public String getLogTag()
    {
        // A fixed tag that names this screen in log output.
        return "AddApplicationActivity";
    }
}
