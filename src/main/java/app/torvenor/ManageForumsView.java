/*
 * Drives a screen that lists the user's saved forums and lets them search the server for more,
 * showing results page by page in a second list. The host hands over its views through bindViews,
 * which styles them and wires the listeners. The forums list is filled from ForumFlags, while the
 * search button starts a ForumsLoadTask for the first page and each "load more" row starts a
 * SearchTask for the next. Both tasks fetch over HTTP off the UI thread, parse the JSON into
 * AppItem rows, and hand them back only if their request id is still in pendingRequests, so
 * clearing that set cancels stale results. Both adapters share one icon cache, which handleMessage
 * evicts from when an image arrives before it repaints the rows.
 */
package app.torvenor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.adapters.AppItem;
import app.adapters.ApplicationsAdapter;
import app.core.Attachments;
import core.CurrentUser;
import app.core.ServerApi;
import app.elements.Element;
import contacts.ContactItem;
import app.settings.AccountSettings;
import app.models.ForumFlags;
import util.StringUtils;
import app.animation.Analytics;
import app.animation.BackgroundUtils;
import app.animation.BaseAsyncTask;
import animation.ConnectionHelper;
import app.animation.JsonUtils;
import app.animation.ListViewHelper;
import logging.Logger;
import app.animation.ResourceUtils;
import app.utils.ServerConfig;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import app.settings.AttachmentSettings;
import app.animation.ImageLoader;

/**
 * Serves as the click listener for the add and search views; onClick picks the action by view id.
 */
public class ManageForumsView implements View.OnClickListener {

    /**
     * Receives the create request from any of the three add-button views; may be null, in which
     * case fireAddClick does nothing.
     */
    public interface AddClickListener {
        void onAddClick();
    }

    private BaseActivity activity;
    private AddClickListener addClickListener;

    private LinearLayout rootLayout = null;
    private TextView addBtnPlusText = null;
    private TextView addBtnCaptionText = null;
    private ListView forumsList = null;
    private ListView searchList = null;
    private EditText searchEdit = null;
    private ImageView clearSearchImg = null;
    private LinearLayout emptyLayout = null;
    private TextView emptyText = null;
    private LinearLayout searchLayout = null;
    private LinearLayout addBtnLayout = null;
    private ImageView searchBtnImg = null;
    private LinearLayout loadingLayout = null;
    private ImageView loadingImg = null;

    /**
     * Saved forums shown in forumsList. forumsAdapter reads this same list object, so it is always
     * cleared and refilled in place, never reassigned.
     */
    private ArrayList<AppItem> forums = new ArrayList<>();
    /**
     * Search results for searchList, possibly ending with one "load more" row; each new page is
     * appended after that row is removed.
     */
    private ArrayList<AppItem> searchForums = new ArrayList<>();
    private ApplicationsAdapter forumsAdapter = null;
    private ApplicationsAdapter searchAdapter = null;

    /**
     * Drawables keyed by string and shared by both adapters; an entry is removed when its image
     * finishes loading, so the next bind of the row picks up the new icon.
     */
    private HashMap<String, Drawable> iconCache = new HashMap<>();
    /**
     * Maps an element to its icon key in iconCache; shared with both adapters and read by
     * handleMessage to find the key for a loaded ContactItem image.
     */
    private HashMap<Element, String> pendingIcons = new HashMap<>();
    /**
     * Ids of search requests whose results are still wanted. A task delivers only if it can remove
     * its id here, so clearing the set drops results still in flight, and while the set is
     * non-empty load-more clicks are ignored.
     */
    private HashSet<String> pendingRequests = new HashSet<>();

    /**
     * Touches no views; bindViews must follow, and until then most UI methods return early on null
     * views.
     */
    public ManageForumsView(BaseActivity activity, AddClickListener addClickListener) {
        this.activity = activity;
        this.addClickListener = addClickListener;
    }

    /**
     * Reads the field into a local once so the null check and the call see the same listener.
     */
    private void fireAddClick() {
        AddClickListener listener = addClickListener;
        if (listener != null) {
            listener.onAddClick();
        }
    }

