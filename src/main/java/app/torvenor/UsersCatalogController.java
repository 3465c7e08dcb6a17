package app.torvenor;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.adapters.ContactsAdapter;
import app.animation.AddToContactsDialog;
import app.animation.BaseAsyncTask;
import app.animation.PopupMenu;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.contacts.GroupActions;
import app.contacts.UserProfile;
import app.settings.DirectorySync;
import app.settings.Sync;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import util.StringUtils;

/**
 * The users catalogue ("Справочник"): the users the server lists (GET /user/catalog) and the users
 * the app's database keeps, each as an expandable list grouped by organization; a search of the
 * server's catalogue shown as a flat list with an "Ещё" row for the next part; filters for which
 * lists show and whether users already in contacts are left out; and on each row the "in
 * contacts" toggle, which adds the user to a group of contacts the person picks (the default
 * group's one preselected) or takes the user out of the contacts.
 */
public class UsersCatalogController {
    /** How many users one search answer brings. */
    static final int SEARCH_PAGE = 20;
    /** How many users the catalogue list asks the server for. */
    static final int CATALOG_LIMIT = 100;

    /**
     * Hooks of the screen that holds the catalogue; the catalogue screen overrides none.
     */
    public interface Listener {
    }

    private final BaseActivity activity;
    private final Listener listener;
    /** The organization (or other group element) whose users come first and open; null for none. */
    private final ContactItem defaultGroup;
    /** The element the lists show first (a group or a user); null for none. */
    private final ContactItem scrollTo;
    /** How many groups are open at start; -1 for all. */
    private final int groupsToShow;

    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private ExpandableListView serverListView;
    private ExpandableListView dbListView;
    private ListView searchListView;
    private ImageView globalSearchButton;
    private EditText searchText;
    private ImageView clearImage;
    private LinearLayout searchBar;
    private ImageView searchImage;
    private LinearLayout nothingCaptionLayout;
    private HorizontalScrollView filtersScroll;
    private LinearLayout filtersLayout;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    private final ArrayList<UserProfile> serverUsers = new ArrayList<UserProfile>();
    private final ArrayList<UserProfile> dbUsers = new ArrayList<UserProfile>();
    private final ArrayList<app.adapters.ContactItem> searchRows = new ArrayList<app.adapters.ContactItem>();
    private final HashMap<String, Drawable> photoCache = new HashMap<String, Drawable>();
    private final GroupedAdapter serverAdapter = new GroupedAdapter();
    private final GroupedAdapter dbAdapter = new GroupedAdapter();
    private ContactsAdapter searchAdapter;
    private CheckBox serverFilter;
    private CheckBox dbFilter;
    private CheckBox notInContactsFilter;

    /** The search shown in the search list; null while the lists show. */
    private String search = null;
    private boolean catalogLoaded = false;
    private boolean scrolled = false;
    private int requests = 0;
    /** Counts the searches started, so that an answer to an earlier one is not shown. */
    private int searchRun = 0;

    public UsersCatalogController(Activity activity, Listener listener, ContactItem defaultGroup, ContactItem scrollTo, int groups) {
        this.activity = (BaseActivity) activity;
        this.listener = listener;
        this.defaultGroup = defaultGroup;
        this.scrollTo = scrollTo;
        this.groupsToShow = groups;
    }

