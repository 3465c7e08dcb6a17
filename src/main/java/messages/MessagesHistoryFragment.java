/*
 * Keeps an in-memory list of Conversation rows, filled by reload from a database query and shown
 * through an ArrayAdapter built over that same list. reload needs the adapter and empty-text view
 * that onCreateView sets up, so it does nothing until the view is built. After that it runs when
 * the view is built, on every resume, and when the host screen's handler passes in a
 * conversation-change message for the user category. A tap on a row opens the user's messages tab
 * for that row's user id.
 */
package messages;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.animation.DescriptionBuilder;
import app.messages.BaseFragment;
import app.messages.MessagesFragment;
import app.settings.MessagesSync;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The main screen's messages tab: the account's conversations as the app's database keeps them
 * (MessagesSync brings them), newest first, each with the user's name, the last message's plain
 * text and the user's unread messages; a tap opens the conversation on the user's messages tab.
 */
public class MessagesHistoryFragment extends BaseFragment {
    private final ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    private ArrayAdapter<Conversation> adapter;
    private TextView emptyText;

    /** One conversation of the list. */
    static class Conversation {
        /**
         * The id a row's name is built from and the tap opens; unread is the count shown in the
         * row's badge.
         */
        int userId;
        String text;
        int unread;
    }

    /**
     * The tab's key among the app's screens (getTabName), as the notifications ask for it.
     */
    public static String getMessagesHistoryKey() {
        return "main:messages_history";
    }

    @Override
    public String getTabName() {
        return getMessagesHistoryKey();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages_history_fragment_layout, container, false);
        ListView list = view.findViewById(R.id.messagesHistoryListView);
        emptyText = view.findViewById(R.id.messagesHistoryEmptyText);
        adapter = new ArrayAdapter<Conversation>(requireContext(), R.layout.messages_history_item, conversations) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Android may hand back a recycled row; it is inflated only when none is given,
                // and every field below is overwritten so nothing from an earlier conversation
                // stays.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.messages_history_item, parent, false);
                }
                Conversation conversation = conversations.get(position);
                ((TextView) row.findViewById(R.id.messagesHistoryItemName)).setText(
                        DescriptionBuilder.getDisplayName(ElementFactory.createContactItem(conversation.userId, ContactItem.CATEGORY_USER)));
                ((TextView) row.findViewById(R.id.messagesHistoryItemText)).setText(conversation.text);
                TextView unread = row.findViewById(R.id.messagesHistoryItemUnread);
                unread.setText(String.valueOf(conversation.unread));
                // The count text is always set, but the badge only shows above zero: 0 hides it, 3
                // shows "3".
                unread.setVisibility(conversation.unread > 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // position indexes the same list the adapter draws, so it matches the row tapped
                // as long as reload has not cleared the list in between.
                BaseActivity.openMessages(getHostActivity(), conversations.get(position).userId);
            }
        });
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
        // A conversation changed (MessagesSync); other screens may want the message too.
        if (msg.what == MessagesSync.MSG_CONVERSATION_CHANGED && msg.arg1 == ContactItem.CATEGORY_USER) {
            reload();
        }
        // The host offers the message to each active fragment until one returns true, so this
        // fragment's own answer is whatever the base class returns.
        return super.handleMessage(msg);
    }

    /**
     * Lists the conversations from the app's database again.
     */
    public void reload() {
        // adapter and emptyText are both set in onCreateView, so a call before the view exists
        // returns here instead of touching null views.
        if (adapter == null) {
            return;
        }
        conversations.clear();
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Messages.SELECT_CONVERSATIONS, null);
        try {
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                // Columns are read by position: 0 is the user id, 2 the message text, 3 the unread
                // count; column 1 is not read.
                conversation.userId = cursor.getInt(0);
                conversation.text = MessagesFragment.plainText(cursor.getString(2));
                conversation.unread = cursor.getInt(3);
                conversations.add(conversation);
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