    /**
     * Builds an id from this object's toString and the current time and records it as pending
     * before returning it. If the id is already taken, for example by two requests in one
     * millisecond with base "V_100", the base is appended again to give "V_100V_100", repeating
     * until the id is unused.
     */
    private String nextRequestId() {
        String base = String.format("%s_%d", this.toString(), System.currentTimeMillis());
        String requestId = base;
        while (pendingRequests.contains(requestId)) {
            requestId = String.format("%s%s", requestId, base);
        }
        pendingRequests.add(requestId);
        return requestId;
    }

    /**
     * Parameters for one page of a search, always filtered by the account's root group when one is
     * set.
     */
    public static String searchParams(String str, int offset) {
        return buildSearchParams(str, offset, true);
    }

    /**
     * Returns the query-string tail appended to the search URL, or "" for null or empty text or an
     * encoding failure, which callers read as no search. Example: text "a b" at offset 0 gives
     * "&word=a+b&limit=30&offset=0&mode=subjects", followed by "&root_group=" and the group id
     * when requireForum is set and a root group exists.
     */
    public static String buildSearchParams(String str, int offset, boolean requireForum) {
        if (str == null || str.length() == 0) {
            return "";
        }
        String result;
        try {
            // The page size of 30 here is the same threshold ForumsLoadTask.parseResponse uses to
            // decide whether a second page exists.
            result = String.format("&word=%s&limit=%d&offset=%d",
                    URLEncoder.encode(str, "utf-8"), 30, offset);
        } catch (Exception e) {
            Logger.exception(e);
            Logger.warn("MFRC", "getSearchParams error " + e.getMessage());
            return "";
        }
        result += "&mode=subjects";
        if (requireForum) {
            ContactItem rootGroup = AccountSettings.getRootGroup();
            if (rootGroup != null) {
                result = String.format("%s&root_group=%s", result, rootGroup.getGroupId());
            }
        }
        return result;
    }

    /**
     * Styles and wires the bound views and fills the saved list; runs from bindViews once every
     * field is set. The add-button texts, both lists, rootLayout, emptyText, searchLayout,
     * addBtnLayout, searchBtnImg and searchEdit are used without null checks, while loadingLayout
     * and clearSearchImg may be null.
     */
    private void setupViews() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        BaseActivity.initLoadingImage(loadingImg);

        addBtnPlusText.setIncludeFontPadding(false);
        addBtnCaptionText.setIncludeFontPadding(false);

