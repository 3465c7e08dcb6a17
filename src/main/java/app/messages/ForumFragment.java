/*
 * Shows and drives one channel's feed. onCreate reads the channel key, the post to open at, the
 * thread root and the starting search from the arguments. onCreateView builds the views and the
 * adapter over the posts list, calls reload and asks ChannelsSync for a background load. reload
 * refills posts, postImages and searchHits from the database on start, on each MSG_CHANNEL_CHANGED
 * for this element and when a thread opens or closes; scrollTo and applySearch then work on that
 * filtered list. markShownRead runs on idle scroll, tab activation, resume, touches and channel
 * changes, and does nothing while tabActive is false. Posts and reposts go out through
 * ChannelsSync.send.
 */
package app.messages;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.adapters.ForumMessage;
import app.adapters.ForumMessageAdapter;
import app.animation.BundleUtils;
import app.animation.DescriptionBuilder;
import app.animation.LinkOpener;
import app.forum.ChannelSettings;
import app.settings.ChannelsSync;
import contacts.ContactItem;
import core.CurrentUser;
import data.AppDataManager;
import data.Queries;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000005791.OneForumMessageActivity;
import ru.talvovan.app_288000005791.R;
import util.StringUtils;

/**
 * The channel (feed) of a user or an element, the feed_tab: its posts through
 * ForumMessageAdapter, from the app's database and brought from the server when it opens and on
 * each sync. It opens at a post (forum_msg_ser_id/num_id) and, given a thread's first post
 * (forum_msg_root_ser_id/num_id), at that thread; it searches the posts, marks them read (each
 * post shown while the account tracks the channel's reading, else the whole feed once shown) and,
 * in the account's own channel, posts (with a quote, into the open thread).
 */
