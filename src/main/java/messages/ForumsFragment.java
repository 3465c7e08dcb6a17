package messages;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.adapters.AppItem;
import app.adapters.ServiceListAdapter;
import app.animation.PreferencesUtils;
import app.animation.SubscriptionHelper;
import app.core.Attachments;
import app.forum.ChannelSettings;
import app.messages.BaseFragment;
import app.settings.ChannelsSync;
import contacts.ContactItem;
import elements.ElementFactory;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import app.settings.AttachmentSettings;

/**
 * The main screen's channels tab: the channels and services the account is subscribed to, in the
 * order the account gave them (kept under "order" in the channel settings), through
 * ServiceListAdapter. A tap opens the channel's feed on its element's screen, the icon its
 * information; the row's menu moves it up or down and removes it (unsubscribes).
 */
public class ForumsFragment extends BaseFragment {
    private static final String ORDER_KEY = "order";
    private final ArrayList<Object> items = new ArrayList<Object>();
    private ServiceListAdapter adapter;
    private TextView emptyText;

    /**
     * The tab's key among the app's screens (getTabName), as the notifications ask for it.
     */
    public static String getForumsKey() {
        return "main:forums";
    }

    @Override
    public String getTabName() {
        return getForumsKey();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forums_fragment_layout, container, false);
        ListView list = view.findViewById(R.id.forumsFragmentListView);
        emptyText = view.findViewById(R.id.forumsFragmentEmptyText);
        adapter = new ServiceListAdapter(getHostActivity(), items, new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                BaseActivity.openForum(getHostActivity(), elementOf((AppItem) row.getTag()));
            }
        }, new ServiceListAdapter.MoveListener() {
            @Override
            public void onMove(AppItem movedItem, int movePosition) {
                move(movedItem, movePosition == 0 ? -1 : 1);
            }
        }, new ServiceListAdapter.RemoveListener() {
            @Override
            public void onRemove(AppItem removedItem, int additionalAction) {
                SubscriptionHelper.toggleFollow(elementOf(removedItem), getHostActivity(), false, null, false);
                changed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View icon) {
                BaseActivity.openInfo(getHostActivity(), elementOf((AppItem) icon.getTag()));
            }
        }, this);
        list.setAdapter(adapter);
        reload();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A channel was brought (ChannelsSync) or the account's channels changed; others may want
        // the message too.
        if (msg.what == ChannelsSync.MSG_CHANNEL_CHANGED || (msg.what == AttachmentSettings.MSG_ATTACHMENTS_CHANGED && msg.arg1 == Attachments.FORUMS)) {
            reload();
        }
        return super.handleMessage(msg);
    }

    private static ContactItem elementOf(AppItem item) {
        return ElementFactory.get(item.typeId, item.elementId);
    }

    /**
     * The account's channels in the order kept; channels not in it yet come after, by key.
     */
    private static ArrayList<String> orderedChannels() {
        ArrayList<String> kept = ChannelSettings.getKeptChannels();
        Collections.sort(kept);
        String order = PreferencesUtils.getString(ChannelSettings.PREFS_GROUP, ORDER_KEY, "", false);
        ArrayList<String> channels = new ArrayList<String>();
        for (String channel : order.length() > 0 ? Arrays.asList(order.split(",")) : new ArrayList<String>()) {
            if (kept.remove(channel)) {
                channels.add(channel);
            }
        }
        channels.addAll(kept);
        return channels;
    }

    /**
     * Moves the channel one place up (-1) or down (1) and keeps the order.
     */
    private void move(AppItem item, int step) {
        ArrayList<String> channels = orderedChannels();
        int from = channels.indexOf(ContactItem.formatElementId(item.typeId, item.elementId));
        int to = from + step;
        if (from < 0 || to < 0 || to >= channels.size()) {
            return;
        }
        Collections.swap(channels, from, to);
        PreferencesUtils.putString(ChannelSettings.PREFS_GROUP, ORDER_KEY, android.text.TextUtils.join(",", channels), true);
        changed();
    }

    /**
     * Lists the account's channels again and tells the other screens (ManageForumsActivity).
     */
    private void changed() {
        reload();
        BaseActivity.sendToScreens(66, Attachments.FORUMS, 0, null);
    }

    /**
     * Lists the account's channels again.
     */
    public void reload() {
        if (adapter == null) {
            return;
        }
        items.clear();
        for (String channel : orderedChannels()) {
            ContactItem element = ChannelsSync.elementOf(channel);
            if (element != null) {
                items.add(new AppItem(element));
            }
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
