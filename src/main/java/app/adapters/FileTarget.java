package app.adapters;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.messages.BaseFragment;
import app.messages.ElementInfoFragment;
import app.messages.ForumFragment;
import app.messages.MessagesFragment;
import app.messages.OneElementMarksFragment;
import app.messages.OneElementMessagesFragment;
import app.messages.OtherUserInfoFragment;
import app.messages.OtherUserMarksFragment;
import app.messages.OtherUserPublicFilesFragment;
import app.torvenor.AppSettings;
import app.torvenor.ElementTabController;
import contacts.ContactItem;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.OneElementActivity;
import ru.talvovan.app_288000005791.OtherUserActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The pages of a user's or an element's screen: one fragment per tab id ("messages_tab",
 * "feed_tab", "public_files_tab", "marks_tab", "info_tab") in the order of the active tab ids,
 * each started with the arguments of its tab; and the views of the tabs over the pages.
 */
public class FileTarget extends FragmentStateAdapter {
    private static final String[] TAB_IDS = {"messages_tab", "feed_tab", "public_files_tab", "marks_tab", "info_tab"};

    // The height the tab strip is given: the tab icon and its padding.
    public int tabHeight;

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final boolean isUser;
    private final int tabPadding;
    private final HashMap<Integer, FileTargetBuilder> tabArgs;
    // The controller's list of paged tab ids, shared with it: it adds and removes the feed.
    private ArrayList<String> pages;
    // Arguments a tab was last launched with, by tab id; they win over tabArgs.
    private final HashMap<String, FileTargetBuilder> registered = new HashMap<>();

