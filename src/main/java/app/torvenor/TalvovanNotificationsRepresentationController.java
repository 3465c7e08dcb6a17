package app.torvenor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

import app.animation.ServiceLauncher;
import contacts.ContactItem;
import listeners.ObjectOpenListener;
import messages.BizonNotificationsFragment;
import ru.talvovan.app_288000005791.BaseActivity;

/**
 * The notifications screen: a tab each for all the kept notifications, the important ones and
 * those that need a response, newest first. It opens on the tab its type names and shows the
 * notification its id names; back returns through the tabs its history names.
 */
public class TalvovanNotificationsRepresentationController {
    public static final String TAB_ALL = "\u0412\u0441\u0435";
    public static final String TAB_IMPORTANT = "\u0412\u0430\u0436\u043d\u044b\u0435";
    public static final String TAB_NEEDS_RESPONSE = "\u041d\u0443\u0436\u0435\u043d \u043e\u0442\u0432\u0435\u0442";
    private static final String[] TABS = {TAB_ALL, TAB_IMPORTANT, TAB_NEEDS_RESPONSE};
    private static final String[] REPRESENTATIONS = {"all", "important", "needs_response"};

    private final BaseActivity activity;
    private final ObjectOpenListener openListener;
    private final FragmentManagerProvider fragmentManagerProvider;
    private String type;
    private int shownId = -1;
    /** The tabs visited before the screen opened, oldest first. */
    private final ArrayList<Integer> history = new ArrayList<Integer>();
    private ViewPager2 pager;

    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    public interface WidthProvider {
        int getScreenWidth();
    }

    /**
     * history is the tabs visited before, as their positions joined by ",", e.g. "0,2".
     */
    public TalvovanNotificationsRepresentationController(BaseActivity activity, String type, String history, int containerId, ObjectOpenListener openListener,
                                                          FragmentManagerProvider fragmentManagerProvider, WidthProvider widthProvider) {
        this.activity = activity;
        this.type = type;
        this.openListener = openListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        for (String tab : TextUtils.split(history != null ? history : "", ",")) {
            int position = util.StringUtils.parseIntOrDefault(tab, -1);
            if (position >= 0 && position < TABS.length) {
                this.history.add(position);
            }
        }
        this.shownId = activity.getIntent().getIntExtra("talvovan_notification_id", -1);
    }

    /**
     * The tab's key among the screen keys, e.g. "all" for "Все"; "all" for an unknown tab.
     */
    public static String getRepresentation(String tabName) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tabName)) {
                return REPRESENTATIONS[i];
            }
        }
        return REPRESENTATIONS[0];
    }

    /**
     * The tab a notification is shown on: important first, then needing a response, else all.
     */
    public static String getTabName(ContactItem.TalvovanNotificationItem item) {
        return item.important ? TAB_IMPORTANT : item.needsResponse ? TAB_NEEDS_RESPONSE : TAB_ALL;
    }

    /**
     * The pager and its tabs; the screen shows the tabs' own empty texts and no preloader, so
     * the other views may be null.
     */
    public void initialize(View preloaderLayout, View preloaderImage, View emptyLayout, TextView emptyText, View searchLayout,
                           ViewPager2 pager, TabLayout tabs) {
        this.pager = pager;
        pager.setAdapter(new FragmentStateAdapter(fragmentManagerProvider.getFragmentManager(), activity.getLifecycle()) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return BizonNotificationsFragment.newInstance(REPRESENTATIONS[position]);
            }

            @Override
            public int getItemCount() {
                return TABS.length;
            }
        });
        new TabLayoutMediator(tabs, pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(TABS[position]);
            }
        }).attach();
    }

    /**
     * Opens the tab of the screen's type.
     */
    public void start() {
        pager.setCurrentItem(tabIndex(type), false);
    }

    private static int tabIndex(String tabName) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tabName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The notification to show, -1 for none.
     */
    public int getShownId() {
        return shownId;
    }

    /**
     * Opens the element a notification is about, e.g. a user's screen for "2:15".
     */
    public void open(ContactItem.TalvovanNotificationItem item) {
        String[] key = item.element.split(":");
        if (key.length == 2) {
            int category = util.StringUtils.parseIntOrDefault(key[0], -1);
            int id = util.StringUtils.parseIntOrDefault(key[1], -1);
            if (category > 0 && id > 0) {
                openListener.onOpen(elements.ElementFactory.createContactItem(id, category), 0);
            }
        }
    }

    /**
     * Each tab lists the kept notifications anew.
     */
    public void refresh() {
        for (Fragment fragment : fragmentManagerProvider.getFragmentManager().getFragments()) {
            if (fragment instanceof BizonNotificationsFragment) {
                ((BizonNotificationsFragment) fragment).reload();
            }
        }
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == ServiceLauncher.MSG_NOTIFICATIONS_CHANGED) {
            refresh();
        }
        return false;
    }

    /**
     * Back goes to the tab visited before; false when there is none.
     */
    public boolean onBackPressed() {
        if (history.isEmpty()) {
            return false;
        }
        pager.setCurrentItem(history.remove(history.size() - 1), false);
        return true;
    }

    public void onConfigurationChanged() {
        refresh();
    }

    /**
     * A notification tapped while the screen is open: its tab and the notification.
     */
    public void onNewIntent(Intent intent) {
        type = util.StringUtils.orDefault(intent.getStringExtra("talvovan_notification_type"), type);
        shownId = intent.getIntExtra("talvovan_notification_id", -1);
        pager.setCurrentItem(tabIndex(type), false);
        refresh();
    }

    public void saveState(Bundle state) {
        state.putString("talvovan_notification_type", getCurrentTabName());
        state.putString("TALVOVAN_NOTIFICATION_PAGER_HISTORY", TextUtils.join(",", history));
    }

    public String getCurrentTabName() {
        return TABS[pager != null ? pager.getCurrentItem() : tabIndex(type)];
    }
}
