package app.torvenor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.adapters.ElementMenuItems;
import app.adapters.FileTarget;
import app.adapters.TextBadgeHolder;

import app.animation.AddToContactsDialog;
import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import app.animation.DescriptionBuilder;
import app.animation.MainThreadRunner;
import app.animation.MoveFromContactsDialog;
import app.animation.PreferencesUtils;
import app.animation.ResourceUtils;
import app.animation.ShareLinks;
import app.animation.SubscriptionHelper;
import app.animation.SuggestionBinder;
import app.animation.TabKeys;
import app.animation.TimerUtils;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;

import contacts.ContactItem;
import elements.ElementFactory;
import logging.Logger;

import app.contacts.ElementUtils;
import app.contacts.GroupActions;
import app.contacts.UserProfile;

import app.forum.ChannelSettings;
import app.forum.FeedToggles;
import app.forums.ForumCounters;
import app.models.ForumFlags;

import app.messages.BaseFragment;
import app.messages.ChannelFragmentUtils;
import app.messages.ElementInfoFragment;
import app.messages.ForumFragment;
import app.messages.MessagesFragment;
import app.messages.OneElementMarksFragment;
import app.messages.OneElementMessagesFragment;
import app.messages.OtherUserInfoFragment;
import app.messages.OtherUserMarksFragment;
import app.messages.OtherUserMessagesFragment;
import app.messages.OtherUserPublicFilesFragment;

