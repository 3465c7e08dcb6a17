/*
 * Runs the app's main tabbed screen. The tab strip is filled from TAB_TITLES; selecting a tab
 * makes showTab put that tab's fragment, looked up or created by its code in TAB_CODES, into a
 * single content container and post a tab-change message on the handler. The start tab is chosen
 * from the intent on creation and again on each new intent, falling back to the settings' default
 * code. The action bar options are listed, captioned, shown or hidden and handled here, and the
 * hide-offline option is tied to whichever tab is selected.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import app.animation.Analytics;
import app.animation.PreferencesUtils;
import app.animation.ShareLinks;
import app.contacts.UserProfile;
import app.messages.AllMarksFragment;
import app.messages.BaseFragment;
import app.messages.ContactListFragment;
import app.messages.TalvovanHomepageFragment;
import app.settings.Sync;
import cache.CommunityCache;
import common.ScreenKeys;
import contacts.ContactItem;
import core.CurrentUser;
import elements.ElementFactory;
import logging.Logger;
import messages.ForumsFragment;
import messages.MessagesHistoryFragment;

/**
 * The main screen, first after the start: one tab each for contacts, messages, channels and
 * marks. The extra "start_tab_activity" names the tab to open by its fragment code; without it
 * the settings' start page is opened.
 */
public class ContactsMainMenuActivity extends BaseActivity {
    /**
     * Its value must equal a TAB_CODES entry exactly; a value that matches no code opens the first
     * tab.
     */
    public static final String START_TAB_EXTRA = "start_tab_activity";
    /** Message to the fragments: the active tab changed (obj = fragment id, arg2 0 = shown). */
    public static final int MSG_ACTIVE_TAB_CHANGED = 20;
    /** The action bar's options: the screens that nothing else in the app opens. */
    public static final int OPTION_REGISTER_USER = 10001;
    public static final int OPTION_REGISTER_COMPANY = 10002;
    public static final int OPTION_SETTINGS = 10003;
    public static final int OPTION_NOTES = 10004;
    public static final int OPTION_FILES = 10005;
    public static final int OPTION_MARKS = 10006;
    public static final int OPTION_MANAGE_FORUMS = 10013;
    public static final int OPTION_CREATE_COMMUNITY = 10020;
    public static final int OPTION_ADMIN_STARTPAGE = 10021;
    public static final int OPTION_WEB_REGISTER_USER = 10010;
    public static final int OPTION_ADD_SERVICE = 10011;
    public static final int OPTION_SEARCH = 10007;
    /**
     * Used by both the in-app and the web registration screens, so results from either arrive
     * under this one request code.
     */
    public static final int REQUEST_REGISTER_USER = 301;

    /** The tabs' fragment codes, in the order the tabs stand. */
    public static final String[] TAB_CODES = {
            "contacts_fragment_code",
            "messages_history_fragment_code",
            "forums_fragment_code",
            "all_marks_fragment_code",
            "brand_homepage_fragment_code"};
    /**
     * Must stay index-aligned with TAB_CODES. A title's index becomes the tab position, and
     * showTab and isOptionVisible map that position back to a code.
     */
    public static final int[] TAB_TITLES = {
            R.string.tab_contacts,
            R.string.tab_messages,
            R.string.tab_forums,
            R.string.tab_marks,
            R.string.tab_homepage};

    private TabLayout tabLayout;

