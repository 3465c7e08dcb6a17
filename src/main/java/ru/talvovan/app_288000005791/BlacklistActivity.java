/*
 * Displays a user list by inflating a layout, handing the views it finds to a UserListController,
 * and forwarding messages and lifecycle callbacks to that controller. The controller is the only
 * state the callbacks share. It is created in onCreate, and each later callback checks it for null
 * and logs a warning instead of forwarding when it is absent. Lifecycle hooks are paired by
 * position, not by name: onStart calls the controller's onResume, onResume calls its refresh, and
 * onStop calls its onDestroy.
 */
package ru.talvovan.app_288000005791;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.torvenor.UserListController;

import logging.Logger;

public class BlacklistActivity extends BaseActivity implements View.OnClickListener {
    // controllers
    private UserListController representationController = null;


    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setToolbarTitle("\u0427\u0435\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a");
        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message message) {
        // The base class gets the first chance at each message. The controller is asked only when
        // the base declines, and with no controller the message is reported as unhandled by
        // returning false.
        if (super.handleMessage(message)) return true;
        if (representationController != null)
            return representationController.handleMessage(message);
        else
            Logger.warn("blacklistRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        // Inflated without a parent and set as the content view before the lookups, so each
        // findViewById below searches this tree.
        final View mainView = inflater.inflate(R.layout.activity_blacklist, null);
        setContentView(mainView);
        final LinearLayout rootDataContent = mainView.findViewById(R.id.activityBlacklistMainLayout);
        final LinearLayout rootClearListLayout = mainView.findViewById(R.id.activityBlacklistMainClearListLayout);
        final TextView txtClearListCaption = mainView.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        final ListView lvUserList = mainView.findViewById(R.id.activityBlacklistUsersListView);
        final LinearLayout rootNoUsers = mainView.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        final LinearLayout rootNoUsersCaption = mainView.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        final TextView txtNoUsersCaption = mainView.findViewById(R.id.activityBlacklistNoUsersCaptionText);

        // Created in onCreate, so the field is already set by the time the onStart, onResume,
        // onPause and onStop callbacks run.
        representationController = new UserListController(BlacklistActivity.this);
        representationController.bindViews(rootDataContent, rootClearListLayout, txtClearListCaption,
                lvUserList, rootNoUsers, rootNoUsersCaption, txtNoUsersCaption);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (representationController != null)
            representationController.onPause();
        else
            Logger.warn("blacklistRepresentationController", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (representationController != null)
            representationController.refresh();
        else
            Logger.warn("blacklistRepresentationController", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (representationController != null)
            representationController.onResume();
        else
            Logger.warn("blacklistRepresentationController", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stop calls the controller's onDestroy but keeps the object in the field, so the next
        // onStart calls onResume on that same instance.
        if (representationController != null)
            representationController.onDestroy();
        else
            Logger.warn("blacklistRepresentationController", "onStop");
    }

    @Override
    public void saveState(Bundle state) {
    }

    @Override
    public String getScreenTag() {
        return "BlacklistActivity";
    }
}