        // The clear icon starts hidden and appears only once there is text. Clicking it empties
        // the field, which runs the text watcher's reset path.
        if (clearSearchImg != null) {
            clearSearchImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchEdit != null) {
                        searchEdit.setText("");
                    }
                }
            });
            clearSearchImg.setVisibility(View.GONE);
        }

        // The plus sign is drawn at 1.5 times the caption's size; a scale of 16 gives 24 for the
        // plus.
        float scale = AppSettings.getTextSize();
        ViewUtils.applyFont(addBtnPlusText, activity);
        ViewUtils.applyFont(addBtnCaptionText, activity);
        ViewUtils.setTextSize(addBtnPlusText, 1.5f * scale);
        ViewUtils.setTextSize(addBtnCaptionText, scale);
        addBtnPlusText.setText("+");
        addBtnPlusText.setTypeface(addBtnPlusText.getTypeface(), Typeface.BOLD);
        addBtnCaptionText.setText(" Создать новый канал");

        // Recolors a mutated copy of the root background so other views sharing the drawable's
        // constant state keep their color. The cast requires the layout's background to be a
        // GradientDrawable.
        Drawable background = rootLayout.getBackground().getConstantState().newDrawable().mutate();
        int color = ResourceUtils.getColor(activity, R.color.colorPrimary);
        ((GradientDrawable) background).setColor(color);
        BackgroundUtils.setBackground(rootLayout, background);

        // These views and the two bound below all route to onClick, which decides by id which
        // action, if any, runs.
        rootLayout.setOnClickListener(this);
        addBtnPlusText.setOnClickListener(this);
        addBtnCaptionText.setOnClickListener(this);

        forumsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        forumsList.setDivider(null);
        forumsList.setScrollbarFadingEnabled(false);
        forumsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewHelper.configure(forumsList, activity, true);

        searchList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        searchList.setDivider(null);
        searchList.setScrollbarFadingEnabled(false);
        searchList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewHelper.configure(searchList, activity, true);

        // Filled in place before the adapter below is built over the same list object.
        forums.clear();
        forums.addAll(loadForums());

        // A "load more" item starts the next page of the search, any other item opens the element
        final View.OnClickListener appItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                Object tag = view.getTag();
                if (!(tag instanceof AppItem)) {
                    return;
                }
                AppItem appItem = (AppItem) tag;
                // A load-more click is ignored while any request is pending, so only one page is
                // fetched at a time and none starts while a first page is still loading.
                if (appItem.loadMore) {
                    if (pendingRequests.size() > 0) {
                        return;
                    }
                    int offset = appItem.offset;
                    String searchText = appItem.word;
                    String title = "Поиск";
                    // The query text only labels the task in logs; the task builds its URL from
                    // searchText and offset.
                    String query = String.format("offset=%d,word=%s", offset, searchText);
                    // nextRequestId registers the page's id before the task runs, which also arms
                    // the guard above.
                    new SearchTask(title, query, activity, searchText, ManageForumsView.this, offset, nextRequestId()).execute(new Void[0]);
                } else {
                    BaseActivity.openElement(activity, appItem.getElementId(), appItem.getElementType());
                }
            }
        };

        // The info button on a row opens the element's info screen instead of the element.
        final View.OnClickListener appItemInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                Object tag = view.getTag();
                if (!(tag instanceof AppItem)) {
                    return;
                }
                AppItem appItem = (AppItem) tag;
                BaseActivity.openElementInfo(activity, appItem.getElementType(), appItem.getElementId());
            }
        };

        // Both adapters share iconCache and pendingIcons, so one evicted icon refreshes rows in
        // either list.
        forumsAdapter = new ApplicationsAdapter(activity, forums, appItemClickListener, appItemInfoListener, iconCache, pendingIcons);
        forumsList.setAdapter(forumsAdapter);

        searchAdapter = new ApplicationsAdapter(activity, searchForums, appItemClickListener, appItemInfoListener, iconCache, pendingIcons);
        searchList.setAdapter(searchAdapter);

        float fontSize = AppSettings.getEmptyTextSize();
        ViewUtils.applyFont(emptyText, activity);
        ViewUtils.setTextSize(emptyText, fontSize);
        // The padding equals emptyText's size in pixels after sizing; 42px text gives 42px padding
        // on every side.
        int padding = (int) emptyText.getTextSize();
        searchLayout.setPadding(padding, padding, padding, padding);
        searchLayout.setBackground(null);

        addBtnLayout.setOnClickListener(this);
        searchBtnImg.setOnClickListener(this);
        BackgroundUtils.setBackground(searchEdit, null);
        // Set before the watcher is added, so this clearing does not run the reset path.
        searchEdit.setText("");
        searchEdit.setSingleLine(true);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s != null ? s.toString() : null;
                boolean isEmpty = StringUtils.isEmpty(text);
                // Emptying the field returns to the saved forums without a request, and a search
                // still running is dropped. Non-empty text does not search by itself; the search
                // button does.
                if (isEmpty) {
                    pendingRequests.clear();
                    showList(false, false, forums);
                }
                if (clearSearchImg != null) {
                    clearSearchImg.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                }
            }
        });

        // updateData is false because forums was already filled above.
        showList(false, false, forums);
    }

    /**
     * Appends a page from SearchTask, but only if its id was still pending; removing it here also
     * lifts the load-more guard. The change is posted to the UI thread. Example: 30 results plus a
     * load-more row, then a page of 15 arrives; the row is dropped and 15 are added, giving 45
     * rows.
     */
    public void onSearchResult(final ArrayList<AppItem> items, String requestId) {
        if (!pendingRequests.remove(requestId)) {
            return;
        }
        if (searchList == null) {
            return;
        }
        BaseActivity.postToUi(activity, new Runnable() {
            @Override
            public void run() {
                // Replace the trailing "load more" item with the new page
                int count = searchForums.size();
                if (count > 0) {
                    AppItem lastItem = searchForums.get(count - 1);
                    if (lastItem != null && lastItem.loadMore) {
                        searchForums.remove(count - 1);
                    }
                }
                if (items != null) {
                    searchForums.addAll(items);
                }
                if (searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Every case returns false, so the caller's other handlers still see the message.
     */
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Message 3 only refreshes the saved list from its current contents.
            case 3:
                notifyForumsChanged();
                return false;
            // Reloads the saved forums from ForumFlags only when the changed attachment kind is
            // FORUMS.
            case AttachmentSettings.MSG_ATTACHMENTS_CHANGED:
                if (message.arg1 == Attachments.FORUMS) {
                    BaseActivity.postToUi(this, new Runnable() {
                        @Override
                        public void run() {
                            forums.clear();
                            forums.addAll(loadForums());
                            if (forumsAdapter != null) {
                                forumsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                return false;
            // The key comes from obj itself when it is a string, or from pendingIcons when obj is
            // a ContactItem. The cached drawable is dropped so the next getView builds the new
            // image.
            case ImageLoader.MSG_IMAGE_LOADED:
                if (message.obj != null) {
                    String key = null;
                    if (message.obj instanceof String) {
                        key = (String) message.obj;
                    } else if (message.obj instanceof ContactItem && pendingIcons != null) {
                        synchronized (pendingIcons) {
                            key = pendingIcons.get((ContactItem) message.obj);
                        }
                    }
                    if (key != null && iconCache != null && iconCache.containsKey(key)) {
                        synchronized (iconCache) {
                            iconCache.remove(key);
                        }
                    }

                    // Rebinds each visible search row into its existing child view, which repaints
                    // it in place without a full adapter refresh. Example: positions 5 to 8
                    // visible map to children 0 to 3. Errors are logged and the forums refresh
                    // below still runs.
                    if (searchList != null) {
                        try {
                            int firstVisible = searchList.getFirstVisiblePosition();
                            int lastVisible = searchList.getLastVisiblePosition();
                            for (int pos = firstVisible; pos <= lastVisible; pos++) {
                                View view = searchList.getChildAt(pos - firstVisible);
                                searchList.getAdapter().getView(pos, view, searchList);
                            }
                        } catch (Exception ex) {
                            Logger.exception(ex);
                            Logger.warn("MFRC", "ManageForumsActivity repaintAllVisible exception");
                        }
                    }

                    // The saved list is instead refreshed by posting notifyDataSetChanged to its
                    // queue.
                    if (forumsList != null) {
                        forumsList.post(new Runnable() {
                            @Override
                            public void run() {
                                if (forumsAdapter != null) {
                                    forumsAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Does nothing unless both loading views are bound. The animator is updated before the
     * layout's visibility changes.
     */
    public void setLoading(boolean isVisible) {
        if (loadingLayout == null || loadingImg == null) {
            return;
        }
        if (isVisible) {
            ViewAnimators.updateTarget(444, loadingImg, true, "mfrc.load->show", activity);
        } else {
            ViewAnimators.updateTarget(444, loadingImg, false, "mfrc.load->hide", activity);
        }
        loadingLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.manageForumsAddBtnLayout:
            case R.id.manageForumsAddBtnPlusText:
            case R.id.manageForumsAddBtnCaptionText:
                fireAddClick();
                return;
            case R.id.manageForumsBtnSearch:
            case R.id.manageForumsImgSearch:
                // search handles empty text by returning to the saved forums, so no check is
                // needed here.
                String searchText = searchEdit != null ? searchEdit.getText().toString() : null;
                search(searchText);
                return;
            default:
                return;
        }
    }

    /**
     * Stores the host's views and calls setupViews right away, so every view that setupViews uses
     * without a check must be non-null here.
     */
    public void bindViews(LinearLayout rootLayout,
                          TextView addBtnPlusText,
                          TextView addBtnCaptionText,
                          ListView forumsList,
                          ListView searchList,
                          EditText searchEdit,
                          ImageView clearSearchImg,
                          LinearLayout emptyLayout,
                          TextView emptyText,
                          LinearLayout searchLayout,
                          LinearLayout addBtnLayout,
                          ImageView searchBtnImg,
                          LinearLayout loadingLayout,
                          ImageView loadingImg) {
        this.rootLayout = rootLayout;
        this.addBtnPlusText = addBtnPlusText;
        this.addBtnCaptionText = addBtnCaptionText;
        this.forumsList = forumsList;
        this.searchList = searchList;
        this.searchEdit = searchEdit;
        this.clearSearchImg = clearSearchImg;
        this.emptyLayout = emptyLayout;
        this.emptyText = emptyText;
        this.searchLayout = searchLayout;
        this.addBtnLayout = addBtnLayout;
        this.searchBtnImg = searchBtnImg;
        this.loadingLayout = loadingLayout;
        this.loadingImg = loadingImg;

        setupViews();
    }

    /**
     * Builds one new AppItem per saved forum; a null or empty set gives an empty list. The order
     * follows the HashSet's iteration, so it is not fixed.
     */
    public ArrayList<AppItem> loadForums() {
        ArrayList<AppItem> result = new ArrayList<>();
        HashSet<ContactItem> forums = ForumFlags.getForums();
        if (forums != null && forums.size() > 0) {
            for (ContactItem contactItem : forums) {
                result.add(new AppItem(contactItem));
            }
        }
        return result;
    }

    /**
     * View.post runs the refresh on the UI thread, so this may be called from any thread; nothing
     * happens before forumsList is bound.
     */
    public void notifyForumsChanged() {
        if (forumsList != null) {
            forumsList.post(new Runnable() {
                @Override
                public void run() {
                    if (forumsAdapter != null) {
                        forumsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Starts a new search at the first page. Empty text, or text that fails to encode, returns to
     * the saved forums reloaded from ForumFlags instead of making a request. Otherwise
     * ForumsLoadTask registers its own pending id in its constructor, before execute.
     */
    public void search(String query) {
        // Clearing the pending ids first makes any page still in flight for the previous query,
        // the first page too, get discarded.
        pendingRequests.clear();
        String params = searchParams(query, 0);
        if (params.length() == 0) {
            showList(false, true, loadForums());
            return;
        }
        String url = ServerApi.getSearchUrl(ServerConfig.getServerAddress()) + params;
        Logger.debug("MFRC", "solr=" + url);
        new ForumsLoadTask(url, "Поиск", "search params=" + params, activity, query, this).execute(new Void[0]);
    }

    /**
     * Hides both lists only when the empty state is shown; hiding it does not restore them, so
     * showList sets list visibility first. Requires both empty views to be bound.
     */
    public void setEmptyState(boolean isVisible, String message) {
        if (emptyLayout != null && emptyText != null) {
            emptyText.setText(message);
            emptyLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (isVisible) {
                if (forumsList != null) {
                    forumsList.setVisibility(View.GONE);
                }
                if (searchList != null) {
                    searchList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Switches between the saved list (isSearch false) and the search list, optionally replacing
     * that list's contents on the UI thread, then updates the empty state. For search, items must
     * be non-null and emptiness comes from items. For the saved list, emptiness is read from
     * forums as it is at call time, before any posted replacement runs.
     */
    public void showList(final boolean isSearch, boolean updateData, final ArrayList<AppItem> items) {
        if (forumsList == null || searchList == null) {
            return;
        }
        final boolean isEmpty;
        String message;
        if (isSearch) {
            isEmpty = items.size() == 0;
            forumsList.setVisibility(View.GONE);
            searchList.setVisibility(View.VISIBLE);
            if (updateData) {
                BaseActivity.postToUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        searchForums.clear();
                        searchForums.addAll(items);
                        if (searchAdapter != null) {
                            searchAdapter.notifyDataSetChanged();
                        }
                        // A new result set always starts scrolled to the top.
                        searchList.setSelection(0);
                    }
                });
            }
            message = "Не найдено ни одного канала";
        } else {
            isEmpty = forums.size() == 0;
            searchList.setVisibility(View.GONE);
            forumsList.setVisibility(View.VISIBLE);
            if (updateData) {
                BaseActivity.postToUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        forums.clear();
                        forums.addAll(items);
                        if (forumsAdapter != null) {
                            forumsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            message = "Нет доступных каналов";
        }
        setEmptyState(isEmpty, message);
    }

    /**
     * Receives a fresh first page: the icon caches are cleared, and a null list becomes empty so
     * the not-found message shows.
     */
    public void showForums(ArrayList<AppItem> items) {
        iconCache.clear();
        pendingIcons.clear();
        showList(true, true, items == null ? new ArrayList<AppItem>() : items);
    }

    // Loads the next page of search results starting at the given offset
    public static class SearchTask extends BaseAsyncTask {
        /**
         * An empty errorText marks success; onPreExecute resets it.
         */
        private String errorText = "";
        private String title = "";
        private String query = "";
        /**
         * Raw search text, re-encoded into the URL for each page; query is only a log label.
         */
        private String searchText = "";
        private int offset = 0;
        private ArrayList<AppItem> results = new ArrayList<>();
        private BaseActivity activity;
        private ManageForumsView owner;
        /**
         * Captured at construction and passed to both Analytics.begin and Analytics.end.
         */
        private String sessionToken = null;
        private String requestId = null;

        public SearchTask(String title, String query, BaseActivity activity, String searchText,
                          ManageForumsView owner, int offset, String requestId) {
            this.title = title;
            this.query = query;
            this.activity = activity;
            this.searchText = searchText;
            this.owner = owner;
            if (owner != null && owner.activity != null) {
                sessionToken = owner.activity.getSessionId();
            }
            this.offset = offset;
            this.requestId = requestId;
        }

        @Override
        protected void onPreExecute() {
            // Resets both so a task starts with no error and no rows.
            errorText = "";
            results.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When the activity is gone nothing is fetched; onPostExecute then delivers nothing
            // either.
            if (!canRun()) {
                return null;
            }
            Analytics.begin(sessionToken);
            String url = "";
            try {
                url = ServerConfig.getServerAddress();
                url = ServerApi.getSearchUrl(url);
                // Built from searchText and offset through searchParams, so each page gets the
                // same limit, mode and root-group filter as the first.
                url = url + searchParams(searchText, offset);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                ConnectionHelper.prepare(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                // Only a 200 response is read and parsed; any other code or an IOException becomes
                // errorText, and Analytics.end runs in finally on every path.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = StringUtils.readStream(connection.getInputStream());
                    errorText = parseResponse(response);
                    if (errorText != null && errorText.length() > 0) {
                        Logger.warn("MFRC", String.format("parse error=%s url=%s text=%s", errorText, url, response));
                    }
                } else {
                    errorText = "Неправильный код ответа = " + responseCode;
                    Logger.warn("MFRC", String.format("responseCode error=%s url=%s search_info=%s",
                            errorText, url, query));
                    Logger.logErrorResponse(connection);
                }
            } catch (IOException e) {
                Logger.exception(e);
                Logger.error("MFRC", String.format("exception sending %s url=%s", query, url), e);
                errorText = "Ошибка поиска" + CurrentUser.detail(" - не удалось сделать запрос на сервер");
            } finally {
                Analytics.end(sessionToken);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing is delivered or shown if the activity is gone by now.
            if (!canRun()) {
                return;
            }
            // An empty errorText is the only success signal. On failure the results are never
            // delivered, the page's id is no longer pending, and a toast is shown instead.
            if (errorText.length() == 0) {
                ManageForumsView currentOwner = owner;
                if (currentOwner != null) {
                    currentOwner.onSearchResult(results, requestId);
                }
            } else {
                if (owner != null) {
                    owner.pendingRequests.remove(requestId);
                }
                Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Fills results from the JSON body and returns "" on success or a message otherwise: the
         * server's "error" field, a no-data message when "data" is missing or numfound is not
         * positive, or a format message when parsing throws. results is cleared first, so rows
         * from an earlier parse never mix in.
         */
        public String parseResponse(String response) {
            try {
                results.clear();
                JSONObject root = new JSONObject(response);
                String error = JsonUtils.getString(root, "error", "");
                if (error.length() > 0) {
                    return error;
                }

                JSONArray data = JsonUtils.getArray(root, "data", null);
                int numFound = JsonUtils.getInt(root, "numfound", 0);
                if (data != null && numFound > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        Object obj = data.get(i);
                        // Non-object entries are skipped but still counted in data.length(), which
                        // sets the next offset.
                        if (obj instanceof JSONObject) {
                            JSONObject item = (JSONObject) obj;
                            String name = JsonUtils.getString(item, "name", "");
                            String subname = JsonUtils.getString(item, "subname", "");
                            String avatar = JsonUtils.getString(item, "avatar", "");
                            String idText = JsonUtils.getString(item, "id", "");
                            String numFoundText = JsonUtils.getString(item, "numFound", "");
                            String forumText = JsonUtils.getString(item, "forum", "");
                            int elementId;
                            int elementType;
                            // A non-empty "forum" field makes the entry type 9 with its id parsed
                            // from that field; otherwise id and type both come from the "id" text
                            // through ContactItem.parseElementId.
                            if (forumText.length() > 0) {
                                elementId = StringUtils.parseInt(forumText, -1);
                                elementType = 9;
                            } else {
                                Logger.ElementId parsed = ContactItem.parseElementId(idText);
                                elementId = parsed.id;
                                elementType = parsed.type;
                            }
                            StringUtils.parseInt(numFoundText, -1);
                            // Entries whose id or type is negative are skipped, including a
                            // "forum" value that does not parse, which defaults to -1. They still
                            // count toward the next offset, as the server counted them.
                            if (elementId >= 0 && elementType >= 0) {
                                AppItem appItem = new AppItem(null, elementId, elementType, name, subname, avatar);
                                results.add(appItem);
                            }
                        }
                    }
                    // The offset of the next page is this page's offset plus the entries given.
                    // Example: offset 30 with 30 items and numfound 75 gives 60, so a "load more"
                    // item is added. At offset 60 with 15 items, next is 75, which is not above
                    // 75, so none is added.
                    int next = offset + data.length();
                    if (numFound > next) {
                        // The load-more row has id and type -1 and carries only the next offset
                        // and the search text.
                        AppItem nextItem = new AppItem(null, -1, -1, "", "", "");
                        nextItem.loadMore = true;
                        nextItem.offset = next;
                        nextItem.word = searchText;
                        results.add(nextItem);
                    }
                    return "";
                }
                return "Нет данных";
            } catch (Exception e) {
                Logger.exception(e);
                Logger.error("MFRC", "error parseResponse()=" + response, e);
            }
            return "Неправильный формат ответа";
        }

        @Override
        public boolean canRun() {
            return BaseActivity.isAlive(activity);
        }
    }

    // Runs a new search and loads its first page
    public static class ForumsLoadTask extends BaseAsyncTask {
        private String errorText = "";
        private String title = "";
        /**
         * Built by search() and already holding the first-page parameters.
         */
        private String url;
        private String query = "";
        /**
         * Raw search text, stored in the load-more row so the next page can rebuild its
         * parameters; query here only labels logs.
         */
        private String searchInfo = "";
        private ArrayList<AppItem> results = new ArrayList<>();
        private BaseActivity activity;
        private ManageForumsView owner;
        private String sessionToken = null;
        private String requestId = null;

        public ForumsLoadTask(String url, String title, String query, BaseActivity activity,
                              String searchInfo, ManageForumsView owner) {
            this.url = url;
            this.title = title;
            this.query = query;
            this.activity = activity;
            this.searchInfo = searchInfo;
            this.owner = owner;
            // Like a page's, the first page's results are shown only while its id is pending.
            requestId = owner != null ? owner.nextRequestId() : null;
            if (owner != null && owner.activity != null) {
                sessionToken = owner.activity.getSessionId();
            }
        }

        @Override
        protected void onPreExecute() {
            errorText = "";
            results.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!canRun()) {
                return null;
            }
            Analytics.begin(sessionToken);
            String requestUrl = url;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                ConnectionHelper.prepare(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = StringUtils.readStream(connection.getInputStream());
                    errorText = parseResponse(response);
                    if (errorText != null && errorText.length() > 0) {
                        Logger.warn("MFRC", String.format("parse error=%s url=%s text=%s", errorText, requestUrl, response));
                        return null;
                    }
                } else {
                    errorText = "Неправильный код ответа = " + responseCode;
                    Logger.warn("MFRC", String.format("responseCode error=%s url=%s search_info=%s",
                            errorText, requestUrl, query));
                    Logger.logErrorResponse(connection);
                }
            } catch (IOException e) {
                Logger.exception(e);
                Logger.error("MFRC", String.format("exception sending %s url=%s", query, url), e);
                errorText = "Ошибка поиска" + CurrentUser.detail(" - не удалось сделать запрос на сервер");
            } finally {
                Analytics.end(sessionToken);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!canRun()) {
                return;
            }
            if (errorText.length() == 0) {
                // Results are shown only if this task's id was still pending, and removing it
                // lifts the load-more guard. The error toast below shows even when a newer search
                // has replaced this one.
                if (owner != null && owner.pendingRequests.remove(requestId)) {
                    owner.showForums(results);
                }
            } else {
                if (owner != null) {
                    owner.pendingRequests.remove(requestId);
                }
                Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same per-entry parsing and error messages as SearchTask.parseResponse; only the
         * load-more check differs.
         */
        public String parseResponse(String response) {
            try {
                results.clear();
                JSONObject root = new JSONObject(response);
                String error = JsonUtils.getString(root, "error", "");
                if (error.length() > 0) {
                    return error;
                }

                JSONArray data = JsonUtils.getArray(root, "data", null);
                int numFound = JsonUtils.getInt(root, "numfound", 0);
                if (data != null && numFound > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        Object obj = data.get(i);
                        if (obj instanceof JSONObject) {
                            JSONObject item = (JSONObject) obj;
                            String name = JsonUtils.getString(item, "name", "");
                            String subname = JsonUtils.getString(item, "subname", "");
                            String avatar = JsonUtils.getString(item, "avatar", "");
                            String idText = JsonUtils.getString(item, "id", "");
                            String numFoundText = JsonUtils.getString(item, "numFound", "");
                            String forumText = JsonUtils.getString(item, "forum", "");
                            int elementId;
                            int elementType;
                            if (forumText.length() > 0) {
                                elementId = StringUtils.parseInt(forumText, -1);
                                elementType = 9;
                            } else {
                                Logger.ElementId parsed = ContactItem.parseElementId(idText);
                                elementId = parsed.id;
                                elementType = parsed.type;
                            }
                            StringUtils.parseInt(numFoundText, -1);
                            if (elementId >= 0 && elementType >= 0) {
                                AppItem appItem = new AppItem(null, elementId, elementType, name, subname, avatar);
                                results.add(appItem);
                            }
                        }
                    }
                    // The first page was requested with limit 30 from offset 0, so more results
                    // exist only when numfound exceeds 30. The next offset is the count of entries
                    // given. Example: 30 items and numfound 75 gives a "load more" item with offset
                    // 30.
                    if (numFound > 30) {
                        AppItem nextItem = new AppItem(null, -1, -1, "", "", "");
                        nextItem.loadMore = true;
                        nextItem.offset = data.length();
                        // The raw text, not the encoded form, so SearchTask's searchParams encodes
                        // it once for the next page.
                        nextItem.word = searchInfo;
                        results.add(nextItem);
                    }
                    return "";
                }
                return "Нет данных";
            } catch (Exception e) {
                Logger.exception(e);
                Logger.error("MFRC", "error parseResponse()=" + response, e);
            }
            return "Неправильный формат ответа";
        }

        @Override
        public boolean canRun() {
            return BaseActivity.isAlive(activity);
        }
    }
}
