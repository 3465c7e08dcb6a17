/*
 * Lists one notification tab from the app's database and hands taps to the host activity.
 * newInstance stores the tab's representation in the arguments. onCreateView builds the list's
 * adapter over the shared items list and calls reload. reload picks the query for the tab, refills
 * items, marks the controller's shown notification read and scrolls to it. A tap marks that
 * notification read and passes it to the activity's representation controller.
 */
package messages;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import app.messages.BaseFragment;
import app.torvenor.TalvovanNotificationsRepresentationController;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.TalvovanNotificationsActivity;
import styling.ViewStyler;

/**
 * One tab of the notifications screen: the kept notifications of its kind ("all", "important"
 * or "needs_response"), newest first, unread ones in bold. The notification the screen was
 * opened for is marked and scrolled to; a tap marks one read and opens what it is about.
 */
public class BizonNotificationsFragment extends BaseFragment {
    /**
     * Argument key for the tab's representation; only newInstance sets it, and getTabName and
     * reload read it back.
     */
    private static final String REPRESENTATION = "representation";
    /**
     * reload clears and refills this same list in place, so the adapter keeps its reference and
     * notifyDataSetChanged is enough to redraw.
     */
    private final ArrayList<ContactItem.TalvovanNotificationItem> items = new ArrayList<ContactItem.TalvovanNotificationItem>();
    private ArrayAdapter<ContactItem.TalvovanNotificationItem> adapter;
    private ListView list;
    private TextView emptyText;

    /**
     * getTabName and reload call requireArguments, which throws if the arguments were never set,
     * so the fragment should be created through this method.
     */
    public static BizonNotificationsFragment newInstance(String representation) {
        BizonNotificationsFragment fragment = new BizonNotificationsFragment();
        Bundle args = new Bundle();
        args.putString(REPRESENTATION, representation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The key the notifications know the tab of this representation (e.g. "all") by.
     */
    public static String getTalvovanNotificationsKey(Object representation) {
        // For example, "all" gives "notifications:all".
        return "notifications:" + representation;
    }

    @Override
    public String getTabName() {
        return getTalvovanNotificationsKey(requireArguments().getString(REPRESENTATION));
    }

    /**
     * The cast makes the fragment work only inside TalvovanNotificationsActivity; any other host
     * throws ClassCastException here.
     */
    private TalvovanNotificationsRepresentationController getController() {
        return ((TalvovanNotificationsActivity) requireActivity()).representationController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bizon_notifications_fragment, container, false);
        list = view.findViewById(R.id.bizonNotificationsListView);
        emptyText = view.findViewById(R.id.bizonNotificationsEmptyText);
        ViewStyler.applyTextStyle(emptyText, requireContext());
        adapter = new ArrayAdapter<ContactItem.TalvovanNotificationItem>(requireContext(), R.layout.talvovan_notification_item, items) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // A recycled row is reused, and only a new row is inflated.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.talvovan_notification_item, parent, false);
                }
                ContactItem.TalvovanNotificationItem item = items.get(position);
                TextView title = row.findViewById(R.id.notificationItemTitle);
                TextView body = row.findViewById(R.id.notificationItemBody);
                TextView time = row.findViewById(R.id.notificationItemTime);
                title.setText(item.title);
                // State 0 counts as unread. markRead sets 1, so the row turns normal on its next
                // redraw.
                title.setTypeface(null, item.state == 0 ? Typeface.BOLD : Typeface.NORMAL);
                body.setText(item.body);
                time.setText(DateFormat.format("dd.MM.yyyy HH:mm", new Date(item.created)));
                // Rows other than the shown one are set to transparent on purpose, so a reused row
                // does not keep the highlight from an earlier item.
                row.setBackgroundColor(item.getId() == getController().getShownId() ? Color.parseColor("#FFF3CD") : Color.TRANSPARENT);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactItem.TalvovanNotificationItem item = items.get(position);
                // The notification is marked read before the controller opens it, so the database
                // and the item already agree if opening leaves the screen.
                markRead(item);
                getController().open(item);
            }
        });
        reload();
        return view;
    }

    /**
     * Lists the tab's notifications from the app's database again; the shown one is read now.
     */
    public void reload() {
        // Before onCreateView has built the adapter and views, a call to reload does nothing.
        if (adapter == null) {
            return;
        }
        // A missing representation falls back to "all", and any value other than "important" or
        // "needs_response" also uses SELECT_ALL.
        String representation = requireArguments().getString(REPRESENTATION, "all");
        String query = "important".equals(representation) ? Queries.Notifications.SELECT_IMPORTANT
                : "needs_response".equals(representation) ? Queries.Notifications.SELECT_NEEDS_RESPONSE : Queries.Notifications.SELECT_ALL;
        items.clear();
        int shownPosition = -1;
        Cursor cursor = AppDataManager.getDatabase().rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                ContactItem.TalvovanNotificationItem item = ContactItem.TalvovanNotificationItem.read(cursor);
                if (item.getId() == getController().getShownId()) {
                    // items.size() is taken before the add, so it is the index the item is about
                    // to get. For example, when the third row read matches, the position is 2.
                    shownPosition = items.size();
                    // The shown notification counts as read as soon as it is listed, even without
                    // a tap.
                    markRead(item);
                }
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // A value of -1 means the shown notification is not in this tab, and the list's scroll
        // position is left alone.
        if (shownPosition >= 0) {
            list.setSelection(shownPosition);
        }
    }

    /**
     * Updates both the database row and the in-memory item, so the list stays consistent without
     * reading the notifications again.
     */
    private static void markRead(ContactItem.TalvovanNotificationItem item) {
        AppDataManager.getDatabase().execSQL(Queries.Notifications.MARK_READ, new Object[]{item.getId()});
        item.state = 1;
    }
}
