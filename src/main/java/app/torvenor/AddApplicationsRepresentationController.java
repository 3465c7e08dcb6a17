/*
 * Lets the account add a server service as a channel. bindViews wires both lists and starts
 * loading the full service list. search() loads the matches for a typed word. Each background load
 * fills the full-list adapter, or the search adapter only while its word is still the current one.
 * showLists() decides which list or empty message is visible from searchWord, the adapters and the
 * in-flight load count. addService writes the channel into the database, marks it subscribed
 * locally and asks the server to subscribe. Rows read their state from ChannelSettings on each
 * draw, so refreshing the adapters is enough after a change.
 */
package app.torvenor;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.animation.BaseAsyncTask;
import app.animation.JsonUtils;
import app.forum.ChannelSettings;
import app.settings.ChannelsSync;
import app.settings.DirectorySync;
import app.settings.Sync;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import util.StringUtils;

/**
 * "Добавить сервис": the services the server offers (GET /services), a search among them
 * (GET /services?search=word), and adding one to the account's channels: its channel is kept with
 * its name, subscribed to here at once and on the server (POST /forum/subscribe), and then shows
 * in the main screen's channels tab.
 */
public class AddApplicationsRepresentationController implements View.OnClickListener {
    /**
     * Tag for warnings logged when loading fails.
     */
    private static final String TAG = "AddApplications";

    /** One service of the server's list. */
    static class Service {
        /**
         * The service's key, passed to ChannelSettings for the subscription state and to
         * DirectorySync.elementOf for the database element.
         */
        final String element;
        final String name;
        final String description;
        final String domain;

        Service(String element, String name, String description, String domain) {
            this.element = element;
            this.name = name;
            this.description = description;
            this.domain = domain;
        }
    }

    private final Activity activity;
    private ListView availableList;
    private ListView searchList;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private EditText searchText;
    private ImageView searchClearImage;
    private LinearLayout searchButton;
    private LinearLayout preloaderLayout;
    /**
     * Keeps the full list while a search shows, so clearing the search needs no new request.
     */
    private final ServicesAdapter available = new ServicesAdapter();
    private final ServicesAdapter found = new ServicesAdapter();
    /** The word last searched for; null while the whole list shows. */
    private String searchWord = null;
    /**
     * Number of loads started and not yet finished; the preloader and the empty message depend on
     * it.
     */
    private int loading = 0;

    public AddApplicationsRepresentationController(Activity activity) {
        this.activity = activity;
    }