public class ForumFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ForumFragment";

    private ContactItem element;
    /**
     * Stays "" when the argument names no element; markShownRead and runDefaultAction then skip
     * their work.
     */
    private String channel = "";
    /**
     * -1 until an element resolves; isOwnChannel, getTabName and getElementTitle compare against
     * these.
     */
    private int elementType = -1;
    private int elementId = -1;
    /**
     * The post to open at, -1 for none; getMsgSerId and getMsgNumId fall back to these when no
     * post is on screen.
     */
    private int msgSerId = -1;
    private int msgNumId = -1;
    /**
     * The open thread's first post; rootNumId > 0 switches reload, the post menu and send into
     * thread mode.
     */
    private int rootSerId = -1;
    private int rootNumId = -1;
    /**
     * Cleared only once scrollTo finds the post, so a post missing now is still reached by a later
     * reload that brings it.
     */
    private boolean scrollPending = false;
    /**
     * False until onResume or tab activation; markShownRead returns at once while it is false.
     */
    private boolean tabActive = false;
    private String search = "";
    /**
     * The post chosen with "Цитировать", wrapped into the next send; cleared by sending or by
     * tapping the quote line.
     */
    private ForumMessage quoted = null;

    /**
     * The adapter holds this same list, so reload clears and refills it in place rather than
     * replacing it.
     */
    private final ArrayList<ForumMessage> posts = new ArrayList<ForumMessage>();
    /**
     * Ids of the posts matching the search, handed to the adapter and rebuilt by applySearch.
     */
    private final Logger.ElementId.ImageGroup searchHits = new Logger.ElementId.ImageGroup();
    /**
     * For each post with pictures of its own or in its quote, a group holding that post's id,
     * handed to the adapter.
     */
    private final HashMap<Logger.ElementId, Logger.ElementId.ImageGroup> postImages = new HashMap<Logger.ElementId, Logger.ElementId.ImageGroup>();
    private ForumMessageAdapter adapter;
    private ListView listView;
    private TextView emptyText;
    private TextView searchCount;
    private View threadLayout;
    private View sendLayout;
    private EditText sendText;
    private CheckBox importantCheck;
    private TextView quoteText;

    /**
     * The key the notifications know the feed of the element (its category and id) by.
     */
    public static String getForumKey(int categoryId, int elementId) {
        // getTabName builds the same key, so the tab and this key agree for the same category and
        // id.
        return "forum:" + ContactItem.formatElementId(categoryId, elementId);
    }

    @Override
    public String getTabName() {
        // Before an element resolves, this gives the key for -1 and -1.
        return getForumKey(elementType, elementId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = resolveArguments(savedInstanceState);
        // The same argument key the element's card reads.
        ContactItem item = ChannelsSync.elementOf(BundleUtils.getString(args, "bundle_param_element", ""));
        if (item != null) {
            element = item;
            elementType = item.getCategoryId();
            elementId = item.getId();
            channel = ContactItem.formatElementId(elementType, elementId);
        }
        msgSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
        msgNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
        rootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
        rootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
        search = BundleUtils.getString(args, "forums_start_search_string", "");
        // A scroll is wanted for a positive num, or when the mark's scroll flag is passed.
        scrollPending = msgNumId > 0 || BundleUtils.getBoolean(args, "scroll_to_msg_from_corresponding_mark", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_fragment_layout, container, false);
        listView = view.findViewById(R.id.forumFragmentListView);
        emptyText = view.findViewById(R.id.forumFragmentEmptyText);
        searchCount = view.findViewById(R.id.forumFragmentSearchCount);
        threadLayout = view.findViewById(R.id.forumFragmentThreadLayout);
        sendLayout = view.findViewById(R.id.forumFragmentSendLayout);
        sendText = view.findViewById(R.id.forumFragmentSendText);
        importantCheck = view.findViewById(R.id.forumFragmentImportantCheck);
        quoteText = view.findViewById(R.id.forumFragmentQuoteText);
        view.findViewById(R.id.forumFragmentThreadCloseBtn).setOnClickListener(this);
        view.findViewById(R.id.forumFragmentSendBtn).setOnClickListener(this);
        view.findViewById(R.id.forumFragmentFullEditorBtn).setOnClickListener(this);
        quoteText.setOnClickListener(this);
        // The sending row appears only in the account's own user channel.
        sendLayout.setVisibility(isOwnChannel() ? View.VISIBLE : View.GONE);
        View materialButton = view.findViewById(R.id.forumFragmentMaterialBtn);
        materialButton.setOnClickListener(this);
        materialButton.setVisibility(ContactItem.isChannel(element) ? View.VISIBLE : View.GONE);

        final BaseActivity activity = getHostActivity();
        View.OnClickListener openUser = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // A tag may be a post's author, resolved to its contact, or a contact itself; any
                // other tag does nothing.
                ContactItem user = tag instanceof ForumMessage.Author ? ((ForumMessage.Author) tag).getContact()
                        : tag instanceof ContactItem ? (ContactItem) tag : null;
                if (user != null && BaseActivity.isAlive(getActivity())) {
                    BaseActivity.showUserInfo(getHostActivity(), user);
                }
            }
        };
        View.OnClickListener openImageOrQuote = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A post tag means its quote was tapped, and the feed jumps to the quoted post if
                // the list holds it; a string tag is opened as a link.
                if (v.getTag() instanceof ForumMessage) {
                    ForumMessage post = (ForumMessage) v.getTag();
                    scrollTo(post.quoteGroupId, post.quoteItemId);
                } else if (v.getTag() instanceof String) {
                    openLink((String) v.getTag(), v);
                }
            }
        };
        View.OnClickListener openLink = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof String) {
                    openLink((String) v.getTag(), v);
                }
            }
        };
        View.OnClickListener showMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ForumMessage) {
                    showPostMenu((ForumMessage) v.getTag(), v);
                }
            }
        };
        // The listeners fill the adapter's fixed argument slots; null goes to the slots this feed
        // leaves unused.
        adapter = new ForumMessageAdapter(activity, posts, null, openUser, openImageOrQuote, showMenu, null, openUser, openLink, null,
                searchHits, postImages, new ForumMessageAdapter.StateListener() {
                    @Override
                    public void onStateChanged(boolean live) {
                        adapter.notifyDataSetChanged();
                    }
                }, openImageOrQuote, null, LinkMovementMethod.getInstance(), this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Marking read waits until scrolling stops rather than running on each onScroll
                // call.
                if (scrollState == SCROLL_STATE_IDLE) {
                    markShownRead();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        EditText searchText = view.findViewById(R.id.forumFragmentSearchText);
        // The starting search is set before the watcher is added, so it causes no setSearch jump;
        // reload applies it without scrolling.
        searchText.setText(search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the search and jumps to the first hit.
                setSearch(s.toString());
            }
        });
        // The kept posts are shown at once, and the server load is asked for after that.
        reload();
        if (channel.length() > 0) {
            ChannelsSync.loadInBackground(channel);
        }
        return view;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // No reload before the list exists.
        if (msg.what == ChannelsSync.MSG_CHANNEL_CHANGED && msg.obj instanceof ContactItem
                && ContactItem.isSameObject(msg.obj, element) && listView != null) {
            reload();
            // Posts brought into view by the reload are marked read at once when the tab is
            // active.
            markShownRead();
            // Other screens of the element are told too.
            return false;
        }
        return super.handleMessage(msg);
    }

    /**
     * Reads the channel's posts from the app's database: the feed (each thread's first post with
     * its replies counted), or the open thread (its first post and replies). Then marks the day
     * captions, the post opened at, the pictures and the search hits.
     */
    private void reload() {
        ArrayList<ForumMessage> all = new ArrayList<ForumMessage>();
        // Each reload builds fresh post objects from the rows, so reply counts and flags never
        // carry over from an earlier reload.
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Posts.SELECT_CHANNEL, new String[]{channel});
        try {
            while (cursor.moveToNext()) {
                all.add(ForumMessage.fromRow(cursor));
            }
        } finally {
            cursor.close();
        }
        posts.clear();
        postImages.clear();
        boolean thread = isThreadOpen();
        for (ForumMessage post : all) {
            // A post starts a thread when its root is itself or when it has no root (0 or less).
            boolean first = post.rootItemId == post.itemId || post.rootItemId <= 0;
            // Thread mode keeps the root and its replies, and feed mode keeps only first posts;
            // for example, with rootNumId 40, posts 40 and a reply whose root is 40 stay, and
            // every other post is dropped. Only num is compared, not ser.
            if (thread ? post.rootItemId == rootNumId || post.itemId == rootNumId : first) {
                posts.add(post);
            }
            // Replies are counted only in feed mode, across all rows, onto each first post whose
            // itemId is the reply's root.
            if (!thread && !first) {
                for (ForumMessage root : all) {
                    if (root.itemId == post.rootItemId) {
                        root.replyCount++;
                    }
                }
            }
        }
        int lastDay = -1;
        for (ForumMessage post : posts) {
            String day = ForumMessage.formatDay(post.date);
            post.timeText = day;
            // A day caption shows only where the day text differs from the previous post's; days
            // A, A, B give true, false, true.
            post.showDate = day.hashCode() != lastDay;
            lastDay = day.hashCode();
            // Only the post matching both ser and num of the opened-at post is selected.
            post.setSelected(post.groupId == msgSerId && post.itemId == msgNumId);
            if (!post.imageUrls.isEmpty() || !post.quoteImageUrls.isEmpty()) {
                Logger.ElementId.ImageGroup images = new Logger.ElementId.ImageGroup();
                images.add(new Logger.ElementId(post.groupId, post.itemId));
                postImages.put(new Logger.ElementId(post.groupId, post.itemId), images);
            }
        }
        // A quote's pictures show as the quoted post's, when that post is here.
        for (ForumMessage post : posts) {
            // A quoted post gets a group only if it has none, so its own group from the loop above
            // is not replaced.
            if (post.hasQuote() && !post.quoteImageUrls.isEmpty() && !postImages.containsKey(new Logger.ElementId(post.quoteGroupId, post.quoteItemId))) {
                Logger.ElementId.ImageGroup images = new Logger.ElementId.ImageGroup();
                images.add(new Logger.ElementId(post.quoteGroupId, post.quoteItemId));
                postImages.put(new Logger.ElementId(post.quoteGroupId, post.quoteItemId), images);
            }
        }
        threadLayout.setVisibility(thread ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
        // The search is reapplied to the new posts without jumping, so a sync does not move the
        // list.
        applySearch(false);
        // A pending scroll is retried on each reload until the post is found.
        if (scrollPending && scrollTo(msgSerId, msgNumId)) {
            scrollPending = false;
        }
    }

    /**
     * Marks the posts holding the searched text and goes to the first of them.
     */
    public void setSearch(String text) {
        // Null becomes "", so matching and trim always get a string.
        search = text != null ? text : "";
        applySearch(true);
    }

    private void applySearch(boolean scroll) {
        searchHits.clear();
        int first = -1;
        for (int i = 0; i < posts.size(); i++) {
            ForumMessage post = posts.get(i);
            // Every post gets the text, "" included, which clears an earlier highlight.
            post.highlight = search;
            if (post.matches(search)) {
                searchHits.add(new Logger.ElementId(post.groupId, post.itemId));
                if (first < 0) {
                    first = i;
                }
            }
        }
        if (searchCount != null) {
            // A blank search shows nothing; otherwise it shows the hit count or "Не найдено".
            // Locale.ROOT keeps the digits plain.
            searchCount.setText(search.trim().length() == 0 ? "" : searchHits.size() > 0
                    ? String.format(Locale.ROOT, "Найдено: %d", searchHits.size()) : "Не найдено");
        }
        adapter.notifyDataSetChanged();
        // The jump to the first hit happens only when asked, that is from typing, never from
        // reload.
        if (scroll && first >= 0) {
            listView.setSelection(first);
        }
    }

    /**
     * Goes to the post; false when the feed does not hold it.
     */
    private boolean scrollTo(int ser, int num) {
        // Only the shown list is searched, so in thread mode a post outside the thread gives
        // false.
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).groupId == ser && posts.get(i).itemId == num) {
                listView.setSelection(i);
                return true;
            }
        }
        return false;
    }

    private boolean isThreadOpen() {
        // rootSerId is not looked at.
        return rootNumId > 0;
    }

    private boolean isOwnChannel() {
        return elementType == ContactItem.CATEGORY_USER && elementId == CurrentUser.getUserId();
    }

    /**
     * Opens the thread of the post, or closes the open one for null.
     */
    private void openThread(ForumMessage root) {
        // Passing null sets both to -1, which leaves thread mode; the list is rebuilt and shown
        // from the top.
        rootSerId = root != null ? root.groupId : -1;
        rootNumId = root != null ? root.itemId : -1;
        reload();
        listView.setSelection(0);
    }

    /**
     * Marks the shown posts read while the feed is on screen: up to the last one shown while the
     * account tracks the channel's reading, else the whole channel. Nothing is sent when all of
     * it is read.
     */
    private void markShownRead() {
        // Nothing is marked while the tab is hidden, before the view exists, with no posts or
        // without a channel key.
        if (!tabActive || listView == null || posts.isEmpty() || channel.length() == 0) {
            return;
        }
        int lastNum = 0;
        // lastNum is column 1 of the last row the channel query gives, the same read FeedToggles
        // makes.
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Posts.SELECT_CHANNEL, new String[]{channel});
        try {
            if (cursor.moveToLast()) {
                lastNum = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }
        int readNum = ChannelSettings.getReadNum(channel);
        // Without tracking, the whole channel is marked once its last num passes the read one;
        // with readNum 10 and lastNum 14, markRead(channel, 0, 14) stores 14 and sends no num.
        if (!ChannelSettings.isTracking(element)) {
            if (lastNum > readNum) {
                ChannelSettings.markRead(channel, 0, lastNum);
            }
            return;
        }
        int shown = 0;
        // The visible range is bounded to the posts' indexes before they are read.
        int last = Math.min(listView.getLastVisiblePosition(), posts.size() - 1);
        for (int i = Math.max(listView.getFirstVisiblePosition(), 0); i <= last; i++) {
            // Takes the highest num on screen; with 21, 22 and 23 visible and readNum 22,
            // markRead(channel, 23, lastNum) stores 23.
            shown = Math.max(shown, posts.get(i).itemId);
        }
        // Nothing is sent when nothing newer than the read num is on screen.
        if (shown > readNum) {
            ChannelSettings.markRead(channel, shown, lastNum);
        }
    }

    private void openLink(String url, View view) {
        BaseActivity activity = getHostActivity();
        if (BaseActivity.isAlive(activity)) {
            LinkOpener.open(url, activity, view, -1, -1, false);
        }
    }

    /**
     * The post's menu: quote it (in the account's own channel), repost it to the account's
     * channel (elsewhere), open its thread.
     */
    private void showPostMenu(final ForumMessage post, View anchor) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        Menu items = menu.getMenu();
        // The item ids 1 to 6 tie each entry to its case in the listener below.
        if (isOwnChannel()) {
            items.add(0, 1, 0, "Цитировать");
        } else {
            items.add(0, 2, 0, "Репост в свой канал");
        }
        if (!isThreadOpen()) {
            items.add(0, 3, 0, "Открыть обсуждение");
        }
        if (isOwnChannel()) {
            items.add(0, 6, 0, "Ответить");
        }
        // "Изменить" is offered only for the account's own posts that are not reposts; the history
        // of changes is offered for every post.
        if (post.isOwnMessage() && !post.isRepost()) {
            items.add(0, 4, 0, "Изменить");
        }
        items.add(0, 5, 0, "История изменений");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        // The quote stays shown until a send or a tap on the quote line clears it.
                        quoted = post;
                        quoteText.setText(String.format("Цитата: %s", post.bodyText));
                        quoteText.setVisibility(View.VISIBLE);
                        return true;
                    case 2:
                        // A repost goes to the account's own channel key rather than this channel,
                        // naming the post by ser and num.
                        String own = ContactItem.formatElementId(ContactItem.CATEGORY_USER, CurrentUser.getUserId());
                        ChannelsSync.send("/forum/post", "element=" + own + "&repost=" + post.groupId + ":" + post.itemId, own);
                        Toast.makeText(getActivity(), "Репост отправлен в ваш канал", Toast.LENGTH_SHORT).show();
                        return true;
                    case 3:
                        openThread(post);
                        return true;
                    case 4:
                        // Action codes: 1 edits, 2 answers, and -1 goes with the history screen.
                        openPostScreen(OneForumMessageActivity.class, 1, post);
                        return true;
                    case 5:
                        openPostScreen(ForumOneMsgChangesActivity.class, -1, post);
                        return true;
                    case 6:
                        openPostScreen(OneForumMessageActivity.class, 2, post);
                        return true;
                }
                return false;
            }
        });
        menu.show();
    }

    /**
     * Opens the post's editor (action 1 edit, 2 answer, 0 a new post for null) or its history of
     * changes.
     */
    private void openPostScreen(Class<?> screen, int action, ForumMessage post) {
        BaseActivity activity = getHostActivity();
        if (!BaseActivity.isAlive(activity)) {
            return;
        }
        // The channel key is passed under the same argument name this fragment reads its element
        // from.
        Intent intent = new Intent(activity, screen).putExtra("bundle_param_element", channel).putExtra("forum_action_type", action);
        if (post != null) {
            // Post ids are added only for a given post; a new post carries just action 0.
            intent.putExtra("forum_msg_ser_id", post.groupId).putExtra("forum_msg_num_id", post.itemId);
        }
        BaseActivity.startScreen(activity, intent, "forum:post");
    }

    /**
     * Posts the typed text to the account's channel, with the quote chosen, into the open thread.
     */
    private void send() {
        // A blank text only shows a toast; nothing is sent and the field is kept.
        String text = sendText.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(getActivity(), "Введите текст сообщения", Toast.LENGTH_SHORT).show();
            return;
        }
        if (quoted != null) {
            ContactItem sender = quoted.getSender();
            // The quote becomes a tag with the post's ser:num, the sender's key ("" when unknown),
            // its date and body, followed by the typed text, as in "[quote
            // msgid=5:12;sender=…;date=…]body[/quote]text".
            text = String.format(Locale.ROOT, "[quote msgid=%d:%d;sender=%s;date=%d]%s[/quote]%s", quoted.groupId, quoted.itemId,
                    sender != null ? ContactItem.formatElementId(sender.getCategoryId(), sender.getId()) : "", quoted.date,
                    quoted.bodyText, text);
        }
        // Only the text is URL-encoded; important is 1 or 0, and in thread mode the root's ser and
        // num are added so the post goes into the open thread.
        String form = "element=" + channel + "&text=" + StringUtils.urlEncode(text) + "&important=" + (importantCheck.isChecked() ? 1 : 0)
                + (isThreadOpen() ? "&root_ser=" + rootSerId + "&root_num=" + rootNumId : "");
        ChannelsSync.send("/forum/post", form, channel);
        // The form is reset as soon as the post is handed to ChannelsSync.
        sendText.setText("");
        importantCheck.setChecked(false);
        quoted = null;
        quoteText.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.forumFragmentSendBtn) {
            send();
        } else if (id == R.id.forumFragmentMaterialBtn) {
            // A channel's feed: a material for it (AddTalvovanMaterialActivity).
            BaseActivity.startFromFragment(this, new android.content.Intent(getActivity(), ru.talvovan.app_288000005791.AddTalvovanMaterialActivity.class)
                    .putExtra("ELEMENT_TO_POST_CAT_ID", elementType).putExtra("ELEMENT_TO_POST_EL_ID", elementId), "forum:material");
        } else if (id == R.id.forumFragmentFullEditorBtn) {
            openPostScreen(OneForumMessageActivity.class, 0, null);
        } else if (id == R.id.forumFragmentThreadCloseBtn) {
            openThread(null);
        } else if (id == R.id.forumFragmentQuoteText) {
            quoted = null;
            quoteText.setVisibility(View.GONE);
        } else if (id == R.id.oneForumMsgStandardContentMoreLay && v.getTag() instanceof ForumMessage) {
            ForumMessage post = (ForumMessage) v.getTag();
            adapter.updateItem(post, !post.isExpanded());
        } else if (id == R.id.oneForumMsgContentAnswerView && v.getTag() instanceof ForumMessage) {
            // The answers line opens that post's thread.
            openThread((ForumMessage) v.getTag());
        }
    }

    public ContactItem getElement() {
        return element;
    }

    public int getElementType() {
        return elementType;
    }

    public int getElementId() {
        return elementId;
    }

    /**
     * ser and num of the post at the top of the feed (to come back to it), -1 when empty.
     */
    public int getMsgSerId() {
        // The top visible post lets a return restore the place; with no post on screen it falls
        // back to the opened-at ids.
        ForumMessage top = topPost();
        return top != null ? top.groupId : msgSerId;
    }

    public int getMsgNumId() {
        ForumMessage top = topPost();
        return top != null ? top.itemId : msgNumId;
    }

    public int getRootSerId() {
        return rootSerId;
    }

    public int getRootNumId() {
        return rootNumId;
    }

    private ForumMessage topPost() {
        if (listView == null || posts.isEmpty()) {
            return null;
        }
        // The first visible position is checked against the list's size before it is used.
        int first = listView.getFirstVisiblePosition();
        return first >= 0 && first < posts.size() ? posts.get(first) : null;
    }

    /**
     * The feed's main action: goes to the newest post.
     */
    public void performPrimaryAction() {
        if (listView != null && !posts.isEmpty()) {
            // Jumps to the last post, then runs the same read marking as a scroll.
            listView.setSelection(posts.size() - 1);
            markShownRead();
        }
    }

    public void handleAction() {
        performPrimaryAction();
    }

    /**
     * Brings the channel from the server again.
     */
    public void runDefaultAction() {
        // Asks for a new load only when a channel key is known.
        if (channel.length() > 0) {
            ChannelsSync.loadInBackground(channel);
        }
    }

    /**
     * The channel's title for the element asked about, null for another element.
     */
    public String getElementTitle(Logger.ElementId id) {
        // Only an id whose first and second match this feed's category and id gets the title.
        if (element == null || id == null || id.first != elementType || id.second != elementId) {
            return null;
        }
        return DescriptionBuilder.getDisplayName(element);
    }

    public String getTypingAnimationRawData(Logger.ElementId id) {
        return getElementTitle(id);
    }

    /**
     * Back inside the feed: from the open thread to the feed, else the search is cleared.
     */
    public void onBackInFragment() {
        // Back first closes an open thread; otherwise clearing the field runs setSearch("")
        // through the watcher.
        if (isThreadOpen()) {
            openThread(null);
        } else if (getView() != null && search.length() > 0) {
            ((EditText) getView().findViewById(R.id.forumFragmentSearchText)).setText("");
        }
    }

    /**
     * The person touched the screen: the posts shown are marked read.
     */
    public void onUserActivity(String reason) {
        // The same guards as any marking apply, so a touch while the tab is hidden marks nothing.
        markShownRead();
    }

    public void onUserInteraction(String reason) {
        onUserActivity(reason);
    }

    @Override
    public void onTabActiveChanged(boolean active) {
        // Going inactive stops all marking until the tab becomes active again.
        tabActive = active;
        if (active) {
            markShownRead();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming sets the flag, then marks what is on screen.
        tabActive = true;
        markShownRead();
    }
}