    /**
     * Takes the screen's views, sets up the search bar, the filters and the lists, and shows what
     * the app's database keeps; the server's catalogue comes on start.
     */
    public void bindViews(LinearLayout nothingLayout, TextView nothingCaption, ExpandableListView serverListView, ExpandableListView dbListView,
                          ListView searchListView, ImageView globalSearchButton, EditText searchText, ImageView clearImage, LinearLayout searchBar,
                          ImageView searchImage, LinearLayout nothingCaptionLayout, HorizontalScrollView filtersScroll, LinearLayout filtersLayout,
                          LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.serverListView = serverListView;
        this.dbListView = dbListView;
        this.searchListView = searchListView;
        this.globalSearchButton = globalSearchButton;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.searchBar = searchBar;
        this.searchImage = searchImage;
        this.nothingCaptionLayout = nothingCaptionLayout;
        this.filtersScroll = filtersScroll;
        this.filtersLayout = filtersLayout;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;

        searchAdapter = new ContactsAdapter(activity, searchRows, photoCache, menuListener, itemListener, inContactsListener, null);
        searchListView.setAdapter(searchAdapter);
        serverListView.setAdapter(serverAdapter);
        dbListView.setAdapter(dbAdapter);
        preloaderImage.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_preloader"));
        setPreloaderVisible(false);

        globalSearchButton.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_search"));
        searchImage.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_search"));
        clearImage.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_context_menu_delete"));
        // The magnifier over the lists shows the search bar, or hides it and ends the search.
        globalSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean show = searchBar.getVisibility() != View.VISIBLE;
                searchBar.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    BaseActivity.showKeyboard(activity, searchText);
                } else {
                    endSearch();
                }
            }
        });
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.setText("");
                endSearch();
            }
        });

        serverFilter = addFilter("Справочник", true);
        dbFilter = addFilter("Известные приложению", true);
        notInContactsFilter = addFilter("Не в контактах", false);
        loadKept();
        show();
    }

    private CheckBox addFilter(String caption, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(caption);
        box.setChecked(checked);
        ViewUtils.applyFont(box, activity);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                show();
            }
        });
        filtersLayout.addView(box);
        return box;
    }

    /**
     * Shows the preloader while a request to the server is under way.
     */
    public void setPreloaderVisible(boolean visible) {
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * On the screen: the server's catalogue is asked for until it has come.
     */
    public void onStart() {
        setPreloaderVisible(requests > 0);
        if (!catalogLoaded) {
            loadCatalog();
        }
    }

    /**
     * Back on the screen: the contacts may have changed elsewhere meanwhile.
     */
    public void onResume() {
        loadKept();
        show();
    }

    public void onPause() {
        BaseActivity.hideKeyboard(activity, searchText);
    }

    /**
     * Off the screen: no preloader; an answer still to come is kept and shown when it comes.
     */
    public void onStop() {
        setPreloaderVisible(false);
    }

    /**
     * The contacts changed (63): the rows' toggles and the kept users follow; what is kept of a
     * user or organization changed (3): the rows show it. Other parts may take the messages too.
     */
    public boolean handleMessage(Message message) {
        if (message.what == DirectorySync.MSG_CONTACTS_CHANGED || message.what == Sync.MSG_OBJECT_CHANGED) {
            loadKept();
            show();
        }
        return false;
    }

    /** The users the app's database keeps, by name. */
    private void loadKept() {
        dbUsers.clear();
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Users.SELECT_IDS, null);
        try {
            while (cursor.moveToNext()) {
                UserProfile user = (UserProfile) ElementFactory.createContactItem(cursor.getInt(0), ContactItem.CATEGORY_USER);
                DirectorySync.load(user);
                dbUsers.add(user);
            }
        } finally {
            cursor.close();
        }
    }

    private void loadCatalog() {
        request("", 0, CATALOG_LIMIT);
    }

    private void startSearch() {
        String text = searchText.getText().toString().trim();
        if (text.length() == 0) {
            endSearch();
            return;
        }
        BaseActivity.hideKeyboard(activity, searchText);
        search = text;
        searchRun++;
        searchRows.clear();
        show();
        request(text, 0, SEARCH_PAGE);
    }

    private void endSearch() {
        search = null;
        searchRows.clear();
        BaseActivity.hideKeyboard(activity, searchText);
        show();
    }

    /**
     * Asks the server's catalogue for users ("" for all) from the offset, keeps them in the app's
     * database and shows them: a search's in the search list (when it is still the search shown),
     * all of them in the catalogue list.
     */
    private void request(final String text, final int offset, final int limit) {
        requests++;
        setPreloaderVisible(true);
        final int run = searchRun;
        new BaseAsyncTask() {
            private ArrayList<UserProfile> users;
            private int total;
            private String error = null;

            @Override
            public boolean isActivityValid() {
                return BaseActivity.isAlive(activity);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject answer = Sync.request("GET", "/user/catalog?search=" + StringUtils.urlEncode(text) + "&offset=" + offset
                            + "&limit=" + limit, null);
                    JSONArray list = answer.optJSONArray("users");
                    if (list == null) {
                        throw new IllegalStateException(answer.optString("error", "нет ответа"));
                    }
                    users = DirectorySync.keepUsers(AppDataManager.getDatabase(), list);
                    total = answer.optInt("total", users.size());
                } catch (Exception e) {
                    Logger.recordException(e);
                    error = String.valueOf(e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                requests--;
                setPreloaderVisible(requests > 0);
                if (!isActivityValid()) {
                    return;
                }
                if (error != null) {
                    Toast.makeText(activity, "Не удалось загрузить справочник: " + error, Toast.LENGTH_LONG).show();
                    return;
                }
                if (text.length() == 0) {
                    catalogLoaded = true;
                    serverUsers.clear();
                    serverUsers.addAll(users);
                } else if (text.equals(search) && run == searchRun) {
                    if (searchRows.size() > 0 && searchRows.get(searchRows.size() - 1).isMore) {
                        searchRows.remove(searchRows.size() - 1);
                    }
                    for (UserProfile user : users) {
                        searchRows.add(new app.adapters.ContactItem(user, organizationName(user)));
                    }
                    if (offset + users.size() < total) {
                        searchRows.add(app.adapters.ContactItem.more());
                    }
                }
                loadKept();
                show();
            }
        }.execute();
    }

    /** The name of the user's organization or department; "" when the user is in none. */
    private static String organizationName(UserProfile user) {
        return user.group != null ? user.group.getName() : "";
    }

    /**
     * Shows the search list while a search is on, else the lists the filters pick, and the
     * "nothing" caption when there is nothing to show.
     */
    private void show() {
        if (searchAdapter == null) {
            return;
        }
        boolean searching = search != null;
        searchListView.setVisibility(searching ? View.VISIBLE : View.GONE);
        searchAdapter.notifyDataSetChanged();
        boolean any = searching && searchRows.size() > 0;
        serverAdapter.setUsers(serverUsers);
        dbAdapter.setUsers(dbUsers);
        boolean showServer = !searching && serverFilter.isChecked() && serverAdapter.getGroupCount() > 0;
        boolean showDb = !searching && dbFilter.isChecked() && dbAdapter.getGroupCount() > 0;
        serverListView.setVisibility(showServer ? View.VISIBLE : View.GONE);
        dbListView.setVisibility(showDb ? View.VISIBLE : View.GONE);
        any = any || showServer || showDb;
        filtersScroll.setVisibility(searching ? View.GONE : View.VISIBLE);
        clearImage.setVisibility(searchText.getText().length() > 0 || searching ? View.VISIBLE : View.GONE);
        nothingLayout.setVisibility(any ? View.GONE : View.VISIBLE);
        nothingCaptionLayout.setVisibility(any ? View.GONE : View.VISIBLE);
        nothingCaption.setText(searching ? (requests > 0 ? "Поиск..." : "Никого не найдено") : "В справочнике никого нет");
        openGroups(serverListView, serverAdapter);
        openGroups(dbListView, dbAdapter);
    }

    /**
     * Opens the groups a list is to show open: the first groupsToShow of them (all for -1); the
     * first time the catalogue is shown, the list scrolls to the element asked for.
     */
    private void openGroups(ExpandableListView listView, GroupedAdapter adapter) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (groupsToShow < 0 || i < groupsToShow) {
                listView.expandGroup(i);
            }
        }
        if (scrollTo == null || scrolled || listView != serverListView || !catalogLoaded) {
            return;
        }
        scrolled = true;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Group group = adapter.groups.get(i);
            if (scrollTo.equals(group.element)) {
                listView.expandGroup(i);
                listView.setSelectedGroup(i);
                return;
            }
            for (int j = 0; j < group.rows.size(); j++) {
                if (scrollTo.getCategoryId() == ContactItem.CATEGORY_USER && group.rows.get(j).userId == scrollTo.getId()) {
                    listView.expandGroup(i);
                    listView.setSelectedChild(i, j, true);
                    return;
                }
            }
        }
    }

    private UserProfile userOf(View view) {
        Object tag = view != null ? view.getTag() : null;
        if (!(tag instanceof app.adapters.ContactItem) || ((app.adapters.ContactItem) tag).isMore) {
            return null;
        }
        return (UserProfile) ElementFactory.createContactItem(((app.adapters.ContactItem) tag).userId, ContactItem.CATEGORY_USER);
    }

    /** A row's name or picture: the user's info; the "Ещё" row: the next part of the search. */
    private final View.OnClickListener itemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag instanceof app.adapters.ContactItem && ((app.adapters.ContactItem) tag).isMore) {
                if (search != null && requests == 0) {
                    request(search, searchRows.size() - 1, SEARCH_PAGE);
                }
                return;
            }
            UserProfile user = userOf(view);
            if (user != null) {
                BaseActivity.showUserInfo(activity, user);
            }
        }
    };

    private final View.OnClickListener inContactsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UserProfile user = userOf(view);
            if (user != null) {
                toggleContact(user);
            }
        }
    };

    /** A row's menu: the user's info, messages, and adding to or taking out of the contacts. */
    private final View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final UserProfile user = userOf(view);
            if (user == null) {
                return;
            }
            ArrayList<PopupMenu.PopupMenuItem> items = new ArrayList<PopupMenu.PopupMenuItem>();
            items.add(new PopupMenu.PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_show_user_info),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View item) {
                            BaseActivity.showUserInfo(activity, user);
                        }
                    }));
            items.add(new PopupMenu.PopupMenuItem("@drawable;vmg_empty;vmg_new_messages", StringUtils.getString(R.string.action_messages_name),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View item) {
                            BaseActivity.openMessages(activity, user.getId());
                        }
                    }));
            items.add(new PopupMenu.PopupMenuItem("@drawable;vmg_empty;vmg_plus_white", user.isInContacts() ? "Удалить из контактов" : "Добавить в контакты",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View item) {
                            toggleContact(user);
                        }
                    }));
            PopupMenu.show(items, activity, view, activity.getWindowSize().x, activity.getWindowSize().y, activity.getContentWidth(),
                    activity.getContentHeight(), false);
        }
    };

    /**
     * Takes a contact out of the contacts; adds anyone else to the group of contacts the person
     * picks (or names), the default group's one preselected.
     */
    private void toggleContact(final UserProfile user) {
        if (user.isInContacts()) {
            GroupActions.removeFromGroups(user, user.getGroups(), activity, null);
            return;
        }
        AddToContactsDialog.showAddToContactsDialog(activity, user.getId(), user.group, defaultGroup, new AddToContactsDialog.GroupChoiceListener() {
            @Override
            public void onGroupChosen(int result, ContactItem.ContactGroup group, String groupName) {
                if (result != 0) {
                    return;
                }
                if (group != null) {
                    GroupActions.addToGroup(user, group, activity, null);
                } else if (groupName != null && groupName.length() > 0) {
                    GroupActions.addToNewGroup(user, groupName, activity, null);
                }
            }
        }, 0);
    }

    /** One group of a list: its element (null for the users in no organization), its title and rows. */
    private static class Group {
        final ContactItem element;
        final String title;
        final ArrayList<app.adapters.ContactItem> rows = new ArrayList<app.adapters.ContactItem>();
        ContactsAdapter adapter;

        Group(ContactItem element, String title) {
            this.element = element;
            this.title = title;
        }
    }

    /**
     * A list of users grouped by organization, the default group first and the users in none
     * last; each group's rows are drawn by a ContactsAdapter of its own.
     */
    private class GroupedAdapter extends BaseExpandableListAdapter {
        final ArrayList<Group> groups = new ArrayList<Group>();

        void setUsers(ArrayList<UserProfile> users) {
            LinkedHashMap<String, Group> byKey = new LinkedHashMap<String, Group>();
            if (defaultGroup != null) {
                byKey.put(defaultGroup.getTypeKey(), new Group(defaultGroup, titleOf(defaultGroup)));
            }
            Group none = new Group(null, "Без организации");
            for (UserProfile user : users) {
                if (notInContactsFilter.isChecked() && user.isInContacts()) {
                    continue;
                }
                Group group = none;
                if (user.group != null) {
                    group = byKey.get(user.group.getTypeKey());
                    if (group == null) {
                        group = new Group(user.group, titleOf(user.group));
                        byKey.put(user.group.getTypeKey(), group);
                    }
                }
                group.rows.add(new app.adapters.ContactItem(user, organizationName(user)));
            }
            groups.clear();
            for (Group group : byKey.values()) {
                if (group.rows.size() > 0) {
                    groups.add(group);
                }
            }
            if (none.rows.size() > 0) {
                groups.add(none);
            }
            for (Group group : groups) {
                group.adapter = new ContactsAdapter(activity, group.rows, photoCache, menuListener, itemListener, inContactsListener, null);
            }
            notifyDataSetChanged();
        }

        private String titleOf(ContactItem element) {
            return element.getName().length() > 0 ? element.getName() : "Организация " + element.getId();
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).rows.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).rows.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            Group group = groups.get(groupPosition);
            int padding = ViewUtils.dpToPx(8.0f, activity);
            view.setPadding(padding * 5, padding, padding, padding);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setTextColor(AppSettings.getTextColor());
            view.setText(String.format(Locale.ROOT, "%s (%d)", group.title, group.rows.size()));
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return groups.get(groupPosition).adapter.getView(childPosition, convertView, parent);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
