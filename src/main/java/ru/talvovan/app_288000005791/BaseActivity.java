package ru.talvovan.app_288000005791;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.animation.Analytics;
import app.animation.BundleUtils;
import app.animation.DisplayUtils;
import app.animation.LoginState;
import app.animation.PreferencesUtils;
import app.animation.ResourceUtils;
import app.animation.ShareLinks;
import app.animation.ViewAnimators;
import app.contacts.UserProfile;
import app.messages.BaseFragment;
import contacts.ContactItem;
import core.CurrentUser;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import logging.Logger;

/**
 * Base of every screen: a main-thread handler whose messages go to the screen's fragments that
 * are in front, the action bar with the screen's options, the count badges, and the logged start
 * helpers.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {
    public static final int BADGE_COLOR = Color.parseColor("#1F5F99");
    public static final int BADGE_ALERT_COLOR = Color.parseColor("#E53935");
    public static final int BADGE_TEXT_COLOR = Color.WHITE;
    public static final int BADGE_ALERT_TEXT_COLOR = Color.WHITE;
    public static final int BADGE_BORDER_COLOR = Color.WHITE;
    /** The colours of a channel's count badge. */
    public static final int forumBadgeColor = BADGE_COLOR;
    public static final int forumBadgeTextColor = BADGE_TEXT_COLOR;

    /**
     * The user and element screens' option that searches within the element shown (its
     * "bundle_param_element"), of the screen's kind of search (getGlobalSearchType).
     */
    public static final int OPTION_GLOBAL_SEARCH = 10034;
    /** Kinds of the counts the badges show, kept in badgeCounts by the areas that count them. */
    public static final int COUNT_IMPORTANT_NOTIFICATIONS = 1;
    public static final int COUNT_NOTIFICATIONS = 2;
    public static final int COUNT_CONTACTS = 3;
    public static final int COUNT_NEW_MESSAGES = 4;
    public static final int COUNT_MESSAGES_HISTORY = 5;
    public static final int COUNT_NEW_FORUM_MESSAGES = 6;
    public static final int COUNT_FORUMS_UNREAD = 7;
    public static final int COUNT_FORUMS_IMPORTANT = 8;
    static final SparseIntArray badgeCounts = new SparseIntArray();
    /** The app's screens from their creation to their end, for messages to all of them. */
    private static final ArrayList<BaseActivity> screens = new ArrayList<>();
    /** The screen that came to the front last; it stays the last while it leaves the front. */
    private static BaseActivity lastResumed = null;

    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final ArrayList<BaseFragment> activeFragments = new ArrayList<>();
    private final HashMap<Integer, HashSet<Object>> animationTargets = new HashMap<>();
    private String actionBarTitle = null;

    /**
     * The action bar's views, each under the two names the screens use, set together by
     * setupActionBar: the bar's own title (actionBarTitleView, defaultActionBarView), the bar's
     * custom view a screen fills with its own bar (actionBarCustomView, customActionBarLayout),
     * the bar itself (toolbar, actionBarContainer). The search row over the content (popupLayout,
     * searchBarView) is a screen's own: null while the screen has none.
     */
    public View actionBarTitleView = null;
    public View defaultActionBarView = null;
    public LinearLayout actionBarCustomView = null;
    public LinearLayout customActionBarLayout = null;
    public View toolbar = null;
    public View actionBarContainer = null;
    /** The bar's custom view and the bar under the mark editor's names. */
    public LinearLayout actionBarCustomLayout = null;
    public View toolbarView = null;
    /** Whether the screen is in front (between onResume and onPause). */
    public boolean isResumed = false;
    public View popupLayout = null;
    /** The same bar's views under the search screen's names: the bar's title, its custom view, the bar. */
    public View titleView = null;
    public LinearLayout customViewContainer = null;
    /** The bar itself, for a screen that pads its own bar (the same view as toolbar). */
    public View actionBarView = null;
    public View searchBarView = null;
    /** The view a screen shows while it loads, e.g. under its suggestions; null for none. */
    public View loadingView = null;
    /** The same bar's views under the web screen's names: the bar's title, its custom view, the bar. */
    public View defaultBar = null;
    public LinearLayout barContainer = null;
    public View barLayout = null;
    /** The same bar's views under the material form's names: the bar's custom view, the bar. */
    public LinearLayout customActionBarContainer = null;
    public View actionBarContentView = null;
    /** The screen registers a new account (the web registration): no account is needed for it. */
    public boolean registerUserFlag = false;

    public Handler getHandler() {
        return handler;
    }

    /**
     * BaseFragment reports here when it comes to the front or leaves it.
     */
    public void setFragmentActive(BaseFragment fragment, boolean active) {
        activeFragments.remove(fragment);
        if (active) {
            activeFragments.add(fragment);
        }
    }

    /**
     * Hands the message to the active fragments in turn until one takes it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        for (BaseFragment fragment : new ArrayList<>(activeFragments)) {
            if (fragment.handleMessage(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the objects a fragment registered under each id, e.g. the views its animations ran
     * on, so nothing keeps them once the fragment has left the front.
     */
    public static void releaseObjects(HashMap<Integer, HashSet<Object>> registeredObjects, String context) {
        if (registeredObjects == null) {
            return;
        }
        synchronized (registeredObjects) {
            int count = 0;
            for (Map.Entry<Integer, HashSet<Object>> entry : registeredObjects.entrySet()) {
                HashSet<Object> objects = entry.getValue();
                count += objects.size();
                ViewAnimators.removeTargets(entry.getKey(), objects, context);
                objects.clear();
            }
            registeredObjects.clear();
            Logger.debug("BA", String.format("%s released %d objects", context, count));
        }
    }

    /**
     * Starts for a result from the fragment; a failure to start is thrown to the caller.
     */
    public static void startActivityForResultFromFragment(BaseFragment fragment, Intent intent, int requestCode, String context) {
        Logger.debug("BA", String.format("%s start for result %d: %s", context, requestCode, intent));
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResultFromActivity(BaseActivity activity, Intent intent, int requestCode, String context) {
        Logger.debug("BA", String.format("%s start for result %d: %s", context, requestCode, intent));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts for a result; a failure to start is logged, not thrown.
     */
    public static void startActivityWithTag(Activity activity, Intent intent, int requestCode, String tag) {
        Logger.debug("BA", String.format("%s start for result %d: %s", tag, requestCode, intent));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.recordException(e);
        }
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityAlive(Activity activity) {
        return isAlive(activity);
    }

    /** Whether the activity is still there to show something (isAlive). */
    public static boolean isActivityValid(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    public static void logAction(String action) {
        Logger.logEvent("ACTION", action);
    }

    /** A usage event, as logAction logs it. */
    public static void trackEvent(String action) {
        logAction(action);
    }

    /**
     * Keeps the account this device signs in with, where CurrentUser and LoginState read it.
     */
    public static void storeCredentials(boolean loggedIn, String login, String password, int userId, String sessionId, String token) {
        PreferencesUtils.setBoolean(LoginState.PREFS_FILE, "logged_in", loggedIn, true);
        PreferencesUtils.putString(LoginState.PREFS_FILE, "login", login, true);
        PreferencesUtils.putString(LoginState.PREFS_FILE, "password", password, true);
        PreferencesUtils.putInt(LoginState.PREFS_FILE, "user_id", userId, true);
        PreferencesUtils.putString(LoginState.PREFS_FILE, "session_id", sessionId, true);
        PreferencesUtils.putString(LoginState.PREFS_FILE, "token", token, true);
        LoginState.restoreState();
    }

    /** Keeps the account, as storeCredentials does. */
    public static void saveCredentials(boolean loggedIn, String login, String password, int userId, String sessionId, String token) {
        storeCredentials(loggedIn, login, password, userId, sessionId, token);
    }

    /**
     * Darkens the screen under a popup about to show; dismissPopup lightens it again.
     */
    public static void dimScreen(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            content.setForeground(new ColorDrawable(Color.parseColor("#66000000")));
        }
    }

    /**
     * Dismisses the popup if it shows, and takes away the dimming of the screen it was shown on.
     */
    public static void dismissPopup(PopupWindow popup) {
        if (popup == null) {
            return;
        }
        if (popup.isShowing()) {
            popup.dismiss();
        }
        View popupView = popup.getContentView();
        if (popupView != null && popupView.getContext() instanceof Activity) {
            View content = ((Activity) popupView.getContext()).findViewById(android.R.id.content);
            if (content != null) {
                content.setForeground(null);
            }
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getImportantNotificationsCount() {
        return getImportantNotificationCount();
    }

    /**
     * The important notifications the app keeps that are not read yet, as the contacts tab's
     * strip lists them (Queries.ImportantNotifications).
     */
    public static int getImportantNotificationCount() {
        Cursor cursor = AppDataManager.query(Queries.ImportantNotifications.selectSql());
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static int getContactsBadgeCount() {
        return badgeCounts.get(COUNT_CONTACTS);
    }

    public int getNotificationsCount() {
        return badgeCounts.get(COUNT_NOTIFICATIONS);
    }

    /**
     * The unread messages and the conversations with them, for the badges; a screen showing a
     * conversation leaves its messages out (getUnreadMessagesCount, getUnreadChatsCount).
     */
    public int getNewMessagesCount() {
        return getUnreadMessagesCount();
    }

    public int getUnreadMessagesCount() {
        return badgeCounts.get(COUNT_NEW_MESSAGES);
    }

    public int getMessagesHistoryCount() {
        return getUnreadChatsCount();
    }

    public int getUnreadChatsCount() {
        return badgeCounts.get(COUNT_MESSAGES_HISTORY);
    }

    public int getNewForumMessagesCount() {
        return badgeCounts.get(COUNT_NEW_FORUM_MESSAGES);
    }

    /**
     * The channels with unread posts; a screen showing a channel leaves it out
     * (getUnreadForumsCount, getBadgeCount).
     */
    public int getForumsUnreadCount() {
        return getUnreadForumsCount();
    }

    public int getUnreadForumsCount() {
        return getBadgeCount();
    }

    public int getBadgeCount() {
        return badgeCounts.get(COUNT_FORUMS_UNREAD);
    }

    public int getForumsImportantCount() {
        return badgeCounts.get(COUNT_FORUMS_IMPORTANT);
    }

    /**
     * Sizes a badge round around a text of the measured size, or as a pill when the text is
     * wider than high; a channel's badge has less room around the text.
     */
    public static void layoutBadge(View badge, int textHeight, int textWidth, boolean forum) {
        int padding = Math.round(badge.getResources().getDisplayMetrics().density * (forum ? 2 : 3));
        ViewGroup.LayoutParams params = badge.getLayoutParams();
        if (params != null) {
            params.height = textHeight + padding * 2;
            params.width = Math.max(textWidth + padding * 2, params.height);
            badge.setLayoutParams(params);
        }
    }

    public static void layoutBadgeForText(View badge, TextView text, boolean forum) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        text.measure(unspecified, unspecified);
        layoutBadge(badge, text.getMeasuredHeight(), text.getMeasuredWidth(), forum);
    }

    public static void styleBadge(View badge, TextView text) {
        layoutBadgeForText(badge, text, true);
    }

    /**
     * ViewAnimators reports here the views it animates for this screen; they are handed back
     * when the screen leaves the front.
     */
    public void setAnimationTargetRegistered(int animationId, Object target, boolean registered) {
        synchronized (animationTargets) {
            HashSet<Object> targets = animationTargets.get(animationId);
            if (targets == null) {
                targets = new HashSet<>();
                animationTargets.put(animationId, targets);
            }
            if (registered) {
                targets.add(target);
            } else {
                targets.remove(target);
            }
        }
    }

    /**
     * The screen's name in the usage log.
     */
    public String getAnalyticsName() {
        return getActivityName();
    }

    public Point getWindowSize() {
        return DisplayUtils.getActivityDisplaySize(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (screens) {
            screens.add(this);
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (screens) {
            screens.remove(this);
        }
        if (lastResumed == this) {
            lastResumed = null;
        }
        super.onDestroy();
    }

    /**
     * Hands the message to every screen of the app, on the main thread.
     */
    public static void sendToScreens(int what, int arg1, int arg2, Object obj) {
        ArrayList<BaseActivity> all;
        synchronized (screens) {
            all = new ArrayList<>(screens);
        }
        for (BaseActivity screen : all) {
            screen.getHandler().obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        invalidateActionBar();
    }

    @Override
    protected void onPause() {
        isResumed = false;
        releaseObjects(animationTargets, "ba.onpause");
        Analytics.onScreenPaused(getAnalyticsName());
        onActiveStateChanged(false);
        super.onPause();
    }

    /**
     * The screen came to the front (active) or left it; screens with live parts follow it.
     */
    public void onActiveStateChanged(boolean active) {
    }

    /**
     * Shows or hides the screen's preloader while it loads; screens with one show it here.
     */
    public void setPreloaderVisible(boolean visible) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /**
     * Keeps the screen's own state for its return; nothing by default. The screens hook in as
     * saveState or saveInstanceState.
     */
    public void saveState(Bundle outState) {
        saveInstanceState(outState);
    }

    public void saveInstanceState(Bundle outState) {
        onSaveState(outState);
    }

    /** The same hook under the catalogue's name. */
    public void onSaveState(Bundle outState) {
        saveParams(outState);
    }

    /** The screen's parameters kept for its return, under the names the screens hook in: saveParams, restoreState. */
    public void saveParams(Bundle outState) {
        restoreState(outState);
    }

    /** Keeps the screen's parameters for its return (the search screen's name); nothing by default. */
    public void restoreState(Bundle outState) {
        saveStateToBundle(outState);
    }

    public void saveStateToBundle(Bundle outState) {
    }

    /**
     * Before the action (e.g. leaving the screen) the screen may stop it to ask first: false when
     * it did and runs the action itself later, true when the caller goes on.
     */
    public boolean interceptAction(Runnable action) {
        return true;
    }

    /** The soft keyboard of the given height is about to hide or show; screens with an editor follow it. */
    public void beforeKeyboardHide(int keyboardHeight) {
    }

    public void beforeKeyboardShow(int keyboardHeight) {
    }

    /** What the screen shows of the object (e.g. a mark's pictures); "" when nothing. */
    public String getInfoForRvsid(Logger.ElementId objectId) {
        return "";
    }

    /** The screen and its parameters, for logs. */
    public String getDebugDescription() {
        return getDebugInfo();
    }

    /**
     * Sets the alarm for the account's next reminder, and after delaySeconds (0: none) tells the
     * screen (message 65) that the reminder of the object (what 3: the mark ser, num) is due.
     */
    public void scheduleReminder(int ser, int num, int what, long delaySeconds) {
        app.alarms.AlarmHandler.scheduleReminders();
        if (delaySeconds > 0) {
            handler.sendMessageDelayed(handler.obtainMessage(65, ser, num, what), delaySeconds * 1000L);
        }
    }

    /**
     * Builds the action bar once the screen is built. The screens hook in under the names they
     * use: invalidateActionBar, invalidateActionBarForActivity, onInitView, setupToolbar,
     * setupActionBar and updateActionBar run in that chain, and refreshActionBar shows the title
     * set meanwhile.
     */
    public void invalidateActionBar() {
        invalidateActionBarForActivity();
    }

    public void invalidateActionBarForActivity() {
        onInitView();
        updateActionBar();
    }

    public void onInitView() {
        setupTitle();
    }

    /** Builds the bar and its title; screens that set their title override this or setupScreen. */
    public void setupTitle() {
        setupScreen();
    }

    /** Sets the screen's title and bar up (the screens' name for setupCaption). */
    public void setupScreen() {
        setupCaption();
    }

    /** The bar's title (setActionBarTitle). */
    public void setScreenTitle(String title) {
        setActionBarTitle(title);
    }

    /** The screen's preloader was shown or hidden; screens with one follow it. */
    public void onVisibilityChanged(boolean isVisible) {
    }

    public void setupCaption() {
        setupToolbar();
    }

    public void setupToolbar() {
        setupActionBar();
    }

    /**
     * A back arrow unless the screen is the first of its task, and the title; the bar's views for
     * a screen that builds its own bar in the bar's custom view.
     */
    public void setupActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(!isTaskRoot());
            if (actionBarCustomView == null) {
                LinearLayout custom = new LinearLayout(this);
                custom.setOrientation(LinearLayout.HORIZONTAL);
                custom.setVisibility(View.GONE);
                bar.setCustomView(custom, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                actionBarCustomView = custom;
                customActionBarLayout = custom;
            }
            View container = findViewById(androidx.appcompat.R.id.action_bar);
            toolbar = container;
            actionBarContainer = container;
            actionBarView = container;
            barContainer = actionBarCustomView;
            barLayout = container;
            customActionBarContainer = actionBarCustomView;
            actionBarContentView = container;
            actionBarCustomLayout = actionBarCustomView;
            toolbarView = container;
            String backIcon = getBackIconId();
            if (backIcon != null) {
                bar.setHomeAsUpIndicator(ResourceUtils.getDrawableByName(backIcon));
            }
        }
        setupViews();
        View title = findTitleView();
        actionBarTitleView = title;
        defaultActionBarView = title;
        defaultBar = title;
    }

    /**
     * Whether the bar shows its own title: false once the bar has a custom view a screen may fill.
     */
    public boolean isDefaultActionBar() {
        return actionBarCustomView == null;
    }

    /**
     * The bar shows the custom view the screen filled (customized) instead of its title.
     */
    public void setActionBarCustomized(boolean customized) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(customized);
            bar.setDisplayShowTitleEnabled(!customized);
        }
    }

    /** The drawable descriptor of the bar's back icon, null for the standard arrow. */
    public String getBackIconId() {
        return null;
    }

    /**
     * The view that shows the bar's own title, null while the bar shows none.
     */
    private View findTitleView() {
        if (!(toolbar instanceof Toolbar) || ((Toolbar) toolbar).getTitle() == null) {
            return null;
        }
        CharSequence title = ((Toolbar) toolbar).getTitle();
        for (int i = 0; i < ((Toolbar) toolbar).getChildCount(); i++) {
            View child = ((Toolbar) toolbar).getChildAt(i);
            if (child instanceof TextView && title.toString().equals(String.valueOf(((TextView) child).getText()))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Whether the screen's own bar is built in the bar's custom view: the bar then shows it.
     */
    public void updateActionBarState(boolean ready) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(ready);
        }
    }

    /** Shows the screen's own bar in the bar's custom view, as updateActionBarState does. */
    public void setCustomViewEnabled(boolean ready) {
        updateActionBarState(ready);
    }

    /** Shows the bar's changes: the title set meanwhile. */
    public void applyActionBarChanges() {
        refreshActionBar();
    }

    public void setActionBarReady(boolean ready) {
        updateActionBarState(ready);
    }

    /** Shows the screen's own bar in the bar's custom view, as updateActionBarState does. */
    public void setActionBarVisible(boolean visible) {
        updateActionBarState(visible);
    }

    /** Shows the screen's own bar (setActionBarVisible). */
    public void setActionBarShown(boolean shown) {
        setActionBarVisible(shown);
    }

    /** Whether the bar is not to be rebuilt now (isActionBarDisabled). */
    public boolean isActionBarCustomized() {
        return isActionBarDisabled();
    }

    public void setCustomActionBarApplied(boolean applied) {
        updateActionBarState(applied);
    }

    /**
     * Whether the screen's search row shows: the bar is then not rebuilt.
     */
    public boolean isActionBarDisabled() {
        return popupLayout != null && popupLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isSearchModeActive() {
        return isActionBarDisabled();
    }

    /** Whether the bar is not rebuilt now, as isActionBarDisabled tells. */
    public boolean isActionBarHidden() {
        return isActionBarDisabled();
    }

    public boolean isActionBarCustomizationDisabled() {
        return isActionBarDisabled();
    }

    /**
     * Closes what the screen shows over its content: the search row.
     */
    public void closePopup() {
        closePopups();
    }

    public void closePopups() {
        if (popupLayout != null) {
            popupLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The action bar's back icon: the screen closes, unless it goes elsewhere.
     */
    public void onBackIconClick() {
        onActionBarBackClick();
    }

    public void onActionBarBackClick() {
        finish();
    }

    public void updateActionBar() {
        titleView = actionBarTitleView;
        customViewContainer = actionBarCustomView;
        actionBarView = actionBarContainer;
        refreshActionBar();
    }

    public void refreshActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null && actionBarTitle != null) {
            bar.setTitle(actionBarTitle);
        }
    }

    public void setActionBarTitle(String title) {
        actionBarTitle = title;
    }

    public void setToolbarTitle(String title) {
        setActionBarTitle(title);
    }

    public void setCaption(String title) {
        setActionBarTitle(title);
    }

    public void setTitleText(String title) {
        setActionBarTitle(title);
    }

    /** Shows the title set meanwhile, as refreshActionBar does. */
    public void updateHeader() {
        refreshActionBar();
    }

    /** Shows or hides the view the screen shows while it loads (loadingView). */
    public void setProgressVisible(boolean visible) {
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the title set meanwhile (the screens' name for refreshActionBar); setupActionBar
     * calls it, so a screen may set its title here first.
     */
    public void setupViews() {
        refreshActionBar();
    }

    public void setHeaderTitle(String title) {
        setActionBarTitle(title);
    }

    public void refreshHeader() {
        refreshActionBar();
    }

    /**
     * The text selection of the screen's editor changed; screens with an editor react.
     */
    public void onSelectionChanged(int selection) {
    }

    public void closeScreen() {
        finish();
    }

    /**
     * The screen's name in logs and reports; the screens give it under the names they use.
     */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public String getScreenId() {
        return getScreenName();
    }

    public String getScreenTag() {
        return toDebugString();
    }

    public String toDebugString() {
        return getDebugInfo();
    }

    /** The screen's state for logs and reports (toDebugString). */
    public String describeState() {
        return toDebugString();
    }

    public String getDebugInfo() {
        return getDebugName();
    }

    public String getDebugName() {
        return getScreenId();
    }

    /** The screen's tag in the app's log. */
    public String getLogTag() {
        return getScreenName();
    }

    public String getActivityName() {
        return getScreenTag();
    }

    /**
     * The key of what the screen shows, e.g. "main:settings".
     */
    public String getScreenKey() {
        return getScreenName();
    }

    /** The name of the page the screen shows, in the usage log; the screen's key unless it says. */
    public String getPageName() {
        return getScreenKey();
    }

    public String getDefaultKey() {
        return getScreenKey();
    }

    public String getStateKey() {
        return getScreenKey();
    }

    public Point getScreenSize() {
        return getWindowSize();
    }

    /** The account's session the screen's requests are made in. */
    public String getSessionId() {
        return CurrentUser.getSessionId();
    }

    /** The content's width and height a popup menu keeps within (PopupMenu.show's contentWidth/contentHeight). */
    public int getTopInset() {
        return getContentWidth();
    }

    public int getBottomInset() {
        return getContentHeight();
    }

    public Point getDisplaySize() {
        return getWindowSize();
    }

    public Point getScreenPoint() {
        return getWindowSize();
    }

    /**
     * The screen's parameters: the saved state when it is restored, else its intent's extras.
     */
    public Bundle getIntentExtras(Bundle savedInstanceState) {
        return savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
    }

    /** The screen's parameters, as getIntentExtras gives them. */
    public Bundle getParams(Bundle savedInstanceState) {
        return getIntentExtras(savedInstanceState);
    }

    public Bundle getStateBundle(Bundle savedInstanceState) {
        return getIntentExtras(savedInstanceState);
    }

    public Bundle getSavedBundle(Bundle savedInstanceState) {
        return getIntentExtras(savedInstanceState);
    }

    public Bundle getStartBundle(Bundle savedInstanceState) {
        return getIntentExtras(savedInstanceState);
    }

    public Bundle resolveArguments(Bundle savedInstanceState) {
        return getIntentExtras(savedInstanceState);
    }

    public Bundle resolveExtras(Bundle savedInstanceState) {
        return getIntentExtras(savedInstanceState);
    }

    /** The key of the element the screen shows, null for a screen of no element. */
    public String getElementTag() {
        return null;
    }

    /** Whether the screen registers a new account rather than using one. */
    public boolean isRegistration() {
        return registerUserFlag;
    }

    /** Sends the app's log to the server with what the screen shows; true once it is on its way. */
    public boolean sendLog() {
        common.LogSender.sendReport(this, getScreenTag(), "журнала", false, null, null);
        return true;
    }

    /**
     * Screens with a pager show their page anew; called whenever the screen comes to the front.
     */
    public void reloadPage() {
    }

    /** Builds the pager's current page anew; the screens with a pager do it. */
    public void refreshPagerPage() {
        reloadPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        lastResumed = this;
        reloadPage();
        onActiveStateChanged(true);
    }

    /**
     * Whether the screen is in front now.
     */
    public boolean isInFront() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Whether a notification of new messages from the user, of a new post of the channel (a
     * message list), of a change of the element's information, of a new message of an element,
     * or of its marks in a folder is needed while this screen is in front: a screen that shows
     * it already says no. Yes by default.
     */
    public boolean canUpdateForMessages(int userId) {
        return needUserNotification(userId);
    }

    public boolean needUserNotification(int userId) {
        return true;
    }

    public boolean canUpdateForMessageList(int elementId, int categoryId) {
        return needForumNotification(elementId, categoryId);
    }

    public boolean needForumNotification(int elementId, int categoryId) {
        return true;
    }

    public boolean canUpdateForInfo(int elementId, int categoryId) {
        return true;
    }

    public boolean needMessageNotification(int elementId, int categoryId) {
        return true;
    }

    public boolean canUpdateForMarks(int elementId, int categoryId, int folderId) {
        return needMarksNotification(elementId, categoryId, folderId);
    }

    public boolean needMarksNotification(int elementId, int categoryId, int folderId) {
        return true;
    }

    /**
     * The screen's hooks for its pages, which screens with pages take: the current page's own
     * action (handleFragmentAction, performFragmentPrimaryAction; false when none ran), the
     * typing line of an element the page shows (getTypingAnimationRawData, getElementTitle;
     * null for none), the pages built anew (refreshPager, reloadPagerPages), the marks page's
     * new folder (reloadMarks, refreshMarks, onCreateFolderOption; "Создать папку пометок"),
     * the tab bar shown or hidden.
     */
    public boolean handleFragmentAction() {
        return performFragmentPrimaryAction();
    }

    public boolean performFragmentPrimaryAction() {
        return false;
    }

    public String getTypingAnimationRawData(Logger.ElementId element) {
        return getElementTitle(element);
    }

    public String getElementTitle(Logger.ElementId element) {
        return null;
    }

    public void refreshPager() {
        reloadPagerPages();
    }

    public void reloadPagerPages() {
    }

    public void reloadMarks() {
        refreshMarks();
    }

    public void refreshMarks() {
        onCreateFolderOption();
    }

    public void onCreateFolderOption() {
    }

    public void updateTabBarVisibility(boolean visible) {
    }

    /**
     * What the screen shows, for the global search and for links: the kind of search (0 for
     * everything, 3 marks), the link of what is shown ("" for none), the element chosen on it and
     * the element the search of groups starts from (null for none).
     */
    public int getGlobalSearchType() {
        return 0;
    }

    public String getCurrentObjectLink() {
        return "";
    }

    public ContactItem getSelectedElement() {
        return null;
    }

    public ContactItem getGroupSearchRootObjectForResults() {
        return null;
    }

    /**
     * The screen itself, as the host the actions on contacts report to.
     */
    public BaseActivity getActivityHost() {
        return this;
    }

    /**
     * The height of a tab bar on the screen: the action bar's, 48dp while it is not laid out.
     */
    public int getTabBarHeight() {
        ActionBar bar = getSupportActionBar();
        int height = bar != null ? bar.getHeight() : 0;
        return height > 0 ? height : Math.round(48 * getResources().getDisplayMetrics().density);
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A screen at least 600dp wide on its short side.
     */
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static BaseActivity getLastResumed() {
        return lastResumed;
    }

    /**
     * An option chosen from the screen's menu; the same as processOptionClick.
     */
    public boolean onOptionItem(int optionId) {
        return processOptionClick(optionId);
    }

    public int getContentWidth() {
        View content = findViewById(android.R.id.content);
        return content != null ? content.getWidth() : 0;
    }

    public int getContentHeight() {
        View content = findViewById(android.R.id.content);
        return content != null ? content.getHeight() : 0;
    }

    public static LayoutInflater getInflater(Context context) {
        return LayoutInflater.from(context);
    }

    public static LayoutInflater getLayoutInflater(Activity activity) {
        return getInflater(activity);
    }

    public static LayoutInflater createInflater(Context context) {
        return getInflater(context);
    }

    public static LayoutInflater inflaterFor(Context context) {
        return getInflater(context);
    }

    /** The inflater under the contacts tab's name for it. */
    public static LayoutInflater inflaterOf(Context context) {
        return getInflater(context);
    }

    /** The inflater under the folder dialogs' name for it. */
    public static LayoutInflater getLayoutInflater(BaseActivity activity) {
        return getInflater(activity);
    }

    /** A dialog of the screen has closed, under the folder dialogs' name for it. */
    public void onDialogDismissed() {
        clearDialogState();
    }

    /** Shows the app's loading picture in the view, e.g. a tab's preloader. */
    public static void initPreloader(ImageView view) {
        view.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_preloader"));
    }

    /** The window's size, where the screen's popup menus measure from. */
    public Point getPopupOrigin() {
        return getDisplaySize();
    }

    /** The content's width and height, which the screen's popup menus keep within. */
    public int getPopupWidth() {
        return getContentWidth();
    }

    public int getPopupHeight() {
        return getContentHeight();
    }

    /**
     * A dialog of the screen has closed: the keyboard it may have opened goes too.
     */
    public void clearDialogState() {
        hideKeyboard(this, getCurrentFocus());
    }

    /**
     * Dismisses the dialog if it shows; a failure (its window already gone) is logged.
     */
    public static void dismissDialogSafely(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.recordException(e);
            }
        }
    }

    public static void dismissSafely(Dialog dialog) {
        dismissDialogSafely(dialog);
    }

    public static void dismissDialog(Dialog dialog) {
        dismissDialogSafely(dialog);
    }

    /** Dismisses the dialog, under the names the contacts tab and the folder dialogs call it. */
    public static void closeDialog(Dialog dialog) {
        dismissDialogSafely(dialog);
    }

    public static void hideDialog(Dialog dialog) {
        dismissDialogSafely(dialog);
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        showKeyboard(activity, view);
    }

    public void hideSoftKeyboard(View view) {
        hideKeyboard(this, view);
    }

    /**
     * Starts the animation of the view's picture, when it has one of its own.
     */
    public static void startAlarmAnimation(View view) {
        startAnimation(view);
    }

    public static void animateAlarm(View view) {
        startAlarmAnimation(view);
    }

    public static void startRingAnimation(View view) {
        startAlarmAnimation(view);
    }

    public static void startPulse(View view) {
        startAnimation(view);
    }

    public static void startAnimation(View view) {
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() instanceof android.graphics.drawable.Animatable) {
            ((android.graphics.drawable.Animatable) ((android.widget.ImageView) view).getDrawable()).start();
        }
    }

    /**
     * Runs the code on the main thread after what is already waiting there, while the screen is
     * there.
     */
    public static void runLater(final Activity activity, final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAlive(activity)) {
                    runnable.run();
                }
            }
        });
    }

    public static void runOnUiSafely(Activity activity, Runnable runnable) {
        if (isAlive(activity)) {
            activity.runOnUiThread(runnable);
        }
    }

    /** Runs the code on the main thread after what waits there; for a screen, only while it is there. */
    public static void postToUi(final Object owner, final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!(owner instanceof Activity) || isAlive((Activity) owner)) {
                    runnable.run();
                }
            }
        });
    }

    /** Gives a preloader its turning picture (animation ViewAnimators.ROTATE_SLOW turns it while shown). */
    public static void initLoadingImage(android.widget.ImageView image) {
        if (image != null) {
            image.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_empty;vmg_preloader"));
        }
    }

    public static void runWhenReady(Activity activity, Runnable runnable) {
        runLater(activity, runnable);
    }

    public static void runWhenAttached(Activity activity, Runnable runnable) {
        runOnUiSafely(activity, runnable);
    }

    /** Runs the code on the main thread while the screen is there (runOnUiSafely). */
    public static void runOnUi(Activity activity, Runnable runnable) {
        runOnUiSafely(activity, runnable);
    }

    /** The height in pixels the list's rows take together, with the dividers between them. */
    public static int measureListHeight(android.widget.ListView listView) {
        android.widget.ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int width = View.MeasureSpec.makeMeasureSpec(Math.max(listView.getWidth(), 0), listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        return height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
    }

    /**
     * Runs the code on the main thread while the fragment is on its screen.
     */
    public static void runOnUi(Fragment fragment, Runnable runnable) {
        if (fragment.isAdded()) {
            runOnUiSafely(fragment.getActivity(), runnable);
        }
    }

    public static void runOnFragment(Fragment fragment, Runnable runnable) {
        runOnUi(fragment, runnable);
    }

    /** Runs the code on the main thread while the fragment is there, under the contacts tab's name. */
    public static void postToUi(Fragment fragment, Runnable runnable) {
        runOnUi(fragment, runnable);
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            view.requestFocus();
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Keeps a view an animation runs on under the animation's id, so releaseAnimations can
     * hand it back.
     */
    public static void registerAnimation(int animationId, View view, boolean registered, HashMap<Integer, HashSet<Object>> registeredObjects) {
        synchronized (registeredObjects) {
            HashSet<Object> views = registeredObjects.get(animationId);
            if (views == null) {
                views = new HashSet<>();
                registeredObjects.put(animationId, views);
            }
            if (registered) {
                views.add(view);
            } else {
                views.remove(view);
            }
        }
    }

    public static void releaseAnimations(HashMap<Integer, HashSet<Object>> registeredObjects, String context) {
        releaseObjects(registeredObjects, context);
    }

    public static void runOnUiThread(BaseActivity activity, Runnable runnable) {
        runOnUiSafely(activity, runnable);
    }

    /**
     * Starts the screen; a failure to start is logged, not thrown.
     */
    public static void startActivityWithTag(Activity activity, Intent intent, String tag) {
        Logger.debug("BA", String.format("%s start: %s", tag, intent));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.recordException(e);
        }
    }

    /**
     * Starts the screen a notification asks for; from outside a screen it starts in a new task.
     */
    public static void startFromNotification(Context context, Intent intent, String tag) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Logger.debug("BA", String.format("%s start: %s", tag, intent));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.recordException(e);
        }
    }

    /**
     * The feed of the element (its id and category) on its screen, at the first of its unread
     * important posts (their nums, or -1) when there are some; how it was asked for (loadOnTop,
     * countWord) goes to the log.
     */
    public static Intent createForumIntent(Context context, int id, int categoryId, boolean loadOnTop, String countWord, int firstImportant, int lastImportant) {
        Logger.debug("BA", String.format("feed %d:%d top=%b %s important %d..%d", categoryId, id, loadOnTop, countWord, firstImportant, lastImportant));
        String element = ContactItem.formatElementId(categoryId, id);
        boolean user = categoryId == ContactItem.CATEGORY_USER;
        Intent intent = new Intent(context, user ? OtherUserActivity.class : OneElementActivity.class)
                .putExtra("bundle_param_element", element)
                .putExtra(user ? "user_activity" : "one_element_start_fragment",
                        context.getString(user ? R.string.action_forum_with_user : R.string.action_element_forums));
        if (firstImportant > 0) {
            Cursor post = AppDataManager.getDatabase().rawQuery(Queries.Posts.SELECT_SER, new String[]{element, String.valueOf(firstImportant)});
            try {
                if (post.moveToFirst()) {
                    intent.putExtra("forum_msg_ser_id", post.getInt(0)).putExtra("forum_msg_num_id", firstImportant);
                }
            } finally {
                post.close();
            }
        }
        return intent;
    }

    public static void startActivityLogged(Activity activity, Intent intent, String tag) {
        startActivityWithTag(activity, intent, tag);
    }

    public static void startScreen(Activity activity, Intent intent, String tag) {
        startActivityWithTag(activity, intent, tag);
    }

    public static void startTrackedActivity(Activity activity, Intent intent, String tag) {
        startActivityWithTag(activity, intent, tag);
    }

    public static void startActivityForTag(Activity activity, Intent intent, String tag) {
        startActivityWithTag(activity, intent, tag);
    }

    public static void startActivitySafely(Activity activity, Intent intent, String tag) {
        startActivityWithTag(activity, intent, tag);
    }

    public static void startActivityWithLog(Activity activity, Intent intent, String tag) {
        startActivityWithTag(activity, intent, tag);
    }

    public static void launchIntent(Activity activity, Intent intent, String tag) {
        startActivitySafely(activity, intent, tag);
    }

    /** Starts the screen; a failure is logged (startActivityWithTag). */
    public static void startActivitySafe(Activity activity, Intent intent, String tag) {
        startActivityWithTag(activity, intent, tag);
    }

    /** Starts the screen for a result; a failure is logged (startActivityWithTag). */
    public static void startActivityForResultSafe(Activity activity, Intent intent, int requestCode, String tag) {
        startActivityWithTag(activity, intent, requestCode, tag);
    }

    /**
     * The element screen of a community (kept as an organization, category 1): page type 3 opens
     * its marks, else the tab named startFragment ("" its first); newTask starts it in a new task.
     */
    public static Intent createCommunityIntent(Context context, int communityId, int pageType, boolean newTask, String startFragment) {
        Intent intent = new Intent(context, OneElementActivity.class)
                .putExtra("bundle_param_element", ContactItem.formatElementId(ContactItem.CATEGORY_ORGANIZATION, communityId))
                .putExtra("one_element_start_fragment", pageType == 3 ? context.getString(R.string.action_element_marks) : startFragment);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Starts a screen from the fragment; a failure to start is logged, not thrown.
     */
    public static void startFromFragment(Fragment fragment, Intent intent, String tag) {
        Logger.debug("BA", String.format("%s start: %s", tag, intent));
        try {
            fragment.startActivity(intent);
        } catch (Exception e) {
            Logger.recordException(e);
        }
    }

    /** Starts a screen from the fragment, under the contacts tab's name for it. */
    public static void startActivityFromFragment(Fragment fragment, Intent intent, String tag) {
        startFromFragment(fragment, intent, tag);
    }

    /**
     * A name of a back stack entry: the tab's tag, marked when the page is shown over the tabs.
     */
    public static String makeBackStackName(String tag, boolean overlay) {
        return overlay ? tag + ":overlay" : tag;
    }

    /** The back stack entry's name, as makeBackStackName gives it. */
    public static String getBackStackName(String tag, boolean overlay) {
        return makeBackStackName(tag, overlay);
    }

    /**
     * Whether the screen may open the users it lists: it is there and an account is signed in.
     */
    public static boolean canModerate(BaseActivity activity) {
        return isAlive(activity) && LoginState.isActive();
    }

    /**
     * Opens a user's screen on the tab with the caption given, e.g. action_messages_with_user;
     * 0 opens it on its first tab.
     */
    private static void openUserScreen(Activity activity, int userId, int tabCaption) {
        Intent intent = new Intent(activity, OtherUserActivity.class)
                .putExtra("bundle_param_element", ContactItem.formatElementId(ContactItem.CATEGORY_USER, userId))
                .putExtra("user_activity", tabCaption != 0 ? activity.getString(tabCaption) : "");
        startActivityWithTag(activity, intent, "ba:user");
    }

    public static void showUserInfo(BaseActivity activity, ContactItem user) {
        openUserScreen(activity, user.getId(), R.string.action_other_user_info);
    }

    public static void openProfile(BaseActivity activity, ContactItem user) {
        showUserInfo(activity, user);
    }

    /**
     * Opens the element (its id and category) on its information tab.
     */
    public static void openElement(BaseActivity activity, int id, int categoryId) {
        activity.openContact(ElementFactory.createContactItem(id, categoryId),
                categoryId == ContactItem.CATEGORY_USER ? R.string.action_other_user_info : R.string.action_element_info);
    }

    public static void openElementCard(ContactItem element, BaseActivity activity) {
        openElement(activity, element.getId(), element.getCategoryId());
    }

    public static void openElement(BaseActivity activity, ContactItem element, boolean fromRoot) {
        openElementCard(element, activity);
    }

    /**
     * Opens the element's marks in the folder given (0 or below: outside the folders).
     */
    public static void openMessage(BaseActivity activity, ContactItem element, int folderId, boolean fromRoot) {
        boolean user = element.getCategoryId() == ContactItem.CATEGORY_USER;
        Intent intent = new Intent(activity, user ? OtherUserActivity.class : OneElementActivity.class)
                .putExtra("bundle_param_element", ContactItem.formatElementId(element.getCategoryId(), element.getId()))
                .putExtra(user ? "user_activity" : "one_element_start_fragment",
                        activity.getString(user ? R.string.action_marks_with_user : R.string.action_element_marks))
                .putExtra("marks_folder_id", folderId);
        startActivityWithTag(activity, intent, "ba:folder");
    }

    /**
     * Opens the element (its id and category) on its marks.
     */
    public static void openElementMarks(BaseActivity activity, int id, int categoryId) {
        activity.openMark(ElementFactory.createContactItem(id, categoryId), 3);
    }

    /**
     * Whether the element is the account's own department or organization, or one above them:
     * the folders of the account's own elements are open to it.
     */
    public static boolean isAccessibleFolder(int id, int categoryId) {
        UserProfile own = CurrentUser.getProfile();
        ContactItem element = own != null ? own.group : null;
        // Up the parents, a few levels at most: a department, its organization, its holding.
        for (int level = 0; element != null && level < 8; level++) {
            if (element.getId() == id && element.getCategoryId() == categoryId) {
                return true;
            }
            Logger.ElementId parent = ContactItem.parseElementId(element.getString("parent", ""));
            element = parent.id >= 0 ? ElementFactory.createContactItem(parent.id, parent.catNum) : null;
        }
        return false;
    }

    /**
     * Whether the element has files the account may open: the file share is there and the
     * element is one of the account's own.
     */
    public static boolean hasPublicFiles(int id, int categoryId) {
        return ShareLinks.isAvailable() && isAccessibleFolder(id, categoryId);
    }

    /**
     * Opens a group's element (an organization, a department) on its information, its channel
     * (its feed tab) or its marks.
     */
    public static void showGroupInfo(BaseActivity activity, ContactItem element) {
        openElement(activity, element.getId(), element.getCategoryId());
    }

    public static void showGroupChannel(BaseActivity activity, ContactItem element) {
        openForum(activity, element);
    }

    public static void showGroupMarks(BaseActivity activity, ContactItem element, boolean tryOpenReminder) {
        openElementMarks(activity, element.getId(), element.getCategoryId());
    }

    /**
     * Opens files about the element, by mode: 1 an element's files (its files tab), 2 the files
     * shared with a user (the user screen's tab), 3 a user's folder and 7 the account's own
     * folder on the share (the files screen). folder (null for none) is a folder under the
     * user's to open instead; tag names the opening in the log (null: "ba:files").
     */
    public static void showFiles(BaseActivity activity, ContactItem element, int mode, String folder, String tag) {
        if (mode == 1 || mode == 2) {
            activity.openContact(element, mode == 1 ? R.string.action_element_public_files : R.string.action_public_files_with_user);
            return;
        }
        String start = mode == 7 ? ShareLinks.getOwnFolder() : ShareLinks.getRootFolder() + "/" + element.getId() + "/";
        startActivityWithTag(activity, new Intent(activity, WebDavPublicFilesActivity.class)
                .putExtra("WEBDAV_PUBLIC_FILES_START_URL", folder != null ? start + folder : start)
                .putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0), tag != null ? tag : "ba:files");
    }

    public static void openMessages(BaseActivity activity, int userId) {
        openUserScreen(activity, userId, R.string.action_messages_with_user);
    }

    public static void openForum(BaseActivity activity, UserProfile user) {
        openUserScreen(activity, user.getId(), R.string.action_forum_with_user);
    }

    /** Opens the element's (a user's or another's) feed. */
    public static void openForum(BaseActivity activity, ContactItem element) {
        activity.openContact(element, element.getCategoryId() == ContactItem.CATEGORY_USER ? R.string.action_forum_with_user : R.string.action_element_forums);
    }

    /** Opens a service's application, its web address ("domain"), on the app's web screen. */
    public static void openApplication(ContactItem service, BaseActivity activity) {
        String domain = service.getDomain();
        startActivityWithTag(activity, new Intent(activity, WebAppUrlActivity.class)
                .putExtra("web_app_title_param", app.animation.DescriptionBuilder.getDisplayName(service))
                .putExtra("web_app_start_url_param", domain.contains("://") ? domain : "https://" + domain)
                .putExtra("web_app_element_ids_param", ContactItem.formatElementId(service.getCategoryId(), service.getId())), "ba:application");
    }

    /** Opens the element's marks (from the main menu or from a list). */
    public static void openMarks(BaseActivity activity, ContactItem element, boolean fromRootMenu) {
        activity.openMark(element, 3);
    }

    /** Opens the element on its information tab. */
    public static void openInfo(BaseActivity activity, ContactItem element) {
        openElement(activity, element.getId(), element.getCategoryId());
    }

    /** Opens the element (its category and id) on its information tab; the callers give the category first. */
    public static void openElementInfo(BaseActivity activity, int categoryId, int id) {
        openElement(activity, id, categoryId);
    }

    /** Whether the files of the department, else of the organization, are open to the account (-1: none). */
    public static boolean canOpenFiles(int departmentId, int organizationId) {
        return departmentId >= 0 ? hasPublicFiles(departmentId, ContactItem.CATEGORY_DEPARTMENT)
                : organizationId >= 0 && hasPublicFiles(organizationId, ContactItem.CATEGORY_ORGANIZATION);
    }

    /** Opens the files of the element's department, else of its organization, on that element's files tab. */
    public static void openFiles(BaseActivity activity, ContactItem element, int mode, String folder, String name) {
        int departmentId = element.getDepartmentId();
        ContactItem owner = departmentId >= 0 ? ElementFactory.createContactItem(departmentId, ContactItem.CATEGORY_DEPARTMENT)
                : ElementFactory.createContactItem(element.getOrganizationId(), ContactItem.CATEGORY_ORGANIZATION);
        activity.openContact(owner, R.string.action_element_public_files);
    }

    public static void showMarks(BaseActivity activity, UserProfile user, boolean tryOpenReminder) {
        openUserScreen(activity, user.getId(), R.string.action_marks_with_user);
    }

    /**
     * Opens the element as a page of the type given asks (3: its marks; other types its first
     * tab).
     */
    public void openObject(ContactItem item, int pageType) {
        openContact(item, pageType != 3 ? 0
                : item.getCategoryId() == ContactItem.CATEGORY_USER ? R.string.action_marks_with_user : R.string.action_element_marks);
    }

    /**
     * Opens the element on the tab with the caption given (0: its first tab): a user's screen,
     * or an element's.
     */
    public void openContact(ContactItem item, int tabCaption) {
        if (item.getCategoryId() == ContactItem.CATEGORY_NOTE) {
            // A note opens on its own screen, unless this screen already shows it.
            if (!OneNoteActivity.formatNoteKey(item.getId()).equals(getStateKey())) {
                startActivityWithTag(this, new Intent(this, OneNoteActivity.class).putExtra("note_id", item.getId()), "ba:note");
            }
            return;
        }
        if (item.getCategoryId() == ContactItem.CATEGORY_USER) {
            openUserScreen(this, item.getId(), tabCaption);
            return;
        }
        Intent intent = new Intent(this, OneElementActivity.class)
                .putExtra("bundle_param_element", ContactItem.formatElementId(item.getCategoryId(), item.getId()))
                .putExtra("one_element_start_fragment", tabCaption != 0 ? getString(tabCaption) : "");
        startActivityWithTag(this, intent, "ba:element");
    }

    /**
     * Opens a mark's element on its marks.
     */
    public void openMark(ContactItem item, int pageType) {
        openContact(item, item.getCategoryId() == ContactItem.CATEGORY_USER ? R.string.action_marks_with_user : R.string.action_element_marks);
    }

    /**
     * The kind of page the screen is (3: the marks), for what it opens.
     */
    public int getPageType() {
        return 0;
    }

    /**
     * The screen's search row was shown or hidden; screens with one follow it.
     */
    public void onSearchVisibilityChanged(boolean visible) {
    }

    /**
     * Opens a section of the account's pages; section 2 is the notifications screen.
     */
    public static void openSection(Activity activity, int userId, int section) {
        if (section == 2) {
            startActivityWithTag(activity, new Intent(activity, TalvovanNotificationsActivity.class), "ba:section");
        }
    }

    /**
     * Adds the ids of the screen's action-bar options, in the order they are shown; the screens
     * add them as fillOptionIds or fillActionBarOptions.
     */
    public void fillOptionIds(ArrayList<Integer> optionIds) {
        fillActionBarOptions(optionIds);
    }

    public void fillActionBarOptions(ArrayList<Integer> optionIds) {
        addOptionIds(optionIds);
    }

    public void addOptionIds(ArrayList<Integer> optionIds) {
    }

    /**
     * An option of the action bar's menu as it is drawn:
     * <ul>
     * <li>id, and firstInGroup: the first visible option of a group (a divider comes before
     * the group; an option of no group, as by default, is false);</li>
     * <li>hasBefore and hasAfter: visible options of its group come before and after it;</li>
     * <li>icon: a drawable's name ("vmg_menu_tick" ticks the option), null for none;</li>
     * <li>submenu: the options it opens when hasSubmenu (null for none); disabled: shown but not
     * to be chosen; inSubmenu: it is drawn in a submenu.</li>
     * </ul>
     */
    public static class MenuOption {
        public static final String TICK = "vmg_menu_tick";
        public final int id;
        public final boolean firstInGroup;
        public final boolean hasBefore;
        public final boolean hasAfter;
        public final String icon;
        public final ArrayList<? extends MenuOption> submenu;
        public final boolean disabled;
        public final boolean inSubmenu;
        public final boolean hasSubmenu;

        public MenuOption(int id, boolean firstInGroup, boolean hasBefore, boolean hasAfter, String icon, ArrayList<? extends MenuOption> submenu,
                          boolean disabled, boolean inSubmenu, boolean hasSubmenu) {
            this.id = id;
            this.firstInGroup = firstInGroup;
            this.hasBefore = hasBefore;
            this.hasAfter = hasAfter;
            this.icon = icon;
            this.submenu = submenu;
            this.disabled = disabled;
            this.inSubmenu = inSubmenu;
            this.hasSubmenu = hasSubmenu;
        }

        public MenuOption(int id, boolean firstInGroup, boolean hasBefore, boolean hasAfter, String icon, ArrayList<? extends MenuOption> submenu,
                          boolean disabled, boolean inSubmenu) {
            this(id, firstInGroup, hasBefore, hasAfter, icon, submenu, disabled, inSubmenu, submenu != null);
        }
    }

    public MenuOption createMenuOption(int id, boolean firstInGroup, boolean hasBefore, boolean hasAfter, String icon,
                                       ArrayList<? extends MenuOption> submenu, boolean disabled, boolean inSubmenu, boolean hasSubmenu) {
        return new MenuOption(id, firstInGroup, hasBefore, hasAfter, icon, submenu, disabled, inSubmenu, hasSubmenu);
    }

    /**
     * A menu option under the name the web screens use; createOption takes, after the
     * MenuOption's first six, whether it is ticked, inSubmenu, hasSubmenu and whether it is enabled.
     */
    public static class OptionItem extends MenuOption {
        public OptionItem(int id, boolean firstInGroup, boolean hasBefore, boolean hasAfter, String icon, ArrayList<? extends MenuOption> submenu,
                          boolean disabled, boolean inSubmenu, boolean hasSubmenu) {
            super(id, firstInGroup, hasBefore, hasAfter, icon, submenu, disabled, inSubmenu, hasSubmenu);
        }
    }

    @SuppressWarnings("unchecked")
    public OptionItem createOption(int id, boolean firstInGroup, boolean hasBefore, boolean hasAfter, Object icon, Object submenu,
                                   boolean ticked, boolean inSubmenu, boolean hasSubmenu, boolean enabled) {
        return new OptionItem(id, firstInGroup, hasBefore, hasAfter, ticked ? MenuOption.TICK : (String) icon,
                (ArrayList<? extends MenuOption>) submenu, !enabled, inSubmenu, hasSubmenu);
    }

    public MenuOption makeOptionDescriptor(int id, boolean firstInGroup, boolean hasBefore, boolean hasAfter, String icon,
                                           ArrayList<? extends MenuOption> submenu, boolean disabled, boolean inSubmenu, boolean hasSubmenu) {
        return createMenuOption(id, firstInGroup, hasBefore, hasAfter, icon, submenu, disabled, inSubmenu, hasSubmenu);
    }

    /**
     * How the option is drawn, null to leave it out; the screens give it as getMenuOption or
     * getOptionDescriptor. By default a visible option is drawn plain, in no group.
     */
    public MenuOption getMenuOption(int optionId) {
        return getOptionDescriptor(optionId);
    }

    public MenuOption getOptionDescriptor(int optionId) {
        return createOptionItem(optionId);
    }

    /**
     * The option as drawn when visible (null when not), with visible options of its group before
     * and after it (it is the group's first when none come before) and its icon.
     */
    public OptionItem buildOptionItem(int optionId, boolean visible, boolean hasBefore, boolean hasAfter, String icon) {
        return visible ? createOption(optionId, !hasBefore, hasBefore, hasAfter, icon, null, false, false, false, true) : null;
    }

    public OptionItem createOptionItem(int optionId) {
        return isOptionVisible(optionId) ? createOption(optionId, false, false, false, null, null, false, false, false, true) : null;
    }

    public String getOptionCaptionById(int optionId) {
        return optionId == OPTION_GLOBAL_SEARCH ? getString(R.string.option_global_search) : null;
    }

    public boolean isOptionVisible(int optionId) {
        // The base's one option shows on the screens that list it.
        return optionId == OPTION_GLOBAL_SEARCH;
    }

    /**
     * Runs the option; false when the screen has no such option.
     */
    public boolean processOptionClick(int optionId) {
        if (optionId != OPTION_GLOBAL_SEARCH) {
            return false;
        }
        startActivityWithTag(this, new Intent(this, GlobalSearchActivity.class).putExtra("global_search_type", getGlobalSearchType())
                .putExtra("GLOBAL_SEARCH_DEFAULT_ELEMENT", BundleUtils.getStringExtra(getIntent(), "bundle_param_element", "")), "ba:search");
        return true;
    }

    /**
     * The action bar's menu: each visible option with a caption as getMenuOption draws it, with
     * its tick or icon and its submenu; the groups of options apart.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ArrayList<Integer> optionIds = new ArrayList<>();
        fillOptionIds(optionIds);
        int group = Menu.NONE;
        for (int optionId : optionIds) {
            String caption = getOptionCaptionById(optionId);
            MenuOption option = caption != null && isOptionVisible(optionId) ? getMenuOption(optionId) : null;
            if (option == null) {
                continue;
            }
            if (option.firstInGroup) {
                group++;
            }
            if (option.hasSubmenu && option.submenu != null) {
                SubMenu submenu = menu.addSubMenu(group, optionId, Menu.NONE, caption);
                drawOption(submenu.getItem(), option);
                for (MenuOption child : option.submenu) {
                    String childCaption = getOptionCaptionById(child.id);
                    if (childCaption != null && isOptionVisible(child.id)) {
                        drawOption(submenu.add(Menu.NONE, child.id, Menu.NONE, childCaption), child);
                    }
                }
            } else {
                drawOption(menu.add(group, optionId, Menu.NONE, caption), option);
            }
        }
        menu.setGroupDividerEnabled(group > Menu.NONE);
        return super.onCreateOptionsMenu(menu) || menu.size() > 0;
    }

    private static void drawOption(MenuItem item, MenuOption option) {
        item.setEnabled(!option.disabled);
        if (MenuOption.TICK.equals(option.icon)) {
            item.setCheckable(true).setChecked(true);
        } else if (option.icon != null) {
            item.setIcon(ResourceUtils.getDrawableByName("@drawable;" + option.icon));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackIconClick();
            return true;
        }
        return processOptionClick(item.getItemId()) || super.onOptionsItemSelected(item);
    }
}