    /**
     * isUser picks the user's fragments over the element's; publicFiles and feed tell whether the
     * screen has those tabs (the pages themselves are activeTabIds); notCompact gives the tabs
     * their full height.
     */
    public FileTarget(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean isUser,
                      boolean publicFiles, boolean feed, boolean notCompact, HashMap<Integer, FileTargetBuilder> tabArgs,
                      ArrayList<String> activeTabIds) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.isUser = isUser;
        this.tabArgs = tabArgs;
        this.pages = activeTabIds != null ? activeTabIds : new ArrayList<String>();
        // Compact mode keeps the tabs low.
        this.tabPadding = ViewUtils.dpToPx(notCompact ? 3.75F : 1.0F, activity);
        this.tabHeight = ResourceUtils.getInstance().iconHeight + tabPadding * 2;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    // Stable per tab id, so a page keeps its fragment when the feed before it comes or goes.
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= pages.size()) return RecyclerView.NO_ID;
        return idOf(pages.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        for (String tabId : pages) {
            if (idOf(tabId) == itemId) return true;
        }
        return false;
    }

    private static long idOf(String tabId) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i].equals(tabId)) return i + 1;
        }
        return tabId != null ? 100L + (tabId.hashCode() & 0x7fffffffL) : RecyclerView.NO_ID;
    }

    /**
     * A new fragment for the page, with the arguments last registered for its tab, else the ones
     * the screen gave for it. Null for a position the pager doesn't have.
     */
    @Override
    public Fragment createFragment(int position) {
        if (position < 0 || position >= pages.size()) return null;
        String tabId = pages.get(position);
        BaseFragment fragment = newFragment(tabId);
        fragment.setArguments(argumentsFor(tabId).toArguments());
        // As the controller's launchFragment sets them: the fragment's title selects its tab, and
        // a change it reports refreshes the screen.
        final ElementTabController controller = controllerOf(activity);
        if (controller != null) {
            fragment.setStringCallback(new BaseFragment.StringCallback() {
                @Override
                public void onResult(String value) {
                    controller.selectTab(value);
                }
            });
            fragment.setVoidCallback(new BaseFragment.VoidCallback() {
                @Override
                public void run() {
                    controller.refreshAll();
                }
            });
        }
        return fragment;
    }

    private BaseFragment newFragment(String tabId) {
        if ("messages_tab".equals(tabId)) {
            return isUser ? new MessagesFragment() : new OneElementMessagesFragment();
        } else if ("feed_tab".equals(tabId)) {
            return new ForumFragment();
        } else if ("public_files_tab".equals(tabId)) {
            return new OtherUserPublicFilesFragment();
        } else if ("marks_tab".equals(tabId)) {
            return isUser ? new OtherUserMarksFragment() : new OneElementMarksFragment();
        }
        return isUser ? new OtherUserInfoFragment() : new ElementInfoFragment();
    }

    private FileTargetBuilder argumentsFor(String tabId) {
        FileTargetBuilder builder = registered.get(tabId);
        if (builder != null) return builder;
        String elementKey = null;
        if (tabArgs != null) {
            for (FileTargetBuilder target : tabArgs.values()) {
                if (target == null) continue;
                if (tabId.equals(target.getTabName())) return target;
                if (elementKey == null) elementKey = target.elementKey;
            }
        }
        // A tab the screen gave nothing for gets just the element.
        builder = new FileTargetBuilder();
        builder.tabName = tabId;
        builder.elementKey = elementKey;
        return builder;
    }

    private static ElementTabController controllerOf(BaseActivity activity) {
        if (activity instanceof OtherUserActivity) return ((OtherUserActivity) activity).representationController;
        if (activity instanceof OneElementActivity) return ((OneElementActivity) activity).elementController;
        return null;
    }

    /**
     * The live fragment of the page, or null while the pager hasn't made it.
     */
    public Fragment findFragment(int position) {
        if (position < 0 || position >= pages.size()) return null;
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    /**
     * Remembers the arguments a tab is launched with; its fragment, when next made, starts with
     * them.
     */
    public void registerBuilder(FileTargetBuilder builder) {
        if (builder == null || builder.getTabName() == null) return;
        registered.put(builder.getTabName(), builder);
    }

    /**
     * Told when the element's feed comes or goes; a feed that goes forgets the arguments it was
     * launched with.
     */
    public void setFeedEnabled(boolean enabled) {
        if (!enabled) {
            registered.remove("feed_tab");
        }
    }

    /**
     * Takes a new list of paged tab ids (null keeps the current one).
     */
    public void setTabNames(ArrayList<String> tabIds) {
        if (tabIds != null) {
            pages = tabIds;
        }
    }

    /**
     * Ends a change of the pages: arguments registered for tabs no longer paged are dropped, so a
     * tab that comes back starts from the screen's arguments.
     */
    public void finishSetup() {
        registered.keySet().retainAll(pages);
    }

    /**
     * The view of a tab: its icon (the shared-files one for another user's files), dimmed when
     * the tab has no page, and a hidden count badge the controller fills.
     */
    public View buildTabView(String tabId, boolean usePublicFilesIcon, boolean active) {
        String iconName;
        if ("messages_tab".equals(tabId)) {
            iconName = "vmg_new_messages";
        } else if ("feed_tab".equals(tabId)) {
            iconName = "vmg_forums_white";
        } else if ("public_files_tab".equals(tabId)) {
            iconName = usePublicFilesIcon ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
        } else if ("marks_tab".equals(tabId)) {
            iconName = "vmg_flag_important";
        } else {
            iconName = "vmg_tabs_info";
        }
        View layout = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
        RelativeLayout tabLayout = (RelativeLayout) layout.findViewById(R.id.tabWithNumberLayout);
        tabLayout.setPadding(0, tabPadding, 0, tabPadding);

        ImageView icon = (ImageView) layout.findViewById(R.id.tabWithNumberIndicatorImg);
        ViewUtils.setSize(icon, ResourceUtils.getInstance().iconWidth, ResourceUtils.getInstance().iconHeight);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setAlpha(active ? 1.0f : 0.3f);
        Drawable drawable = ResourceUtils.getDrawableByName("@drawable;vmg_empty;" + iconName);
        if (drawable != null && drawable.getConstantState() != null) {
            // A copy, so this tab's icon doesn't change the drawable's other users.
            drawable = drawable.getConstantState().newDrawable().mutate();
        }
        icon.setImageDrawable(drawable);

        TextView count = (TextView) layout.findViewById(R.id.tabWithNumberCountText);
        ViewUtils.applyTextStyle(count, activity);
        count.setIncludeFontPadding(false);
        ViewUtils.setTextSize(count, AppSettings.getFontScale() * 17.0F / 24.0F);
        ViewUtils.applyFont(count, activity);
        RelativeLayout badge = (RelativeLayout) layout.findViewById(R.id.tabWithNumberRelativeLayout);
        RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        badgeParams.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
        badgeParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
        badge.setLayoutParams(badgeParams);
        badge.setVisibility(View.GONE);

        LinearLayout tab = new LinearLayout(activity);
        tab.setGravity(Gravity.CENTER);
        tab.addView(layout);
        return tab;
    }

    /**
     * The arguments of one tab's fragment, under the keys the fragments read. The screens and the
     * controller fill it under different field names; each group below is one value, taken from
     * whichever of its names is set.
     */
    public static class FileTargetBuilder {
        // The tab id, e.g. "marks_tab".
        public String tabName;
        public String tag;
        public String tabTag;
        // The caption of the tab the screen was asked to open.
        public String tabTitle;
        // "cat:id" of the screen's element.
        public String elementKey;
        // The element whose files the files tab shows.
        public ContactItem element;
        public ContactItem elementInfo;
        public ContactItem publicFilesElement;
        // Messages tab.
        public String searchString;
        public String messagesStartSearchString;
        public boolean needScrollType;
        public boolean needToScrollTypeMsg;
        public int startMsgSerId = -1;
        public int startMsgNumId = -1;
        public int scrollToMsgSerId = -1;
        public int scrollToMsgNumId = -1;
        public boolean scrollToMark;
        public boolean scrollToMsgFromMark;
        public boolean scrollToMsgFromCorrespondingMark;
        public boolean fromPush;
        // Feed tab.
        public int forumSerId = -1;
        public int forumNumId = -1;
        public int forumRootSerId = -1;
        public int forumRootNumId = -1;
        public int forumMsgSerId = -1;
        public int forumMsgNumId = -1;
        public int forumMsgRootSerId = -1;
        public int forumMsgRootNumId = -1;
        public String forumSearch;
        public String forumsStartSearchString;
        // Marks tab.
        public String openReminder;
        public String tryOpenReminder;
        public String marksTryOpenReminder;
        public String marksSearch;
        public String marksSearchString;
        public int folderId = -1;
        public int markFolderId = -1;
        public int marksFolderId = -1;
        public int markIncrementId = -1;
        public int markSerId = -1;
        public int markNumId = -1;
        public int startMarkIncrementId = -1;
        public int startMarkSerId = -1;
        public int startMarkNumId = -1;
        // Files tab.
        public int folderMode = -1;
        public int publicFilesFoldersMode = -1;
        public int categoryId = -1;
        public String startUrl;
        public String currentUrl;
        public String topParentUrl;
        public String publicFilesStartUrl;
        public String publicFilesCurrentUrl;
        public String publicFilesTopParentUrl;
        public String webdavUserPublicFilesStartUrl;
        public String webdavUserPublicFilesCurrentUrl;
        public String webdavUserPublicFilesTopParentUrl;

        public FileTargetBuilder() {
        }

        /**
         * The screens' form: the element, the caption of the tab to open, the marks tab's reminder
         * flag, search and folder, and the feed's message, thread root and search.
         */
        public FileTargetBuilder(boolean fromPush, String elementKey, String tabTitle, String tryOpenReminder, String search,
                                 int folderId, int forumSer, int forumNum, int rootSer, int rootNum, String forumSearch) {
            this.fromPush = fromPush;
            this.elementKey = elementKey;
            this.tabTitle = tabTitle;
            this.openReminder = this.tryOpenReminder = this.marksTryOpenReminder = tryOpenReminder;
            this.searchString = this.marksSearch = this.marksSearchString = search;
            this.folderId = this.markFolderId = this.marksFolderId = folderId;
            this.forumSerId = this.forumMsgSerId = forumSer;
            this.forumNumId = this.forumMsgNumId = forumNum;
            this.forumRootSerId = this.forumMsgRootSerId = rootSer;
            this.forumRootNumId = this.forumMsgRootNumId = rootNum;
            this.forumSearch = this.forumsStartSearchString = forumSearch;
        }

        public String getTabName() {
            return firstSet(tabName, tag, tabTag);
        }

        /**
         * The fragment's arguments.
         */
        public Bundle toArguments() {
            Bundle args = new Bundle();
            if (elementKey != null) {
                args.putString("bundle_param_element", elementKey);
            }
            args.putBoolean("bundle_param_from_push", fromPush);

            args.putString("messages_start_search_string", nonNull(firstSet(searchString, messagesStartSearchString)));
            args.putBoolean("need_to_scroll_type_msg", needScrollType || needToScrollTypeMsg);
            int msgSer = firstSet(startMsgSerId, scrollToMsgSerId);
            int msgNum = firstSet(startMsgNumId, scrollToMsgNumId);
            if (msgSer > 0 || msgNum > 0) {
                args.putString("msg_to_scroll_to_on_start", msgSer + ":" + msgNum);
            }
            boolean toMark = scrollToMark || scrollToMsgFromMark || scrollToMsgFromCorrespondingMark;
            args.putBoolean("scroll_to_msg_from_mark", toMark);
            args.putBoolean("scroll_to_msg_from_corresponding_mark", toMark);

            args.putInt("forum_msg_ser_id", firstSet(forumSerId, forumMsgSerId));
            args.putInt("forum_msg_num_id", firstSet(forumNumId, forumMsgNumId));
            args.putInt("forum_msg_root_ser_id", firstSet(forumRootSerId, forumMsgRootSerId));
            args.putInt("forum_msg_root_num_id", firstSet(forumRootNumId, forumMsgRootNumId));
            args.putString("forums_start_search_string", nonNull(firstSet(forumSearch, forumsStartSearchString)));

            args.putString("marks_try_open_reminder", nonNull(firstSet(openReminder, tryOpenReminder, marksTryOpenReminder)));
            args.putString("marks_search_string", nonNull(firstSet(marksSearch, marksSearchString)));
            args.putInt("marks_folder_id", firstSet(folderId, markFolderId, marksFolderId));
            args.putInt("start_mark_increment_id", firstSet(markIncrementId, startMarkIncrementId));
            args.putInt("start_mark_ser_id", firstSet(markSerId, startMarkSerId));
            args.putInt("start_mark_num_id", firstSet(markNumId, startMarkNumId));

            int mode = firstSet(folderMode, publicFilesFoldersMode, categoryId);
            if (mode != -1) {
                args.putInt("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", mode);
            }
            ContactItem filesElement = element != null ? element : elementInfo != null ? elementInfo : publicFilesElement;
            if (filesElement != null) {
                args.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.getInfoString(filesElement));
            }
            putIfSet(args, "WEBDAV_USER_PUBLIC_FILES_START_URL", firstSet(startUrl, publicFilesStartUrl, webdavUserPublicFilesStartUrl));
            putIfSet(args, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", firstSet(currentUrl, publicFilesCurrentUrl, webdavUserPublicFilesCurrentUrl));
            putIfSet(args, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", firstSet(topParentUrl, publicFilesTopParentUrl, webdavUserPublicFilesTopParentUrl));
            return args;
        }

        private static void putIfSet(Bundle args, String key, String value) {
            if (value != null && value.length() > 0) {
                args.putString(key, value);
            }
        }

        private static String nonNull(String value) {
            return value != null ? value : "";
        }

        // The first non-empty value, or null.
        private static String firstSet(String... values) {
            for (String value : values) {
                if (value != null && value.length() > 0) return value;
            }
            return null;
        }

        // The first value other than -1 (not set), or -1.
        private static int firstSet(int... values) {
            for (int value : values) {
                if (value != -1) return value;
            }
            return -1;
        }
    }
}
