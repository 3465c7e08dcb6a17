/*
 * Loads one post's edit history in the background and feeds it to a list whose rows show a
 * caption, the subject and the formatted text. fillList must run first: it builds the adapter over
 * the shared versions list and starts the first load, and handleMessage reloads only once listView
 * is set. Each load collects into its own list and its own failure text; then, on the main thread,
 * it replaces versions and error, scrolls to the chosen row and rebuilds the action bar so
 * getTitle shows the new count or the failure.
 */
package app.torvenor;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.animation.BaseAsyncTask;
import app.animation.JsonUtils;
import app.settings.ChannelsSync;
import contacts.ContactItem;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import util.StringUtils;

/**
 * The history of a channel post's changes, from the server (GET /forum/changes): each version,
 * the first as posted, with its date, subject, text and importance; the newest is chosen unless
 * selectedVersion (1 the first) names another. The list is brought again when the channel is.
 */
public class ForumMsgChangesController {
    private static final String TAG = "ForumMsgChangesController";

    private final Activity activity;
    private final int elementId;
    private final int elementType;
    private final int msgSerId;
    private final int msgNumId;
    private final int selectedVersion;
    /**
     * Each entry holds three strings: caption, subject and text. The adapter reads this list, and
     * only onPostExecute replaces its contents, on the main thread.
     */
    private final ArrayList<String[]> versions = new ArrayList<String[]>();
    private ListView listView;
    private ArrayAdapter<String[]> adapter;
    /**
     * The failure of the latest load, or null after a load with no failure; getTitle reads it.
     */
    private String error = null;

    public ForumMsgChangesController(Activity activity, int elementId, int elementType, int msgSerId, int msgNumId, int selectedVersion) {
        this.activity = activity;
        this.elementId = elementId;
        this.elementType = elementType;
        this.msgSerId = msgSerId;
        this.msgNumId = msgNumId;
        this.selectedVersion = selectedVersion;
    }

    public void fillList(ListView listView) {
        this.listView = listView;
        // The base getView inflates forum_msg_change_item and puts the item's toString into the
        // caption view; the override then writes the real caption over it.
        adapter = new ArrayAdapter<String[]>(activity, R.layout.forum_msg_change_item, R.id.forumMsgChangeCaption, versions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                String[] version = getItem(position);
                ((TextView) row.findViewById(R.id.forumMsgChangeCaption)).setText(version[0]);
                TextView subject = row.findViewById(R.id.forumMsgChangeSubject);
                subject.setText(version[1]);
                // Rows are recycled, so visibility is set in both cases; an empty subject
                // collapses its view rather than leaving a blank line.
                subject.setVisibility(version[1].length() > 0 ? View.VISIBLE : View.GONE);
                ((TextView) row.findViewById(R.id.forumMsgChangeText)).setText(StringUtils.formatText(version[2], true));
                return row;
            }
        };
        listView.setAdapter(adapter);
        load();
    }

    /**
     * Brings the versions in the background and shows them.
     */
    private void load() {
        // The channel key is built once per load from the category and id given to the
        // constructor.
        final String channel = ContactItem.formatElementId(elementType, elementId);
        new BaseAsyncTask() {
            // The background thread writes only these task fields; the shared versions list is
            // changed only in onPostExecute.
            private final ArrayList<String[]> found = new ArrayList<String[]>();
            private String failure = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Locale.ROOT keeps the %d numbers in ASCII digits; only the channel key is
                    // URL-encoded.
                    JSONObject answer = ChannelsSync.request("GET", String.format(Locale.ROOT, "/forum/changes?element=%s&ser=%d&num=%d",
                            StringUtils.urlEncode(channel), msgSerId, msgNumId), null);
                    JSONArray changes = answer.optJSONArray("changes");
                    // An answer without a "changes" array gives the server's "error" text, or a
                    // default text, as the failure, and the list ends up empty.
                    if (changes == null) {
                        failure = JsonUtils.getString(answer, "error", "нет истории изменений");
                        return null;
                    }
                    // Gives the day, the full Russian month name, the year and 24-hour time.
                    SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy, HH:mm", new Locale("ru"));
                    for (int i = 0; i < changes.length(); i++) {
                        JSONObject change = changes.getJSONObject(i);
                        // The server's date is in seconds and Date takes milliseconds, hence the
                        // factor of 1000; a missing date reads as 0, the epoch.
                        String when = format.format(new Date(change.optLong("date") * 1000L));
                        // Entry 0 is the first publication; later entries are numbered by index,
                        // so the third entry reads "Изменение 2, …", and important == 1 appends
                        // the marker.
                        String caption = (i == 0 ? "Опубликовано " : String.format(Locale.ROOT, "Изменение %d, ", i)) + when
                                + (change.optInt("important") == 1 ? " · важное" : "");
                        found.add(new String[]{caption, JsonUtils.getString(change, "subject", ""), JsonUtils.getString(change, "text", "")});
                    }
                } catch (Exception e) {
                    failure = e.getMessage();
                    Logger.warn(TAG, "changes: " + failure);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // If the activity is gone, the result is dropped and nothing on screen is touched.
                if (!BaseActivity.isAlive(activity)) {
                    return;
                }
                // The error is replaced on every load, so a later load that succeeds clears an
                // earlier failure.
                error = failure;
                versions.clear();
                versions.addAll(found);
                adapter.notifyDataSetChanged();
                if (!versions.isEmpty()) {
                    // selectedVersion counts from 1. For example, with 3 versions, 2 selects index
                    // 1, while 0 or 5 falls back to index 2, the newest.
                    int chosen = selectedVersion > 0 && selectedVersion <= versions.size() ? selectedVersion - 1 : versions.size() - 1;
                    listView.setSelection(chosen);
                }
                // The action bar is rebuilt so that it picks up the new getTitle.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).invalidateActionBar();
                }
            }
        }.execute();
    }

    /**
     * "История изменений" with the number of changes, or what went wrong.
     */
    public String getTitle() {
        if (error != null) {
            return "История изменений недоступна";
        }
        // The first version is the original post, so the count is versions minus one: 4 versions
        // give "(3)", and 0 or 1 version gives the plain title.
        return versions.size() > 1 ? String.format(Locale.ROOT, "История изменений (%d)", versions.size() - 1) : "История изменений";
    }

    /**
     * The channel was brought again: the post may have changed since, so the history is too.
     */
    public boolean handleMessage(Message msg) {
        // Only the same channel triggers a reload, and only after fillList has bound the list. The
        // method always returns false, so it never claims the message.
        if (msg.what == ChannelsSync.MSG_CHANNEL_CHANGED && msg.obj instanceof ContactItem && listView != null
                && ((ContactItem) msg.obj).getCategoryId() == elementType && ((ContactItem) msg.obj).getId() == elementId) {
            load();
        }
        return false;
    }
}