import app.settings.AccountSettings;
import app.tabs.TabIndicatorFactory;
import app.user.ElementStore;
import app.user.ServiceEvents;
import core.CurrentUser;
import util.StringUtils;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.DialogActivity;
import ru.talvovan.app_288000005791.OneElementActivity;
import ru.talvovan.app_288000005791.OtherUserActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.AppUtils;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Контроллер вкладок экрана элемента или другого пользователя: ViewPager2 с TabLayout, собственная панель вкладок или TabHost.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class ElementTabController implements View.OnClickListener {
    // Log tag for every Logger.warn and Logger.debug call in this class; Logger.error takes only
    // the exception.
    private static final String TAG = "OERC";

    // Supplies the FragmentManager for the TabHost set-up. The defaults chain
    // provideFragmentManager to getFragmentManager to get, and get returns null, so an
    // implementation may override any one level. The controller's own getFragmentManager asks it
    // only while its cached manager is still null.
    public interface FragmentManagerProvider {
        default FragmentManager provideFragmentManager() {
            return getFragmentManager();
        }

        default FragmentManager getFragmentManager() {
            return get();
        }

        default FragmentManager get() {
            return null;
        }
    }

    // Yes/no check for the set-ups without a pager. The controller calls only
    // provideFragmentManager, whose default chain runs through isAvailable to check, and check
    // answers false. Overriding any level therefore works, and overriding none reads as "not the
    // current page".
    public interface AvailabilityCheck {
        default boolean provideFragmentManager() {
            return isAvailable();
        }

        default boolean isAvailable() {
            return check();
        }

        default boolean check() {
            return false;
        }
    }

    // Per-action check used by isActionAvailable for the page-switching codes; the menu action
    // code is passed as the value. Its defaults end at isTabEnabled returning true, so an instance
    // that overrides nothing enables every such action, while a null checker disables them all.
    public interface TabEnabledCheck {
        default boolean isEnabled(final int value) {
            return isTabEnabled(value);
        }

        default boolean isTabEnabled(int value) {
            return true;
        }
    }

    // Overrides the screen width that updateTabWidths fits the tabs into. Its default chain ends
    // at 0, so a provider that overrides nothing yields width 0 instead of falling back to the
    // activity's screen size.
    public interface WidthProvider {
        default int provideFragmentManager() {
            return getWidth();
        }

        default int getWidth() {
            return 0;
        }
    }

    private BaseActivity activity;
    private ContactItem element;
    private TabHost tabHost;
    private String tagSuffix;
    private int pagerContainerId;
    // Per-page argument builders keyed by integer, handed unchanged to the FileTarget adapter when
    // the pager is first created.
    private HashMap<Integer, FileTarget.FileTargetBuilder> tabArgsMap;
    // Serialized page-history stack. It is parsed once, when the pager is first built, and
    // restoreState can replace it before that.
    private String savedHistory;
    private int maxLivePages;

    // Whether the element has a feed page. It starts from the constructor flag, is recomputed from
    // element.hasFeed() on every refreshAll, and gates the feed tab id in createTabArgs,
    // launchFragment and isFeedActive.
    private boolean feedEnabled;
    // Whether a public-files page exists. It is set only by the constructor and is checked before
    // any files tab is built, launched or given an icon.
    private boolean publicFilesEnabled;

    private FragmentManagerProvider fragmentManagerProvider;
    private WidthProvider widthProvider;
    // These checks decide "is this page current" only when pages are not in the pager; in pager
    // mode the selected tab id decides instead.
    private AvailabilityCheck feedAvailability;
    private TabEnabledCheck tabEnabledCheck;
    private AvailabilityCheck publicFilesAvailability;
    private AvailabilityCheck marksAvailability;
    private AvailabilityCheck infoAvailability;
    private AvailabilityCheck messagesAvailability;

    // Gate for refreshAll, so tab and header redraws happen only between setActive(true) and
    // setActive(false).
    private boolean active;
    // Opaque identifier passed to ViewAnimators.updateTarget for the tab badges, and to
    // updateHeader by refreshAll.
    private Object viewState;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    // Created by the first setupPager call and kept afterwards. While it is null, pager-mode
    // launches return without doing anything and getFragment falls back to the fragment manager.
    private FileTarget pagerAdapter;
    // Stack of pager positions the user has left, newest on top; onBackPressed pops it and
    // saveState serializes it.
    private Stack<Integer> pageHistory;
    // Когда true, при смене страницы предыдущая попадает в историю
    private boolean skipHistoryPush;
    // Pager position last reported by onPageSelected, -1 before the first report. It is the value
    // pushed onto the history when the next page is selected.
    private int currentTabIndex = -1;
    // Every tab id shown in the strip, in strip order, so strip index i belongs to tabIds.get(i).
    private ArrayList<String> tabIds;
    // Ids of the pages the pager actually holds, in page order, so pager position n shows
    // activeTabIds.get(n). The list can be shorter than tabIds, and then a strip index and a pager
    // position for the same id differ. For that reason clicks and lookups go through ids rather
    // than strip indexes.
    private ArrayList<String> activeTabIds;
    private boolean usePager = true;

    private LinearLayout headerLayout;
    private ImageView avatarView;
    private ImageView alarmView;
    private ImageView muteView;
    private ImageView verifiedView;
    private ImageView callView;
    private LinearLayout titleBar;
    private LinearLayout statusBar;
    private LinearLayout actionBar;
    private TextView titleView;
    private TextView statusView;

    // Filled lazily by getFragmentManager and by launchFragment; once it is non-null the provider
    // is not asked again.
    FragmentManager fragmentManager = null;

    private boolean useTabsController = true;
    private LinearLayout tabContainer = null;
    private HorizontalScrollView scrollContainer = null;
    private TabBar tabsController;
    private LinearLayout moreLayout = null;
    private TextView createButton = null;
    private View.OnClickListener clickListener;
    // Titles of the TabBar or TabHost tabs in the order they were added. A title's position here
    // is its tab view's index, and findTabName matches fragment tags against these titles.
    private ArrayList<String> tabNames = new ArrayList<>();
    // Set by selectTab just before it changes the TabHost tab. The change listener then consumes
    // the flag instead of launching the same fragment a second time.
    private boolean ignoreTabChange = false;
    // Set after the first updateCreateButton call, so the create button's styling and click
    // listeners are applied only once.
    private boolean menuInitialized = false;

    private LinearLayout searchBar;
    private EditText searchInput;
    private LinearLayout searchBarContainer;

    // Badge bindings handed to ViewAnimators. Each refresh points them at the current tab views,
    // so they follow tab rebuilds.
    private TextBadgeHolder messagesTabInfo = null;
    private RelativeLayout messagesTabLayout = null;
    private TextView messagesCountText = null;
    private TextBadgeHolder forumsTabInfo = null;
    private RelativeLayout forumsTabLayout = null;
    private TextView forumsCountText = null;

    // Scope popup of the public-files tab. Its dismiss listener clears this field, and a new popup
    // dismisses any old one first.
    private PopupWindow popupWindow = null;
    // Files scope last chosen, -1 until one is chosen; later files launches that carry no mode of
    // their own reuse it.
    private int publicFilesMode = -1;
    // Element whose files were last opened; it is the default target together with
    // publicFilesMode.
    private ContactItem publicFilesElement = null;
    // Timer task that posts the status-refresh message. It is created by the first enabling
    // scheduleRefresh call and dropped when refresh is disabled.
    Runnable refreshRunnable = null;
    boolean refreshAllowed = true;
    // True from scheduling until the task runs or refresh is disabled.
    boolean refreshPending = false;
    // Seconds value of the pending schedule, compared with the next request so the same schedule
    // is not set twice.
    int refreshIndex = 0;

    public ElementTabController(BaseActivity activity, TabHost tabHost, ContactItem element, String tagSuffix,
                                int pagerContainerId, LinearLayout tabContainer, HorizontalScrollView scrollContainer,
                                LinearLayout moreLayout, TextView createButton, View.OnClickListener clickListener,
                                FragmentManagerProvider fragmentManagerProvider, WidthProvider widthProvider,
                                AvailabilityCheck feedAvailability, TabEnabledCheck tabEnabledCheck,
                                AvailabilityCheck publicFilesAvailability, AvailabilityCheck messagesAvailability,
                                AvailabilityCheck marksAvailability, AvailabilityCheck infoAvailability,
                                Object viewState, ViewPager2 pager, TabLayout tabLayout, int maxLivePages,
                                HashMap<Integer, FileTarget.FileTargetBuilder> tabArgs, ArrayList<String> tabIds,
                                ArrayList<String> activeTabIds, String historyPref, boolean publicFilesProvided,
                                boolean forumSubscribed, LinearLayout searchBar, EditText searchInput, LinearLayout searchBarContainer) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.element = element;
        this.tagSuffix = tagSuffix;
        this.pagerContainerId = pagerContainerId;
        this.tabContainer = tabContainer;
        this.scrollContainer = scrollContainer;
        this.moreLayout = moreLayout;
        this.createButton = createButton;
        this.clickListener = clickListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = widthProvider;
        this.feedAvailability = feedAvailability;
        this.tabEnabledCheck = tabEnabledCheck;
        this.publicFilesAvailability = publicFilesAvailability;
        this.messagesAvailability = messagesAvailability;
        this.marksAvailability = marksAvailability;
        this.infoAvailability = infoAvailability;
        // Starts inactive, so refreshAll does nothing until setActive(true) is called.
        this.active = false;
        this.viewState = viewState;
        this.viewPager = pager;
        this.tabLayout = tabLayout;
        this.maxLivePages = maxLivePages;
        this.tabArgsMap = tabArgs;
        this.tabIds = tabIds;
        this.activeTabIds = activeTabIds;
        this.savedHistory = historyPref;
        this.publicFilesEnabled = publicFilesProvided;
        this.feedEnabled = forumSubscribed;
        this.searchBar = searchBar;
        this.searchInput = searchInput;
        this.searchBarContainer = searchBarContainer;
    }

    // True only for a non-null item whose getType() is 2. Elsewhere the class casts element to
    // UserProfile either after this test or after the instanceof test in hasUserElement.
    public static boolean isUserEntry(ContactItem target) {
        if (target == null) return false;
        return target.getType() == 2;
    }

    // Status text plus the seconds value that updateHeader passes to scheduleRefresh. A user whose
    // privacy hides the status shows an empty one to an unauthorized viewer. Non-users show their
    // full description with 0 seconds.
    public static UserProfile.StatusInfo getElementInfo(ContactItem target) {
        if (target == null) return new UserProfile.StatusInfo("", 0);
        if (isUserEntry(target)) {
            UserProfile user = (UserProfile) target;
            boolean visible;
            // A null privacy object counts as visible; only an explicit non-visible setting can
            // hide the status.
            if (user.privacy != null && !user.privacy.isVisible()) {
                visible = false;
            } else {
                visible = true;
            }
            // A hidden status is blanked only for an unauthorized viewer; an authorized viewer
            // still gets user.getStatus().
            if (!visible && !CurrentUser.isAuthorized()) {
                return new UserProfile.StatusInfo("", 0);
            }
            return user.getStatus();
        }
        return new UserProfile.StatusInfo(DescriptionBuilder.getFullDescription(target), 0);
    }

    // Users show their own title and other elements the short name from DescriptionBuilder. A null
    // element gives an empty string, never null.
    public static String getElementTitle(ContactItem target) {
        if (target == null) return "";
        String title;
        if (isUserEntry(target)) {
            title = target.getTitle();
        } else {
            title = DescriptionBuilder.getShortName(target);
        }
        return title;
    }

    // Any WidthProvider that is set wins, even when it reports 0; only without one is the
    // activity's screen width used.
    private int getScreenWidth() {
        if (widthProvider != null) {
            return widthProvider.provideFragmentManager();
        }
        return this.activity.getScreenSize().x;
    }

    // Returns (now, fire time) in epoch seconds. The fire time is one second after the next moment
    // whose second-of-minute equals refreshDelta mod 60. Example: now 1000 gives 1000 mod 60 = 40,
    // and a delta of 90 gives target 30, which is not above 40, so wait = 30 - 40 + 60 = 50 and
    // the point is (1000, 1051). When the two remainders are equal the wait is a full 60. A delta
    // of 0 or less fires one second from now.
    private Point computeRefreshPoint(final int refreshDelta) {
        int nowSec = (int) (System.currentTimeMillis() / 1000);
        int step = refreshDelta;
        if (step <= 0) {
            return new Point(nowSec, nowSec + 1);
        }
        int currentMod = nowSec % 60;
        int targetMod = step % 60;
        // Adding 60 keeps the wait positive when the target second is already past, or is the
        // current second, in this minute.
        int wait = targetMod > currentMod ? targetMod - currentMod : (targetMod - currentMod) + 60;
        return new Point(nowSec, nowSec + 1 + wait);
    }

    // Makes one entry for the public-files scope popup, or null when that scope does not apply.
    // Type 0 is files shared with the shown user, 1 is that user's files, 2 the user's department,
    // 3 the viewer's department, 4 the root element and 5 the viewer's own files. Types 0 to 2
    // need a profile that is not the viewer. The entry carries the element whose files it opens,
    // and only type 0 gets the shared-files icon.
    public static ElementMenuItems.Entry buildPublicFileItem(final int type, UserProfile profile) {
        String title = "";
        int listType = 0;
        ContactItem element = profile;
        if (type == 0) {
            if (profile != null && profile.getId() != CurrentUser.getUserId()) {
                String description = getElementTitle(profile);
                title = String.format("Общие файлы с \"%s\"", description);
                listType = 1;
            } else {
                element = null;
            }
        } else if (type == 1) {
            if (profile != null && profile.getId() != CurrentUser.getUserId()) {
                String description = getElementTitle(profile);
                title = String.format("Файлы \"%s\"", description);
            } else {
                element = null;
            }
        } else if (type == 2) {
            // The assignment inside the condition makes the user's department the entry's element;
            // if the access check fails, the else branch resets it to null.
            if (profile != null && profile.getId() != CurrentUser.getUserId()
                    && (element = profile.group) != null
                    && BaseActivity.isAccessibleFolder(element.getId(), element.getType())) {
                title = String.format("Файлы отдела \"%s\"", element.getTitle());
            } else {
                element = null;
            }
        } else if (type == 3) {
            UserProfile own = CurrentUser.getProfile();
            if (own != null && (element = own.group) != null
                    && BaseActivity.isAccessibleFolder(element.getId(), element.getType())) {
                title = String.format("Файлы отдела \"%s\"", element.getTitle());
            } else {
                element = null;
            }
        } else if (type == 4) {
            element = ElementUtils.getRootElement();
            if (element != null) {
                String label;
                // Accounts that are neither business nor community call the root an organization;
                // the others call it a community.
                if (!AccountSettings.isBusinessAccount() && !AccountSettings.isCommunityAccount()) {
                    label = "организации";
                } else {
                    label = "сообщества";
                }
                title = String.format("Файлы %s \"%s\"", label, element.getTitle());
            }
        } else if (type == 5) {
            element = CurrentUser.getProfile();
            if (element != null) {
                title = "Мои файлы";
            }
        } else {
            element = null;
        }
        // Every branch that rejects its scope leaves the title empty, so this single test drops
        // them all.
        if (title.length() == 0) return null;
        String iconName = listType != 0 ? "$user_image;@drawable;vmg_empty_scale=2f;vmg_public_files_common_icon_yellow" : "$user_image;@drawable;vmg_empty_scale=2f;vmg_public_files_icon_yellow";
        ElementMenuItems.Entry menuItem = new ElementMenuItems.Entry(title, type, false, iconName);
        menuItem.element = element;
        return menuItem;
    }

    // Builds the layered icon description for the marks tab: a base layer, a checkmark, a star
    // whose enabled variant marks a favorite, an optional clock, and a flag. openCount decides the
    // clock: -1 gives 'vmg_clock_empty', 0 gives 'vmg_clock_color', and any positive count adds no
    // clock. Floats go through %s, which uses Float.toString, so the numbers keep a dot in every
    // locale; %% writes a literal percent sign.
    public static String buildTabIcon(boolean isFavorite, int openCount, int color) {
        StringBuilder composition = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.64F, 1.0F));
        float scaleX = 1.55F;
        float scaleY = 0.9919999F;
        composition.append(";").append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", scaleX, scaleY));
        composition.append(";").append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%", String.format("vmg_marks_favorite_star%s", isFavorite ? "_enabled" : ""), 3.2F, 2.048F));
        boolean showCounter = openCount >= 0;
        boolean showCheckmark = openCount <= 0;
        if (showCheckmark) {
            String checkIcon = showCounter ? "vmg_clock_color" : "vmg_clock_empty";
            composition.append(";").append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", checkIcon, 3.0F, 1.92F));
        }
        // A positive color id selects a flag name through FormatUtils; 0 or below uses the default
        // tab flag.
        String flagIcon = color > 0 ? FormatUtils.getFlagName(color, false) : "vmg_tabs_flag";
        composition.append(";").append("@drawable;" + flagIcon + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4.0F, 2.56F));
        return composition.toString();
    }

    // Fills the app-bar icons for one element and returns the size the avatar slot ends up with.
    // Each axis of the result is the larger of the passed base size and the avatar's measured
    // size: base 40x40 with an avatar measuring 48x36 gives (48, 40). That size is applied to the
    // avatar, verified and call icons only when neither side is 0. The alarm and typing indicators
    // are driven through ViewAnimators with ids 111 and 222 under the given identifier.
    public static Point bindAppBar(ContactItem target, ImageView loadingIndicator, ImageView avatarDisplay, ImageView verifiedIcon, ImageView callIcon, ImageView muteIcon, int baseWidth, int baseHeight, Object identifier)  {
        boolean isUser = isUserEntry(target);
        // Only users can be typing, so for every other element the indicator is hidden at once.
        if (!isUser) {
            loadingIndicator.setVisibility(View.GONE);
        }
        boolean isVerified = isUser && ((UserProfile) target).isVerified();
        if (isUser) {
            avatarDisplay.setImageDrawable(ResourceUtils.getDrawableByName(((UserProfile) target).getAvatarSource().toString()));
        } else {
            avatarDisplay.setImageDrawable(ResourceUtils.getDrawableByName(target.getIcon().toString()));
        }
        avatarDisplay.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isVerified)  {
            verifiedIcon.setImageDrawable(ResourceUtils.getDrawableByName("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
            verifiedIcon.setVisibility(View.VISIBLE);
        } else {
            verifiedIcon.setVisibility(View.GONE);
        }
        int iconHeight = avatarDisplay.getMeasuredHeight();
        int iconWidth = avatarDisplay.getMeasuredWidth();
        if (iconHeight > baseHeight) baseHeight = iconHeight;
        if (iconWidth > baseWidth) baseWidth = iconWidth;
        if (baseHeight * baseWidth != 0) {
            ResourceUtils.setViewSize(callIcon, baseWidth, baseHeight);
            ResourceUtils.setViewSize(avatarDisplay, baseWidth, baseHeight);
            ResourceUtils.setViewSize(verifiedIcon, baseWidth, baseHeight);
        }
        avatarDisplay.setVisibility(View.VISIBLE);
        // Counter 3 above zero switches the alarm icon on; the same counter feeds the marks tab
        // icon.
        boolean showAlarm = target.getCounter(3) > 0;
        if (showAlarm)  {
            // The returned state decides the work: a negative state leaves the icon alone, and 0
            // shows it with the ringing animation. A positive state also sets its drawable and a
            // third-of-scale size first.
            int alarmState = ViewAnimators.updateTarget(111, muteIcon, true, "oneElementAppBarAlarm", identifier);
            if (alarmState >= 0) {
                if (alarmState > 0) {
                    muteIcon.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_alarm"));
                    int minHeight = (int) ResourceUtils.getScaledSize((float) 1 / (float) 3, false);
                    int minWidth = (int) ResourceUtils.getScaledSize((float) 1 / (float) 3, true);
                    if (minHeight * minWidth != 0) {
                        ResourceUtils.setViewSize(muteIcon, minWidth, minHeight);
                    }
                }
                BaseActivity.startRingAnimation(muteIcon);
                muteIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // State 0 here resets the pivot and rotation left by the ringing animation before the
            // icon is hidden.
            int clearState = ViewAnimators.updateTarget(111, muteIcon, false, "oneElementAppBarAlarm", identifier);
            if (clearState == 0) {
                muteIcon.setPivotX(0);
                muteIcon.setPivotY(0);
                muteIcon.setRotation(0);
            }
            muteIcon.setVisibility(View.GONE);
        }

        if (isUser && ((UserProfile) target).isTyping()) {
            int animState = ViewAnimators.updateTarget(222, loadingIndicator, true, "oneElementAppBarTyping", identifier);
            if (animState > 0) {
                loadingIndicator.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_pencil"));
                int height = (int) ResourceUtils.getScaledSize((float) 1 / (float) 3, false);
                int width = (int) ResourceUtils.getScaledSize((float) 1 / (float) 3, true);
                if (height * width != 0) {
                    ResourceUtils.setViewSize(loadingIndicator, width, height);
                }
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            // When the typing animator reports state 0, the horizontal offset it applied is
            // cleared.
            if (ViewAnimators.updateTarget(222, loadingIndicator, false, "oneElementAppBarTyping", identifier) == 0) {
                loadingIndicator.setTranslationX(0);
            }
            loadingIndicator.setVisibility(View.GONE);
        }
        return new Point(baseWidth, baseHeight);
    }

    // Uses an instanceof test, unlike isUserEntry's type test; member code uses both before
    // casting element to UserProfile.
    private boolean hasUserElement() {
        if (element == null) return false;
        return element instanceof UserProfile;
    }

    // Without a checker, every page-switching action is unavailable; with one, its answer for the
    // action code is used.
    private boolean isCustomTabEnabled(final int tabType) {
        return tabEnabledCheck != null ? tabEnabledCheck.isEnabled(tabType) : false;
    }

    public Fragment getCurrentFragment() {
        return getFragment(true);
    }

    // Turns the periodic status refresh on or off. Off cancels any pending task and clears all
    // refresh state. On creates the task once, then schedules it for the next fire time from
    // computeRefreshPoint, unless time is 0 or the same time is already pending. The task posts
    // message 9 carrying the element, a code that handleMessage accepts for user entries and
    // answers with refreshAll.
    private void scheduleRefresh(boolean enabled, int time) {
        refreshAllowed = enabled;
        if (!enabled) {
            if (refreshRunnable != null) {
                TimerUtils.cancel(refreshRunnable);
            }
            refreshRunnable = null;
            refreshPending = false;
            refreshIndex = 0;
        } else {
            if (refreshRunnable == null) {
                refreshPending = false;
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at run time, since the task may already be queued when
                        // refresh is turned off.
                        if (!refreshAllowed) return;
                        if (element != null) {
                            refreshPending = false;
                            MainThreadRunner.sendMessage(9, 0, 1,
                                    element);
                        }
                    }
                };
            }
            if (time == 0) return;
            // updateHeader calls this on every refresh with the current seconds value. The check
            // keeps one schedule per value until the task fires and clears refreshPending.
            // Example: two refreshes passing 30 schedule once, and a later 45 reschedules.
            if (!refreshPending || time != refreshIndex) {
                Point points = computeRefreshPoint(time);
                int start = points.x;
                int stop = points.y;
                refreshPending = true;
                refreshIndex = time;
                TimerUtils.scheduleAt(refreshRunnable, stop, start);
            }
        }
    }

    // Visible means View.VISIBLE exactly; a null search bar counts as hidden.
    public boolean isSearchBarVisible() {
        return searchBar != null && searchBar.getVisibility() == View.VISIBLE;
    }

    // Returns true when back was consumed. A busy page consumes it first; otherwise the newest
    // history position is popped and shown. Turning recording off before setCurrentItem stops
    // onPageSelected from pushing the page being left, which would make back alternate between two
    // pages; that callback then turns recording on again.
    public boolean onBackPressed() {
        if (isTopFragmentBusy()) return true;
        if (!usePager) return false;
        if (pageHistory == null || pageHistory.size() == 0) return false;
        if (viewPager == null) return false;
        skipHistoryPush = false;
        try {
            Integer picked = pageHistory.pop();
            if (picked != null && picked >= 0) {
                viewPager.setCurrentItem(picked, true);
                return true;
            }
            // A popped value that is null or negative causes no page change and so no callback,
            // which is why recording is turned back on here.
            skipHistoryPush = true;
        } catch (Exception e) {
        }
        // Also reached after any exception while popping or switching, so back is left for the
        // activity to handle.
        return false;
    }

    // Drops the newest history entry without navigating. Stack.pop throws EmptyStackException on
    // an empty stack, so callers need at least one entry.
    public void popHistory() {
        if (pageHistory != null) {
            pageHistory.pop();
        }
    }

    // Stops the status timer, tells the current messages or feed page it is no longer selected,
    // and hides the search bar; clear does the same.
    public void reset() {
        scheduleRefresh(false, 0);
        updateFragmentState(false);
        showSearchHint(null, false, null, null);
    }

    public void setActive(final boolean enable) {
        active = enable;
    }

    public void onResume() {
        refreshAll();
    }

    // Swaps the files tab icon between the shared and the personal variant. The tab's strip index
    // comes from the fixed order messages, feed, files: 2 for users and 1 otherwise, minus one
    // without a feed, so a user screen without a feed finds it at 1. Modes 0 and 2 use the shared
    // icon. The mode is remembered only when the icon view is found, and any failure, such as a
    // null tab, is swallowed.
    public void updatePublicFilesTabIcon(int mode) {
        if (!publicFilesEnabled) return;
        try {
            boolean isUser = element instanceof UserProfile;
            int tabIndex = isUser ? 2 : 1;
            if (!feedEnabled) {
                --tabIndex;
            }
            View customView = tabLayout.getTabAt(tabIndex).getCustomView();
            if (customView == null) return;

            ImageView icon = (ImageView) customView.findViewById(R.id.tabWithNumberIndicatorImg);
            if (icon == null) return;

            boolean isCommon = mode == 0 || mode == 2;
            this.publicFilesMode = mode;
            // newDrawable().mutate() gives this tab its own drawable, so changes to it do not
            // reach other users of the cached resource.
            Drawable drawable = ResourceUtils.getDrawableByName("@drawable;vmg_empty;" + StringUtils.nonNull(isCommon ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab", "")).getConstantState().newDrawable().mutate();
            icon.setImageDrawable(drawable);
        } catch (Exception e) {
            // ignore icon update errors
        }
    }

    public void onPause() {
        refreshAll();
    }

    public void clear() {
        scheduleRefresh(false, 0);
        updateFragmentState(false);
        showSearchHint(null, false, null, null);
    }

    // Shows the suggestion bar only when query is non-empty and requested is true; anything else
    // hides it. Tapping the bar, the input's parent or the container calls this method with nulls,
    // which hides the bar. The activity's loadingView is shown and hidden together with the bar.
    public void showSearchHint(String query, boolean requested, ArrayList<SuggestionBinder.Suggestion> suggestions, SuggestionBinder.Listener listener) {
        if (!BaseActivity.isActive(activity)) return;
        if (searchInput == null || searchBar == null) return;
        // A null or empty query always hides the bar, whatever requested says.
        boolean show = (query == null || query.length() == 0) ? false : requested;

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchHint(null, false, null, null);
            }
        };
        searchBar.setOnClickListener(closeListener);
        ((View) searchInput.getParent()).setOnClickListener(closeListener);
        if (show) {
            if (activity.loadingView != null) {
                activity.loadingView.setVisibility(View.VISIBLE);
            }
            SuggestionBinder.bind(searchInput, query, suggestions, listener);

            if (searchBarContainer != null) {
                // The container takes the tab bar's height, so the bar covers the area of the tab
                // strip.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getTabBarHeight());
                searchBarContainer.setLayoutParams(params);
                searchBarContainer.setOnClickListener(closeListener);
            }

            searchBar.setVisibility(View.VISIBLE);
        } else {
            if (activity.loadingView != null) {
                activity.loadingView.setVisibility(View.GONE);
            }
            searchBar.setVisibility(View.GONE);
        }
    }

    // Title for a menu action code, or null when the action does not apply to this element. Paired
    // codes such as 10014 and 10027 give the same title. Codes 10022 and 10033 name whichever page
    // is current, and the contact, file and complaint items depend on whether the element is a
    // user and whether it is the viewer.
    public String getMenuTitle(final int action) {
        // Without an element, no code has a title.
        if (element == null) return null;
        String titleText = null;
        switch (action) {
            case 10007:
                if (hasUserElement()) {
                    return !((UserProfile) element).isInContacts() ? "Добавить в контакты" : "Удалить из контактов";
                }
                break;
            case 10008:
                if (hasUserElement()) {
                    return ((UserProfile) element).isInContacts() ? "Удалить из контактов" : null;
                }
                break;
            case 10009:
                if (hasUserElement()) {
                    return ((UserProfile) element).isInContacts() ? "Добавить в другую группу" : null;
                }
                break;
            case 10010:
            case 10023:
                // Channels that count as services toggle through ForumFlags; other elements read
                // the channel subscription instead.
                if (isServiceElement()) {
                    return ForumFlags.isSubscribed(element) ? "Удалить сервис" : "Добавить сервис";
                }
                return ChannelFragmentUtils.isSubscribedChannel(element) ? "Отписаться от канала" : "Подписаться на канал";
            case 10011:
            case 10024:
                return "Отслеживать прочтение";
            case 10012:
            case 10025:
                return "Пометить все прочитанным";
            case 10013:
            case 10026:
                return "Создать папку пометок";
            case 10014:
            case 10027:
                return "Сообщения";
            case 10015:
            case 10028:
                return "Канал";
            case 10016:
                if (hasUserElement() && element.getId() != CurrentUser.getUserId()) {
                    return "Общие файлы с пользователем";
                }
                break;
            case 10017:
                if (hasUserElement() && element.getId() == CurrentUser.getUserId()) {
                    return "Мои файлы";
                }
                break;
            case 10018:
            case 10030:
                return "Пометки";
            case 10019:
            case 10031:
                return "Информация";
            case 10020:
                if (hasUserElement() && element.getId() != CurrentUser.getUserId()) {
                    return "Пожаловаться";
                }
                break;
            case 10021:
                if (hasUserElement() && element.getId() != CurrentUser.getUserId()) {
                    return AppUtils.isBlacklisted(element.getId()) ? "Убрать из черного списка" : "Добавить в черный список";
                }
                break;
            case 10022:
            case 10033:
                if (isMessagesTabActive()) {
                    titleText = "Сообщения";
                } else if (isFeedActive()) {
                    titleText = "Канал";
                } else if (isMarksTabActive()) {
                    titleText = "Пометки";
                } else if (isPublicFilesTabActive()) {
                    // The files title depends on the element: own files or files shared with a
                    // user, or the organization, community or department folder when it is
                    // accessible; the folder branch returns directly.
                    if (hasUserElement()) {
                        if (element.getId() == CurrentUser.getUserId()) {
                            titleText = "Мои файлы";
                        } else {
                            titleText = "Общие файлы с пользователем";
                        }
                    } else if (element != null && BaseActivity.isAccessibleFolder(element.getId(), element.getType())) {
                        if (ElementUtils.isOrganization(element)) {
                            if (!AccountSettings.isBusinessAccount() && !AccountSettings.isCommunityAccount()) {
                                return "Файлы организации";
                            }
                            return "Файлы сообщества";
                        }
                        return "Файлы отдела";
                    }
                } else if (isInfoTabActive()) {
                    titleText = "Информация";
                }
                return titleText;
            case 10029:
                if (BaseActivity.isAccessibleFolder(element.getId(), element.getType())) {
                    if (ElementUtils.isOrganization(element)) {
                        if (!AccountSettings.isCommunityAccount() && !AccountSettings.isBusinessAccount()) {
                            return "Файлы организации";
                        }
                        return "Файлы сообщества";
                    }
                    return "Файлы отдела";
                }
                break;
            default:
                break;
        }
        return null;
    }

    // Decides whether a menu action is offered. Contact and complaint codes need a user other than
    // the viewer, and the page-switch codes defer to the TabEnabledCheck. Feed codes need the feed
    // page to be current, codes 10022 and 10033 are always offered, and unknown codes are not.
    public boolean isActionAvailable(final int action) {
        switch (action) {
            case 10007:
                if (!hasUserElement()) return false;
                if (element != null && element.getId() != CurrentUser.getUserId()) {
                    // Adding or moving a contact is offered only on the messages or info page.
                    return isMessagesTabActive() || isInfoTabActive();
                }
                return false;
            case 10010:
            case 10023:
                return isFeedActive();
            case 10011:
            case 10024:
                return isFeedActive();
            case 10012:
            case 10025:
                return isPublicFilesAvailable();
            case 10013:
            case 10026:
                return isMarksTabActive();
            case 10014:
            case 10027:
                return isCustomTabEnabled(action);
            case 10015:
            case 10028:
                return isCustomTabEnabled(action);
            case 10016:
                if (hasUserElement() && element.getId() != CurrentUser.getUserId()) {
                    return publicFilesEnabled;
                }
                return false;
            case 10017:
                if (hasUserElement() && element.getId() == CurrentUser.getUserId()) {
                    return publicFilesEnabled;
                }
                return false;
            case 10018:
            case 10030:
                return isCustomTabEnabled(action);
            case 10019:
            case 10031:
                return isCustomTabEnabled(action);
            case 10020:
            case 10021:
                if (!hasUserElement()) return false;
                return element != null && element.getId() != CurrentUser.getUserId();
            case 10022:
            case 10033:
                return true;
            case 10029:
                return element != null && BaseActivity.isAccessibleFolder(element.getId(), element.getType());
            default:
                return false;
        }
    }

    // Looks at a broadcast message and redraws through refreshAll when it concerns this screen. It
    // returns false on every path, so the caller is never told the message was consumed.
    public boolean handleMessage(Message message) {
        int what = message.what;
        switch (what) {
            case 3:
                if (element == null) return false;
                // A message for another element type still counts when its object matches this
                // element; one with the same type counts without checking the object.
                if (message.arg1 != element.getType()) {
                    Object obj = message.obj;
                    if (obj == null || !ContactItem.matches(obj, element)) return false;
                }
                break;
            case 9:
                if (!isUserEntry(element)) return false;
                break;
            // These codes trigger a refresh whatever the message carries.
            case 56:
            case 64:
            case 65:
            case 67:
            case 99:
            case 192:
                break;
            case 86: {
                Object obj = message.obj;
                if (obj == null || !obj.equals(element)) return false;
                break;
            }
            case 63:
                if (!isUserEntry(element)) return false;
                break;
            case 66: {
                int code = message.arg1;
                // Codes 113 and 123 count for any element. Users add 36 and 37; other elements add
                // STATE_CHANGED and 333, which also update the create button before the refresh.
                boolean matched = code == 113 || code == 123;
                if (!matched) {
                    if (isUserEntry(element)) {
                        matched = code == 36 || code == 37;
                    } else {
                        matched = code == ServiceEvents.STATE_CHANGED || code == 333;
                        if (matched) {
                            updateCreateButton();
                        }
                    }
                }
                if (!matched) return false;
                break;
            }
            default:
                return false;
        }
        refreshAll();
        return false;
    }

    // Carries out a menu action. Without an element it returns false. Otherwise it returns true
    // when the code belongs here, even when a precondition turned the action into a no-op, and
    // false for unknown codes and for the complaint and blacklist codes on a non-user element.
    // Code 5 returns true and does nothing. Page codes go through launchFragment with the page's
    // title string; contact, subscription, tracking and blacklist codes open dialogs whose
    // callbacks make the change.
    public boolean performAction(final int action) {
        if (element == null) return false;
        switch (action) {
            case 5:
                return true;
            case 10007:
                if (!CurrentUser.isAuthorized()) return true;
                if (!hasUserElement()) return true;
                if (!BaseActivity.isActive(activity)) return true;
                // Someone already in contacts gets the move dialog. Result 0 removes them from all
                // their groups; result 1 moves them to the chosen group, or to a new group when
                // only a non-empty name was given.
                if (((UserProfile) element).isInContacts()) {
                    MoveFromContactsDialog.show(activity, element.getId(), ((UserProfile) element).group,
                            ((UserProfile) element).getGroups(), new MoveFromContactsDialog.GroupChoiceListener() {
                                @Override
                                public void onGroupChosen(int result, ContactItem.ContactGroup group, String groupName) {
                                    if (result == 0) {
                                        GroupActions.removeFromGroups(element, ((UserProfile) element).getGroups(), activity.getActivityHost(), null);
                                    } else if (result == 1) {
                                        if (group != null) {
                                            GroupActions.moveToGroup(element, ((UserProfile) element).getGroups(), group, activity.getActivityHost(), null);
                                        } else if (groupName != null && groupName.length() > 0) {
                                            GroupActions.moveToNewGroup(element, null, groupName, activity.getActivityHost(), null);
                                        }
                                    }
                                }
                            });
                } else {
                    AddToContactsDialog.showAddToContactsDialog(activity, element.getId(), ((UserProfile) element).group,
                            null, new AddToContactsDialog.GroupChoiceListener() {
                                @Override
                                public void onGroupChosen(int result, ContactItem.ContactGroup group, String groupName) {
                                    // The add dialog acts only on result 0, and authorization is
                                    // checked again when the choice arrives, not only when the
                                    // dialog opened.
                                    if (result != 0) return;
                                    if (!CurrentUser.isAuthorized()) {
                                        return;
                                    }
                                    if (group != null) {
                                        GroupActions.addToGroup(element, group, activity.getActivityHost(), null);
                                    } else if (groupName != null && groupName.length() > 0) {
                                        GroupActions.addToNewGroup(element, groupName, activity.getActivityHost(), null);
                                    }
                                }
                            }, 0);
                }
                return true;
            case 10010:
            case 10023:
                if (element == null) return true;
                if (isServiceElement()) {
                    // For services the new state is the opposite of the current subscription;
                    // channels go through a confirmation that is given the current state.
                    boolean serviceEnabled = !ForumFlags.isSubscribed(element);
                    SubscriptionHelper.toggleFollow(element, activity, serviceEnabled, null, false);
                } else {
                    boolean alreadySubscribed = ChannelFragmentUtils.isSubscribedChannel(element);
                    SubscriptionHelper.confirmFollow(element, activity, null, alreadySubscribed, "Оформление подписки", null, false);
                }
                return true;
            case 10011:
            case 10024: {
                if (!isFeedActive()) return true;
                if (element == null) return true;
                final boolean trackingEnabled = !ChannelSettings.isTracking(element);
                // Only switching tracking on can ask first, and only while the stored preference
                // still says to show the dialog; the dialog's remember-choice option writes to
                // that same key. Switching tracking off applies at once.
                if (trackingEnabled && PreferencesUtils.getBooleanPref("element_settings", "show_complex_scheme_dialog", true, true)) {
                    ConfirmDialog confirmDialog = new ConfirmDialog("Канал", "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.", 2, -1);
                    confirmDialog.setButton(2, "Включить");
                    confirmDialog.setButton(-1, "Отменить");
                    confirmDialog.setRememberChoice(true);
                    confirmDialog.setPrefsName("element_settings");
                    confirmDialog.setPrefsKey("show_complex_scheme_dialog");
                    DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog dialog, int button) {
                            // Button 2 is the "enable" button set above; cancelling changes
                            // nothing.
                            if (button == 2) {
                                ChannelSettings.setTracking(element, trackingEnabled);
                            }
                        }
                    }, false);
                    return true;
                }
                ChannelSettings.setTracking(element, trackingEnabled);
                return true;
            }
            case 10012:
            case 10025:
                if (!isFeedActive()) return true;
                if (element == null) return true;
                FeedToggles.toggleFeed(element);
                return true;
            case 10013:
            case 10026:
                if (!isMarksTabActive()) return true;
                if (element == null) return true;
                if (BaseActivity.isActive(activity)) {
                    activity.reloadMarks();
                }
                return true;
            case 10014:
            case 10027: {
                // The page is already shown, so nothing is done, but the action still counts as
                // handled.
                if (isMessagesTabActive()) return true;
                if (!BaseActivity.isActive(activity)) return true;
                int resourceId = isUserEntry(element) ? R.string.action_messages_with_user : R.string.action_element_messages;
                launchFragment(StringUtils.getStringRes(activity, resourceId), null, false);
                return true;
            }
            case 10015:
            case 10028: {
                if (isFeedActive()) return true;
                if (!BaseActivity.isActive(activity)) return true;
                int channelResource = isUserEntry(element) ? R.string.action_forum_with_user : R.string.action_element_forums;
                launchFragment(StringUtils.getStringRes(activity, channelResource), null, false);
                return true;
            }
            case 10016:
            case 10017:
                if (action == 10017 && element != null) {
                    element.getId();
                    CurrentUser.getUserId();
                }
                if (!hasUserElement()) return true;
                if (!BaseActivity.isActive(activity)) return true;
                // Nothing is launched when the user activity already shows its attachment tab.
                if (activity instanceof OtherUserActivity && ((OtherUserActivity) activity).isAttachmentTabShown()) return true;
                if (!publicFilesEnabled) return true;
                launchFragment(StringUtils.getStringRes(activity, R.string.action_public_files_with_user),
                        new HashMap<String, String>(), false);
                return true;
            case 10018:
            case 10030: {
                if (isMarksTabActive()) return true;
                if (!BaseActivity.isActive(activity)) return true;
                int marksResource = isUserEntry(element) ? R.string.action_marks_with_user : R.string.action_element_marks;
                launchFragment(StringUtils.getStringRes(activity, marksResource), null, false);
                return true;
            }
            case 10019:
            case 10031: {
                if (isInfoTabActive()) return true;
                if (!BaseActivity.isActive(activity)) return true;
                int infoResource = isUserEntry(element) ? R.string.action_other_user_info : R.string.action_element_info;
                launchFragment(StringUtils.getStringRes(activity, infoResource), null, false);
                return true;
            }
            case 10020:
                if (hasUserElement()) {
                    AppUtils.showComplaint(activity, element, true, null, "ms_user");
                    return true;
                }
                return false;
            case 10021:
                if (hasUserElement()) {
                    final int userId = element.getId();
                    // State 0 offers adding to the blacklist and state 1 offers removal; any other
                    // state shows no dialog and changes nothing.
                    int blacklistStatus = AppUtils.getBlacklistState(userId);
                    String message = null;
                    boolean changeState;
                    if (blacklistStatus == 0) {
                        message = "Добавить пользователя в черный список?";
                        changeState = true;
                    } else if (blacklistStatus == 1) {
                        message = "Убрать пользователя из черного списка?";
                        changeState = false;
                    } else {
                        changeState = true;
                    }
                    if (message != null) {
                        final boolean targetState = changeState;
                        DialogActivity.showDialog(activity, new ConfirmDialog("Пользователь", message, 2, -3),
                                new ConfirmDialog.ConfirmDialogListener() {
                                    @Override
                                    public void onResult(ConfirmDialog dialog, int button) {
                                        if (button == 2) {
                                            AppUtils.setBlacklistState(userId, targetState);
                                        }
                                    }
                                }, false);
                    }
                    return true;
                }
                return false;
            case 10029:
                // Folder files exist only for non-user elements whose folder is accessible, and
                // nothing is launched when the files page is already shown.
                if (!hasUserElement() && element != null) {
                    if (!BaseActivity.isAccessibleFolder(element.getId(), element.getType())) return true;
                    if (!BaseActivity.isActive(activity)) return true;
                    if (activity instanceof OneElementActivity && ((OneElementActivity) activity).isPublicFilesFragment()) return true;
                    launchFragment(StringUtils.getStringRes(activity, R.string.action_element_public_files),
                            new HashMap<String, String>(), false);
                }
                return true;
            default:
                return false;
        }
    }

    // Writes the current tab name and the page history under keys that depend on ignoreScheme.
    // The forum position is written only when the current fragment is a ForumFragment.
    public void saveState(Bundle bundle, boolean ignoreScheme) {
        if (bundle == null) return;
        String fragmentKey = ignoreScheme ? "user_activity" : "one_element_start_fragment";
        // An unknown current page is stored as the empty string.
        BundleUtils.putString(bundle, fragmentKey, StringUtils.nonNull(getCurrentTabName(), ""));
        if (usePager) {
            String historyKey = ignoreScheme ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG";
            BundleUtils.putString(bundle, historyKey, StringUtils.serializeHistory(pageHistory));
        }
        Fragment fragment = getCurrentFragment();
        if (fragment == null || !(fragment instanceof ForumFragment)) return;
        ForumFragment forumFragment = (ForumFragment) fragment;
        // These forum keys are the ones createTabArgs reads when it builds the feed page's
        // arguments.
        BundleUtils.putString(bundle, "bundle_param_element", ContactItem.buildInfo(
                forumFragment.getElementType(), forumFragment.getElementId()));
        BundleUtils.putInt(bundle, "forum_msg_ser_id", forumFragment.getMsgSerId());
        BundleUtils.putInt(bundle, "forum_msg_num_id", forumFragment.getMsgNumId());
        BundleUtils.putInt(bundle, "forum_msg_root_ser_id", forumFragment.getRootSerId());
        BundleUtils.putInt(bundle, "forum_msg_root_num_id", forumFragment.getRootNumId());
    }

    // Passes the selection state to the current page when it is a user's messages page or the feed
    // page; other pages are not told.
    public void updateFragmentState(final boolean selected) {
        if (hasUserElement() && isMessagesTabActive()) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof MessagesFragment) {
                MessagesFragment msgFragment = (MessagesFragment) fragment;
                msgFragment.onTabActiveChanged(selected);
            }
        } else if (isFeedActive()) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                ForumFragment forumFragment = (ForumFragment) fragment;
                forumFragment.onTabActiveChanged(selected);
            }
        }
    }

    // Pager mode: with useHost, the live fragment at the current page, otherwise null. Any failure
    // gives null. In other modes the fragment comes from the content container.
    public Fragment getFragment(boolean useHost) {
        if (usePager && viewPager != null && pagerAdapter != null) {
            try {
                // A page found here that is not a BaseFragment fails the cast, and the catch turns
                // that into null as well.
                return useHost ? (BaseFragment) pagerAdapter.findFragment(viewPager.getCurrentItem()) : null;
            } catch (Exception ignored) {
                return null;
            }
        }
        // Outside the pager, the fragment is looked up in the content container through the lazily
        // fetched manager.
        if (this.fragmentManager == null) this.fragmentManager = getFragmentManager();
        return this.fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    // Resource title of the current page, chosen for user or element screens; null without an
    // activity or when the files page is current.
    public String getCurrentTabName() {
        boolean userElement = isUserEntry(element);
        if (activity == null) return null;
        if (isMessagesTabActive()) {
            int resourceId = userElement ? R.string.action_messages_with_user : R.string.action_element_messages;
            return StringUtils.getStringRes(activity, resourceId);
        }
        if (isFeedActive()) {
            int resourceId = userElement ? R.string.action_forum_with_user : R.string.action_element_forums;
            return StringUtils.getStringRes(activity, resourceId);
        }
        if (isMarksTabActive()) {
            int resourceId = userElement ? R.string.action_marks_with_user : R.string.action_element_marks;
            return StringUtils.getStringRes(activity, resourceId);
        }
        if (isInfoTabActive()) {
            int resourceId = userElement ? R.string.action_other_user_info : R.string.action_element_info;
            return StringUtils.getStringRes(activity, resourceId);
        }
        return null;
    }

    // Key for the current page built from the element: "dialog" for a user's messages page, "feed"
    // or "info" for those pages, and null for all others.
    public String getCurrentTabKey() {
        if (element == null) return null;
        if (isMessagesTabActive() && hasUserElement()) return TabKeys.buildKey(element, "dialog");
        if (isFeedActive()) return TabKeys.buildKey(element, "feed");
        if (!isInfoTabActive()) return null;
        return TabKeys.buildKey(element, "info");
    }

    // Maps the pager's current position through activeTabIds; a position outside the list gives
    // null.
    public String getSelectedTabId() {
        if (viewPager == null) return null;
        if (activeTabIds == null) return null;
        int index = viewPager.getCurrentItem();
        if (index < 0) return null;
        if (index >= activeTabIds.size()) return null;
        return activeTabIds.get(index);
    }

    // Builds the page arguments for one tab id from a Bundle. It returns null for an unknown id, a
    // disabled feed or files page, a null id or a missing element. Every builder carries the
    // element key and tab name; missing keys take the defaults written here, -1 for ids and empty
    // strings for searches.
    public FileTarget.FileTargetBuilder createTabArgs(String tabId, Bundle bundle) {
        if (element == null) return null;
        if (tabId == null) return null;
        String elementKey = ContactItem.getInfoString(element);
        boolean isUser = element instanceof UserProfile;
        boolean messages = tabId.equals("messages_tab");
        boolean feed = feedEnabled && tabId.equals("feed_tab");
        boolean files = publicFilesEnabled && tabId.equals("public_files_tab");
        boolean marks = tabId.equals("marks_tab");
        boolean info = tabId.equals("info_tab");
        if (messages) {
            FileTarget.FileTargetBuilder builder = new FileTarget.FileTargetBuilder();
            builder.elementKey = elementKey;
            builder.searchString = BundleUtils.getString(bundle, "messages_start_search_string", "");
            builder.needScrollType = BundleUtils.getBoolean(bundle, "need_to_scroll_type_msg", false);
            String serializedUnreadId = BundleUtils.getString(bundle, "msg_to_scroll_to_on_start", "");
            boolean fromPush = BundleUtils.getBoolean(bundle, "bundle_param_from_push", false);
            // The message to open at is kept only when one of its two ids is positive; otherwise
            // the builder keeps its own defaults.
            ContactItem.UnreadRange parsedId = ContactItem.parseUnreadRange(serializedUnreadId);
            int serId = parsedId.serId;
            if (serId > 0 || parsedId.numId > 0) {
                builder.startMsgSerId = serId;
                builder.startMsgNumId = parsedId.numId;
            }
            builder.scrollToMark = BundleUtils.getBoolean(bundle, "scroll_to_msg_from_mark", false);
            builder.tabName = "messages_tab";
            builder.fromPush = fromPush;
            return builder;
        }
        if (feed) {
            FileTarget.FileTargetBuilder builder = new FileTarget.FileTargetBuilder();
            builder.elementKey = elementKey;
            builder.forumSerId = BundleUtils.getInt(bundle, "forum_msg_ser_id", -1);
            builder.forumNumId = BundleUtils.getInt(bundle, "forum_msg_num_id", -1);
            builder.forumRootSerId = BundleUtils.getInt(bundle, "forum_msg_root_ser_id", -1);
            builder.forumRootNumId = BundleUtils.getInt(bundle, "forum_msg_root_num_id", -1);
            builder.forumSearch = BundleUtils.getString(bundle, "forums_start_search_string", "");
            builder.scrollToMark = BundleUtils.getBoolean(bundle, "scroll_to_msg_from_corresponding_mark", false);
            builder.tabName = "feed_tab";
            boolean fromPush = BundleUtils.getBoolean(bundle, "bundle_param_from_push", false);
            builder.fromPush = fromPush;
            return builder;
        }
        if (marks) {
            FileTarget.FileTargetBuilder builder = new FileTarget.FileTargetBuilder();
            builder.elementKey = elementKey;
            builder.openReminder = BundleUtils.getString(bundle, "marks_try_open_reminder", "");
            builder.marksSearch = BundleUtils.getString(bundle, "marks_search_string", "");
            builder.folderId = BundleUtils.getInt(bundle, "marks_folder_id", -1);
            builder.markIncrementId = BundleUtils.getInt(bundle, "start_mark_increment_id", -1);
            builder.markSerId = BundleUtils.getInt(bundle, "start_mark_ser_id", -1);
            builder.markNumId = BundleUtils.getInt(bundle, "start_mark_num_id", -1);
            builder.tabName = "marks_tab";
            boolean fromPush = BundleUtils.getBoolean(bundle, "bundle_param_from_push", false);
            builder.fromPush = fromPush;
            return builder;
        }
        if (info) {
            FileTarget.FileTargetBuilder builder = new FileTarget.FileTargetBuilder();
            builder.elementKey = elementKey;
            builder.tabName = "info_tab";
            return builder;
        }
        if (!files) return null;
        FileTarget.FileTargetBuilder builder = new FileTarget.FileTargetBuilder();
        builder.elementKey = elementKey;
        // The files folder mode defaults to 1 when the Bundle does not name one.
        builder.folderMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);
        if (isUser) {
            String serializedElement = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
            Logger.ElementId parsedElement = ContactItem.parseElementId(serializedElement);
            ContactItem preloaded = null;
            // A preloaded element is built only when both parsed ids are positive; a null parse
            // result leaves it null.
            if (parsedElement != null && parsedElement.serId > 0 && parsedElement.numId > 0) {
                preloaded = ElementFactory.createCachedElement(parsedElement.numId, parsedElement.serId);
            }
            builder.element = preloaded;
        }
        builder.startUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
        builder.currentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
        builder.topParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
        builder.tabName = "public_files_tab";
        return builder;
    }

    // Asks the provider only while nothing is cached, so a provider that returned null is asked
    // again next time.
    public FragmentManager getFragmentManager() {
        if (fragmentManager == null && fragmentManagerProvider != null) {
            fragmentManager = fragmentManagerProvider.provideFragmentManager();
        }
        return fragmentManager;
    }

    public Rect getBannerRect() {
        // The rectangle is in screen coordinates from getGlobalVisibleRect; null when the bar is
        // hidden.
        if (!isSearchBarVisible()) return null;
        Rect rect = new Rect();
        searchBar.getGlobalVisibleRect(rect);
        return rect;
    }

    private void resetFooter() {
    }

    // True when the current page is a files or marks page that wants to keep its state, which
    // makes onBackPressed consume back without navigating.
    public boolean isTopFragmentBusy() {
        BaseFragment fragment = (BaseFragment) getFragment(true);
        if (fragment == null) return false;
        if (fragment instanceof OtherUserPublicFilesFragment) {
            return ((OtherUserPublicFilesFragment) fragment).shouldRetainState();
        }
        if (fragment instanceof OneElementMarksFragment) {
            return ((OneElementMarksFragment) fragment).shouldRetainState();
        }
        if (fragment instanceof OtherUserMarksFragment) {
            return ((OtherUserMarksFragment) fragment).shouldRetainState();
        }
        return false;
    }

    // Stores the header views; updateHeader does nothing until the avatar, alarm, mute, verified,
    // call, title and status views have all been set here.
    public void bindHeaderViews(LinearLayout headerLayout, ImageView avatarView, ImageView alarmView, ImageView muteView,
                                ImageView verifiedView, ImageView callView, LinearLayout titleBar, LinearLayout statusBar,
                                LinearLayout actionBar, TextView titleView, TextView statusView) {
        this.headerLayout = headerLayout;
        this.avatarView = avatarView;
        this.alarmView = alarmView;
        this.muteView = muteView;
        this.verifiedView = verifiedView;
        this.callView = callView;
        this.titleBar = titleBar;
        this.statusBar = statusBar;
        this.actionBar = actionBar;
        this.titleView = titleView;
        this.statusView = statusView;
    }

    // Lets the newly selected page know it is on screen; onPageSelected calls this after updating
    // currentTabIndex.
    private void notifyFragmentPageSelected() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onPageShown();
        }
    }

    // Colors each strip tab: the one whose id equals the current page's id gets the selected
    // color, and all others the primary color. Example: tabIds [messages, feed, info] with
    // activeTabIds [messages, info] and page 1 current gives activeId "info", so strip tab 2 is
    // highlighted while the feed tab, which is not in the pager, stays primary.
    private void refreshTabColors() {
        if (viewPager == null || tabLayout == null) return;
        int tabCount = tabLayout.getTabCount();
        int active = viewPager.getCurrentItem();
        String activeId = active >= 0 && active < activeTabIds.size() ? activeTabIds.get(active) : null;

        for (int i = 0; i < tabCount && i < tabIds.size(); i++) {
            String id = tabIds.get(i);
            boolean isSelected = id.equals(activeId);
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) continue;
            View custom = tab.getCustomView();
            if (custom == null) continue;
            boolean isActive = activeTabIds.contains(id);
            int color;
            if (isActive) {
                color = isSelected ? R.color.colorTabSelected : R.color.colorPrimary;
            } else {
                color = R.color.colorPrimary;
            }
            custom.setBackgroundColor(ResourceUtils.getColor(activity, color));
        }
    }

    // Wires a strip tab's click. Tabs whose id is not in the pager get no listener, so tapping
    // them does nothing. Other tabs jump to the id's pager position, looked up at click time so
    // later page-list changes are respected. The files tab on a user screen instead opens the
    // files page when another page is shown, and a scope popup when the files page is already
    // shown.
    private void bindTabClick(final String id, TabLayout.Tab tab) {
        final View view = tab.getCustomView();
        if (view == null) return;
        if (id == null || activeTabIds == null || !activeTabIds.contains(id)) {
            view.setOnClickListener(null);
            return;
        }
        boolean interceptPublicFiles = publicFilesEnabled && hasUserElement() && id.equals("public_files_tab");
        if (!interceptPublicFiles) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    int index = activeTabIds.indexOf(id);
                    if (index < 0) return;
                    try {
                        viewPager.setCurrentItem(index);
                    } catch (Exception ignored) {
                    }
                }
            });
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (!ShareLinks.isAvailable()) return;
                final String title = StringUtils.getStringRes(activity, R.string.action_public_files_with_user);
                UserProfile user = hasUserElement() ? (UserProfile) element : null;
                boolean userExists = user != null;
                boolean ownProfile = userExists && user.getId() == CurrentUser.getUserId();
                String selectedTabId = getSelectedTabId();
                // Coming from another page, the files page opens with the remembered scope and
                // element, defaulting to mode 7 on the viewer's own profile and 2 otherwise.
                if (viewPager != null && selectedTabId != null && !selectedTabId.equals("public_files_tab")) {
                    HashMap<String, String> args = new HashMap<>();
                    int mode = publicFilesMode;
                    if (mode < 0) {
                        mode = ownProfile ? 7 : 2;
                    }
                    ContactItem targetElement = publicFilesElement;
                    if (targetElement == null) {
                        targetElement = element;
                    }
                    String infoString = ContactItem.getInfoString(targetElement);
                    args.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                    args.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", infoString);
                    updatePublicFilesTabIcon(mode);
                    publicFilesElement = targetElement;
                    launchFragment(title, args, false);
                    return;
                }
                if (!userExists) return;
                BaseActivity.dismissPopup(popupWindow);
                popupWindow = null;
                ScrollView popupScrollView = new ScrollView(activity);
                popupScrollView.setScrollbarFadingEnabled(false);
                popupScrollView.setFillViewport(true);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                // An entry's type maps to a folder mode by adding 2, so type 0 is mode 2 and type
                // 5 is mode 7. The mode and element are remembered before launching, and the popup
                // closes on any tap.
                View.OnClickListener itemClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View itemView) {
                        if (itemView != null) {
                            Object tag = itemView.getTag();
                            if (tag != null && tag instanceof ElementMenuItems.Entry) {
                                ElementMenuItems.Entry menu = (ElementMenuItems.Entry) tag;
                                int mode = -1;
                                ContactItem elementLocal = menu.element;
                                switch (menu.type) {
                                    case 0:
                                        mode = 2;
                                        break;
                                    case 1:
                                        mode = 3;
                                        break;
                                    case 2:
                                        mode = 4;
                                        break;
                                    case 3:
                                        mode = 5;
                                        break;
                                    case 4:
                                        mode = 6;
                                        break;
                                    case 5:
                                        mode = 7;
                                        break;
                                }
                                if (mode >= 0) {
                                    HashMap<String, String> targetArgs = new HashMap<>();
                                    targetArgs.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                    if (elementLocal != null) {
                                        targetArgs.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.getInfoString(elementLocal));
                                    }
                                    updatePublicFilesTabIcon(mode);
                                    publicFilesElement = elementLocal;
                                    launchFragment(title, targetArgs, false);
                                }
                            }
                        }
                        popupWindow.dismiss();
                    }
                };
                int maxWidth;
                boolean added;
                ElementMenuItems.Entry ownItem;
                // The viewer's own files come first on their own profile and last otherwise, after
                // the other scopes.
                if (ownProfile && (ownItem = buildPublicFileItem(5, user)) != null) {
                    maxWidth = addPopupItem(activity, content, ownItem, itemClick);
                    if (maxWidth <= 0) maxWidth = 0;
                    added = true;
                } else {
                    maxWidth = 0;
                    added = false;
                }
                ContactItem departmentElement = null;
                ElementMenuItems.Entry commonMenu = buildPublicFileItem(0, user);
                if (commonMenu != null) {
                    int width = addPopupItem(activity, content, commonMenu, itemClick);
                    if (width > maxWidth) maxWidth = width;
                }
                ElementMenuItems.Entry filesMenu = buildPublicFileItem(1, user);
                if (filesMenu != null) {
                    int width = addPopupItem(activity, content, filesMenu, itemClick);
                    if (width > maxWidth) maxWidth = width;
                }
                ElementMenuItems.Entry department = buildPublicFileItem(2, user);
                if (department != null) {
                    departmentElement = department.element;
                    int width = addPopupItem(activity, content, department, itemClick);
                    if (width > maxWidth) maxWidth = width;
                }
                ElementMenuItems.Entry myDepartment = buildPublicFileItem(3, user);
                // The viewer's department is skipped when it is the same element as the shown
                // user's department, so it is not listed twice.
                if (myDepartment != null && (departmentElement == null || !departmentElement.equals(myDepartment.element))) {
                    int width = addPopupItem(activity, content, myDepartment, itemClick);
                    if (width > maxWidth) maxWidth = width;
                }
                ElementMenuItems.Entry all = buildPublicFileItem(4, user);
                if (all != null) {
                    int width = addPopupItem(activity, content, all, itemClick);
                    if (width > maxWidth) maxWidth = width;
                }
                if (!added) {
                    ElementMenuItems.Entry finalItem = buildPublicFileItem(5, user);
                    if (finalItem != null) {
                        int width = addPopupItem(activity, content, finalItem, itemClick);
                        if (width > maxWidth) maxWidth = width;
                    }
                }
                // Every item's measured width feeds maxWidth, and the popup takes the widest one;
                // with 0 it falls back to WRAP_CONTENT.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupScrollView.setLayoutParams(lp);
                LinearLayoutCompat.LayoutParams clp = new LinearLayoutCompat.LayoutParams(maxWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                content.setLayoutParams(clp);
                popupScrollView.addView(content);
                popupWindow = new PopupWindow(activity);
                popupWindow.setContentView(popupScrollView);
                popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorPrimary));
                popupWindow.setWidth(maxWidth > 0 ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setClippingEnabled(false);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                    }
                });
                popupScrollView.forceLayout();
                Rect elementTabRect = new Rect();
                view.getGlobalVisibleRect(elementTabRect);
                // Right edges are aligned, clamped at the screen's left edge, and the popup opens
                // just below the tab. Example: a tab ending at x 700 and a popup 500 wide put the
                // popup at x 200.
                int xCoordinate = elementTabRect.right - maxWidth;
                if (xCoordinate < 0) xCoordinate = 0;
                int yCoordinate = elementTabRect.bottom;
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, xCoordinate, yCoordinate);
            }
        });
    }

    // Adds the entry's view and returns its measured width, or 0 when there is no container, entry
    // or view.
    public static int addPopupItem(Context context, LinearLayout content, ElementMenuItems.Entry item, View.OnClickListener listener) {
        if (content == null || item == null) return 0;
        View view = ElementMenuItems.createView(context, item, listener);
        if (view == null) return 0;
        content.addView(view);
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view.getMeasuredWidth();
    }

    // Rebuilds the info tab icon. The tab view is found by id in the pager strip or by title in
    // the other set-ups; a missing id gives index -1, for which getTabAt returns null, and nothing
    // changes. Users add a live layer when live and a plus layer when not in contacts; channels
    // add the plus layer when not subscribed.
    private void updateInfoTab() {
        View custom = null;
        if (usePager) {
            if (tabLayout != null) {
                int pos = tabIds.indexOf("info_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(pos);
                if (tab != null) custom = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int resourceId = isUserEntry(element) ? R.string.action_other_user_info : R.string.action_element_info;
            int tab = tabNames.indexOf(activity.getResources().getString(resourceId));
            custom = getTabView(tab);
        } else {
            Logger.warn(TAG, "invalidateInfoTab !!! no tab host !!!");
        }
        if (custom == null) return;
        if (custom.findViewById(R.id.tabWithNumberLayout) == null) return;
        ImageView iv = (ImageView) custom.findViewById(R.id.tabWithNumberIndicatorImg);
        ViewUtils.dpToPx(5.0F, activity);
        ResourceUtils.getScreenSize();
        if (iv != null) {
            float scaleX = 1.32F;
            float scaleY = 1.1f;
            String scale = String.format("scaleXY=%sf|%sf", String.valueOf(scaleX), String.valueOf(scaleY));
            StringBuilder bld = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s", String.valueOf(0.8333333F), scale));
            if (isUserEntry(element)) {
                if (element != null) {
                    if (((UserProfile) element).isLive()) {
                        bld.append(";");
                        bld.append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4F)));
                    }
                    if (!((UserProfile) element).isInContacts()) {
                        bld.append(";");
                        bld.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4F)));
                    }
                }
            } else if (ContactItem.isChannel(element) && !ForumFlags.isSubscribed(element)) {
                bld.append(";");
                bld.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4F)));
            }

            ViewUtils.setSize(iv, (int) (ResourceUtils.getInstance().iconWidth * 1.2F),
                    (int) (ResourceUtils.getInstance().iconHeight * 1.0F));
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageDrawable(ResourceUtils.getDrawableByName(bld.toString()));
        }
    }

    // Redraws the avatar, title and status. The avatar's measured size goes into bindAppBar, whose
    // returned width sizes the title bar. The status seconds from getElementInfo restart the
    // refresh timer, which runs only for users whose profile asks for status refresh.
    public void updateHeader(Object identifier) {
        if (avatarView == null || alarmView == null || muteView == null || verifiedView == null || callView == null || titleView == null || statusView == null)
            return;
        if (element == null) return;

        Drawable bitmapDrawable = ContactItem.getIconDrawable(element);
        avatarView.setImageDrawable(bitmapDrawable);
        avatarView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int avatarHeight = avatarView.getMeasuredHeight();
        int avatarWidth = avatarView.getMeasuredWidth();
        int effectiveWidth = bindAppBar(element, callView, avatarView, muteView, alarmView, verifiedView, avatarWidth, avatarHeight, identifier).x;
        String elementTitle = getElementTitle(element);
        titleView.setText(elementTitle);

        UserProfile.StatusInfo elementInfo = getElementInfo(element);
        String elementDescription = elementInfo.text;
        // Called on every refresh; scheduleRefresh itself ignores a repeat of the pending seconds
        // value.
        scheduleRefresh(isStatusRefreshNeeded(), elementInfo.seconds);

        statusView.setText(elementDescription);
        if (titleBar != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.width = effectiveWidth;
            titleBar.setLayoutParams(params);
        }
    }

    // The index comes from tabNames; an out-of-range TabHost lookup, or any exception during it,
    // gives null.
    private View getTabView(int index) {
        if (useTabsController) {
            if (tabsController == null) return null;
            return tabsController.getTabView(index);
        } else {
            if (tabHost == null) return null;
            try {
                return tabHost.getTabWidget().getChildAt(index);
            } catch (Exception e) {
                return null;
            }
        }
    }

    // Maps a fragment tag back to a tab title. A title matches when it equals the tag or when the
    // tag is the title followed by tagSuffix, the form launchFragment uses for tags. Example:
    // title "A", suffix "_x" and tag "A_x" give "A". No match, a null tag or an empty tag gives
    // the empty string.
    private String findTabName(String tabName) {
        if (tabName == null) return "";
        if (tabName.length() <= 0) return "";
        for (int i = 0; i < tabNames.size(); i++) {
            String temp = tabNames.get(i);
            boolean need = false;
            if (tabName.equals(temp)) {
                need = true;
            } else {
                if (tabName.startsWith(temp)) {
                    if (tabName.substring(temp.length()).equals(tagSuffix)) {
                        need = true;
                    }
                }
            }
            if (need) return temp;
        }
        return "";
    }

    private void addSimpleTab(String tabName, String iconName) {
        addTabWithIndicator(tabName, iconName, true);
    }

    // Adds a TabHost tab whose tag is its title. A disabled tab only shows its icon faded to 0.3
    // alpha; the widget child itself is still enabled. The title goes into tabNames, and the new
    // tab is the last widget child, which is why the last child gets the background.
    private void addTabWithIndicator(String title, String drawable, boolean enabled) {
        if (tabHost != null) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(title);
            // A mutated copy, so the per-tab alpha does not change the shared drawable.
            Drawable indicatorDrawable = ResourceUtils.getDrawableByName(drawable).getConstantState().newDrawable().mutate();
            View indicatorView = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);
            View tabIndicatorText = indicatorView.findViewById(R.id.tabIndicatorText);
            if (tabIndicatorText != null) {
                tabIndicatorText.setVisibility(View.GONE);
            }

            ImageView imageView = ((ImageView) indicatorView.findViewById(R.id.tabIndicatorImg));
            ViewUtils.setSize(imageView, (int) (ResourceUtils.getScreenSize().width * 0.5F),
                    (int) (ResourceUtils.getScreenSize().height * 0.5F));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAlpha(enabled ? 1.0f : 0.3f);

            imageView.setImageDrawable(indicatorDrawable);
            tabSpec.setIndicator(indicatorView);
            tabSpec.setContent(android.R.id.tabcontent);
            tabHost.addTab(tabSpec);
            tabNames.add(title);
            int tabCount = tabHost.getTabWidget().getTabCount();
            tabHost.getTabWidget().getChildAt(tabCount - 1).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(tabCount - 1).setEnabled(true);
        } else Logger.warn(TAG, tagSuffix + "addTab !!! no tab host !!!");
    }

    // Refreshes the feed tab's count badge. Zero, a negative count or an empty formatted text
    // hides it. A positive count with new items hands the badge to the animator; without new items
    // the animator is stopped and a static badge is shown in the forum badge colors.
    public void updateForumTab() {
        if (!feedEnabled) return;
        View custom = null;
        if (usePager) {
            if (tabLayout != null) {
                int index = tabIds.indexOf("feed_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) custom = tab.getCustomView();
            }
        } else if (tabHost != null) {
            boolean userElement = isUserEntry(element);
            int resourceId = userElement ? R.string.action_forum_with_user : R.string.action_element_forums;
            String title = activity.getResources().getString(resourceId);
            int index = tabNames.indexOf(title);
            custom = getTabView(index);
        }
        if (custom != null) {
            forumsTabLayout = (RelativeLayout) custom.findViewById(R.id.tabWithNumberRelativeLayout);
            forumsCountText = (TextView) custom.findViewById(R.id.tabWithNumberCountText);
            if (forumsTabInfo == null) {
                forumsTabInfo = new TextBadgeHolder();
            }
            forumsTabInfo.badgeView = forumsTabLayout;
            forumsTabInfo.textView = forumsCountText;
            forumsTabInfo.tag = "OERC.ELEMENT_TAB_FORUM_TAG";
            forumsTabInfo.owner = element;

            int textCount = ForumCounters.getForumCount(element, true);
            boolean animateUnread = ForumCounters.getNewForumCount(element, true) > 0;

            if (textCount <= 0) {
                if (forumsTabLayout != null) {
                    forumsTabLayout.setVisibility(View.GONE);
                }
                ViewAnimators.updateTarget(333, forumsTabInfo, false, "oneElementForumsTab", viewState);
                if (forumsCountText != null) {
                    forumsCountText.setText("");
                }
            } else {
                String text = StringUtils.formatCount(textCount);

                if (text.length() == 0) {
                    ViewAnimators.updateTarget(333, forumsTabInfo, false, "oneElementForumsTab", viewState);
                    if (forumsTabLayout != null) {
                        forumsTabLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (forumsCountText != null) {
                        forumsCountText.setText(text);
                    }

                    if (animateUnread) {
                        ViewAnimators.updateTarget(333, forumsTabInfo, true, "oneElementForumsTab", viewState);
                    } else {
                        ViewAnimators.updateTarget(333, forumsTabInfo, false, "oneElementForumsTab", viewState);

                        if (forumsCountText != null) {
                            forumsCountText.setTextColor(BaseActivity.forumBadgeTextColor);
                        }
                        BackgroundUtils.setBackground(forumsTabLayout,
                                new Drawables.SolidDrawable(BaseActivity.forumBadgeColor));

                        BaseActivity.styleBadge(forumsTabLayout, forumsCountText);
                        if (forumsTabLayout != null) {
                            forumsTabLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else Logger.warn(TAG, "invalidateForumTab !!! no tab host !!!");
    }

    // Redraws the marks tab icon from the element's favorite state, counter 3 and flag id, and
    // shows the clock alarm icon while that counter is positive. Without an element the counter is
    // -1, so the icon gets the empty clock layer.
    public void updateMarksTab() {
        View custom = null;
        if (usePager) {
            if (tabLayout != null) {
                int index = tabIds.indexOf("marks_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) custom = tab.getCustomView();
            }
        } else if (tabHost != null) {
            boolean userElement = isUserEntry(element);
            int resourceId = userElement ? R.string.action_marks_with_user : R.string.action_element_marks;
            String title = activity.getResources().getString(resourceId);
            int index = tabNames.indexOf(title);
            custom = getTabView(index);
        } else Logger.warn(TAG, "invalidateMarksTab !!! no tab host !!!");
        if (custom != null) {
            ImageView iv = (ImageView) custom.findViewById(R.id.tabWithNumberIndicatorImg);
            if (iv != null) {
                boolean isFavorite = element != null ? ContactItem.favoriteTypes.contains(element.getTypeKey()) : false;

                int markCount = -1;
                if (element != null) {
                    markCount = element.getCounter(3);
                }
                int flag = element != null ? element.getFlagId() : 0;

                String bldString = buildTabIcon(isFavorite, markCount, flag);

                boolean hasAlarm = markCount > 0;
                ImageView imgAlarm = (ImageView) custom.findViewById(R.id.tabWithNumberAlarmImg);
                if (imgAlarm != null) {
                    if (hasAlarm) {
                        float dx = ResourceUtils.getDisplayWidth(activity);
                        float dy = ResourceUtils.getDisplayHeight(activity);
                        // Margins scale with the display: a width of 1200 gives a left margin of
                        // 1200 * 10 / 400 = 30.
                        int clockLeftMargin = (int) (dx * 10.0f / 400.0f);
                        int clockBottomMargin = (int) (dy * 5.0f / 400.0f);
                        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imgAlarm.getLayoutParams();
                        param.setMargins(clockLeftMargin, 0, 0, clockBottomMargin);
                        imgAlarm.setLayoutParams(param);
                        imgAlarm.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_clock_color_scale=4.0f"));
                        if (ViewAnimators.updateTarget(111, imgAlarm, true, "allMarksAlarmsIcon", activity) >= 0) {
                            imgAlarm.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // When the animator reports state 0, its rotation and pivot are reset
                        // before the icon is hidden.
                        if (ViewAnimators.updateTarget(111, imgAlarm, false, "allMarksAlarmsIcon", activity) == 0) {
                            imgAlarm.setPivotX(0);
                            imgAlarm.setPivotY(0);
                            imgAlarm.setRotation(0);
                        }
                        imgAlarm.setVisibility(View.GONE);
                    }
                }

                float scaleX = 0.64F;
                float scaleY = 1.0F;
                // Divided by the same 0.64 and 1.0 used for the base layer in buildTabIcon. An icon
                // width of 100 becomes 156.
                int baseWidth = (int) (ResourceUtils.getInstance().iconWidth / scaleX);
                int baseHeight = (int) (ResourceUtils.getInstance().iconHeight / scaleY);

                ViewUtils.setSize(iv, baseWidth, baseHeight);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setImageDrawable(ResourceUtils.getDrawableByName(bldString));
            }
        }
    }

    // Only user screens have a messages badge. It shows getUnreadCount(1) through the animator,
    // and for zero or less it is hidden with an empty text.
    public void updateMessagesTab() {
        if (!isUserEntry(element)) return;
        View custom = null;
        if (usePager) {
            if (tabLayout != null) {
                int index = tabIds.indexOf("messages_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) custom = tab.getCustomView();
            }
        } else if (tabHost != null) {
            String title = activity.getResources().getString(R.string.action_messages_with_user);
            int index = tabNames.indexOf(title);
            custom = getTabView(index);
        } else Logger.warn(TAG, "invalidateMessagesTab !!! no tab host !!!");
        if (custom != null) {
            messagesTabLayout = (RelativeLayout) custom.findViewById(R.id.tabWithNumberRelativeLayout);
            messagesCountText = (TextView) custom.findViewById(R.id.tabWithNumberCountText);
            if (messagesTabInfo == null) {
                messagesTabInfo = new TextBadgeHolder();
            }
            messagesTabInfo.badgeView = messagesTabLayout;
            messagesTabInfo.textView = messagesCountText;
            messagesTabInfo.tag = "OERC.ELEMENT_TAB_MESSAGES_TAG";
            messagesTabInfo.owner = element;

            int counter = element.getUnreadCount(1);
            if (counter <= 0) {
                if (messagesTabLayout != null) {
                    messagesTabLayout.setVisibility(View.GONE);
                }
                ViewAnimators.updateTarget(333, messagesTabInfo, false, "oneElementMessagesTab", viewState);
                if (messagesCountText != null) {
                    messagesCountText.setText("");
                }
            } else {
                String text = StringUtils.formatCount(counter);
                // Устанавливаем количество
                if (messagesCountText != null) {
                    messagesCountText.setText(text);
                }

                if (text.length() == 0) {
                    ViewAnimators.updateTarget(333, messagesTabInfo, false, "oneElementMessagesTab", viewState);
                    if (messagesTabLayout != null) {
                        messagesTabLayout.setVisibility(View.GONE);
                    }
                } else {
                    ViewAnimators.updateTarget(333, messagesTabInfo, true, "oneElementMessagesTab", viewState);
                }
            }
        }
    }

    // In TabBar mode the bar lays itself out. In TabHost mode each tab's measured width is fitted
    // to the screen width and becomes its layout weight, and the weight sum is set to the total.
    public void updateTabWidths() {
        Logger.debug(TAG, ">" + "tabs:elem");
        if (useTabsController) {
            if (tabsController != null) {
                tabsController.layoutTabs();
            } else Logger.warn(TAG, tagSuffix + "invalidateTabsWidth !!! no tabsController !!!");
            return;
        }
        if (tabHost != null) {
            ArrayList<Integer> widths = new ArrayList<>();
            int tabCount = tabHost.getTabWidget().getTabCount();
                int maxWidth = 0;
                int totalWidth = 0;
                for (int i = 0; i < tabCount; i++) {
                    int currWidth = 0;
                    View currTabView = tabHost.getTabWidget().getChildAt(i);
                    if (currTabView != null) {
                        currTabView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        currWidth = currTabView.getMeasuredWidth();
                        if (currWidth > maxWidth) maxWidth = currWidth;
                        totalWidth += currWidth;
                    }
                    Logger.debug(TAG, String.format(">tabs:elem %d need %d", i, currWidth));
                    widths.add(currWidth);
                }

                int sw = getScreenWidth();
                Logger.debug(TAG, String.format(">tabs:elem max -> %d", maxWidth));
                Logger.debug(TAG, String.format(">tabs:elem screen - %d", sw));
                Logger.debug(TAG, String.format(">tabs:elem total - %d", totalWidth));
                // Widths stay as measured when they already add up to the screen width exactly, or
                // when they are all zero.
                if (sw != totalWidth) {
                    if (totalWidth > 0) {
                        float avwidth = (float) sw / (float) tabCount;
                        Logger.debug(TAG, String.format(">tabs:elem avwidth -> %d", (int) avwidth));
                        // Scales proportionally when the even share is narrower than the widest
                        // tab, and gives equal shares otherwise. Example: screen 300 with tabs
                        // 150, 90 and 90 (total 330) gives a share of 100, below 150, so the
                        // widths become 150 * 300 / 330 = 136, then 81 and 81, summing 298. Tabs
                        // 50, 60 and 70 give a share of 100, not below 70, so each gets 100.
                        boolean prop = avwidth < maxWidth;
                        int widSum = 0;
                        for (int i = 0; i < tabCount; i++) {
                            float newWidth = widths.get(i);
                            if (prop) {
                                newWidth = newWidth * (float) sw / (float) totalWidth;
                            } else {
                                newWidth = avwidth;
                            }
                            int newW = (int) newWidth;
                            widSum += newW;
                            widths.set(i, newW);
                        }
                        // The leftover pixels plus one per gap are spread: one share each, then
                        // the remainder one pixel at a time from the first tab. Continuing 136,
                        // 81, 81: left = 300 - 298 + 2 = 4, one = 1, remainder 1, giving 138, 82,
                        // 82.
                        int left = sw - widSum + (tabCount - 1);
                        if (left > 0) {
                            int one = (int) ((float) left / (float) tabCount);
                            int l = left - (one * tabCount);
                            Logger.debug(TAG, String.format(">tabs:elem left sp=%d one=%d l=%d",
                                    (int) ((float) left), one, l));
                            for (int i = 0; i < tabCount; i++) {
                                int newWidth = widths.get(i) + one;
                                if (l > 0) {
                                    ++newWidth;
                                    --l;
                                }
                                Logger.debug(TAG, String.format(">tabs:elem %d w -> %d", i, newWidth));
                                widths.set(i, newWidth);
                            }
                        }
                    }
                }

                int weightSum = 0;
                for (int i = 0; i < tabCount; i++) {
                    View currTabView = tabHost.getTabWidget().getChildAt(i);
                    if (currTabView != null) {
                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) currTabView.getLayoutParams();
                        int weight = widths.get(i);
                        param.weight = weight;
                        weightSum += weight;
                        Logger.debug(TAG, String.format(">tabs:elem %d w f -> %d", i, weight));
                        currTabView.setLayoutParams(param);
                    }
                }
                // The weights only set proportions, so a sum slightly above the screen width still
                // fills the row.
                tabHost.getTabWidget().setWeightSum(weightSum);
        } else Logger.warn(TAG, tagSuffix + "invalidateTabsWidth !!! no tab host !!!");
    }

    // Builds or rebuilds the tabs in the active set-up. The pager path's first call creates the
    // adapter and wires the strip, the history and the page callbacks. Later calls, such as the
    // one from refreshAll, update the adapter's page list with tabs and select startTabIndex. The
    // TabBar and TabHost paths add tabs in the order messages, forum, files when enabled (TabBar
    // only), marks, info and record their titles in tabNames.
    public void setupPager(final ArrayList<String> tabs, final int startTabIndex) {
        if (usePager) {
            if (viewPager == null || tabLayout == null) return;
            if (pagerAdapter == null) {
                pagerAdapter = new FileTarget(activity.getSupportFragmentManager(), activity.getLifecycle(),
                        activity, hasUserElement(), publicFilesEnabled, feedEnabled, !ElementStore.isCompactMode(),
                        tabArgsMap, activeTabIds);
                viewPager.setAdapter(pagerAdapter);
                // The mediator keeps the strip and the pages in step; the tabs get custom views
                // further down, so its configuration callback is empty.
                new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                    }
                }).attach();
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        refreshTabColors();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        refreshTabColors();
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        refreshTabColors();
                    }
                });
                pageHistory = StringUtils.parseIntHistory(savedHistory);
                // A missing or empty saved history starts an empty stack.
                if (pageHistory == null || pageHistory.size() == 0) {
                    pageHistory = new Stack<Integer>();
                }

                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // When recording is on, the page being left goes on the stack; none is
                        // left before the first page, so a restored history stays reachable.
                        if (skipHistoryPush && currentTabIndex >= 0) {
                            pageHistory.push(Integer.valueOf(currentTabIndex));
                        } else {
                            skipHistoryPush = true;
                        }
                        currentTabIndex = position;
                        notifyFragmentPageSelected();
                        refreshTabColors();
                    }
                });
                // Keeps every other page alive: n pages give a limit of n - 1. ViewPager2 rejects
                // a limit of 0, hence the count > 0 guard for a single page.
                int count = activeTabIds.size() - 1;
                if (tabs != null) {
                    count = tabs.size() - 1;
                }
                if (count > 0) {
                    viewPager.setOffscreenPageLimit(count);
                }

                skipHistoryPush = true;
                boolean shrinkTabs = !hasUserElement();
                // The strip is rebuilt from tabIds with views from the adapter; a tab counts as
                // active when its id is a pager page.
                tabLayout.removeAllTabs();
                // Установка вкладок
                if (tabIds != null && tabIds.size() > 0) {
                    boolean usePublicFilesIcon = false;
                    for (int i = 0; i < tabIds.size(); i++) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        // Set once a user other than the viewer is shown, and then passed for
                        // every tab built.
                        if (element != null && element instanceof UserProfile) {
                            if (element.getId() != CurrentUser.getUserId()) {
                                usePublicFilesIcon = true;
                            }
                        }
                        String id = tabIds.get(i);
                        boolean active = id == null ? false : activeTabIds.contains(id);
                        View tabView = pagerAdapter.buildTabView(id, usePublicFilesIcon, active);
                        tab.setCustomView(tabView);
                        bindTabClick(id, tab);
                        tabLayout.addTab(tab);
                    }
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                layoutParams.height = pagerAdapter.tabHeight;
                tabLayout.setLayoutParams(layoutParams);
                // For non-user elements every tab's weight becomes 1, so the tabs share the width
                // evenly; tabLayout.getChildAt(0) is the strip that holds the tab views.
                if (shrinkTabs) {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        LinearLayout root = (LinearLayout) tabLayout.getChildAt(0);
                        View view = (LinearLayout) root.getChildAt(i);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                        lp.weight = 1.0f;
                        view.setLayoutParams(lp);
                    }
                }
            } else {
                // Если указатель на адаптер уже имеется, просто нужно обновить список вкладок
                BaseActivity.runWhenAttached(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Runs once the activity is attached. The adapter gets the new page list
                        // first, and the strip is rebuilt only after notifyDataSetChanged, because
                        // the attached mediator refills the strip with plain tabs when the data
                        // changes.
                        pagerAdapter.setFeedEnabled(feedEnabled);
                        pagerAdapter.setTabNames(tabs);
                        pagerAdapter.notifyDataSetChanged();

                        int count = activeTabIds.size() - 1;
                        if (tabs != null) {
                            count = tabs.size() - 1;
                        }
                        if (count > 0) {
                            viewPager.setOffscreenPageLimit(count);
                        }

                        skipHistoryPush = true;
                        boolean shrinkTabs = !hasUserElement();
                        tabLayout.removeAllTabs();
                        // Установка вкладок
                        if (tabIds != null && tabIds.size() > 0) {
                            boolean usePublicFilesIcon = false;
                            for (int i = 0; i < tabIds.size(); i++) {
                                TabLayout.Tab tab = tabLayout.newTab();
                                if (element != null && element instanceof UserProfile) {
                                    if (element.getId() != CurrentUser.getUserId()) {
                                        usePublicFilesIcon = true;
                                    }
                                }

                                String id = tabIds.get(i);
                                // When a page list is given, a tab is active if its id is listed
                                // there; otherwise activeTabIds decides.
                                boolean active = id == null ? false : tabs == null ? activeTabIds.contains(id) : tabs.contains(id);
                                View tabView = pagerAdapter.buildTabView(id, usePublicFilesIcon, active);
                                tab.setCustomView(tabView);
                                bindTabClick(id, tab);
                                tabLayout.addTab(tab);
                            }
                        }
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                        layoutParams.height = pagerAdapter.tabHeight;
                        tabLayout.setLayoutParams(layoutParams);
                        if (shrinkTabs) {
                            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                LinearLayout root = (LinearLayout) tabLayout.getChildAt(0);
                                View view = (LinearLayout) root.getChildAt(i);
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                                lp.weight = 1.0f;
                                view.setLayoutParams(lp);
                            }
                        }

                        pagerAdapter.finishSetup();
                        // ViewPager2 clamps the index into the page range, so -1 selects the first
                        // page.
                        viewPager.setCurrentItem(startTabIndex, false);
                    }
                });
            }
        } else if (useTabsController) {
            if (tabContainer != null) {
                tabContainer.setVisibility(View.VISIBLE);
            }
            if (scrollContainer != null) {
                scrollContainer.setVisibility(View.VISIBLE);
            }
            // Добавление вкладок
            tabsController = new TabBar();
            int tabSelectedColor = ResourceUtils.getColor(activity, R.color.colorTabSelected);
            int tabUnselectedColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
            // The tab bar's key is the suffix, or "?" without one, followed by "_tabs".
            tabsController.init(StringUtils.nonNull(tagSuffix, "?") + "_tabs", activity, tabContainer, scrollContainer, 1, tabSelectedColor, tabUnselectedColor);
            // Each TabBar tab carries its title as its view tag. A tap launches the page with that
            // title, except on the user files tab when share links are available, where it opens a
            // popup menu of file scopes.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view == null) return;
                    final String title = (String) view.getTag();
                    if (title == null) return;
                    boolean linksAvailable = ShareLinks.isAvailable();
                    if (linksAvailable && title.equals(StringUtils.getStringRes(activity, R.string.action_public_files_with_user))) {
                        UserProfile user = hasUserElement() ? (UserProfile) element : null;
                        int userId = user != null ? user.getId() : -1;
                        boolean exists = user != null;
                        boolean own = exists && userId == CurrentUser.getUserId();
                        if (!exists) return;
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle);
                        PopupMenu popup = new PopupMenu(wrapper, view, Gravity.END);
                        popup.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popup.getMenu());
                        Menu m = popup.getMenu();
                        MenuItem item = m.findItem(R.id.action_webdav_upload_file);
                        if (item != null) item.setVisible(false);
                        item = m.findItem(R.id.action_webdav_create_folder);
                        if (item != null) item.setVisible(false);
                        item = m.findItem(R.id.action_webdav_show_all_downloads);
                        if (item != null) item.setVisible(false);
                        item = m.findItem(R.id.action_webdav_files_with_user);
                        // On the viewer's own profile this item keeps its menu title; for other
                        // users it names the user.
                        if (item != null && !own) {
                            String description = getElementTitle(ElementFactory.createElement(userId, 2));
                            item.setTitle(String.format("Общие файлы с \"%s\"", description));
                        }
                        item = m.findItem(R.id.action_webdav_user_files);
                        if (item != null) {
                            boolean visible = !own;
                            if (visible) {
                                String description = getElementTitle(ElementFactory.createElement(userId, 2));
                                item.setTitle(String.format("Файлы \"%s\"", description));
                            }
                            item.setVisible(visible);
                        }
                        item = m.findItem(R.id.action_webdav_files_of_user_main_section);
                        if (item != null) {
                            boolean visible = false;
                            UserProfile user2 = (UserProfile) ElementFactory.createElement(userId, 2);
                            ContactItem group2;
                            if (user2 != null && (group2 = user2.group) != null
                                    && BaseActivity.isAccessibleFolder(group2.getId(), group2.getType())) {
                                item.setTitle(String.format("Файлы отдела \"%s\"", group2.getTitle()));
                                visible = true;
                            }
                            item.setVisible(visible);
                        }
                        item = m.findItem(R.id.action_webdav_files_of_my_user_main_section);
                        if (item != null) {
                            boolean visible = false;
                            UserProfile user2 = CurrentUser.getProfile();
                            ContactItem group2;
                            if (user2 != null && (group2 = user2.group) != null
                                    && BaseActivity.isAccessibleFolder(group2.getId(), group2.getType())) {
                                item.setTitle(String.format("Файлы отдела \"%s\"", group2.getTitle()));
                                visible = true;
                            }
                            item.setVisible(visible);
                        }
                        item = m.findItem(R.id.action_webdav_files_of_root_element);
                        if (item != null) {
                            boolean visible = false;
                            ContactItem element2 = ElementUtils.getRootElement();
                            if (element2 != null) {
                                String type2;
                                if (!AccountSettings.isBusinessAccount() && !AccountSettings.isCommunityAccount()) {
                                    type2 = "организации";
                                } else {
                                    type2 = "сообщества";
                                }
                                item.setTitle(String.format("Файлы %s \"%s\"", type2, element2.getTitle()));
                                visible = true;
                            }
                            item.setVisible(visible);
                        }
                        item = m.findItem(R.id.action_webdav_files_of_my_user);
                        if (item != null) {
                            boolean visible = false;
                            if (CurrentUser.getProfile() != null) {
                                item.setTitle("Мои файлы");
                                visible = true;
                            }
                            item.setVisible(visible);
                        }
                        ViewUtils.tintMenu(m, activity);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem == null) return true;
                                final int id = menuItem.getItemId();
                                int mode;
                                // Only the shared-files and user-files items lead anywhere, as
                                // modes 2 and 3; every other item is consumed without action.
                                if (id == R.id.action_webdav_files_with_user) {
                                    mode = 2;
                                } else if (id == R.id.action_webdav_user_files) {
                                    mode = 3;
                                } else {
                                    mode = -1;
                                }
                                if (mode < 0) return true;
                                // If the files page is already shown, it switches scope in place
                                // instead of being launched again.
                                if (isPublicFilesTabActive()) {
                                    BaseFragment fragment = (BaseFragment) getCurrentFragment();
                                    if (fragment != null && fragment instanceof OtherUserPublicFilesFragment) {
                                        ((OtherUserPublicFilesFragment) fragment).onElementUpdated(mode, null, null, null, null);
                                        return true;
                                    }
                                }
                                HashMap<String, String> args = new HashMap<>();
                                args.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                launchFragment(title, args, false);
                                return true;
                            }
                        });
                        popup.show();
                    } else {
                        launchFragment(title, null, false);
                    }
                }
            };
            // Builds a TabBar tab view for a title: an icon chosen by matching the title against
            // the resource strings, sized to half the display and faded to 0.3 alpha when
            // disabled, plus a count badge that starts hidden, placed right of the icon and
            // aligned with its top. An unknown title gets only the base drawable, and an inactive
            // activity gives null.
            TabIndicatorFactory indicatorFactory = new TabIndicatorFactory() {
                @Override
                public LinearLayout createIndicator(String title, boolean enabled) {
                    if (title == null) return null;
                    if (!BaseActivity.isActive(activity)) return null;
                    String iconName = null;
                    if (title.equals(StringUtils.getStringRes(activity, R.string.action_messages_with_user))) {
                        iconName = "vmg_new_messages";
                    } else if (title.equals(StringUtils.getStringRes(activity, R.string.action_forum_with_user))) {
                        iconName = "vmg_forums_white";
                    } else if (title.equals(StringUtils.getStringRes(activity, R.string.action_public_files_with_user))) {
                        iconName = element instanceof UserProfile ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
                    } else if (title.equals(StringUtils.getStringRes(activity, R.string.action_marks_with_user))) {
                        iconName = "vmg_flag_important";
                    } else if (title.equals(StringUtils.getStringRes(activity, R.string.action_other_user_info))) {
                        iconName = "vmg_tabs_info";
                    } else if (title.equals(StringUtils.getStringRes(activity, R.string.action_element_messages))) {
                        iconName = "vmg_new_messages";
                    } else if (title.equals(StringUtils.getStringRes(activity, R.string.action_element_forums))) {
                        iconName = "vmg_forums_white";
                    } else if (title.equals(StringUtils.getStringRes(activity, R.string.action_element_public_files))) {
                        iconName = "vmg_public_files_icon_yellow_for_tab";
                    } else if (title.equals(StringUtils.getStringRes(activity, R.string.action_element_marks))) {
                        iconName = "vmg_flag_important";
                    } else if (title.equals(StringUtils.getStringRes(activity, R.string.action_element_info))) {
                        iconName = "vmg_tabs_info";
                    }
                    Drawable indicatorDrawable = ResourceUtils.getDrawableByName("@drawable;vmg_empty;" + StringUtils.nonNull(iconName, "")).getConstantState().newDrawable().mutate();
                    int padding = ViewUtils.dpToPx(3.75f, activity);

                    LayoutInflater inflater = BaseActivity.getInflater(activity);
                    View customViewLayout = inflater.inflate(R.layout.tab_indicator_with_number, null, false);

                    RelativeLayout tabWithNumberLayout = (RelativeLayout) customViewLayout.findViewById(R.id.tabWithNumberLayout);
                    tabWithNumberLayout.setPadding(0, padding, 0, padding);

                    ImageView tabWithNumberIndicatorImg = ((ImageView) customViewLayout.findViewById(R.id.tabWithNumberIndicatorImg));
                    ViewUtils.setSize(tabWithNumberIndicatorImg, (int) (ResourceUtils.getDisplayWidth(activity) * 0.5F), (int) (ResourceUtils.getDisplayHeight(activity) * 0.5F));
                    tabWithNumberIndicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
                    tabWithNumberIndicatorImg.setAlpha(enabled ? 1.0f : 0.3f);

                    tabWithNumberIndicatorImg.setImageDrawable(indicatorDrawable);

                    RelativeLayout tabWithNumberRelativeLayout = (RelativeLayout) customViewLayout.findViewById(R.id.tabWithNumberRelativeLayout);

                    TextView tabWithNumberCountText = (TextView) customViewLayout.findViewById(R.id.tabWithNumberCountText);
                    ViewUtils.setTextStyle(tabWithNumberCountText, activity);
                    tabWithNumberCountText.setIncludeFontPadding(false);
                    ViewUtils.setTextSize(tabWithNumberCountText, AppSettings.getFontScale() * 17.0F / 24.0F);
                    ViewUtils.setFont(tabWithNumberCountText, activity);
                    RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rr.setMargins(0, 0, 0, 0);
                    rr.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                    rr.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                    tabWithNumberRelativeLayout.setLayoutParams(rr);
                    tabWithNumberRelativeLayout.setVisibility(View.GONE);

                    LinearLayout linearLayout = new LinearLayout(activity);
                    linearLayout.addView(customViewLayout);
                    return linearLayout;
                }
            };

            String tabName;
            // Добавление вкладок
            if (isUserEntry(element)) {
                // Сообщения
                tabName = StringUtils.getStringRes(activity, R.string.action_messages_with_user);
                tabsController.addTab(tabName, listener, indicatorFactory);
                tabNames.add(tabName);
                // Форумы
                tabName = StringUtils.getStringRes(activity, R.string.action_forum_with_user);
                tabsController.addTab(tabName, listener, indicatorFactory);
                tabNames.add(tabName);
                // Файлы
                if (publicFilesEnabled) {
                    tabName = StringUtils.getStringRes(activity, R.string.action_public_files_with_user);
                    tabsController.addTab(tabName, listener, indicatorFactory);
                    tabNames.add(tabName);
                }
                // Пометки
                tabName = StringUtils.getStringRes(activity, R.string.action_marks_with_user);
                tabsController.addTab(tabName, listener, indicatorFactory);
                tabNames.add(tabName);

                // Информация
                tabName = StringUtils.getStringRes(activity, R.string.action_other_user_info);
            } else {
                // Сообщения
                tabName = StringUtils.getStringRes(activity, R.string.action_element_messages);
                // The element messages tab is added through addTabInternal with extra flags, not
                // through addTab like the others.
                tabsController.addTabInternal(tabName, listener, indicatorFactory, true, false);
                tabNames.add(tabName);
                // Форумы
                tabName = StringUtils.getStringRes(activity, R.string.action_element_forums);
                tabsController.addTab(tabName, listener, indicatorFactory);
                tabNames.add(tabName);
                // Файлы
                if (publicFilesEnabled) {
                    tabName = StringUtils.getStringRes(activity, R.string.action_element_public_files);
                    tabsController.addTab(tabName, listener, indicatorFactory);
                    tabNames.add(tabName);
                }
                // Пометки
                tabName = StringUtils.getStringRes(activity, R.string.action_element_marks);
                tabsController.addTab(tabName, listener, indicatorFactory);
                tabNames.add(tabName);

                // Информация
                tabName = StringUtils.getStringRes(activity, R.string.action_element_info);
            }

            tabsController.addTab(tabName, listener, indicatorFactory);
            tabNames.add(tabName);
            tabsController.layoutTabs();
            // The first tab starts selected.
            tabsController.selectIndex(0);
        } else {
            if (tabContainer != null) {
                tabContainer.setVisibility(View.GONE);
            }
            if (scrollContainer != null) {
                scrollContainer.setVisibility(View.GONE);
            }
            if (tabHost != null) {
                // TabHost.setup() must run before tabs are added when the host is not inside a
                // TabActivity.
                tabHost.setup();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                // Добавление вкладок
                String tabName;
                if (isUserEntry(element)) {
                    // Сообщения
                    tabName = StringUtils.getStringRes(activity, R.string.action_messages_with_user);
                    addSimpleTab(tabName, "@drawable;vmg_empty;vmg_new_messages");
                    // Форумы
                    tabName = StringUtils.getStringRes(activity, R.string.action_forum_with_user);
                    addSimpleTab(tabName, "@drawable;vmg_empty;vmg_forums_white");
                    // Пометки
                    tabName = StringUtils.getStringRes(activity, R.string.action_marks_with_user);
                    addSimpleTab(tabName, "@drawable;vmg_empty;vmg_flag_important");

                    // Информация
                    tabName = StringUtils.getStringRes(activity, R.string.action_other_user_info);
                } else {
                    // Сообщения
                    tabName = StringUtils.getStringRes(activity, R.string.action_element_messages);
                    // The element messages tab gets a faded icon; the other tabs go through
                    // addSimpleTab, which adds them at full opacity.
                    addTabWithIndicator(tabName, "@drawable;vmg_empty;vmg_new_messages", false);
                    // Форумы
                    tabName = StringUtils.getStringRes(activity, R.string.action_element_forums);
                    addSimpleTab(tabName, "@drawable;vmg_empty;vmg_forums_white");
                    // Пометки
                    tabName = StringUtils.getStringRes(activity, R.string.action_element_marks);
                    addSimpleTab(tabName, "@drawable;vmg_empty;vmg_flag_important");

                    // Информация
                    tabName = StringUtils.getStringRes(activity, R.string.action_element_info);
                }
                addSimpleTab(tabName, "@drawable;vmg_empty;vmg_tabs_info");

                updateTabWidths();

                // Tab tags are titles, so a change launches the page with that title unless
                // selectTab caused the change.
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        if (!ignoreTabChange) launchFragment(tabId, null, false);
                        else ignoreTabChange = false;
                    }
                });
            } else Logger.warn(TAG, tagSuffix + "initTabs !!! no tab host !!!");
        }
    }

    // Redraws everything for the element while active: the header and the messages, feed, marks
    // and info tabs. If the element's feed availability has changed since the last refresh, the
    // feed page is removed, or inserted right after the messages page, and the pager is rebuilt
    // with the selection adjusted so that the same page stays shown.
    public void refreshAll() {
        if (!active) return;
        ElementStore.refresh(element);
        updateHeader(viewState);
        updateMessagesTab();
        updateForumTab();
        resetFooter();
        updateMarksTab();
        updateInfoTab();
        // Если обновился канал, то нужно перестроить вкладки
        boolean isFeedEnabled = feedEnabled;
        feedEnabled = element.hasFeed();
        if (feedEnabled != isFeedEnabled) {
            int selectedTabIndex = viewPager.getCurrentItem();
            // The feed page sits right after the messages page (index 1), or first without one.
            int startIndex = activeTabIds.contains("messages_tab") ? 1 : 0;
            String tabId = selectedTabIndex < activeTabIds.size() ? activeTabIds.get(selectedTabIndex) : null;
            boolean isFeedSelected = tabId != null && tabId.equals("feed_tab");
            // Удаляем вкладку из списка
            activeTabIds.remove("feed_tab");
            // Example with the feed turned off: [messages, feed, marks, info] showing marks at 2
            // becomes [messages, marks, info], and 2 > 1 moves the selection to 1, still marks. If
            // the feed itself was shown, the first page is selected.
            if (!feedEnabled) {
                if (!isFeedSelected) {
                    // Устанавливаем предыдущий индекс
                    if (selectedTabIndex > startIndex) --selectedTabIndex;
                } else selectedTabIndex = 0;
            } else {
                // Добавляем вкладку в список
                activeTabIds.add(startIndex, "feed_tab");
                // Устанавливаем правильный индекс
                if (selectedTabIndex >= startIndex) ++selectedTabIndex;
            }
            // Example with the feed turned on: [messages, marks, info] showing info at 2 gets the
            // feed at 1, and 2 >= 1 moves the selection to 3, still info.
            setupPager(activeTabIds, selectedTabIndex);
        }
    }

    // Styles the create button once, with both the button and its container opening the element
    // card. Then, on every call, it shows the container only for service elements that are
    // subscribed.
    public void updateCreateButton() {
        if (!menuInitialized) {
            if (moreLayout != null && createButton != null) {
                Drawable backgroundDrawable = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (backgroundDrawable != null) {
                    // Mutated copies keep the green fill from changing the shared resource
                    // drawable; the cast needs the background to be a GradientDrawable.
                    backgroundDrawable = backgroundDrawable.getConstantState().newDrawable().mutate();
                    BackgroundUtils.setBackground(createButton, backgroundDrawable);
                    Drawable createBackgroundDrawable = createButton.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) createBackgroundDrawable).setColor(Color.parseColor("#00B300"));
                    BackgroundUtils.setBackground(createButton, createBackgroundDrawable);
                }

                int padding = ViewUtils.dpToPx(5.0F, activity);

                ViewUtils.setTextStyle(createButton, activity);
                createButton.setTextColor(Color.parseColor("#FFFFFF"));
                ViewUtils.setTextSize(createButton, AppSettings.getFontScale());
                createButton.setTypeface(createButton.getTypeface(), Typeface.BOLD);
                createButton.setPadding(padding * 4, padding, padding * 4, padding);
                moreLayout.setVisibility(View.GONE);

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (BaseActivity.isActive(activity)) {
                            BaseActivity.openElementCard(ElementTabController.this.element, activity);
                        }
                    }
                };

                createButton.setOnClickListener(clickListener);
                moreLayout.setOnClickListener(clickListener);
            }

            menuInitialized = true;
        }

        if (moreLayout != null) {
            boolean isServiceElement = isServiceElement();
            // For non-service elements this is false, so the container is hidden.
            boolean showMenu = isServiceElement ? ForumFlags.isSubscribed(element) : isServiceElement;
            moreLayout.setVisibility(showMenu ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    // Shows the page named by a tab title. Pager mode maps the title to a tab id for the element
    // kind, builds the page arguments, resolves the files scope, creates or updates the page and
    // moves the pager there; titles without an id, such as the element messages title, do nothing.
    // The other set-ups swap fragments in the container through a transaction tagged with title
    // plus tagSuffix, reusing an existing fragment with that tag. The method is synchronized, so
    // launches do not interleave.
    public synchronized void launchFragment(String tagId, HashMap<String, String> args, boolean overlay) {
        if (element == null) {
            Logger.warn(TAG, tagSuffix + "launchFragment !!!element==null!!!");
            return;
        }

        boolean isUser = isUserEntry(element);
        int id = element.getId();
        int type = element.getType();
        if (usePager) {
            String tabId;
            if (isUser) {
                if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_messages_with_user))) {
                    tabId = "messages_tab";
                } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_forum_with_user))) {
                    // The forum title maps to a page only while the feed is enabled.
                    tabId = feedEnabled ? "feed_tab" : null;
                } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_public_files_with_user))) {
                    tabId = "public_files_tab";
                } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_marks_with_user))) {
                    tabId = "marks_tab";
                } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_other_user_info))) {
                    tabId = "info_tab";
                } else {
                    tabId = null;
                }
            } else {
                if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_element_forums))) {
                    tabId = feedEnabled ? "feed_tab" : null;
                } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_element_public_files))) {
                    tabId = "public_files_tab";
                } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_element_marks))) {
                    tabId = "marks_tab";
                } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_element_info))) {
                    tabId = "info_tab";
                } else {
                    tabId = null;
                }
            }
            if (tabId == null) return;
            if (viewPager == null || pagerAdapter == null) return;
            Bundle bundle = new Bundle();
            // Every extra arg is written as a string next to the element info, so createTabArgs
            // and the page read the same Bundle.
            BundleUtils.putString(bundle, "bundle_param_element", ContactItem.buildInfo(type, id));
            if (args != null) {
                for (Map.Entry<String, String> pair : args.entrySet()) {
                    BundleUtils.putString(bundle, pair.getKey(), pair.getValue());
                }
            }
            FileTarget.FileTargetBuilder builder = createTabArgs(tabId, bundle);
            int mode = 1;
            ContactItem bundleElement = null;
            boolean usePublicFiles = publicFilesEnabled && tabId.equals("public_files_tab");
            if (usePublicFiles) {
                // Scope resolution: users start at 2, or 7 on the viewer's own profile, while
                // other elements keep 1. A mode in the args wins, then the remembered
                // publicFilesMode. Example: another user's files with no mode given and nothing
                // remembered open with mode 2.
                int defaultMode = 2;
                if (element != null && element.getType() == 2 && element.getId() == CurrentUser.getUserId()) {
                    defaultMode = 7;
                }
                if (isUser) mode = defaultMode;
                int bundleMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
                if (bundleMode >= 0 || (bundleMode = publicFilesMode) >= 0) {
                    mode = bundleMode;
                }
                String serializedElement = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
                Logger.ElementId parsedElement = ContactItem.parseElementId(serializedElement);
                // A target element from the args needs both ids positive; otherwise the remembered
                // element is used, and failing that the screen's element.
                if (parsedElement.serId > 0 && parsedElement.numId > 0) {
                    bundleElement = ElementFactory.createElement(parsedElement.numId, parsedElement.serId);
                }
                if (bundleElement == null) {
                    bundleElement = publicFilesElement == null ? element : publicFilesElement;
                }
                if (builder != null) {
                    builder.folderMode = mode;
                    builder.element = bundleElement;
                }
                updatePublicFilesTabIcon(mode);
                publicFilesElement = bundleElement;
            } else {
                mode = -1;
            }
            int index = activeTabIds.indexOf(tabId);
            BaseFragment fragment = (BaseFragment) pagerAdapter.findFragment(index);
            // A page not yet created gets the builder registered first, so createFragment can use
            // these arguments; an existing files page is told the new scope and element instead.
            if (fragment == null) {
                if (pagerAdapter != null) {
                    pagerAdapter.registerBuilder(builder);
                }
                fragment = (BaseFragment) pagerAdapter.createFragment(index);
            } else if (fragment instanceof OtherUserPublicFilesFragment) {
                ((OtherUserPublicFilesFragment) fragment).onElementUpdated(mode, builder.startUrl, builder.currentUrl, builder.topParentUrl, bundleElement);
            }
            if (fragment != null) {
                fragment.setPendingArgs(bundle);
            }
            // An overlay launch turns history recording off and marks the target as current, so
            // the page being left is not pushed; onPageSelected then turns recording back on.
            if (overlay) {
                skipHistoryPush = false;
                currentTabIndex = index;
            }
            viewPager.setCurrentItem(index, false);
            return;
        }
        try {
            if ((this.fragmentManager = getFragmentManager()) == null) {
                Logger.warn(TAG, tagSuffix + "launchFragment !!!fragmentManager==null!!!");
                return;
            }

            // Fragment tags are the title plus tagSuffix, the form that findTabName maps back to a
            // title.
            String newTagId = tagId + tagSuffix;
            Fragment currentFragment = this.fragmentManager.findFragmentById(pagerContainerId);
            boolean hasReplacement = currentFragment != null;
            Fragment foundFragment = fragmentManager.findFragmentByTag(newTagId);
            boolean exists = foundFragment != null;
            // Если фрагмента с таким тэгом нет, создаём его
            if (!exists) {
                if (isUser) {
                    if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_messages_with_user))) {
                        foundFragment = new MessagesFragment();
                    } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_forum_with_user))) {
                        foundFragment = new ForumFragment();
                    } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_other_user_info))) {
                        foundFragment = new OtherUserInfoFragment();
                    } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_reminders_with_user))) {
                        foundFragment = new OtherUserMessagesFragment();
                    } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_marks_with_user))) {
                        foundFragment = new OtherUserMarksFragment();
                    } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_public_files_with_user))) {
                        foundFragment = new OtherUserPublicFilesFragment();
                    }
                } else {
                    if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_element_forums))) {
                        foundFragment = new ForumFragment();
                    } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_element_public_files))) {
                        foundFragment = new OtherUserPublicFilesFragment();
                    } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_element_marks))) {
                        foundFragment = new OneElementMarksFragment();
                    } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_element_info))) {
                        foundFragment = new ElementInfoFragment();
                    } else if (tagId.equals(StringUtils.getStringRes(activity, R.string.action_element_messages))) {
                        foundFragment = new OneElementMessagesFragment();
                    }
                }
            }
            if (foundFragment != null) {
                Bundle bundle = new Bundle();
                BundleUtils.putString(bundle, "bundle_param_element", ContactItem.buildInfo(type, id));
                if (args != null) {
                    for (Map.Entry<String, String> pair : args.entrySet()) {
                        BundleUtils.putString(bundle, pair.getKey(), pair.getValue());
                    }
                }
                foundFragment.setArguments(bundle);
            }
            // Pages report a title back to have its tab selected, and ask for a full refresh
            // through the void callback.
            if (foundFragment != null && foundFragment instanceof BaseFragment) {
                ((BaseFragment) foundFragment).setStringCallback(new BaseFragment.StringCallback() {
                    @Override
                    public void onResult(String value) {
                        selectTab(value);
                    }
                });
                ((BaseFragment) foundFragment).setVoidCallback(new BaseFragment.VoidCallback() {
                    @Override
                    public void run() {
                        refreshAll();
                    }
                });
            }
            if (foundFragment != null) {
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                // The current fragment is detached, not removed, so it can be attached again by
                // its tag later.
                if (hasReplacement) {
                    fragmentTransaction.detach(currentFragment);
                }
                if (!exists) {
                    fragmentTransaction.add(pagerContainerId, foundFragment, newTagId);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else {
                    fragmentTransaction.attach(foundFragment);
                }
                fragmentTransaction.addToBackStack(
                        BaseActivity.makeBackStackName(newTagId, overlay));
                fragmentTransaction.commit();
                // Runs the transaction at once, so the new fragment is in place when this method
                // returns.
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            Logger.error(e);
            Logger.warn(TAG, "launchFragment exception " + e.getMessage());
        }
    }

    // Highlights the tab for a fragment tag without launching it again. A tag that starts with the
    // selected tab's tag counts as already selected, and the TabHost path sets ignoreTabChange so
    // its listener skips the launch. Without a TabHost it logs and returns, whichever set-up is in
    // use.
    public void selectTab(String tagId) {
        if (tabHost == null) {
            Logger.warn(TAG, String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.nonNull(tagId, "(null)")));
            return;
        }

        String oldSuffix = StringUtils.nonNull(useTabsController ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(), "");
        if (tagId == null) return;
        if (tagId.startsWith(oldSuffix)) return;

        String tabName = findTabName(tagId);
        if (tabName.length() > 0) {
            if (useTabsController) {
                if (tabsController != null) {
                    tabsController.selectTab(tabName);
                }
            } else {
                ignoreTabChange = true;
                tabHost.setCurrentTabByTag(tabName);
            }
        }
    }

    // Only user profiles can ask for the periodic status refresh.
    public boolean isStatusRefreshNeeded() {
        if (element != null && isUserEntry(element)) {
            return ((UserProfile) element).needsStatusRefresh();
        }
        return false;
    }

    // Pager mode compares the selected page id; the other set-ups ask the supplied check, and
    // without one the answer is false.
    public boolean isInfoTabActive() {
        if (usePager) {
            if (viewPager == null) return false;
            if (activeTabIds == null) return false;
            return "info_tab".equals(getSelectedTabId());
        }
        if (infoAvailability != null) {
            return infoAvailability.provideFragmentManager();
        }
        return false;
    }

    public boolean isMarksTabActive() {
        if (usePager) {
            if (viewPager == null) return false;
            if (activeTabIds == null) return false;
            return "marks_tab".equals(getSelectedTabId());
        }
        return marksAvailability != null ? marksAvailability.provideFragmentManager() : false;
    }

    // A disabled feed is never the current page, in any set-up.
    public boolean isFeedActive() {
        if (!feedEnabled) return false;
        if (usePager) {
            if (viewPager == null) return false;
            if (activeTabIds == null) return false;
            return "feed_tab".equals(getSelectedTabId());
        }
        if (feedAvailability != null) {
            return feedAvailability.provideFragmentManager();
        }
        return false;
    }

    public boolean isPublicFilesTabActive() {
        if (usePager) {
            if (viewPager == null) return false;
            if (activeTabIds == null) return false;
            if (!publicFilesEnabled) return false;
            return "public_files_tab".equals(getSelectedTabId());
        }
        if (infoAvailability != null) {
            return infoAvailability.provideFragmentManager();
        }
        return false;
    }

    public boolean isPublicFilesAvailable() {
        return publicFilesAvailability != null ? publicFilesAvailability.provideFragmentManager() : false;
    }

    // In pager mode only user screens can have the messages page current.
    public boolean isMessagesTabActive() {
        if (usePager) {
            if (viewPager == null) return false;
            if (activeTabIds == null) return false;
            if (!hasUserElement()) return false;
            return "messages_tab".equals(getSelectedTabId());
        }
        if (messagesAvailability != null) {
            return messagesAvailability.provideFragmentManager();
        }
        return false;
    }

    // Channels count as service elements; a null element does not.
    public boolean isServiceElement() {
        if (element == null) return false;
        return ContactItem.isChannel(element);
    }

    // The names the screens and the tab fragments call the members above by.

    public void openAction(String tagId, HashMap<String, String> args, boolean overlay) {
        launchFragment(tagId, args, overlay);
    }

    public void showTab(String tagId, HashMap<String, String> args, boolean overlay) {
        launchFragment(tagId, args, overlay);
    }

    public boolean handleMenuAction(final int action) {
        return performAction(action);
    }

    public boolean canPerformAction(final int action) {
        return isActionAvailable(action);
    }

    public void bindViews(LinearLayout headerLayout, ImageView avatarView, ImageView alarmView, ImageView muteView,
                          ImageView verifiedView, ImageView callView, LinearLayout titleBar, LinearLayout statusBar,
                          LinearLayout actionBar, TextView titleView, TextView statusView) {
        bindHeaderViews(headerLayout, avatarView, alarmView, muteView, verifiedView, callView, titleBar, statusBar, actionBar, titleView, statusView);
    }

    public void bindActionBarViews(LinearLayout headerLayout, ImageView avatarView, ImageView alarmView, ImageView muteView,
                                   ImageView verifiedView, ImageView callView, LinearLayout titleBar, LinearLayout statusBar,
                                   LinearLayout actionBar, TextView titleView, TextView statusView) {
        bindHeaderViews(headerLayout, avatarView, alarmView, muteView, verifiedView, callView, titleBar, statusBar, actionBar, titleView, statusView);
    }

    public void setActionBarBound(final boolean enable) {
        setActive(enable);
    }

    public void invalidateActionBar() {
        refreshAll();
    }

    public boolean handleBackPressed() {
        return onBackPressed();
    }

    public boolean isPopupShown() {
        return isSearchBarVisible();
    }

    public Rect getPopupRect() {
        return getBannerRect();
    }

    public void updatePopup(String query, boolean requested, ArrayList<SuggestionBinder.Suggestion> suggestions, SuggestionBinder.Listener listener) {
        showSearchHint(query, requested, suggestions, listener);
    }

    public void updateBannerView(String query, boolean requested, ArrayList<SuggestionBinder.Suggestion> suggestions, SuggestionBinder.Listener listener) {
        showSearchHint(query, requested, suggestions, listener);
    }

    public String getCurrentObjectLink() {
        return getCurrentTabKey();
    }

    // Same as onResume: it calls refreshAll, which acts only while active.
    public void onStart() {
        onResume();
    }

    // Builds the tabs and pages (the pager's first setup).
    public void initTabs() {
        // With null tabs the offscreen limit comes from activeTabIds; the start index is read only
        // when the pager already exists.
        setupPager(null, -1);
    }

    // Takes the page history saved under this screen's key (saveState's), for the pager's first
    // setup; without a bundle the history given to the constructor stays.
    public void restoreState(Bundle bundle, int flags) {
        if (bundle != null) {
            // The key depends on the element kind, while saveState picks between the same two keys
            // by its ignoreScheme flag, so they match only when that flag was true exactly for
            // user screens.
            String historyKey = isUserEntry(element) ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG";
            savedHistory = BundleUtils.getString(bundle, historyKey, savedHistory);
        }
    }

    // Shows or hides the tab strip over the pages.
    public void setTabBarVisible(boolean visible) {
        if (tabLayout != null) {
            // GONE removes the strip from the layout, not just from view.
            tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