    public void bindViews(ListView availableList, ListView searchList, LinearLayout nothingLayout, TextView nothingCaption, EditText searchText,
                          ImageView searchClearImage, LinearLayout searchButton, ImageView searchImage, LinearLayout nothingCaptionLayout,
                          LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.searchText = searchText;
        this.searchClearImage = searchClearImage;
        this.searchButton = searchButton;
        this.preloaderLayout = preloaderLayout;
        availableList.setAdapter(available);
        searchList.setAdapter(found);
        // One listener serves both lists, and the clicked row's item from either adapter is a
        // Service.
        AdapterView.OnItemClickListener add = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addService((Service) parent.getItemAtPosition(position));
            }
        };
        availableList.setOnItemClickListener(add);
        searchList.setOnItemClickListener(add);
        searchButton.setOnClickListener(this);
        searchImage.setOnClickListener(this);
        searchClearImage.setOnClickListener(this);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions keep their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the field holds text.
                searchClearImage.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        searchClearImage.setVisibility(View.GONE);
        showLists();
        // The full list is always loaded at bind time, whatever the search field holds.
        load(null);
    }

    @Override
    public void onClick(View view) {
        if (view == searchClearImage) {
            searchText.setText("");
            // Clearing searchWord also stops a search still running from being shown when it
            // returns.
            searchWord = null;
            showLists();
        } else {
            // Both the search button and the search icon lead here.
            search();
        }
    }

    /** Searches the server's services for the word typed; an empty word shows them all. */
    private void search() {
        String word = searchText.getText().toString().trim();
        BaseActivity.hideKeyboard(activity, searchText);
        // A blank or all-space word leaves search mode without a request.
        if (word.length() == 0) {
            searchWord = null;
            showLists();
            return;
        }
        // Set before loading so the result check can match it. For example, with "mail" then
        // "news" searched quickly, the "mail" answer is dropped because "mail" does not equal
        // "news".
        searchWord = word;
        load(word);
    }

    public void setProgressVisible(boolean visible) {
        preloaderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Brings the services from the server in the background: all of them (word null) or those
     * the word finds.
     */
    private void load(final String word) {
        // Counted before the task starts, so showLists does not show the empty message while this
        // load is pending.
        loading++;
        setProgressVisible(true);
        new BaseAsyncTask() {
            private final ArrayList<Service> services = new ArrayList<Service>();
            private String error = null;

            @Override
            public boolean isActivityValid() {
                return BaseActivity.isAlive(activity);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The word is URL-encoded into the query; with null the plain list is
                    // requested.
                    JSONObject answer = Sync.request("GET", "/services" + (word != null ? "?search=" + StringUtils.urlEncode(word) : ""), null);
                    JSONArray list = answer.optJSONArray("services");
                    if (list == null) {
                        // A missing list counts as failure and nothing is added. If a later item
                        // fails to parse, the items read before it are still shown along with the
                        // error.
                        throw new IllegalStateException("нет списка сервисов");
                    }
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        String element = JsonUtils.getString(item, "element", "");
                        services.add(new Service(element, JsonUtils.getString(item, "name", ""), JsonUtils.getString(item, "description", ""),
                                JsonUtils.getString(item, "domain", "")));
                        // What the server knows of the subscription is kept, so the row tells it.
                        ChannelSettings.setSubscribed(element, item.optInt("subscribed") == 1);
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "services " + StringUtils.orDefault(word, "") + ": " + e.getMessage());
                    error = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Decremented before the activity check, so the count stays right even when the
                // screen is gone.
                loading--;
                if (!isActivityValid()) {
                    return;
                }
                // The preloader stays while other loads are still running.
                setProgressVisible(loading > 0);
                if (error != null) {
                    Toast.makeText(activity, "Не удалось загрузить сервисы: " + error, Toast.LENGTH_LONG).show();
                }
                // Full-list answers always replace the full list, even while a search is shown.
                if (word == null) {
                    available.set(services);
                } else if (word.equals(searchWord)) {
                    found.set(services);
                }
                showLists();
            }
        }.execute();
    }

    /** The list that is wanted now, or what tells that it is empty. */
    private void showLists() {
        boolean searching = searchWord != null;
        ServicesAdapter shown = searching ? found : available;
        // Each list shows only in its own mode and only when it has rows.
        availableList.setVisibility(!searching && shown.getCount() > 0 ? View.VISIBLE : View.GONE);
        searchList.setVisibility(searching && shown.getCount() > 0 ? View.VISIBLE : View.GONE);
        // The empty message shows only when the wanted list is empty and no load is running. For
        // example, a search for "x" with no results and no loads left shows it with the word
        // quoted.
        nothingLayout.setVisibility(shown.getCount() == 0 && loading == 0 ? View.VISIBLE : View.GONE);
        nothingCaption.setText(searching ? "Ничего не найдено по запросу «" + searchWord + "»" : "Нет доступных сервисов");
    }

    /**
     * Adds the service to the account's channels: kept with its name here, subscribed to here at
     * once and on the server. A service already added stays as it is.
     */
    private void addService(Service service) {
        // Nothing is written or sent for a service already subscribed.
        if (ChannelSettings.isSubscribed(service.element)) {
            Toast.makeText(activity, "Сервис «" + service.name + "» уже в каналах", Toast.LENGTH_SHORT).show();
            return;
        }
        ContactItem element = DirectorySync.elementOf(service.element);
        // A service whose key gives no element is ignored without a message.
        if (element == null) {
            return;
        }
        SQLiteDatabase db = AppDataManager.getDatabase();
        // Both statements are keyed by the element's category and id. The second stores the
        // service's name, description and domain.
        db.execSQL(Queries.Elements.ADD_LISTED_CHANNEL, new Object[]{element.getCategoryId(), element.getId()});
        db.execSQL(Queries.Elements.SET_LISTED_CHANNEL, new Object[]{service.name, service.description, service.domain, element.getCategoryId(), element.getId()});
        DirectorySync.load(element);
        // The local flag is set before the request, so the row reads "В каналах" at once, without
        // waiting for the server.
        ChannelSettings.setSubscribed(service.element, true);
        ChannelsSync.send("/forum/subscribe", "element=" + service.element + "&on=1", service.element);
        // Both adapters are refreshed because the same service can appear in the full list and in
        // the search results.
        available.notifyDataSetChanged();
        found.notifyDataSetChanged();
        Toast.makeText(activity, "Сервис «" + service.name + "» добавлен в каналы", Toast.LENGTH_SHORT).show();
    }

    /**
     * A channel brought from the server may have changed its subscription: the rows tell it anew.
     */
    public boolean handleMessage(Message msg) {
        // Returns false in every case, including this one.
        if (msg.what == ChannelsSync.MSG_CHANNEL_CHANGED) {
            available.notifyDataSetChanged();
            found.notifyDataSetChanged();
        }
        return false;
    }

    /** The rows of services: name, description, and whether it is among the account's channels. */
    private class ServicesAdapter extends BaseAdapter {
        /**
         * The adapter keeps its own list; set() copies the items in, so later changes to the
         * caller's list do not affect the rows.
         */
        private final ArrayList<Service> services = new ArrayList<Service>();

        void set(ArrayList<Service> list) {
            services.clear();
            services.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is refilled in full, including the description's visibility, so no
            // old values remain.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(activity).inflate(R.layout.add_application_item_layout, parent, false);
            Service service = services.get(position);
            ((TextView) row.findViewById(R.id.addApplicationItemName)).setText(service.name);
            TextView description = row.findViewById(R.id.addApplicationItemDescription);
            description.setText(service.description);
            // An empty description hides its line.
            description.setVisibility(service.description.length() > 0 ? View.VISIBLE : View.GONE);
            ((TextView) row.findViewById(R.id.addApplicationItemState)).setText(ChannelSettings.isSubscribed(service.element) ? "В каналах" : "Добавить");
            return row;
        }
    }
}
