/*
 * Builds and runs the conversation screen. onCreateView reads the arguments, wires the adapter and
 * buttons, then calls reload. reload rebuilds the conversation list from the database, derives the
 * favourites from it and reapplies any open search. The conversation list is shared state:
 * favourites, search hits and scroll targets all hold its items or its indexes, so each is
 * recomputed after reload replaces it. handleMessage turns sync and mark notices into reloads or
 * redraws, and markRead runs on resume, on tab activation and on touches.
 */
package app.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.adapters.MessageItem;
import app.adapters.MessageListAdapter;
import app.alarms.AlarmHandler;
import app.alarms.MessageActions;
import app.animation.BundleUtils;
import app.animation.PreferencesUtils;
import app.contacts.UserProfile;
import app.core.Common;
import app.settings.MessagesSync;
import app.settings.Sync;
import contacts.ContactItem;
import core.CurrentUser;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The conversation with a user (tab messages_tab): the messages through MessageListAdapter, the
 * favourite messages above them, search in the conversation, a quote and the field to send.
 * Messages written here are kept and sent by Sync; the user's messages shown here are marked
 * read.
 */
public class MessagesFragment extends BaseFragment {
    /**
     * Preference group for the favourites order: the key is the user id and the value is a
     * comma-separated list of "ser:num" keys, as written by moveFavorite.
     */
    static final String FAVORITE_ORDER_GROUP = "messages_favorite_order";
    /**
     * Link type used both to query the favourite marks and to build MarkKey in markOf, so both
     * find the same marks.
     */
    private static final String LINK_TYPE = "msgs_with_user";

    /** The favourite (pinned) messages, in the order the account put them. */
    public List<MessageItem> messages = new ArrayList<MessageItem>();
    /**
     * Stays -1 when no arguments are given, and then onResume, markRead and send do nothing.
     */
    public int userId = -1;
    /** The conversation, oldest first; messages not sent yet last. */
    final ArrayList<MessageItem> conversation = new ArrayList<MessageItem>();
    /**
     * Ids of the messages to highlight in the list, handed to the adapter. search fills it with
     * the matches, and reload adds the start message when it comes from a mark.
     */
    private final Logger.ElementId.ImageGroup found = new Logger.ElementId.ImageGroup();
    /**
     * Conversation indexes of the search matches, in list order. They are only valid until the
     * conversation is rebuilt, which is why reload reruns the search.
     */
    private final ArrayList<Integer> hits = new ArrayList<Integer>();
    /**
     * Position in hits of the match shown, or -1 when there is none.
     */
    private int hit = -1;

    private MessageListAdapter adapter;
    private MessageMenuClickListener menuListener;
    private ListView listView;
    private TextView noMessagesText;
    private LinearLayout favoriteLayout;
    private LinearLayout favoriteList;
    private LinearLayout searchLayout;
    private EditText searchText;
    private TextView searchNavigationText;
    private LinearLayout quoteLayout;
    private TextView quoteText;
    private EditText sendText;

    /**
     * Message to be quoted in the next send; null means no quote.
     */
    private MessageItem quote = null;
    /**
     * Makes the start navigation in reload happen once, on the first load after the view is built.
     */
    private boolean firstLoad = true;
    /**
     * These values come from the arguments and only steer that first load.
     */
    private String startSearch = "";
    private boolean focusInput = false;
    private int startSer = 0;
    private int startNum = 0;
    private boolean startFromMark = false;
    /** The first message of the last batch marked read here, for scrollToFirstUnread. */
    private int lastSeenUnreadNum = 0;

    /**
     * The key the notifications know the conversation with the user by.
     */
    public static String getUserMessagesKey(int userId) {
        return "user_msgs:" + userId;
    }

