/*
 * Runs one kind of text search over the app's local database and lists the matches. onCreate reads
 * the page's settings, and onCreateView wires the adapter, checkbox and text box. Each change of
 * text or checkbox runs search, which clears the results, picks a find method by searchType and
 * updates the count line. The find methods read every row of a query, filter them with holds and
 * inScope, and append Result items to the list the adapter shows. A tap hands a row's element to
 * open, which picks the screen by searchType; saveState writes back the keys newInstance fills.
 */
package app.messages;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import animation.PageNames;
import app.animation.BundleUtils;
import app.animation.DescriptionBuilder;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * One page of the global search: the text typed is looked for in the app's database among the
 * users and elements (0; the checkbox keeps it to the account's contacts), the messages of the
 * conversations (1), the channels' posts (2) or the marks (3), in the element given
 * (SEARCH_FRAGMENT_DEFAULT_ELEMENT "cat:id") or everywhere. A result opens its user, conversation,
 * channel or the element's marks.
 */
public class SearchResultsFragment extends BaseFragment {
    private static final String TAG = "SearchResults";
    /** The search type: 0 elements, 1 messages, 2 channels, 3 marks. */
    public int searchType = 0;
    private String searchString = "";
    /**
     * "1" keeps the element search to the account's contacts and "0" does not; an empty value from
     * the arguments also counts as unchecked.
     */
    private String checkboxString = "";
    private String pageTag = "";
    /**
     * The element the search is kept to, as category and id; a category of 0 or less, as in this
     * default, means no limit (see inScope).
     */
    private Logger.ElementId inElement = new Logger.ElementId(-1, -1);

    private EditText searchText;
    private CheckBox checkBox;
    private TextView countText;
    /**
     * The list the adapter wraps: search edits it in place and then notifies the adapter, so it
     * must stay the same object.
     */
    private final ArrayList<Result> results = new ArrayList<Result>();
    private ArrayAdapter<Result> adapter;

    /** One found item: its element, the lines shown, and the page type it opens on. */
    private static class Result {
        /**
         * element is what open acts on; title and text are the row's two lines, and the text line
         * is hidden when empty.
         */
        final ContactItem element;
        final String title;
        final String text;

        Result(ContactItem element, String title, String text) {
            this.element = element;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * The keys written here must match those read in onCreate and saveState; only the scope key is
     * in upper case.
     */
    public static SearchResultsFragment newInstance(int type, String query, String checkbox, String defaultElement, String tag) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        BundleUtils.putInt(args, "search_fragment_type", type);
        BundleUtils.putString(args, "search_fragment_search_string", query);
        BundleUtils.putString(args, "search_fragment_checkbox_string", checkbox);
        BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElement);
        BundleUtils.putString(args, "search_fragment_tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = resolveArguments(savedInstanceState);
        searchType = BundleUtils.getInt(args, "search_fragment_type", 0);
        searchString = BundleUtils.getString(args, "search_fragment_search_string", "");
        checkboxString = BundleUtils.getString(args, "search_fragment_checkbox_string", "");
        pageTag = BundleUtils.getString(args, "search_fragment_tag", "");
        // The scope arrives as a "cat:id" string and is parsed once here.
        inElement = ContactItem.parseElementId(BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_results_fragment_layout, container, false);
        searchText = view.findViewById(R.id.searchResultsSearchText);
        checkBox = view.findViewById(R.id.searchResultsCheckBox);
        countText = view.findViewById(R.id.searchResultsCount);
        ListView listView = view.findViewById(R.id.searchResultsListView);
        adapter = new ArrayAdapter<Result>(getActivity(), R.layout.search_result_item, R.id.searchResultTitle, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter fills the title view with the item's toString; the next lines
                // overwrite it with the real title and text.
                View row = super.getView(position, convertView, parent);
                Result result = getItem(position);
                ((TextView) row.findViewById(R.id.searchResultTitle)).setText(result.title);
                TextView text = row.findViewById(R.id.searchResultText);
                text.setText(result.text);
                text.setVisibility(result.text.length() > 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The list has no header rows, so the row position indexes results directly.
                open(results.get(position));
            }
        });
        // Only the element search uses the checkbox; other pages keep checkboxString as given.
        checkBox.setVisibility(searchType == 0 ? View.VISIBLE : View.GONE);
        checkBox.setChecked("1".equals(checkboxString));
        // The listener is attached after setChecked, so restoring the state runs no search; the
        // single search at the end covers the start.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                checkboxString = checked ? "1" : "0";
                search();
            }
        });
        searchText.setText(searchString);
        // Same order for the text: setText comes before the watcher, so only the explicit search
        // below runs at start.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchString = s.toString();
                search();
            }
        });
        search();
        return view;
    }

    /**
     * Arguments the search screen hands a page already made: the text to look for.
     */
    @Override
    protected void applyPendingState(Bundle args) {
        // Setting the text fires afterTextChanged, which stores the new string and searches;
        // before onCreateView the arguments are ignored.
        if (args != null && searchText != null && args.containsKey("search_fragment_search_string")) {
            searchText.setText(BundleUtils.getString(args, "search_fragment_search_string", ""));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PageNames.setName(pageTag);
    }

    @Override
    public void saveState(Bundle outState) {
        BundleUtils.putInt(outState, "search_fragment_type", searchType);
        BundleUtils.putString(outState, "search_fragment_search_string", searchString);
        BundleUtils.putString(outState, "search_fragment_checkbox_string", checkboxString);
        BundleUtils.putString(outState, "search_fragment_tag", pageTag);
        // Only a scope with a category above 0 is written back; without one an empty string is
        // stored.
        BundleUtils.putString(outState, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", inElement.first > 0 ? inElement.toString() : "");
    }

    public String getSearchString() {
        return searchString;
    }

    /**
     * The checkbox's state, "1" or "0", on the page that has it; the state given on the others.
     */
    public String formatCheckboxString(String currentState) {
        // For example, a messages page given "1" returns "1" unchanged, while the element page
        // returns its own "0" or "1".
        return searchType == 0 ? checkboxString : currentState;
    }

    @Override
    public String getLogName() {
        // With tag "people" and text "an" this gives "SearchResultsFragment>people:an".
        return String.format(Locale.ROOT, "SearchResultsFragment>%s:%s", pageTag, searchString);
    }

    /**
     * Looks for the text (at least two letters, any case) and shows what holds it.
     */
    private void search() {
        // Cleared first, so a text that is too short also empties the list.
        results.clear();
        // Case and outer spaces are dropped: " Ab " becomes "ab", which is long enough to search,
        // while "a" only shows the prompt.
        String needle = searchString.trim().toLowerCase(Locale.ROOT);
        if (needle.length() >= 2) {
            try {
                switch (searchType) {
                    case 1:
                        findMessages(needle);
                        break;
                    case 2:
                        findPosts(needle);
                        break;
                    case 3:
                        findMarks(needle);
                        break;
                    // Type 0 and any unknown type search users and elements.
                    default:
                        findElements(needle);
                        break;
                }
            } catch (Exception e) {
                // A failing query is only logged; rows added before the failure stay and are
                // counted.
                Logger.warn(TAG, "search: " + e.getMessage());
            }
        }
        adapter.notifyDataSetChanged();
        countText.setText(needle.length() < 2 ? "Введите не меньше двух букв"
                : results.isEmpty() ? "Ничего не найдено" : String.format(Locale.ROOT, "Найдено: %d", results.size()));
    }

    private static boolean holds(String text, String needle) {
        // needle is already lower case, so lowering the text makes the match ignore case; a null
        // column never matches.
        return text != null && text.toLowerCase(Locale.ROOT).contains(needle);
    }

    private boolean inScope(int category, int id) {
        // With scope (user category, 42), only items of user 42 pass; a scope category of 0 or
        // less lets every item through.
        return inElement.first <= 0 || (inElement.first == category && inElement.second == id);
    }

    private void findElements(String needle) {
        HashSet<Integer> contacts = new HashSet<Integer>();
        // With the checkbox set, the contacts' ids from the first column go into a set so each
        // user row can be checked quickly.
        if ("1".equals(checkboxString)) {
            Cursor members = AppDataManager.getDatabase().rawQuery(Queries.Search.CONTACT_IDS, null);
            try {
                while (members.moveToNext()) {
                    contacts.add(members.getInt(0));
                }
            } finally {
                members.close();
            }
        }
        Cursor users = AppDataManager.getDatabase().rawQuery(Queries.Search.USERS, null);
        try {
            while (users.moveToNext()) {
                int id = users.getInt(0);
                // User rows are id, name (matched and shown as title) and second line; the scope
                // is not applied in this search.
                if (holds(users.getString(1), needle) && ("1".equals(checkboxString) ? contacts.contains(id) : true)) {
                    ContactItem user = ElementFactory.createContactItem(id, ContactItem.CATEGORY_USER);
                    results.add(new Result(user, users.getString(1), users.getString(2)));
                }
            }
        } finally {
            users.close();
        }
        // The contacts-only search lists users only; elements are searched only when it is off.
        if ("1".equals(checkboxString)) {
            return;
        }
        Cursor elements = AppDataManager.getDatabase().rawQuery(Queries.Search.ELEMENTS, null);
        try {
            while (elements.moveToNext()) {
                if (holds(elements.getString(2), needle)) {
                    // createContactItem takes the id before the category, the reverse of the row's
                    // column order.
                    ContactItem element = ElementFactory.createContactItem(elements.getInt(1), elements.getInt(0));
                    results.add(new Result(element, elements.getString(2), elements.getString(3)));
                }
            }
        } finally {
            elements.close();
        }
    }

    private void findMessages(String needle) {
        Cursor messages = AppDataManager.getDatabase().rawQuery(Queries.Search.MESSAGES, null);
        try {
            while (messages.moveToNext()) {
                // Each matching message is a row of its own, so one conversation can be listed
                // several times; a scope that is not a user hides them all.
                int peer = messages.getInt(0);
                if (holds(messages.getString(1), needle) && inScope(ContactItem.CATEGORY_USER, peer)) {
                    ContactItem user = ElementFactory.createContactItem(peer, ContactItem.CATEGORY_USER);
                    results.add(new Result(user, DescriptionBuilder.getDisplayName(user), messages.getString(1)));
                }
            }
        } finally {
            messages.close();
        }
    }

    private void findPosts(String needle) {
        Cursor posts = AppDataManager.getDatabase().rawQuery(Queries.Search.POSTS, null);
        try {
            while (posts.moveToNext()) {
                // The first column is the channel as a "cat:id" string; rows whose parsed category
                // is not above 0 are skipped.
                Logger.ElementId channel = ContactItem.parseElementId(posts.getString(0));
                if (holds(posts.getString(1), needle) && channel.first > 0 && inScope(channel.first, channel.second)) {
                    ContactItem element = ElementFactory.createContactItem(channel.second, channel.first);
                    results.add(new Result(element, DescriptionBuilder.getDisplayName(element), posts.getString(1)));
                }
            }
        } finally {
            posts.close();
        }
    }

    private void findMarks(String needle) {
        Cursor marks = AppDataManager.getDatabase().rawQuery(Queries.Search.MARKS, null);
        try {
            while (marks.moveToNext()) {
                // Mark rows are category, id and text; the mark's text is both matched and shown.
                if (holds(marks.getString(2), needle) && inScope(marks.getInt(0), marks.getInt(1))) {
                    ContactItem element = ElementFactory.createContactItem(marks.getInt(1), marks.getInt(0));
                    results.add(new Result(element, DescriptionBuilder.getDisplayName(element), marks.getString(2)));
                }
            }
        } finally {
            marks.close();
        }
    }

    /**
     * Opens the result: a user's or element's first tab, a conversation, a channel, the marks.
     */
    private void open(Result result) {
        BaseActivity activity = getHostActivity();
        if (!BaseActivity.isAlive(activity)) {
            return;
        }
        // Only the channel case uses this: a user's channel and an element's channels open through
        // different actions.
        boolean user = result.element.getCategoryId() == ContactItem.CATEGORY_USER;
        switch (searchType) {
            case 1:
                // A messages result is always built as a user, so its id names the conversation's
                // peer.
                BaseActivity.openMessages(activity, result.element.getId());
                break;
            case 2:
                activity.openContact(result.element, user ? R.string.action_forum_with_user : R.string.action_element_forums);
                break;
            case 3:
                activity.openMark(result.element, 3);
                break;
            default:
                // Element and user results open with action 0.
                activity.openContact(result.element, 0);
                break;
        }
    }
}