    /**
     * The tab code for a fragment name that starts with the tab's first word, e.g.
     * "forums_last_fragment" gives "forums_fragment_code"; anything else gives the first tab.
     */
    public static String getTabForFragment(String fragmentName) {
        // Only the part of each code up to and including its first underscore is compared, such as
        // "contacts_", "all_" or "brand_". Codes are tried in order, so the first matching prefix
        // wins; a null name falls to the first tab.
        if (fragmentName != null) {
            for (String code : TAB_CODES) {
                if (fragmentName.startsWith(code.substring(0, code.indexOf('_') + 1))) {
                    return code;
                }
            }
        }
        return TAB_CODES[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_main_menu);

        tabLayout = findViewById(R.id.contactsMainMenuTabs);
        for (int title : TAB_TITLES) {
            // Tabs are added unselected, so no tab is chosen before the listener is attached and
            // selectStartTab decides which fragment is shown first.
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        selectStartTab(getIntent());
        // Syncing is started only for an authorized user.
        if (CurrentUser.isAuthorized()) {
            Sync.start();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent matters because showTab reads the reminders extra through
        // getIntent().
        setIntent(intent);
        selectStartTab(intent);
    }

    private void selectStartTab(Intent intent) {
        String code = intent != null ? intent.getStringExtra(START_TAB_EXTRA) : null;
        if (code == null) {
            // The settings' default code is matched against TAB_CODES like any other value.
            code = ScreenKeys.getDefault();
        }
        int position = 0;
        // The codes are distinct, so at most one index matches; no match leaves position 0, the
        // contacts tab.
        for (int i = 0; i < TAB_CODES.length; i++) {
            if (TAB_CODES[i].equals(code)) {
                position = i;
            }
        }
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        // Selecting a tab that is already selected fires no onTabSelected (and the reselect
        // callback does nothing), so the fragment is shown directly in that case.
        if (tab.isSelected()) {
            showTab(position);
        } else {
            tab.select();
        }
    }

    /**
     * Puts the tab's fragment in front, kept under its fragment code, and tells the fragments.
     */
    private void showTab(int position) {
        String code = TAB_CODES[position];
        // A fragment already registered under this code is reused. Only when none is found does
        // the chain below build one, and a code with no branch gets a plain BaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(code);
        if (fragment == null && code.equals("contacts_fragment_code")) {
            fragment = ContactListFragment.newInstance(code);
        }
        if (fragment == null && code.equals("messages_history_fragment_code")) {
            fragment = new MessagesHistoryFragment();
        }
        if (fragment == null && code.equals("forums_fragment_code")) {
            fragment = new ForumsFragment();
        }
        if (fragment == null && code.equals("all_marks_fragment_code")) {
            // The marks tab shows active reminders only when the current intent carries the exact
            // string "true" under NEED_TO_SHOW_ACTIVE_REMINDERS.
            fragment = AllMarksFragment.newInstance(code, "true".equals(getIntent().getStringExtra("NEED_TO_SHOW_ACTIVE_REMINDERS")));
        }
        if (fragment == null && code.equals("brand_homepage_fragment_code")) {
            fragment = TalvovanHomepageFragment.newInstance(code);
        }
        if (fragment == null) {
            fragment = new BaseFragment();
        }
        // The fragment is registered under its tab code, which is what the lookup above finds.
        // commitNow applies the replacement at once, so it is done before the tab-change message
        // is sent.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contactsMainMenuContent, fragment, code)
                .commitNow();
        String fragmentId = ((BaseFragment) fragment).getFragmentId();
        getHandler().obtainMessage(MSG_ACTIVE_TAB_CHANGED, 0, 0, fragmentId).sendToTarget();
        // The contacts tab's "hide offline" option comes and goes with the tab.
        invalidateOptionsMenu();
    }

    @Override
    public void fillOptionIds(ArrayList<Integer> optionIds) {
        // The hide-offline and files entries are always listed; isOptionVisible decides whether
        // they appear.
        optionIds.add(R.id.action_hide_offline);
        optionIds.add(OPTION_REGISTER_USER);
        optionIds.add(OPTION_REGISTER_COMPANY);
        optionIds.add(OPTION_WEB_REGISTER_USER);
        optionIds.add(OPTION_NOTES);
        optionIds.add(OPTION_FILES);
        optionIds.add(OPTION_MARKS);
        optionIds.add(OPTION_MANAGE_FORUMS);
        optionIds.add(OPTION_CREATE_COMMUNITY);
        optionIds.add(OPTION_ADMIN_STARTPAGE);
        optionIds.add(OPTION_ADD_SERVICE);
        optionIds.add(OPTION_SEARCH);
        optionIds.add(OPTION_SETTINGS);
    }

    @Override
    public String getOptionCaptionById(int optionId) {
        // Any id not handled here gets the base class caption.
        switch (optionId) {
            case OPTION_REGISTER_USER:
                return getString(R.string.option_register_user);
            case OPTION_REGISTER_COMPANY:
                return getString(R.string.option_register_company);
            case OPTION_WEB_REGISTER_USER:
                return getString(R.string.option_web_register_user);
            case OPTION_NOTES:
                return getString(R.string.action_notes_name);
            case OPTION_FILES:
                return getString(R.string.web_dav_public_files_caption);
            case OPTION_MARKS:
                return getString(R.string.action_attention_on_name);
            case OPTION_MANAGE_FORUMS:
                return getString(R.string.option_manage_forums);
            case OPTION_CREATE_COMMUNITY:
                return getString(R.string.option_create_community);
            case OPTION_ADMIN_STARTPAGE:
                return getString(R.string.option_admin_startpage);
            case OPTION_ADD_SERVICE:
                return getString(R.string.action_add_service);
            case OPTION_SEARCH:
                return getString(R.string.option_global_search);
            case OPTION_SETTINGS:
                return getString(R.string.action_application_settings);
            case R.id.action_hide_offline:
                return getString(R.string.action_hide_offline);
        }
        return super.getOptionCaptionById(optionId);
    }

    /**
     * The contacts tab's "hide offline" option is ticked while the tab hides them (the tab's own
     * setting); a tap on it goes to the tab.
     */
    @Override
    public MenuOption getMenuOption(int optionId) {
        if (optionId == R.id.action_hide_offline && isOptionVisible(optionId)) {
            // The tick follows the stored hide_offline_contacts flag, unticked when the flag was
            // never set. While the option is hidden, the base class builds it instead.
            boolean hidden = PreferencesUtils.getBoolean("contact_list_settings", "hide_offline_contacts", false, true);
            return createMenuOption(optionId, false, false, false, hidden ? MenuOption.TICK : null, null, false, false, false);
        }
        return super.getMenuOption(optionId);
    }

    /**
     * The contacts tab opens a user's screen on its messages, info, marks or channel tab;
     * fromList tells the log the list opened it.
     */
    public void openMessages(int userId, boolean fromList) {
        // Each of these four methods logs an event under "CMMA" with the user id, then hands off
        // to a BaseActivity helper.
        Logger.logEvent("CMMA", "messages " + userId + (fromList ? " from list" : ""));
        BaseActivity.openMessages(this, userId);
    }

    public void openUserInfo(int userId, boolean fromList) {
        Logger.logEvent("CMMA", "info " + userId + (fromList ? " from list" : ""));
        BaseActivity.showUserInfo(this, ElementFactory.createContactItem(userId, ContactItem.CATEGORY_USER));
    }

    public void openUserMarks(int userId, boolean fromList) {
        Logger.logEvent("CMMA", "marks " + userId + (fromList ? " from list" : ""));
        BaseActivity.showMarks(this, (UserProfile) ElementFactory.createContactItem(userId, ContactItem.CATEGORY_USER), false);
    }

    public void openUserForum(int userId, int forumId, boolean fromList) {
        // The forum id appears only in the log line; openForum receives just the user's profile.
        Logger.logEvent("CMMA", "channel " + forumId + " of " + userId + (fromList ? " from list" : ""));
        BaseActivity.openForum(this, (UserProfile) ElementFactory.createContactItem(userId, ContactItem.CATEGORY_USER));
    }

    /**
     * Adds a contact to the group: the users catalogue, where a user is picked and put into the
     * account's contacts (AddToContactsDialog). A group that stands for an element (an
     * organization, a department) opens the catalogue at that element, whose group the dialog
     * then offers first; showAllGroups opens all the catalogue's groups at the start, else the
     * first.
     */
    public void showAddContact(boolean showAllGroups, ContactItem group) {
        Intent intent = new Intent(this, UsersCatalogActivity.class)
                .putExtra("USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", showAllGroups ? -1 : 1);
        // Only a ContactGroup with a parent element passes a default group element. Any other
        // item, a null group, or a group without a parent opens the catalogue without one.
        ContactItem element = group instanceof ContactItem.ContactGroup ? ((ContactItem.ContactGroup) group).parent : null;
        if (element != null) {
            intent.putExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", element.getTypeKey());
        }
        startActivityLogged(this, intent, "cmma:addContact>app_catalogue");
    }

    /**
     * A tab's fragment tells what happened to it (the tabs name this onFragmentEvent, onTabShown
     * and logTabEvent).
     */
    public void onFragmentEvent(String tabName, String event) {
        // All three entry points end here and pass the same two strings to Analytics.onTabEvent.
        Analytics.onTabEvent(tabName, event);
    }

    public void onTabShown(String tabName, String event) {
        onFragmentEvent(tabName, event);
    }

    public void logTabEvent(String tabName, String event) {
        onFragmentEvent(tabName, event);
    }

    @Override
    public boolean isOptionVisible(int optionId) {
        if (optionId == R.id.action_hide_offline) {
            // getSelectedTabPosition is -1 while no tab is selected, getTabAt then returns null,
            // and the option stays hidden.
            TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
            return tab != null && TAB_CODES[tab.getPosition()].equals("contacts_fragment_code");
        }
        // Every other option is visible, except OPTION_FILES, which appears only while ShareLinks
        // reports it available.
        return optionId != OPTION_FILES || ShareLinks.isAvailable();
    }

    @Override
    public boolean processOptionClick(int optionId) {
        switch (optionId) {
            case OPTION_REGISTER_USER:
                startActivityForResultFromActivity(this, new Intent(this, RegisterUserActivity.class), REQUEST_REGISTER_USER, "cmma:register");
                return true;
            case OPTION_REGISTER_COMPANY:
                // The company form opens with a plain startActivity, so it has no log tag and
                // returns no result.
                startActivity(new Intent(this, RegisterCompanyActivity.class));
                return true;
            case OPTION_WEB_REGISTER_USER:
                // The web form opens the server's registration page in registration mode, without
                // a token.
                startActivityForResultFromActivity(this, new Intent(this, WebRegisterUserActivity.class)
                        .putExtra("web_app_title_param", getString(R.string.option_web_register_user))
                        .putExtra("web_app_start_url_param", tools.UrlSettings.withBase("/user/webregister"))
                        .putExtra("web_app_need_token_param", false)
                        .putExtra("web_app_register_user_param", true), REQUEST_REGISTER_USER, "cmma:webregister");
                return true;
            case OPTION_NOTES:
                startScreen(this, new Intent(this, NotesActivity.class), "cmma:notes");
                return true;
            case OPTION_MARKS:
                startScreen(this, new Intent(this, AttentionOnActivity.class), "cmma:attention");
                return true;
            case OPTION_MANAGE_FORUMS:
                startScreen(this, new Intent(this, ManageForumsActivity.class), "cmma:forums");
                return true;
            case OPTION_CREATE_COMMUNITY:
                // The parents the form offers: the communities and organizations the server lists.
                CommunityCache.refresh();
                startScreen(this, new Intent(this, CreateTalvovanCommunityActivity.class), "cmma:create_community");
                return true;
            case OPTION_ADMIN_STARTPAGE:
                startScreen(this, new Intent(this, ActivityEditAdminStartpage.class), "cmma:admin_startpage");
                return true;
            case OPTION_ADD_SERVICE:
                startScreen(this, new Intent(this, AddApplicationActivity.class), "cmma:addservice");
                return true;
            case OPTION_SEARCH:
                startScreen(this, new Intent(this, GlobalSearchActivity.class).putExtra("global_search_type", 0), "cmma:search");
                return true;
            case OPTION_FILES:
                // The account's own folder on its share (setting 0).
                startScreen(this, new Intent(this, WebDavPublicFilesActivity.class)
                        .putExtra("WEBDAV_PUBLIC_FILES_START_URL", ShareLinks.getOwnFolder())
                        .putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0), "cmma:files");
                return true;
            case OPTION_SETTINGS:
                startScreen(this, new Intent(this, ApplicationSettingsActivity.class), "cmma:settings");
                return true;
        }
        // Ids not handled in this switch, including the hide-offline option, go to the base class.
        return super.processOptionClick(optionId);
    }
}