    @Override
    public String getTabName() {
        return getUserMessagesKey(userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // readArguments must run before the adapter is built, because the adapter receives userId.
        View view = inflater.inflate(R.layout.messages_fragment_layout, container, false);
        readArguments(getArguments());
        BaseActivity activity = getHostActivity();
        menuListener = new MessageMenuClickListener(this, activity);

        listView = view.findViewById(R.id.messagesListView);
        noMessagesText = view.findViewById(R.id.messagesNoMessagesText);
        favoriteLayout = view.findViewById(R.id.messagesFavoriteLayout);
        favoriteList = view.findViewById(R.id.messagesFavoriteList);
        searchLayout = view.findViewById(R.id.messagesSearchLayout);
        searchText = view.findViewById(R.id.messagesSearchText);
        searchNavigationText = view.findViewById(R.id.messagesSearchNavigationText);
        quoteLayout = view.findViewById(R.id.messagesQuoteLayout);
        quoteText = view.findViewById(R.id.messagesQuoteText);
        sendText = view.findViewById(R.id.messagesSendText);

        final View.OnClickListener rowMenu = v -> showMessageMenu(v);
        View.OnLongClickListener longClick = v -> {
            showMessageMenu(v);
            return true;
        };
        View.OnClickListener quoteClick = v -> {
            if (v.getTag() instanceof Common.MessageTag) {
                Common.MessageTag tag = (Common.MessageTag) v.getTag();
                scrollTo(indexInConversation(tag.type, tag.id));
            }
        };
        // MessageListAdapter puts its "favorite" listener on the row's flag and its "status"
        // listener on the star: the flag gets the colour picker, the star the favourite toggle.
        View.OnClickListener flagClick = v -> {
            AlarmHandler.MessageMark mark = markOf(v);
            if (mark != null) {
                new FlagClickListener(menuListener, mark, v).onClick(v);
            }
        };
        View.OnClickListener starClick = v -> toggleFavorite(v);
        View.OnClickListener reminderClick = v -> {
            AlarmHandler.MessageMark mark = markOf(v);
            if (mark != null) {
                new ReminderClickListener(menuListener, mark).onClick(v);
            }
        };
        // The adapter is given the conversation list itself, not a copy, so the reloads and the
        // search changes only need notifyDataSetChanged.
        adapter = new MessageListAdapter(activity, listView, conversation, found, longClick, rowMenu, () -> reload(), userId,
                quoteClick, starClick, flagClick, reminderClick);
        adapter.viewportWidth = getScreenSize().x;
        listView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Width 0 is ignored, and the rows are redrawn only when the width really changes.
            if (right - left > 0 && right - left != adapter.viewportWidth) {
                adapter.viewportWidth = right - left;
                adapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(adapter);

        view.findViewById(R.id.messagesSendBtn).setOnClickListener(v -> send());
        view.findViewById(R.id.messagesQuoteCloseImg).setOnClickListener(v -> setQuote(null));
        view.findViewById(R.id.messagesSearchCloseBtn).setOnClickListener(v -> closeSearch());
        // showHit wraps around, so next on the last match goes to the first, and previous on the
        // first goes to the last.
        view.findViewById(R.id.messagesSearchNextBtn).setOnClickListener(v -> showHit(hit + 1));
        view.findViewById(R.id.messagesSearchPrevBtn).setOnClickListener(v -> showHit(hit - 1));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        // Runs after the adapter is set, because reload returns at once while the adapter is null.
        reload();
        return view;
    }

    private void readArguments(Bundle args) {
        if (args == null) {
            return;
        }
        // The element argument gives the user id, and the "msg_to_scroll_to_on_start" argument
        // gives the start message as ser/num. startNum stays 0 when it is absent.
        userId = ContactItem.parseElementId(BundleUtils.getString(args, "bundle_param_element", "")).id;
        startSearch = BundleUtils.getString(args, "messages_start_search_string", "");
        focusInput = BundleUtils.getBoolean(args, "need_to_scroll_type_msg", false);
        ContactItem.UnreadRange start = ContactItem.parseUnreadRange(BundleUtils.getString(args, "msg_to_scroll_to_on_start", ""));
        startSer = start.serId;
        startNum = start.numId;
        startFromMark = BundleUtils.getBoolean(args, "scroll_to_msg_from_mark", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (userId > 0) {
            // Registers the conversation with MessagesSync, marks the visible messages read, then
            // starts Sync to push both.
            MessagesSync.addConversation(userId);
            markRead();
            Sync.start();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        // Only change notices for this same user's conversation cause a reload. After it, the
        // rebuilt list may hold new unread messages, so markRead follows.
        if (msg.what == MessagesSync.MSG_CONVERSATION_CHANGED && msg.arg1 == ContactItem.CATEGORY_USER && msg.arg2 == userId) {
            reload();
            markRead();
        } else if (msg.what == AlarmHandler.MSG_MARKS_CHANGED) {
            loadFavorites();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (msg.what == 142 && msg.arg2 == userId && adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Every message that is handled here still returns false.
        return false;
    }

    /**
     * Reads the conversation and the favourites from the app's database; the first time, it goes
     * to the message asked for, the search asked for, or the first unread message.
     */
    void reload() {
        if (adapter == null) {
            return;
        }
        // The list is cleared and refilled in place, because the adapter holds this same object.
        conversation.clear();
        conversation.addAll(loadConversation(userId));
        noMessagesText.setVisibility(conversation.isEmpty() ? View.VISIBLE : View.GONE);
        loadFavorites();
        // Old search hits point into the replaced list, so an open search is rerun on the new one.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            search(searchText.getText().toString());
        }
        adapter.notifyDataSetChanged();
        if (firstLoad) {
            firstLoad = false;
            // The start message counts only when startNum > 0 and the message is in the loaded
            // list. Otherwise the code falls back to the start search, then to the first unread
            // message.
            int start = startNum > 0 ? indexInConversation(startSer, startNum) : -1;
            if (start >= 0) {
                if (startFromMark) {
                    // Highlights the start message when it was opened from a mark.
                    found.add(new Logger.ElementId(startSer, startNum));
                }
                scrollTo(start);
            } else if (startSearch.length() > 0) {
                openSearch();
                // Setting the text fires the TextWatcher, which runs search and shows the first
                // hit.
                searchText.setText(startSearch);
            } else {
                scrollToFirstUnread();
            }
            if (focusInput && sendText.requestFocus()) {
                BaseActivity.showSoftKeyboard(getActivity(), sendText);
            }
        }
    }

    /**
     * The conversation with the user, oldest first, each message grouped with the one above from
     * the same sender within five minutes of the same day, and the first of each day dated.
     */
    static ArrayList<MessageItem> loadConversation(int userId) {
        ArrayList<MessageItem> items = new ArrayList<MessageItem>();
        int me = CurrentUser.getId();
        // The cursor's columns are read by position, so this mapping must follow the column order
        // of SELECT_CONVERSATION. Column 4 is not read.
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Messages.SELECT_CONVERSATION, new String[]{String.valueOf(userId)});
        try {
            MessageItem previous = null;
            while (cursor.moveToNext()) {
                MessageItem item = new MessageItem();
                item.localId = cursor.getInt(0);
                item.groupId = cursor.getInt(1);
                item.messageId = cursor.getInt(2);
                item.senderId = cursor.getInt(5);
                item.text = cursor.getString(6);
                item.date = cursor.getInt(7);
                item.delivered = cursor.getInt(8) == 1;
                item.read = cursor.getInt(9) == 1;
                item.urgent = cursor.getInt(10) == 1;
                item.important = cursor.getInt(11) == 1;
                item.system = cursor.getInt(12) == 1;
                item.blocked = cursor.getInt(13) == 1;
                item.deleted = cursor.getInt(14) == 1;
                if (cursor.getInt(15) > 0) {
                    item.author = ElementFactory.createContactItem(cursor.getInt(15), ContactItem.CATEGORY_USER);
                    item.originalSendDate = cursor.getLong(16);
                }
                // For a pending row, column 3 gives the id MessagesSync knows it by. Other rows
                // get pendingId 0 and are never marked as sending.
                boolean pending = cursor.getInt(17) == 1;
                item.pendingId = pending ? cursor.getInt(3) : 0;
                item.sending = pending && MessagesSync.isSending(item.pendingId);
                item.outgoing = item.senderId == me;
                // The first row is always dated. Example: a previous message at 1000 s and this
                // one at 1250 s, same day and same sender, gives grouped. At 1300 s the gap is not
                // under 300, so it is not grouped.
                item.showDate = previous == null || !sameDay(previous.date, item.date);
                item.grouped = previous != null && !item.showDate && previous.senderId == item.senderId
                        && item.date - previous.date < 300;
                items.add(item);
                previous = item;
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row throws.
            cursor.close();
        }
        return items;
    }

    private static boolean sameDay(int first, int second) {
        Calendar a = Calendar.getInstance();
        // Dates are seconds in an int. Multiplying by 1000L makes the product a long, so large
        // dates cannot overflow when turned into milliseconds. The day is compared in the device's
        // time zone.
        a.setTimeInMillis(first * 1000L);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second * 1000L);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The favourite marks of the conversation's messages, in the order the account put them,
     * shown above the conversation.
     */
    void loadFavorites() {
        messages.clear();
        ArrayList<String> order = new ArrayList<String>();
        // Splitting an empty preference gives one empty string, so empty keys are skipped.
        for (String key : PreferencesUtils.getString(FAVORITE_ORDER_GROUP, String.valueOf(userId), "", false).split(",")) {
            if (key.length() > 0) {
                order.add(key);
            }
        }
        ArrayList<MessageItem> unordered = new ArrayList<MessageItem>();
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.SELECT_MESSAGE_FAVORITES,
                new String[]{LINK_TYPE, String.valueOf(ContactItem.CATEGORY_USER), String.valueOf(userId)});
        try {
            while (cursor.moveToNext()) {
                // A favourite whose message is not in the loaded conversation is dropped. The
                // favourites list therefore holds the same objects as the conversation.
                int index = indexInConversation(cursor.getInt(0), cursor.getInt(1));
                if (index >= 0) {
                    unordered.add(conversation.get(index));
                }
            }
        } finally {
            cursor.close();
        }
        // Favourites named in the saved order come first, in that order. Those not named follow in
        // the order the query returned them.
        for (String key : order) {
            for (MessageItem item : unordered) {
                if (key.equals(item.groupId + ":" + item.messageId)) {
                    messages.add(item);
                }
            }
        }
        for (MessageItem item : unordered) {
            if (!messages.contains(item)) {
                messages.add(item);
            }
        }
        showFavorites();
    }

    private void showFavorites() {
        if (favoriteList == null) {
            return;
        }
        favoriteList.removeAllViews();
        LayoutInflater inflater = BaseActivity.getInflater(getActivity());
        for (final MessageItem item : messages) {
            View row = inflater.inflate(R.layout.one_favorite_message_layout, favoriteList, false);
            ((TextView) row.findViewById(R.id.oneFavoriteMessageText)).setText(plainText(item.text));
            // The position is looked up at click time, so the row's message is found in the
            // current list.
            row.setOnClickListener(v -> scrollTo(conversation.indexOf(item)));
            ImageView menu = row.findViewById(R.id.oneFavoriteMessageMenuImg);
            // The menu icon carries ser/num in a MessageTag for the shared menuListener.
            menu.setTag(new Common.MessageTag(item.groupId, item.messageId));
            menu.setOnClickListener(menuListener);
            favoriteList.addView(row);
        }
        favoriteLayout.setVisibility(messages.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The place of the message (ser, num) among the favourites, -1 when it is not one.
     */
    public int indexOf(int ser, int num) {
        // The search is linear and returns the first match by group and message id.
        // indexInConversation does the same over the whole conversation.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).groupId == ser && messages.get(i).messageId == num) {
                return i;
            }
        }
        return -1;
    }

    int indexInConversation(int ser, int num) {
        for (int i = 0; i < conversation.size(); i++) {
            if (conversation.get(i).groupId == ser && conversation.get(i).messageId == num) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the favourite (ser, num) one place up (-1) or down (1), and keeps the order.
     */
    void moveFavorite(int ser, int num, int step) {
        // Example: favourites [A, B, C], moving B with step -1 gives index 1 and other 0. Removing
        // B leaves [A, C], and inserting at 0 gives [B, A, C]. A move past either end does
        // nothing.
        int index = indexOf(ser, num);
        int other = index + step;
        if (index < 0 || other < 0 || other >= messages.size()) {
            return;
        }
        messages.add(other, messages.remove(index));
        StringBuilder order = new StringBuilder();
        for (MessageItem item : messages) {
            order.append(order.length() > 0 ? "," : "").append(item.groupId).append(':').append(item.messageId);
        }
        // The full new order is saved as "ser:num,ser:num,…", so loadFavorites rebuilds it after a
        // reload.
        PreferencesUtils.putString(FAVORITE_ORDER_GROUP, String.valueOf(userId), order.toString(), true);
        showFavorites();
    }

    /**
     * The favourite mark of the message a row's view is tagged with.
     */
    private static AlarmHandler.MessageMark markOf(View v) {
        // Callers skip the action when this returns null, which happens when the view is not
        // tagged with a message.
        if (!(v.getTag() instanceof MessageItem)) {
            return null;
        }
        MessageItem item = (MessageItem) v.getTag();
        return AlarmHandler.findMark(new AlarmHandler.MarkKey(item.groupId, item.messageId, LINK_TYPE));
    }

    /**
     * The star: a favourite message is taken out of the favourites after the confirm dialog,
     * another one is made a favourite.
     */
    private void toggleFavorite(View v) {
        if (!(v.getTag() instanceof MessageItem)) {
            return;
        }
        MessageItem item = (MessageItem) v.getTag();
        AlarmHandler.MessageMark mark = markOf(v);
        // The removal path is taken only when the mark is both active and favourite. Any other
        // state, no mark included, sends the favourite command with value 1.
        if (mark != null && mark.active && mark.favorite) {
            new FavoriteRemoveClickListener(menuListener, mark, new Common.MessageTag(item.groupId, item.messageId)).onClick(v);
        } else {
            MessageActions.sendCommand(MessageActions.COMMAND_FAVORITE, item.groupId, item.messageId, 1);
        }
    }

    /**
     * A message's menu: quote it or copy its text.
     */
    private void showMessageMenu(View v) {
        if (!(v.getTag() instanceof MessageItem) || getActivity() == null) {
            return;
        }
        final MessageItem item = (MessageItem) v.getTag();
        PopupMenu menu = new PopupMenu(getActivity(), v);
        menu.getMenu().add(Menu.NONE, 1, 1, "Цитировать");
        menu.getMenu().add(Menu.NONE, 2, 2, "Копировать текст");
        menu.setOnMenuItemClickListener(menuItem -> {
            // Item 1 sets the quote; any other item copies the message's plain text to the
            // clipboard.
            if (menuItem.getItemId() == 1) {
                setQuote(item);
            } else {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("message", plainText(item.text)));
            }
            return true;
        });
        menu.show();
    }

    private void setQuote(MessageItem item) {
        quote = item;
        // Passing null hides the quote bar and clears its text.
        quoteLayout.setVisibility(item != null ? View.VISIBLE : View.GONE);
        quoteText.setText(item != null ? plainText(item.text) : "");
    }

    /**
     * Keeps the typed message, with the quote before it, to be sent by Sync.
     */
    private void send() {
        String text = sendText.getText().toString().trim();
        // The text is trimmed first, so a message of only spaces is not sent. Without a user
        // nothing is sent either.
        if (text.length() == 0 || userId <= 0) {
            return;
        }
        if (quote != null) {
            text = quoteCode(quote) + text;
        }
        // The new row is written through the database queue. Its arguments follow the column order
        // of Queries.Messages.INSERT, and it takes a fresh pending id from MessagesSync.
        AppDataManager.enqueue(new Queries.Query().add(Queries.Messages.INSERT, 0, 0, MessagesSync.nextPendingId(), userId, CurrentUser.getId(), text,
                CurrentUser.getCurrentTime(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 1));
        sendText.setText("");
        setQuote(null);
        // The reload shows the new row, which loadConversation puts after the sent messages, and
        // the list then scrolls to the last row.
        reload();
        scrollTo(conversation.size() - 1);
        Sync.start();
    }

    /**
     * The quote of a message as it goes before the reply, its own quote left out:
     * "[quote msgid=5:12;sender=2:5;date=1700000000]text[/quote]".
     */
    static String quoteCode(MessageItem item) {
        // Any quote already in the message is removed first, so replying to a reply keeps a single
        // level of quote.
        String text = item.text.replaceAll("(?s)\\[quote [^\\]]*\\].*?\\[/quote\\]", "").trim();
        // Locale.ROOT keeps the numbers in ASCII digits whatever the device language.
        return String.format(Locale.ROOT, "[quote msgid=%d:%d;sender=%s;date=%d]%s[/quote]", item.groupId, item.messageId,
                ContactItem.formatElementId(ContactItem.CATEGORY_USER, item.senderId), item.date, text);
    }

    /**
     * The text without its BB-codes and quote, on one line, for the favourites, the quote and
     * the messages tab.
     */
    public static String plainText(String text) {
        // The order of the steps matters. Quotes go first so that their inner text is dropped.
        // File blocks become the word "Файл" before the generic tag strip, which would otherwise
        // keep their contents. Example: "[b]Hi[/b]\nthere" gives "Hi there".
        return text.replaceAll("(?s)\\[quote [^\\]]*\\].*?\\[/quote\\]", "").replaceAll("(?s)\\[files_json\\].*?\\[/files_json\\]", "Файл")
                .replaceAll("\\[[^\\]]*\\]", "").replace('\n', ' ').trim();
    }

    /**
     * The user's messages shown here are read: kept so and told to the server.
     */
    private void markRead() {
        // Nothing is marked while the fragment is not resumed or has no user.
        if (!resumed || userId <= 0) {
            return;
        }
        int first = 0;
        int last = 0;
        for (MessageItem item : conversation) {
            // first and last are the message ids of the first and last unread incoming messages in
            // list order. Example: unread 7, 8 and 9 give first 7 and last 9.
            if (!item.outgoing && !item.read && item.messageId > 0) {
                first = first == 0 ? item.messageId : first;
                last = item.messageId;
            }
        }
        if (last == 0) {
            return;
        }
        // first is kept so that scrollToFirstUnread can still find the start of this batch after
        // it has been marked read.
        lastSeenUnreadNum = first;
        // last is used as the read-up-to bound in the database, in the queue for the server and in
        // the unread count.
        AppDataManager.enqueue(new Queries.Query().add(Queries.Messages.MARK_READ, userId, last));
        MessagesSync.queueRead(userId, last);
        MessagesSync.countUnread(AppDataManager.getDatabase(), userId);
        // The loaded items are updated in memory to match, so a reload is not needed.
        for (MessageItem item : conversation) {
            if (!item.outgoing && item.messageId > 0 && item.messageId <= last) {
                item.read = true;
            }
        }
        Sync.start();
    }

    /**
     * Goes to the first message of the user not read yet (or the first of those just read
     * here); without one, to the last message.
     */
    public void scrollToFirstUnread() {
        int target = -1;
        // The loop stops at the first match. An empty conversation gives index -1, which scrollTo
        // ignores.
        for (int i = 0; i < conversation.size() && target < 0; i++) {
            MessageItem item = conversation.get(i);
            if (!item.outgoing && item.messageId > 0 && (!item.read || item.messageId == lastSeenUnreadNum)) {
                target = i;
            }
        }
        scrollTo(target >= 0 ? target : conversation.size() - 1);
    }

    private void scrollTo(int index) {
        // Out-of-range indexes, including -1 from a failed lookup, are ignored.
        if (listView != null && index >= 0 && index < conversation.size()) {
            listView.setSelection(index);
        }
    }

    /**
     * The search row; the primary action of the conversation.
     */
    public void handleAction() {
        openSearch();
    }

    private void openSearch() {
        searchLayout.setVisibility(View.VISIBLE);
        searchText.requestFocus();
    }

    private void closeSearch() {
        searchLayout.setVisibility(View.GONE);
        // Clearing the text fires the TextWatcher, whose empty search removes the highlights and
        // the counter.
        searchText.setText("");
    }

    /**
     * The messages whose text holds the words, marked in the list; the first is shown.
     */
    void search(String query) {
        found.clear();
        hits.clear();
        // Matching is a case-insensitive substring test, in the default locale, against the plain
        // text of each message.
        String words = query.trim().toLowerCase(Locale.getDefault());
        if (words.length() > 0) {
            for (int i = 0; i < conversation.size(); i++) {
                MessageItem item = conversation.get(i);
                if (plainText(item.text).toLowerCase(Locale.getDefault()).contains(words)) {
                    hits.add(i);
                    found.add(new Logger.ElementId(item.groupId, item.messageId));
                }
            }
        }
        // The list is redrawn before the first hit is shown, so the highlights are in place when
        // it scrolls.
        adapter.notifyDataSetChanged();
        if (words.length() == 0) {
            hit = -1;
            searchNavigationText.setText("");
        } else if (hits.isEmpty()) {
            hit = -1;
            searchNavigationText.setText("Не найдено");
        } else {
            showHit(0);
        }
    }

    private void showHit(int index) {
        if (hits.isEmpty()) {
            return;
        }
        // The index wraps. Example with 3 hits: -1 gives 2 and 3 gives 0.
        hit = (index + hits.size()) % hits.size();
        searchNavigationText.setText(String.format(Locale.getDefault(), "%d из %d", hit + 1, hits.size()));
        scrollTo(hits.get(hit));
    }

    /**
     * Back on the conversation: closes the search, else drops the quote, else leaves the screen.
     */
    public void onBackInFragment() {
        // Back first closes the search, then drops the quote, and only then leaves the screen.
        if (searchLayout != null && searchLayout.getVisibility() == View.VISIBLE) {
            closeSearch();
        } else if (quote != null) {
            setQuote(null);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * A touch on the screen: what is shown is read now.
     */
    public void onUserInteraction(String source) {
        markRead();
    }

    /**
     * The typing animation for the action bar while the conversation's user types; null
     * otherwise.
     */
    public String getTypingAnimationRawData(Logger.ElementId element) {
        // Only typing by this conversation's user yields an animation.
        if (element == null || element.type != ContactItem.CATEGORY_USER || element.id != userId) {
            return null;
        }
        ContactItem user = ElementFactory.createContactItem(userId, ContactItem.CATEGORY_USER);
        return user instanceof UserProfile && ((UserProfile) user).isTyping() ? "@drawable;vmg_pencil" : null;
    }

    @Override
    public void onTabActiveChanged(boolean active) {
        // Becoming active marks the messages read. markRead still checks that the fragment is
        // resumed.
        if (active) {
            markRead();
        }
    }
}
