/*
 * Hosts a tabbed, vertically paged notifications screen whose content, paging and tab state are
 * run by a TalvovanNotificationsRepresentationController. onCreate reads the notification type and
 * pager history from the extras. It then builds the controller with callbacks for opening a
 * contact, reaching the fragment manager and reading the screen width, initializes it with the
 * pager and tab layout, and starts it. Messages, back presses, configuration changes and new
 * intents are forwarded to the controller, and saveState and getScreenTag ask it for its state and
 * current tab name.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.torvenor.TalvovanNotificationsRepresentationController;

import contacts.ContactItem;

import listeners.ObjectOpenListener;

import logging.Logger;

import util.StringUtils;

import app.animation.BundleUtils;

import ru.talvovan.app_288000005791.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public, and null until onCreate; each method that forwards to it checks for null first and
     * either logs a warning or uses a fallback.
     */
    public TalvovanNotificationsRepresentationController representationController = null;

    FragmentManager fragmentManager = null;
    private ViewPager2 viewPager = null;

    /**
     * Both fields start empty and are reset in onCreate. They are then filled from the extras keys
     * talvovan_notification_type and TALVOVAN_NOTIFICATION_PAGER_HISTORY, with an empty default.
     */
    private String notificationType = "";
    private String pagerHistory = "";

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setToolbarTitle(StringUtils.getString(TalvovanNotificationsActivity.this, R.string.action_talvovan_notifications_name));
        updateActionBar();
    }

    @Override
    public void reloadPage() {
        if (viewPager != null) {
            // On page 3 this moves to page 2 and back to 3, then refreshes the controller. On page
            // 0 the clamp sets nullIndex to 0, so both moves stay on page 0 and no refresh
            // happens.
            int targetIndex = viewPager.getCurrentItem();
            int nullIndex = targetIndex - 1;
            if (nullIndex < 0) nullIndex = 0;

            // switch away and back to force the current page to redraw
            viewPager.setCurrentItem(nullIndex, false);
            viewPager.setCurrentItem(targetIndex, false);

            if (representationController != null) {
                if (targetIndex != nullIndex)
                    representationController.refresh();
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) return true;
        if (representationController != null)
            return representationController.handleMessage(message);
        else
            Logger.warn("talvovanNotificationsRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onBackPressed() {
        // propagate to representation controller
        if (representationController != null) {
            // A true result means the controller consumed the back press, so the system handler is
            // skipped.
            if (representationController.onBackPressed()) return;
        }

        // handle in system
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (representationController != null)
            representationController.onConfigurationChanged();
        else
            Logger.warn("talvovanNotificationsRepresentationController", "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        final View mainView = inflater.inflate(R.layout.activity_talvovan_notifications_pager, null);

        notificationType = "";
        pagerHistory = "";

        // The extras lookup is given savedInstanceState; if it returns null, both fields keep
        // their empty values.
        Bundle extras = getIntentExtras(savedInstanceState);
        if (extras != null) {
            notificationType = BundleUtils.getString(extras, "talvovan_notification_type", "");
            pagerHistory = BundleUtils.getString(extras, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
        }

        viewPager = mainView.findViewById(R.id.talvovanNotificationsViewPager);
        VerticalViewPager.setup(viewPager);
        // The pager goes through VerticalViewPager.setup before the controller receives it as
        // controlledViewPager.
        final ViewPager2 controlledViewPager = viewPager;
        final TabLayout controlledTabLayout = mainView.findViewById(R.id.talvovanNotificationsTabLayout);
        representationController = new TalvovanNotificationsRepresentationController(TalvovanNotificationsActivity.this, notificationType, pagerHistory, R.id.talvovanNotificationsContent,
                new ObjectOpenListener() {
                    @Override
                    public void onOpen(ContactItem destinationContact, int bottomVisibleInset) {
                        openContact(destinationContact, bottomVisibleInset);
                    }
                },
                new TalvovanNotificationsRepresentationController.FragmentManagerProvider() {
                    @Override
                    public FragmentManager getFragmentManager() {
                        // Fetched on first use and cached in the field, so each later call returns
                        // the same manager.
                        if (fragmentManager == null)
                            fragmentManager = getSupportFragmentManager();
                        return fragmentManager;
                    }
                },
                new TalvovanNotificationsRepresentationController.WidthProvider() {
                    @Override
                    public int getScreenWidth() {
                        // The width is the x component of getDisplaySize, read fresh on each call
                        // rather than stored.
                        return getDisplaySize().x;
                    }
                });

        // Only the pager and tab layout are passed and the first five slots are null; start is
        // called after initialization.
        representationController.initialize(null, null, null,
                null, null, controlledViewPager, controlledTabLayout);
        representationController.start();

        // The controller is created, initialized and started on the inflated tree before that tree
        // becomes the content view.
        setContentView(mainView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (representationController != null)
            representationController.onNewIntent(intent);
        else
            Logger.warn("talvovanNotificationsRepresentationController", "onNewIntent");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void saveState(Bundle state) {
        // A null bundle is ignored, and an exception thrown while saving is caught here so it does
        // not reach the caller.
        if (state == null) return;

        try {
            if (representationController != null) {
                representationController.saveState(state);
            } else {
                // Without a controller, only the notification type is stored, under the same key
                // onCreate reads; the pager history is not written in this branch.
                BundleUtils.putString(state, "talvovan_notification_type", StringUtils.defaultIfEmpty(notificationType, ""));
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public String getScreenTag() {
        // The controller's tab name goes through defaultIfEmpty with (null) as the fallback before
        // it is appended after the > separator.
        String tabName = representationController != null ? representationController.getCurrentTabName() : "no_info";
        // With no controller this gives "TalvovanNotificationsActivity>no_info".
        return String.format("TalvovanNotificationsActivity>%s", StringUtils.defaultIfEmpty(tabName, "(null)"));
    }

    @Override
    public boolean onOptionItem(int menuId) {
        switch (menuId) {
            case 5:
                return super.onOptionItem(menuId);
        }
        return super.onOptionItem(menuId);
    }
}
