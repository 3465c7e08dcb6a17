/*
 * Binds a list of chat messages to reusable row views for a ListView, with getView doing almost
 * all of the work. For each position it inflates a row or reuses one, takes its MessageViewHolder,
 * and chooses side, padding and bubble background from the message direction, grouping and search
 * state. The raw markup of a message (one quote block, a trailing files JSON block, inline images)
 * is parsed only when no styled text is cached on the MessageItem, and the result is stored back
 * on it. The method then lays out the quote, forward header, file attachments, collapse arrow,
 * time/status postfix and mark icons. State shared between binds lives on each MessageItem
 * (styledText, measuredLines, lineWidth, contentWidth), in the image-URL map read by getImageUrls,
 * in the highlight map and in the one-slot link selection; every line width is derived from
 * viewportWidth, which starts at 0.
 */
package app.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.alarms.AlarmHandler;
import app.alarms.MessageActions;
import app.animation.BackgroundUtils;
import app.animation.FileUrls;
import app.animation.JsonUtils;
import app.animation.LinkOpener;
import app.animation.LinkResolver;
import app.animation.MainThreadRunner;
import app.animation.ResourceUtils;
import app.animation.TouchLinkMovement;
import app.animation.UrlUtils;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;
import app.contacts.AvatarLoader;
import app.contacts.UserProfile;
import app.core.Common;
import app.core.Elements;
import app.core.Session;
import app.torvenor.AppSettings;
import app.text.MessageTextBuilder;
import contacts.ContactItem;
import data.AppDataManager;
import elements.ElementFactory;
import logging.Logger;
import util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000005791.utils.FlowLayout;
import ru.talvovan.app_288000005791.utils.TextViewWithPostfix;

/**
 * Адаптер списка сообщений.
 */
public class MessageListAdapter extends BaseAppAdapter {


    /**
     * Viewport size in pixels, set from outside the adapter. Only viewportWidth feeds the width
     * arithmetic in getView, as fullLineWidth = viewportWidth - contentOffset; viewportHeight is
     * only copied into a local there.
     */
    public int viewportHeight = 0;
    public int viewportWidth = 0;

    /**
     * Список сообщений.
     */
    private List<MessageItem> messages;

    /**
     * Активность, в которой показан список.
     */
    private final BaseActivity activity;

    /**
     * Идентификаторы сообщений, найденных поиском.
     */
    private Logger.ElementId.ImageGroup readSet;

    /**
     * One-shot callback: the next notifyDataSetChanged takes it, clears the field and then calls
     * it with a null view.
     */
    public View.OnClickListener pendingRefreshListener;

    /**
     * Callbacks supplied to the constructor and attached to row views on every bind. The menu,
     * flag, reminder and favorite views carry the MessageItem as their tag, and the quote views
     * carry a Common.MessageTag, so a listener reads its target from v.getTag().
     */
    private View.OnLongClickListener messageLongClickListener;
    private View.OnClickListener menuClickListener;
    private OnDeleteListener deleteListener;
    private View.OnClickListener userClickListener;
    private View.OnClickListener favoriteClickListener;
    private View.OnClickListener reminderClickListener;
    private View.OnClickListener statusClickListener;

    private ListView listView;

    private int cachedLeftWidth=-1;
    private float cachedDensity=-1;

    /**
     * Status icon size in pixels, computed through ResourceUtils.getScaledSize on the first row
     * that needs a status icon and reused for every later row; -1 means not computed yet.
     */
    private int statusIconWidth = -1;
    private int statusIconHeight = -1;

    /**
     * Image URLs per message keyed by (groupId, messageId), encoded by storeImageUrls and read
     * back through getImageUrls.
     */
    private HashMap<Logger.ElementId, String> imageUrlsByMessage = new HashMap<Logger.ElementId, String>();

    /**
     * Measured height of the "more" arrow image, shared by every adapter instance because it is
     * static; it stays -1 until the first expandable row measures it.
     */
    public static int cachedLineHeight = -1;

    /**
     * Layout sizes in pixels, set in the constructor; outgoing rows are padded on the left by
     * wideMargin and incoming rows on the right by narrowMargin.
     */
    public int wideMargin = 0;
    public int narrowMargin = 0;
    public int gapSize = 0;
    public int contentOffset = 0;
    public float baseTextSize = 0;

    /**
     * Passed to MainThreadRunner.post when the user toggles a long message open or closed.
     */
    public int conversationId = 0;

    /**
     * Background spans that clearHighlights removes from their spannables. getView calls
     * clearHighlights on any touch of the text area and again at the end of every bind.
     */
    private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap<Spannable, BackgroundColorSpan>();

    /**
     * A single mutable slot for the spannable whose link text was selected by a long press. All
     * rows share it, so only one link selection can exist at a time, and it is reset to 0,0 before
     * it is replaced.
     */
    public static final class SelectionHolder { Spannable text; }

    private SelectionHolder selection;

    /**
     * Конструктор класса.
     *
     * @param activity    Активность.
     * @param list        Список сообщений.
     * @param selectedIds Список результатов поиска.
     */
    public MessageListAdapter(BaseActivity activity, ListView view, List<MessageItem> list, final Logger.ElementId.ImageGroup selectedIds, View.OnLongClickListener longClickListener,
                               final View.OnClickListener menuListener, final OnDeleteListener onDeleteListener, final int conversation,
                              View.OnClickListener userListener,
                              View.OnClickListener statusListener,
                              final View.OnClickListener favoriteListener,
                              View.OnClickListener reminderListener) {
        // The list and ListView are kept by reference, so getCount always reflects the current
        // list. The list view needs notifyDataSetChanged to redraw after the list changes.
        super(activity, R.layout.one_message_layout);

        this.activity = activity;

        messages = list;
        readSet = selectedIds;
        messageLongClickListener = longClickListener;
        menuClickListener = menuListener;

        deleteListener = onDeleteListener;
        conversationId = conversation;
        listView = view;
        userClickListener = userListener;
        favoriteClickListener=favoriteListener;
        reminderClickListener=reminderListener;
        statusClickListener = statusListener;

        // Example, if dpToPx scales by a density of 2: wideMargin and narrowMargin are 100 px,
        // gapSize is 10 px and contentOffset is 100 + 30 = 130 px.
        wideMargin = narrowMargin = ViewUtils.dpToPx(50, activity);
        gapSize = ViewUtils.dpToPx(5, activity);
        contentOffset = wideMargin + ViewUtils.dpToPx(15, activity);

        // Converted from sp once here. getView applies it to the message text of every row through
        // ViewUtils.setFontSize.
        baseTextSize = ViewUtils.spToPx(AppSettings.getBaseTextSize(), activity);

        // Created once and never replaced. The link-touch handler fills it, and clearSelection
        // empties it.
        selection = new SelectionHolder();
    }
    /**
     * Returning false makes the ListView ask isEnabled for each position instead of treating every
     * row as selectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    /**
     * Picks one of eight bubble backgrounds from three flags: direction, grouped, and whether the
     * message is in the search result set. For example, an incoming grouped message outside a
     * search gives R.mipmap.incoming. An outgoing ungrouped message that is a search hit gives
     * R.drawable.search_outcoming2. A null message gives 0.
     */
    private int getBubbleDrawableId(MessageItem msg, boolean isSearching) {
        int id = 0;
        if (msg!=null) {
             id = !msg.outgoing ?
                     msg.grouped
                             ? isSearching
                             ? R.drawable.search_incoming1
                             : R.mipmap.incoming
                             : isSearching
                             ? R.drawable.search_incoming2
                             : R.mipmap.incoming2
                     : msg.grouped
                     ? isSearching
                     ? R.drawable.search_outcoming1
                     : R.mipmap.outcoming
                     : isSearching
                     ? R.drawable.search_outcoming2
                     : R.mipmap.outcoming2;
        }
        return id;
    }
    /**
     * Top padding in dp for the mark columns: 11 for grouped messages and 2 otherwise, the same in
     * both directions; a null message gives 0. getView passes the result through dpToPx before
     * using it as padding.
     */
    private int getSpacingType(MessageItem msg) {
        int id = 0;
        if (msg!=null) {
            id = !msg.outgoing ?
                    msg.grouped
                            ? 11
                            : 2
                    : msg.grouped
                    ? 11
                    : 2
                   ;
        }
        return id;
    }

    /**
     * Builds one standalone row for a file attachment: an icon chosen from the file name's
     * extension, the name, an optional size label, and click and long-click handlers. It returns
     * null for a null attachment, and a new view is inflated on every call.
     */
    public static View createFileAttachmentView(
            final BaseActivity activity, final MessageItem.Attachment attachment,
            final View.OnLongClickListener longClick, boolean hasPrevious) {
        if (attachment == null) return null;

        LayoutInflater inflater = BaseActivity.getInflater(activity);
        int layoutId = R.layout.file_attachment_in_list_layout;
        View view = inflater.inflate(layoutId, null);

        ImageView fileImg =
                (ImageView) view.findViewById(R.id.fileAttachmentInListExtensionImg);

        TextView fileNameText =
                (TextView) view.findViewById(R.id.fileAttachmentInListFileNameText);

        TextView fileSizeText =
                (TextView) view.findViewById(R.id.fileAttachmentInListFileSizeText);


        // The icon descriptor string is handed to ResourceUtils.getDrawable with the
        // extension-based name from FileExtensions.iconOf filled in.
        fileImg.setImageDrawable(
                ResourceUtils.getDrawable(
                        String.format(
                                "$user_image;@drawable;vmg_empty_scale=1.5f;%s",
                                FileExtensions.iconOf(attachment.fileName))));
        // sizeWidth becomes the name label's right padding, so the name never runs under the size
        // label. For example, a size label measured at 60 px leaves 60 px free on the right; a
        // size of 0 or less shows no label and no padding.
        int sizeWidth = 0;
        if (attachment.fileSize>0) {
            ViewUtils.applyAttachmentTextStyle(fileSizeText, activity);
            ViewUtils.setTextSizeScaled(fileSizeText, AppSettings.getSecondaryTextSize());
            fileSizeText.setText(String.format("(%s)", StringUtils.formatSize(attachment.fileSize)));
            fileSizeText.setTextColor(Color.parseColor("#000000"));
            fileSizeText.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            sizeWidth = fileSizeText.getMeasuredWidth();
        } else {
            fileSizeText.setText("");
        }
        fileNameText.setPadding(0,0,sizeWidth,0);
        ViewUtils.applyAttachmentTextStyle(fileNameText,activity);
        ViewUtils.setTextSizeScaled(fileNameText, AppSettings.getPrimaryTextSize());
        fileNameText.setTextColor(Color.parseColor("#000000"));
        fileNameText.setText(attachment.fileName);

        // The same click handler serves the whole row and the name label.
        View.OnClickListener oc = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An info URL takes priority: it is resolved by LinkResolver and opened by
                // LinkOpener. Otherwise the file URL is encoded, turned into a full URL by
                // Elements.toUrl and sent to the system as an ACTION_VIEW intent. When both URLs
                // are null or empty, the click does nothing.
                if (attachment.fileInfoUrl != null && attachment.fileInfoUrl.length() > 0) {
                    String info_url = LinkResolver.resolve(attachment.fileInfoUrl);
                    LinkOpener.open(info_url, activity, null, -1, -1,false);
                } else if (attachment.fileUrl != null && attachment.fileUrl.length() > 0) {
                    String file_url = FileUrls.encode(attachment.fileUrl);
                    file_url = Elements.toUrl(file_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file_url));
                    BaseActivity.launchIntent(activity, intent, "msglist:file_click");
                }
            }
        };

        fileNameText.setOnClickListener(oc);

        view.setOnClickListener(oc);

        // Each of the four views gets the long-click handler, so a long press anywhere on the
        // attachment reaches the same callback.
        fileImg.setOnLongClickListener(longClick);
        fileNameText.setOnLongClickListener(longClick);
        view.setOnLongClickListener(longClick);
        fileSizeText.setOnLongClickListener(longClick);

        return view;
    }

    /**
     * Sets LinearLayout params on lay and returns the width that results. The width is capped at
     * desiredWidth only when desiredWidth is positive and smaller than actualWidth; otherwise it
     * is WRAP_CONTENT and actualWidth is returned unchanged. Example: actual 600 with desired 400
     * gives a width of 400 and returns 400. Desired 700 or 0 gives WRAP_CONTENT and returns 600. A
     * null lay returns actualWidth untouched.
     */
    private int fitLayoutWidth(LinearLayout lay, int actualWidth, int desiredWidth) {
        if (lay != null) {
            int v=lay.getVisibility();
            int vh=v==View.GONE ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
            int w=ViewGroup.LayoutParams.WRAP_CONTENT;
            if (desiredWidth>0 && desiredWidth<actualWidth) {
                w = desiredWidth;
                actualWidth = w;
            }
            if (vh<=0) vh=ViewGroup.LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(w,vh);
            lay.setLayoutParams(params);
        }
        return actualWidth;
    }

    /**
     * Uses the same width rule as fitLayoutWidth, but reads the visibility of the panel and sets
     * the params on its RelativeLayout container. Calling it with -1, -1 always yields
     * WRAP_CONTENT, because -1 fails the desiredWidth > 0 test.
     */
    private void fitAttachmentsWidth(RelativeLayout rel,
                                       FixedLineNumberLayout lay,
                                       int actualWidth,
                                       int desiredWidth) {
        if (lay==null || rel==null) return;
        int v=lay.getVisibility();
        int vh=v==View.GONE ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        int w=ViewGroup.LayoutParams.WRAP_CONTENT;
        if (desiredWidth>0 && desiredWidth<actualWidth) w=desiredWidth;
        if (vh<=0) vh=ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(w,vh);
        rel.setLayoutParams(params);
    }

    /**
     * Decides whether a status icon follows the time: yes while sending or once delivered, and
     * also for outgoing messages whose sender is not the current session user. A null message, or
     * an incoming one that is neither sending nor delivered, gets none.
     */
    public static boolean hasStatusIcon(MessageItem msg) {
        if (msg == null) return false;
        if (msg.isSending()) return true;
        if (msg.isDelivered()) return true;
        return msg.outgoing && msg.senderId != Session.getUserId();
    }

    /**
     * Reads the shared list directly, so the count changes as soon as the caller edits the list.
     */
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Row id built from the message's groupId and messageId through Elements.idOf; anything that
     * is not a MessageItem gets 0.
     */
    @Override
    public long getItemId(int position) {
        Object obj = getItem(position);
        if (obj != null && obj instanceof MessageItem) {
            MessageItem msg = (MessageItem) obj;
            return Elements.idOf(msg.groupId, msg.messageId);
        }
        return 0;
    }

    /**
     * Stable ids let the ListView keep per-row state across notifyDataSetChanged, as long as
     * getItemId keeps returning the same value for the same message.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Caches every view lookup of one inflated row and is stored as the row's tag. Holders are
     * reused for other messages, so getView must reset every field it touches on each bind. There
     * are left and right copies of the mark icons because outgoing rows show marks on the left and
     * incoming rows on the right.
     */
    public static final class MessageViewHolder {
        TextView dateText;
        TextViewWithPostfix text;
        LinearLayout mainLayout;
        public RelativeLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout attachmentsRelativeLayout;
        FixedLineNumberLayout attachmentsPanel;
        LinearLayout dateLayout;

        LinearLayout textLayout;
        LinearLayout moreLayout;
        LinearLayout infoBgLayout;
        ImageView moreImg;
        ImageView dummyMenuImg;

        LinearLayout menuLayout;
        ImageView menuImg;

        LinearLayout timeStatusLayout;
        TextView timeText;
        ImageView statusImg;
        LinearLayout forwardLayout;
        ImageView forwardAvatarImg;
        TextView forwardAuthorText;
        TextView forwardDateText;

        LinearLayout quoteView;
        LinearLayout quoteTopLine;
        TextView quoteAuthorText;
        TextView quoteDateText;
        TextView quoteText;

        LinearLayout favoriteImgLeftLayout;
        ImageView favoriteImgLeft;
        LinearLayout flagImgLeftLayout;
        ImageView flagImgLeft;

        LinearLayout reminderImgLeftLayout;
        ImageView reminderImgLeft;

        LinearLayout favoriteImgRightLayout;
        ImageView favoriteImgRight;


        LinearLayout flagImgRightLayout;
        ImageView flagImgRight;

        LinearLayout reminderImgRightLayout;
        ImageView reminderImgRight;
        int cachedWidth;
        int cachedHeight;

        FlowLayout marksLeftLayout;
        RelativeLayout msgTotalLayout;
        FlowLayout marksRightLayout;

        LinearLayout marksLeftTotalLayout;
        LinearLayout marksRightTotalLayout;
    }

    /**
     * Encodes the image URLs of a message into one tagged string. For two URLs a and b the result
     * is <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>. A null or empty
     * list removes the entry, so a message re-parsed without images does not keep its earlier
     * URLs.
     */
    private void storeImageUrls(MessageItem msg, ArrayList<String> urls) {
        if (msg==null) return;
        Logger.ElementId id=new Logger.ElementId(msg.groupId,msg.messageId);
        if (urls==null || urls.size()==0) {
            imageUrlsByMessage.remove(id);
        } else {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < urls.size(); ++i) {
                String name = String.format("img_url_%d", i);
                text.append(String.format("<%s>%s</%s>", name, urls.get(i), name));
            }
            text.append(String.format("<%s>%d</%s>", "img_count", urls.size(), "img_count"));
            imageUrlsByMessage.put(id, text.toString());
        }
    }

    /**
     * Empties and hides the attachment panel and resets its container to WRAP_CONTENT. getView
     * calls this before adding the current message's files, so a reused row never shows the files
     * of its previous message.
     */
    private void hideAttachments(RelativeLayout atLay, FixedLineNumberLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
            fitAttachmentsWidth(atLay,layout,-1,-1);
        }
    }

    /**
     * Called by handleDeleted; does nothing when no delete listener was given.
     */
    private void notifyDeleteListener() {
        if (deleteListener != null) {
            deleteListener.onDelete();
        }
    }

    public interface OnDeleteListener {
        public void onDelete();
    }


    /**
     * Busy counter without bounds: increments and decrements are not checked against each other,
     * so it can go below zero, and isBusy counts zero or less as idle. resetBusy forces it back to
     * 0.
     */
    public void incrementBusy() {
        ++busyCount;
    }
    public void resetBusy() {
        busyCount = 0;
    }
    public void decrementBusy() {
        --busyCount;
    }

    public boolean isBusy() {
        return busyCount > 0;
    }

    /**
     * Returns the tagged string written by storeImageUrls, or null for a null id or a message
     * stored without images.
     */
    public String getImageUrls(Logger.ElementId id) {
        if (id == null) return null;
        return imageUrlsByMessage.get(id);
    }

    /**
     * The pending listener is read and the field cleared before the call. It therefore runs once
     * per refresh, and a listener that registers a new one during its call leaves that one for the
     * next refresh.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        View.OnClickListener listener = pendingRefreshListener;
        if (listener != null) {
            pendingRefreshListener = null;
            listener.onClick(null);
        }
    }

    /**
     * True when the search set holds this message's (groupId, messageId). getView uses this to
     * choose the search variant of the bubble background; an empty set returns false at once.
     */
    public boolean isInSelection(MessageItem msg) {
        if (msg == null) return false;
        if (readSet.size() == 0) return false;
        return readSet.contains(msg.groupId, msg.messageId);
    }

    /**
     * Registers the one-shot callback that fires after the next notifyDataSetChanged, replacing
     * any earlier one.
     */
    public void setPendingRefreshListener(View.OnClickListener listener) {
        pendingRefreshListener = listener;
    }

    /**
     * Returns true and notifies the delete listener when the message is marked deleted; returns
     * false for null or live messages.
     */
    public boolean handleDeleted(MessageItem msg) {
        if (msg == null) return false;
        if (msg.isDeleted()) {
            notifyDeleteListener();
            return true;
        }
        return false;
    }

    /**
     * Takes every recorded background span off its spannable, then forgets them all. Entries with
     * a null key or value are skipped but still cleared.
     */
    public void clearHighlights() {
        if (highlightSpans != null) {
            for (Map.Entry<Spannable, BackgroundColorSpan> e : highlightSpans.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    e.getKey().removeSpan(e.getValue());
                }
            }
            highlightSpans.clear();
        }
    }

    /**
     * Collapses the remembered selection to 0,0 and drops the reference; it does nothing when no
     * selection is held.
     */
    public void clearSelection() {
        if (selection != null && selection.text != null) {
            Selection.setSelection(selection.text, 0, 0);
            selection.text = null;
        }
    }

    /**
     * Updated only by the increment, decrement and reset methods above.
     */
    private int busyCount = 0;

    /**
     * Binds one message to a row, following a fixed order because later steps read values set by
     * earlier ones. First it computes widths from viewportWidth and the bubble padding, then the
     * marks. Text is parsed and cached only when needed, followed by the quote, postfix, collapse
     * state, link handling, forward header and attachments, and last the time bar, whose placement
     * depends on the attachment widths.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MessageItem msg = (MessageItem) getItem(position);
        // A null item gives back convertView unchanged, which is null when no row was offered for
        // reuse.
        if (msg == null) return convertView;

        // Only the last row gets bottom padding, equal to gapSize.
        final boolean noGap = (position == getCount()-1);
        int viewportHeight=this.viewportHeight;

        View view = null;

        MessageViewHolder viewHolder=null;

        // A new row is inflated and every child view looked up once into a fresh holder. A
        // recycled row must come from this adapter, since its tag is cast to MessageViewHolder.
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.getInflater(activity);
            int layoutId = R.layout.one_message_layout;
            view = inflater.inflate(layoutId, null);

            TextView dateText = (TextView) view.findViewById(R.id.msgDate);
            LinearLayout dateLay = (LinearLayout) view.findViewById(R.id.messageDateLayout);

            TextViewWithPostfix text = (TextViewWithPostfix) view.findViewById(R.id.msgText);
            LinearLayout textLay = (LinearLayout) view.findViewById(R.id.messageTextLayout);
            RelativeLayout msgTotalLay = (RelativeLayout) view.findViewById(R.id.messageTotalLayout);

            LinearLayout msgLay = (LinearLayout) view.findViewById(R.id.messageMainLayout);

            LinearLayout contentLay = (LinearLayout) view.findViewById(R.id.messageContentMainLayout);

            RelativeLayout fileAttachmentsRelativeLayout = (RelativeLayout) view.findViewById(R.id.messageFileAttachmentsRelativeLayout);
            FixedLineNumberLayout fileAttachmentPanel = (FixedLineNumberLayout) view.findViewById(R.id.messageFileAttachmentsPanel);

            LinearLayout infoBgLay = (LinearLayout) view.findViewById(R.id.messageInfoBgLayout);

            LinearLayout moreLayout = (LinearLayout) view.findViewById(R.id.messageMoreImgLayout);
            ImageView moreImg = (ImageView) view.findViewById(R.id.messageMoreImg);

            ImageView dummyMenuImg = (ImageView) view.findViewById(R.id.msgDummyMenuImg);
            LinearLayout menuLayout = (LinearLayout) view.findViewById(R.id.msgContextMenuImgLayout);

            ImageView menuImg = (ImageView) view.findViewById(R.id.msgContextMenuImg);

            LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);

            TextView timeText = (TextView) view.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
            ImageView statusImg = (ImageView) view.findViewById(R.id.messageFileAttachmentsMsgStatusImg);

            LinearLayout quotePanel = (LinearLayout) view.findViewById(R.id.messageOriginalAuthorLayout);
            ImageView avatarImg = (ImageView) view.findViewById(R.id.messageOriginalAuthorImg);
            TextView authorText = (TextView) view.findViewById(R.id.messageOriginalAuthorName);
            TextView timeText2 = (TextView) view.findViewById(R.id.messageOriginalSendDate);

            LinearLayout quoteView = (LinearLayout) view.findViewById(R.id.messageContentQuoteView);
            LinearLayout quoteMainLayout = (LinearLayout) view.findViewById(R.id.messageContentQuoteContentTopLine);
            TextView quoteAuthorText = (TextView) view.findViewById(R.id.messageContentQuoteSenderName);
            TextView quoteDateText = (TextView) view.findViewById(R.id.messageContentQuoteTimeValue);
            TextView quoteText = (TextView) view.findViewById(R.id.messageContentQuoteTextValue);

            LinearLayout favoriteImgLeftLayout=(LinearLayout) view.findViewById(R.id.msgFavoriteImgLeftLayout);
            ImageView favoriteImgLeft=(ImageView) view.findViewById(R.id.msgFavoriteImgLeft);
            LinearLayout flagImgLeftLayout=(LinearLayout) view.findViewById(R.id.msgMarkFlagImgLeftLayout);
            ImageView flagImgLeft=(ImageView) view.findViewById(R.id.msgMarkFlagImgLeft);
            LinearLayout reminderImgLeftLayout=(LinearLayout) view.findViewById(R.id.msgMarkReminderImgLeftLayout);
            ImageView reminderImgLeft=(ImageView) view.findViewById(R.id.msgMarkReminderImgLeft);

            LinearLayout favoriteImgRightLayout=(LinearLayout) view.findViewById(R.id.msgFavoriteImgRightLayout);
            ImageView favoriteImgRight=(ImageView) view.findViewById(R.id.msgFavoriteImgRight);
            LinearLayout flagImgRightLayout=(LinearLayout) view.findViewById(R.id.msgMarkFlagImgRightLayout);
            ImageView flagImgRight=(ImageView) view.findViewById(R.id.msgMarkFlagImgRight);
            LinearLayout reminderImgRightLayout=(LinearLayout) view.findViewById(R.id.msgMarkReminderImgRightLayout);
            ImageView reminderImgRight=(ImageView) view.findViewById(R.id.msgMarkReminderImgRight);

            FlowLayout dummy0Layout = (FlowLayout) view.findViewById(R.id.messageMsgDummyLeftLayout);
            RelativeLayout msgTotalL = (RelativeLayout) view.findViewById(R.id.messageMsgTotalLayout);
            FlowLayout dummy1Layout = (FlowLayout) view.findViewById(R.id.messageMsgDummyRightLayout);
            LinearLayout dummyLayout0 = (LinearLayout) view.findViewById(R.id.messageMsgDummyLeftTotalLayout);
            LinearLayout dummyLayout1 = (LinearLayout) view.findViewById(R.id.messageMsgDummyRightTotalLayout);

            viewHolder = new MessageViewHolder();
            viewHolder.dateText = dateText;
            viewHolder.dateLayout = dateLay;
            viewHolder.text = text;
            viewHolder.textLayout = textLay;
            viewHolder.mainLayout = msgLay;
            viewHolder.totalLayout = msgTotalLay;
            viewHolder.contentLayout = contentLay;
            viewHolder.attachmentsRelativeLayout = fileAttachmentsRelativeLayout;
            viewHolder.attachmentsPanel = fileAttachmentPanel;
            viewHolder.infoBgLayout = infoBgLay;
            viewHolder.moreLayout = moreLayout;
            viewHolder.moreImg = moreImg;
            viewHolder.dummyMenuImg = dummyMenuImg;
            viewHolder.menuLayout = menuLayout;
            viewHolder.menuImg = menuImg;
            viewHolder.timeStatusLayout = timeLayout;
            viewHolder.timeText = timeText;
            viewHolder.statusImg = statusImg;
            viewHolder.forwardLayout = quotePanel;
            viewHolder.forwardAvatarImg = avatarImg;
            viewHolder.forwardAuthorText = authorText;
            viewHolder.forwardDateText = timeText2;

            viewHolder.quoteView = quoteView;
            viewHolder.quoteTopLine = quoteMainLayout;
            viewHolder.quoteAuthorText = quoteAuthorText;
            viewHolder.quoteDateText = quoteDateText;
            viewHolder.quoteText = quoteText;
            viewHolder.favoriteImgLeftLayout = favoriteImgLeftLayout;
            viewHolder.favoriteImgLeft = favoriteImgLeft;
            viewHolder.flagImgLeftLayout = flagImgLeftLayout;
            viewHolder.flagImgLeft = flagImgLeft;
            viewHolder.reminderImgLeftLayout = reminderImgLeftLayout;
            viewHolder.reminderImgLeft = reminderImgLeft;
            viewHolder.favoriteImgRightLayout = favoriteImgRightLayout;
            viewHolder.favoriteImgRight = favoriteImgRight;
            viewHolder.flagImgRightLayout = flagImgRightLayout;
            viewHolder.flagImgRight = flagImgRight;
            viewHolder.reminderImgRightLayout = reminderImgRightLayout;
            viewHolder.reminderImgRight = reminderImgRight;
            viewHolder.cachedWidth = -1;
            viewHolder.cachedHeight = -1;
            viewHolder.msgTotalLayout = msgTotalL;

            viewHolder.marksLeftLayout = dummy0Layout;
            viewHolder.marksRightLayout = dummy1Layout;
            viewHolder.marksLeftTotalLayout = dummyLayout0;
            viewHolder.marksRightTotalLayout = dummyLayout1;
            view.setTag(viewHolder);
        } else {
            viewHolder=(MessageViewHolder)convertView.getTag();
            view = convertView;
        }

        int bottomMargin = noGap ? gapSize : 0;

        int leftMargin = 0;
        int rightMargin = 0;

        // Outgoing messages are right-aligned with wideMargin on the left; incoming ones are
        // left-aligned with narrowMargin on the right.
        if (msg.outgoing) {
            leftMargin = wideMargin;
            viewHolder.mainLayout.setGravity(Gravity.RIGHT);
            viewHolder.infoBgLayout.setGravity(Gravity.RIGHT);
        } else {
            rightMargin = narrowMargin;
            viewHolder.mainLayout.setGravity(Gravity.LEFT);
            viewHolder.infoBgLayout.setGravity(Gravity.LEFT);
        }
        // The mark column sits on the side opposite the alignment: the left column for outgoing
        // rows and the right column for incoming rows.
        viewHolder.marksLeftTotalLayout.setVisibility(msg.outgoing ? View.VISIBLE : View.GONE);
        viewHolder.marksLeftTotalLayout.setPadding(0, ViewUtils.dpToPx(getSpacingType(msg),activity), 0, 0);

        viewHolder.marksRightTotalLayout.setVisibility(!msg.outgoing ? View.VISIBLE : View.GONE);
        viewHolder.marksRightTotalLayout.setPadding(0, ViewUtils.dpToPx(getSpacingType(msg),activity), 0, 0);

        // Both columns are set to one-line mode on every bind, because reused rows may still carry
        // an earlier setting.
        viewHolder.marksLeftLayout.setOneLineMode(true);
        viewHolder.marksRightLayout.setOneLineMode(true);

        viewHolder.totalLayout.setPadding(leftMargin, 0, rightMargin, bottomMargin);

        // Width left for the message line after the fixed offset. For example, a viewport of 1080
        // px with contentOffset 130 gives 950 px.
        int fullLineWidth = viewportWidth - contentOffset;

        viewHolder.text.setTextColor(Color.parseColor("#000000"));
        ViewUtils.applyTextStyle(viewHolder.text, activity);
        ViewUtils.setTextSizeScaled(viewHolder.text, AppSettings.getPrimaryTextSize());

        ViewUtils.setFontSize(viewHolder.text, baseTextSize, true);

        // The menu icon and its layout carry the message as their tag so menuClickListener knows
        // which message was tapped. The margin set below depends on direction and grouping.
        if (viewHolder.menuImg != null && viewHolder.menuLayout != null) {
            viewHolder.menuImg.setTag(msg);
            viewHolder.menuImg.setBackground(null);
            viewHolder.menuImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_message_menu"));

            viewHolder.menuLayout.setTag(msg);
            if (menuClickListener != null) {
                viewHolder.menuImg.setOnClickListener(menuClickListener);
                viewHolder.menuLayout.setOnClickListener(menuClickListener);
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) viewHolder.menuLayout.getLayoutParams();
                if (params == null) {
                    Logger.warn("MENUPARAMS", "params null!");
                } else {
                    // The computed value goes into the right-margin slot of setMargins. Example at
                    // a density of 2: an incoming ungrouped row gets 100 - 12 + 2 = 90 px right
                    // and 1 dp on top, while an outgoing grouped row gets 3.5 dp right and 8.75 dp
                    // on top.
                    int desiredLeftMargin = 0;
                    float desiredTopMargin = 0.f;
                    if (msg.outgoing) {
                        desiredLeftMargin = ViewUtils.dpToPx(3.5f, this.activity);
                        desiredTopMargin = msg.grouped ? 8.75f : 1.0f;
                    } else {
                        desiredLeftMargin = narrowMargin - ViewUtils.dpToPx(6.0f, this.activity);
                        desiredTopMargin = msg.grouped ? 11.0f : 1.0f;
                        if (!msg.grouped) {
                            desiredLeftMargin += ViewUtils.dpToPx(1.0f, this.activity);
                        }
                    }
                    params.setMargins(0, ViewUtils.dpToPx(desiredTopMargin, activity),
                            desiredLeftMargin, 0);

                    viewHolder.menuLayout.setLayoutParams(params);
                }
            }
        }
        // The placeholder menu image also carries the message, so any handler attached to it
        // elsewhere can read it.
        if (viewHolder.dummyMenuImg != null) {
            viewHolder.dummyMenuImg.setTag(msg);
        }

        // Captured for the long-click wrapper and the attachment long-click handlers below.
        final ImageView menuView = viewHolder.menuImg;

        // дублируем обработчик long click
        View.OnLongClickListener lcl = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The shared long-click listener always gets the menu image instead of the pressed
                // view, so it reads the message from the menu image's tag. Without a menu image or
                // a listener, the long press is not consumed.
                if (menuView != null) {
                    if (messageLongClickListener != null) {
                        return messageLongClickListener.onLongClick(menuView);
                    }
                }
                return false;
            }
        };

        viewHolder.textLayout.setOnLongClickListener(lcl);

        // Any touch on the text area clears search highlights and returns false, so the event
        // still reaches the long-click and link handling.
        viewHolder.textLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearHighlights();
                return false;
            }
        });


        // The bubble nine-patch is chosen from direction, grouping and search state, and its
        // padding then narrows the usable line width.
        NinePatchDrawable drawable = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, getBubbleDrawableId(msg, isInSelection(msg)));

        BackgroundUtils.setBackground(viewHolder.textLayout, drawable);

        // Example: fullLineWidth 950, bubble padding 20 left and 30 right, and rightPadding 14 px
        // (7 dp at density 2). That gives lineWidth 900, formatWidth 886, linesContentWidth 886
        // and textFormatWidth 872. Without bubble padding, formatWidth and lineWidth stay at 950,
        // giving linesContentWidth 936 and textFormatWidth 936.
        Rect padding = new Rect();
        int rightPadding = ViewUtils.dpToPx(7,activity);
        int lineWidth = fullLineWidth;
        int formatWidth;
        if (drawable.getPadding(padding)) {
            lineWidth -= Math.abs(padding.left);
            lineWidth -= Math.abs(padding.right);
            formatWidth = lineWidth - rightPadding;
        } else {
            formatWidth = lineWidth;
        }

        int linesContentWidth  = lineWidth - rightPadding;

        // ширина, по которой форматируется текст и цитата
        int textFormatWidth = formatWidth - rightPadding;

        // Stored on the message because the attachment measure listener and the forward header fit
        // read it later.
        msg.setLineWidth(linesContentWidth);

        // This check gates the whole mark column. When it is false no mark lookup runs and favLay
        // stays null, so both columns and every mark icon end up hidden.
        boolean makeActivity = MessageActions.isAllowed(123, msg.groupId, msg.messageId);

        int scheduleState = -1;
        AlarmHandler.MessageMark mark  = null;
        boolean haveFlag = false;
        boolean haveReminder = false;
        int type = 0;

        // A flag and a reminder are shown together only when the mark is visible, scheduled and
        // has a target. The flag colour comes from favoriteMarks. scheduleState is -1 with no
        // reminder, 0 for a future time and 1 once the time has passed; it is then raised to the
        // latest alarm value. Example: a reminder at 1000 s checked at 2000 s gives 1.
        try {
            mark = makeActivity ?
                    AlarmHandler.findMark(new AlarmHandler.MarkKey(
                            msg.groupId, msg.messageId,
                            "msgs_with_user")) : null;

            if (mark != null && mark.visible && mark.scheduled && mark.target != null) {
                haveFlag = true;
                haveReminder = true;
                Integer val = ContactItem.favoriteMarks.get(mark.target);
                if (val != null) {
                    type = val.intValue();
                }

                Integer date = ContactItem.reminderMarks.get(mark.target);
                if (date != null && date > 0) {
                    long nowDate = System.currentTimeMillis() / 1000;
                    scheduleState = date.intValue() <= nowDate ? 1 : 0;
                }
                scheduleState = Math.max(scheduleState,
                        AlarmHandler.getLatestAlarm(mark.target.groupId, mark.target.itemId));
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.warn("MLA", "markFavoriteInfo");
        }

        FlowLayout favLay = null;

        LinearLayout menuFlagLayout = null;
        ImageView menuFlagImg = null;

        LinearLayout reminderImgLayout = null;
        ImageView reminderImg = null;

        LinearLayout favoriteImgLayout = null;
        ImageView favoriteImg = null;

        // Picks the left set of mark views for outgoing rows and the right set for incoming rows.
        // The favorite icon is always chosen; the flag and reminder only when the mark lookup
        // found them.
        if (makeActivity) {

            if (msg.outgoing){
                favLay=viewHolder.marksLeftLayout;
                if (haveFlag) {
                    menuFlagImg = viewHolder.flagImgLeft;
                    menuFlagLayout = viewHolder.flagImgLeftLayout;
                }
                if (haveReminder) {
                    reminderImg = viewHolder.reminderImgLeft;
                    reminderImgLayout = viewHolder.reminderImgLeftLayout;
                }
                favoriteImg = viewHolder.favoriteImgLeft;
                favoriteImgLayout = viewHolder.favoriteImgLeftLayout;
            } else {
                favLay=viewHolder.marksRightLayout;
                if (haveFlag) {
                    menuFlagImg = viewHolder.flagImgRight;
                    menuFlagLayout = viewHolder.flagImgRightLayout;
                }
                if (haveReminder) {
                    reminderImg = viewHolder.reminderImgRight;
                    reminderImgLayout = viewHolder.reminderImgRightLayout;
                }
                favoriteImg = viewHolder.favoriteImgRight;
                favoriteImgLayout = viewHolder.favoriteImgRightLayout;
            }
            if (favLay != null) {
                favLay.setMaxLinesCount(3);
            }
        }

        // The column not chosen for this message is hidden; when favLay is null, equals returns
        // false and both columns are hidden.
        if (!viewHolder.marksLeftLayout.equals(favLay)) {
            viewHolder.marksLeftLayout.setVisibility(View.GONE);
        }
        if (!viewHolder.marksRightLayout.equals(favLay)) {
            viewHolder.marksRightLayout.setVisibility(View.GONE);
        }

        // Reminder icons not used by this message have their animation stopped and rotation reset,
        // because a reused row may still be turning from its previous message.
        if (!viewHolder.reminderImgLeft.equals(reminderImg)) {
            ViewAnimators.updateTarget(111, viewHolder.reminderImgLeft, false, "user_msgs_fav_reminder", activity);
            viewHolder.reminderImgLeft.setPivotX(0.0f);
            viewHolder.reminderImgLeft.setPivotY(0.0f);
            viewHolder.reminderImgLeft.setRotation(0.0f);
        }

        if (!viewHolder.reminderImgRight.equals(reminderImg)) {
            ViewAnimators.updateTarget(111, viewHolder.reminderImgRight, false, "user_msgs_fav_reminder", activity);
            viewHolder.reminderImgRight.setPivotX(0.0f);
            viewHolder.reminderImgRight.setPivotY(0.0f);
            viewHolder.reminderImgRight.setRotation(0.0f);
        }

        // Flag and reminder icons not used by this message are hidden, because the holder is reused.
        if (!viewHolder.flagImgLeftLayout.equals(menuFlagLayout)) viewHolder.flagImgLeftLayout.setVisibility(View.GONE);
        if (!viewHolder.flagImgRightLayout.equals(menuFlagLayout)) viewHolder.flagImgRightLayout.setVisibility(View.GONE);
        if (!viewHolder.reminderImgLeftLayout.equals(reminderImgLayout)) viewHolder.reminderImgLeftLayout.setVisibility(View.GONE);
        if (!viewHolder.reminderImgRightLayout.equals(reminderImgLayout)) viewHolder.reminderImgRightLayout.setVisibility(View.GONE);

        // The chosen column becomes visible with its nine-patch background.
        if (favLay!=null){
            favLay.setVisibility(View.VISIBLE);

            BackgroundUtils.setBackground(favLay,
                    (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.bg_mark_params));
        }

        ViewUtils.dpToPx(5.0f,this.activity);

        // Flag colour comes from type: values 1 to 5 select five named drawables and any other
        // value gives the gray one. newDrawable().mutate() gives this view its own drawable, so
        // changes to it do not leak into other views sharing the same constant state.
        if (menuFlagLayout!=null && menuFlagImg!=null) {
            menuFlagImg.setImageDrawable(
                    ResourceUtils.getDrawable(
                            String.format(
                                    "$user_image;@drawable;vmg_empty_scale=4f;%s",
                                    type == 1 ? "vmg_atton_blue" :
                                    type == 2 ? "vmg_atton_black" :
                                    type == 3 ? "vmg_atton_yellow" :
                                    type == 4 ? "vmg_atton_red" :
                                    type == 5 ? "vmg_atton_green" :
                                    "vmg_atton_gray")).getConstantState().newDrawable().mutate());
            BackgroundUtils.setBackground(menuFlagImg, null);

            menuFlagImg.setVisibility(View.VISIBLE);
            menuFlagImg.setTag(msg);
            menuFlagImg.setOnClickListener(favoriteClickListener);

            menuFlagLayout.setVisibility(View.VISIBLE);
            menuFlagLayout.setTag(msg);
            menuFlagLayout.setOnClickListener(favoriteClickListener);
        }

        // The reminder icon uses the active drawable when scheduleState is 0 or more, and animates
        // only when it is above 0. Example: 0 gives the active icon standing still, 1 gives the
        // active icon animated, and -1 gives the inactive icon standing still.
        if ( reminderImgLayout!=null && reminderImg!=null) {
            reminderImgLayout.setTag(msg);
            reminderImg.setTag(msg);

            boolean onTimeItem = scheduleState > 0;

            reminderImg.setImageDrawable(
                    ResourceUtils.getDrawable(
                            String.format(
                                    "$user_image;@drawable;vmg_empty_scale=4f;%s",
                                    scheduleState >= 0? "vmg_alarm" : "vmg_alarm_inactive"
                            )).getConstantState().newDrawable().mutate());
            BackgroundUtils.setBackground(reminderImg, null);
            if (onTimeItem) {
                ViewAnimators.updateTarget(111, reminderImg, true, "user_msgs_fav_reminder", activity);
            } else {
                ViewAnimators.updateTarget(111, reminderImg, false, "user_msgs_fav_reminder", activity);
                reminderImg.setPivotX(0.0f);
                reminderImg.setPivotY(0.0f);
                reminderImg.setRotation(0.0f);
            }
            reminderImg.setVisibility(View.VISIBLE);
            reminderImg.setOnClickListener(reminderClickListener);
            reminderImgLayout.setVisibility(View.VISIBLE);
            reminderImgLayout.setOnClickListener(reminderClickListener);
        }

        // Taps on the favorite icon go to statusClickListener, with the message as the tag.
        if (favoriteImgLayout != null && favoriteImg!= null) {
            favoriteImg.setVisibility(View.VISIBLE);
            favoriteImgLayout.setVisibility(View.VISIBLE);
            BackgroundUtils.setBackground(favoriteImg, null);
            favoriteImg.setTag(msg);
            favoriteImg.setOnClickListener(statusClickListener);
            favoriteImgLayout.setTag(msg);
            favoriteImgLayout.setOnClickListener(statusClickListener);
        }

        // The attachment panel's own measure pass reads msg.lineWidth and msg.contentWidth at call
        // time. So it sees contentWidth as set further down in this method.
        // слушатель задаётся заново для каждого элемента, так как holder переиспользуется
        if (viewHolder.attachmentsRelativeLayout != null && viewHolder.attachmentsPanel != null) {
            // Reset on each bind, together with the measure listener, because the holder may have
            // served another message.
            viewHolder.attachmentsPanel.setPAD_V(ViewUtils.dpToPx(2,activity));
            final RelativeLayout attachmentsLayout = viewHolder.attachmentsRelativeLayout;
            final FixedLineNumberLayout attachmentsPanel = viewHolder.attachmentsPanel;
            attachmentsPanel.setMeasuredListener(
                    new FixedLineNumberLayout.OnMeasuredListener() {
                        @Override
                        public void onMeasure(View measuredView) {
                            // The listener reacts only to its own panel. It reads lineWidth and
                            // contentWidth from the message captured at bind time, so it stays
                            // tied to that message until a later bind replaces the listener.
                            if (measuredView != null && measuredView == attachmentsPanel) {
                                fitAttachmentsWidth(
                                        attachmentsLayout,
                                        attachmentsPanel,
                                        msg.lineWidth,
                                        msg.contentWidth);
                            }
                        }
                    });
        }

        // Cached parse results; text is null when the message was never parsed or when its last
        // parse reported pending resources.
        SpannableStringBuilder text = msg.styledText;
        SpannableStringBuilder quoteText = msg.styledQuote;
        ContactItem sender = msg.quoteSender;
        Logger.ElementId msgId = msg.quoteId;
        int date = msg.quoteDate;

        // Parsing runs only without cached styled text. Because the cache is cleared whenever
        // formatting collected entries in SS, such messages are parsed again on every bind until a
        // parse collects none.
        if (text == null) {

            String str = msg.text;
            HashSet<String> SS = new HashSet<String>();
            ArrayList<String> imgSet = new ArrayList<String>();

            // The blocked notice is prepended as markup, so it is formatted and cached together
            // with the body.
            if (msg.isBlocked()) {
                str = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n" + str;
            }

            // Only the first quote block is handled. For "A[quote X]Q[/quote]B" the body becomes
            // "AB", the quote text is "Q" and the attribute string is "X". The offsets skip 7
            // characters for "[quote " and 8 for "[/quote]".
            if (quoteText == null) {
                int posQuoteBegin = str.indexOf("[quote ");
                if (posQuoteBegin >= 0) {
                    int posQuoteEnd = str.indexOf("[/quote]", posQuoteBegin);
                    if (posQuoteEnd > 0) {
                        int posQuoteEndOfTag = str.indexOf("]", posQuoteBegin);
                        // The opening tag must close before "[/quote]"; otherwise the text is left
                        // unchanged and no quote is shown.
                        if (posQuoteEndOfTag < posQuoteEnd) {

                            String strMessageText = str.substring(posQuoteEndOfTag + 1, posQuoteEnd);
                            String strQuoteIdAndSender = str.substring(posQuoteBegin + 7, posQuoteEndOfTag);

                            str = str.substring(0, posQuoteBegin) + str.substring(posQuoteEnd + 8);

                            strQuoteIdAndSender = StringUtils.decodeHtml(strQuoteIdAndSender);

                            // Attributes are split on ';' and only msgid=, sender= and date= are
                            // read; other tokens are ignored. A message id is accepted when both
                            // parts are 0 or more, and a sender only when its group part is above
                            // 0.
                            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(strQuoteIdAndSender);
                            while (!tokenizer.atEnd()) {
                                String token = tokenizer.nextToken(";");
                                if (token.length() > 0) {
                                    if (token.startsWith("msgid=")) {
                                        Logger.ElementId elementId = StringUtils.parseElementId(token.replace("msgid=", ""));
                                        if (elementId.groupId >= 0 && elementId.itemId >= 0) {
                                            msgId = elementId;
                                        }
                                    } else if (token.startsWith("sender=")) {
                                        Logger.ElementId elementId = StringUtils.parseElementId(token.replace("sender=", ""));
                                        if (elementId.groupId > 0 && elementId.itemId >= 0) {
                                            sender = ElementFactory.createContact(elementId.itemId, elementId.groupId);
                                        }
                                    } else if (token.startsWith("date=")) {
                                        // An unparsable date becomes -1, and then the quote date
                                        // label is left empty.
                                        date = StringUtils.parseDate(token.replace("date=", ""), -1);
                                    }
                                }
                            }

                            // A files block at the end of the quote is replaced by an italic
                            // label, Файл for one file or Файлы for several. Example:
                            // "see[files_json]{...}[/files_json]" with one file becomes "see", a
                            // line break and the label. 12 and 13 are the lengths of the opening
                            // and closing tags. An unparsable or empty list leaves only the
                            // prefix.
                            if (strMessageText.endsWith("[/files_json]")) {
                                int pos = strMessageText.lastIndexOf("[files_json]");
                                if (pos >= 0) {
                                    String prefix = strMessageText.substring(0, pos);
                                    if (pos > 0) prefix += "\r\n";
                                    String json = strMessageText.substring(pos + 12, strMessageText.length() - 13);
                                    json = json.trim();
                                    JSONObject jo = JsonUtils.parseObject(json);
                                    String something = "";
                                    if (jo != null) {
                                        JSONArray ja_files = JsonUtils.getArray(jo, "files", null);
                                        if (ja_files != null && ja_files.length() > 0) {
                                            something = ja_files.length() == 1 ? "[i]Файл[/i]" : "[i]Файлы[/i]";
                                        }
                                    }
                                    strMessageText = prefix + something;
                                }
                            }

                            // The quote is formatted at half the text format width for both width
                            // arguments. Pending resources go into SS, the same set the body
                            // formatting uses below.
                            CharSequence quoteSeq = StringUtils.formatText(strMessageText,
                                    viewHolder.quoteText.getTextSize(), SS, textFormatWidth / 2, textFormatWidth / 2, null, null, -1, viewHolder.quoteText.getPaint(),true);

                            if (quoteSeq instanceof SpannableStringBuilder) {
                                quoteText = (SpannableStringBuilder) quoteSeq;
                            } else {
                                quoteText = new SpannableStringBuilder(quoteSeq);
                            }
                            // If formatting the quote produced pending resources, the quote cache
                            // on the message is cleared so the next bind parses it again.
                            // Otherwise the quote text, date, sender and id are cached.
                            if (SS.size() > 0) {
                                msg.styledQuote = null;
                                msg.quoteDate = -1;
                                msg.quoteSender = null;
                                msg.quoteId = null;
                            } else {
                                msg.styledQuote = quoteText;
                                msg.quoteDate = date;
                                msg.quoteSender = sender;
                                msg.quoteId = msgId;
                            }
                        }
                    }
                }
            } else {
                // A cached quote is still cut out of str so it is not repeated inside the body.
                int qb = str.indexOf("[quote ");
                int qe = qb >= 0 ? str.indexOf("[/quote]", qb) : -1;
                if (qe > 0 && str.indexOf("]", qb) < qe) {
                    str = str.substring(0, qb) + str.substring(qe + 8);
                }
            }
            ArrayList<MessageItem.Attachment> fileAttachments = null;
            // Every file entry with a name and at least one URL becomes an Attachment. When the
            // files block starts at position 0 the message holds attachments only and its text is
            // emptied; otherwise the text is cut just before the block.
            if (str.endsWith("[/files_json]")) {
                int pos = str.lastIndexOf("[files_json]");
                if (pos>=0) {
                    String str_json_files = str.substring(pos + 12, str.length() - 13).trim();
                    JSONObject jsonObject = JsonUtils.parseObject(str_json_files);
                    if (jsonObject != null) {
                        JSONArray ja_all_files = JsonUtils.getArray(jsonObject, "files", null);
                        if (ja_all_files != null) {
                            try {
                                for (int i = 0; i < ja_all_files.length(); i++) {
                                    JSONObject jo_file = ja_all_files.getJSONObject(i);
                                    if (jo_file != null) {

                                        String file_ext = JsonUtils.getString(jo_file, "file_ext", "");
                                        int file_size = JsonUtils.getInt(jo_file, "file_size", 0);
                                        String file_url = JsonUtils.getString(jo_file, "file_url", "");
                                        String file_info_url = JsonUtils.getString(jo_file, "file_info_url", "");
                                        String file_name = JsonUtils.getString(jo_file, "file_name", "");
                                        String file_delete = JsonUtils.getString(jo_file, "file_delete", "");

                                        if (file_url.length() > 0 || file_info_url.length() > 0) {
                                            if (file_name.length() > 0) {
                                                MessageItem.Attachment fa = new MessageItem.Attachment();
                                                fa.fileName = file_name;
                                                fa.fileUrl = file_url;
                                                fa.fileInfoUrl = file_info_url;
                                                fa.fileSize = file_size;
                                                fa.fileExt = file_ext;
                                                fa.fileDelete = file_delete;

                                                if (fileAttachments == null)
                                                    fileAttachments = new ArrayList<MessageItem.Attachment>();
                                                fileAttachments.add(fa);

                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // разбор списка файлов прекращается на первой ошибке
                            }
                        }
                    }
                    if (pos==0) {
                        msg.attachmentsOnly=true;
                        str="";
                    } else if (pos>0) {
                        msg.attachmentsOnly=false;
                        // Keeps only the text before the files block.
                        str = String.format("%s",str.substring(0,pos));
                    }
                }
            }

            String dateText = MessageTextBuilder.build(null,msg.groupId,msg.messageId);

            // The body is formatted like the quote. imgSet collects inline image URLs, and SS now
            // also collects the body's pending resources.
            CharSequence seq =
                    StringUtils.formatText(
                            str,
                            viewHolder.text.getTextSize(),
                            SS,
                            textFormatWidth / 2, textFormatWidth / 2,
                            imgSet,
                            dateText, -1,
                            viewHolder.text.getPaint(),
                            true);
            text = (seq instanceof SpannableStringBuilder) ?
                    (SpannableStringBuilder)seq :
                    new SpannableStringBuilder(seq);
            // imageUrls and attachments are replaced only when the new parse found some. A parse
            // that finds none leaves any earlier lists on the message in place.
            msg.hasImages = imgSet.size()>0;
            if (imgSet.size()>0) {
                msg.imageUrls = new ArrayList<String>();
                msg.imageUrls.addAll(imgSet);
            }
            if (fileAttachments != null && fileAttachments.size()>0) {
                msg.attachments = new ArrayList<MessageItem.Attachment>();
                msg.attachments.addAll(fileAttachments);
            }
            // The cached styledText is kept only when no pending resources were reported. The
            // resources are also added to pendingResources, and linkCount records how many there
            // were.
            storeImageUrls(msg, imgSet);
            msg.linkCount = SS.size();
            if (SS.size()>0) {
                msg.styledText = null;
            } else {
                msg.styledText = text;
            }
            pendingResources.addAll(SS);
        }

        // The quote counts only when its text is non-empty. The tag is built from the quoted
        // message id and date, and is null when no id was parsed.
        boolean hasQuote = quoteText != null && quoteText.length() > 0;
        Common.MessageTag quoteTag = msgId != null ? new Common.MessageTag(msgId.groupId, msgId.itemId, date) : null;

        if (viewHolder.quoteView != null) {
            // Quote texts are drawn at 0.9 times the primary and secondary sizes, in the shared
            // quote colour.
            if (hasQuote) {
                float quoteTextSize = AppSettings.getPrimaryTextSize()*0.9f;
                float quoteDateTextSize = AppSettings.getSecondaryTextSize()*0.9f;

                int textColor = ForumMessage.quoteTextColor;

                if (viewHolder.quoteText != null) {
                    ViewUtils.applyTextStyle(viewHolder.quoteText,null);
                    ViewUtils.setTextSizeScaled(viewHolder.quoteText, quoteTextSize);
                    viewHolder.quoteText.setLinkTextColor(ViewUtils.LINK_COLOR);
                    viewHolder.quoteText.setTextColor(textColor);
                    viewHolder.quoteText.setText(quoteText);
                }

                // With a known sender, the author name is bold and opens the user listener with
                // the quote tag. Without a sender, the name, tag and click handler are cleared so
                // a reused row shows nothing stale.
                if (viewHolder.quoteAuthorText != null && sender != null){
                    ViewUtils.applyTextStyle(viewHolder.quoteAuthorText, null);
                    viewHolder.quoteAuthorText.setTypeface(viewHolder.quoteAuthorText.getTypeface(), Typeface.BOLD);
                    ViewUtils.setTextSizeScaled(viewHolder.quoteAuthorText, quoteTextSize);
                    Elements.logContact(sender);
                    viewHolder.quoteAuthorText.setText(sender.getDisplayName());
                    viewHolder.quoteAuthorText.setTextColor(textColor);
                    if (userClickListener != null) {
                        if (viewHolder.quoteTopLine != null) {
                            viewHolder.quoteTopLine.setTag(quoteTag);
                            viewHolder.quoteTopLine.setOnClickListener(userClickListener);
                        }
                        viewHolder.quoteAuthorText.setTag(quoteTag);
                        viewHolder.quoteAuthorText.setOnClickListener(userClickListener);
                    } else {
                        if (viewHolder.quoteTopLine != null) {
                            viewHolder.quoteTopLine.setTag(null);
                            viewHolder.quoteTopLine.setOnClickListener(null);
                        }
                        viewHolder.quoteAuthorText.setTag(null);
                        viewHolder.quoteAuthorText.setOnClickListener(null);
                    }
                } else if (viewHolder.quoteAuthorText != null) {
                    viewHolder.quoteAuthorText.setText("");
                    viewHolder.quoteAuthorText.setTag(null);
                    viewHolder.quoteAuthorText.setOnClickListener(null);
                    if (viewHolder.quoteTopLine != null) {
                        viewHolder.quoteTopLine.setTag(null);
                        viewHolder.quoteTopLine.setOnClickListener(null);
                    }
                }

                // The date appears only when positive, formatted in the message's time zone, and
                // is clickable only when a sender is known. A date parsed as -1 leaves the label
                // empty.
                if (viewHolder.quoteDateText != null && date > 0) {
                    ViewUtils.applyTextStyle(viewHolder.quoteDateText, null);
                    ViewUtils.setTextSizeScaled(viewHolder.quoteDateText, quoteDateTextSize);
                    viewHolder.quoteDateText.setTextColor(textColor);
                    String text1 = StringUtils.formatTime(msg.timeZone,date);
                    viewHolder.quoteDateText.setText(text1);
                    viewHolder.quoteDateText.setTag(sender != null ? quoteTag : null);
                    viewHolder.quoteDateText.setOnClickListener(sender != null ? userClickListener : null);
                } else if (viewHolder.quoteDateText != null) {
                    viewHolder.quoteDateText.setText("");
                    viewHolder.quoteDateText.setTag(null);
                    viewHolder.quoteDateText.setOnClickListener(null);
                }
            }

            // Tags and listeners are set in both branches, so a row reused from a quoted message
            // cannot keep an old quote tag.
            if (hasQuote) {
                viewHolder.quoteView.setTag(quoteTag);
                if (viewHolder.quoteText != null) viewHolder.quoteText.setTag(quoteTag);
            } else {
                if (viewHolder.quoteText != null) viewHolder.quoteText.setTag(null);
                viewHolder.quoteView.setTag(null);
            }

            viewHolder.quoteView.setOnClickListener(hasQuote ? userClickListener : null);
            if (viewHolder.quoteText != null) viewHolder.quoteText.setOnClickListener(hasQuote ? userClickListener : null);

            viewHolder.quoteView.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
        }

        viewHolder.text.setText(text);
        ViewUtils.fixLayout(viewHolder.text);

        // Postfix is two spaces and the short date, plus a trailing space that leaves room for the
        // status icon when there is one. The size span uses SPAN_EXCLUSIVE_INCLUSIVE, so text
        // added at its end keeps the smaller size.
        String postfixText = "  " + msg.getDateText(false);
        boolean useStatusIcon = hasStatusIcon(msg);
        if (useStatusIcon) postfixText += " ";

        SpannableStringBuilder postfix = new SpannableStringBuilder(postfixText);
        int postfixTextSize=(int)ViewUtils.spToPx(AppSettings.getSecondaryTextSize(),activity);
        postfix.setSpan(new AbsoluteSizeSpan(postfixTextSize),0,postfixText.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        Drawable statusIcon = null;
        Drawable sendingIcon = null;
        boolean sending = false;
        // The status icon is named by the message. The sending icon is used when the message is
        // not delivered and either sending, or has pendingId below 0 and is not blocked; sending
        // is then forced to true. Example: undelivered, not sending, pendingId -1, not blocked
        // gives the sending icon. With pendingId 5, only the status icon is shown.
        if (useStatusIcon) {
            if (statusIconWidth < 0) {
                statusIconWidth = (int)ResourceUtils.getScaledSize( 0.2f,true);
            }
            if (statusIconHeight < 0) {
                statusIconHeight = (int)ResourceUtils.getScaledSize( 0.2f,false);
            }
            statusIcon = ResourceUtils.getDrawable(msg.getStatusIconName());
            if (statusIcon!=null){
                // Each row gets its own mutated copy, so setting its bounds does not resize the
                // same icon in other rows.
                statusIcon = statusIcon.
                        getConstantState().newDrawable().mutate();
                statusIcon.setBounds(0,0,statusIconWidth,statusIconHeight);
            }
            if (!msg.isDelivered()) {
                sending = msg.isSending();
                if (sending || (msg.pendingId < 0 && !msg.isBlocked())) {
                    sendingIcon =
                            ResourceUtils.getDrawable("@drawable;vmg_status_message_sending");
                    if (sendingIcon != null) {
                        sendingIcon =
                                sendingIcon.getConstantState().newDrawable().mutate();
                        sendingIcon.setBounds(0,0,statusIconWidth,statusIconHeight);
                    }
                    sending = true;
                }
            }
        }

        // measuredLines below 0 means not counted yet. The count is cached on the message, and the
        // last-line width is measured only for a single line of text with no pictures or files,
        // otherwise it is set to -1.
        boolean collapsed = msg.collapsed;
        int numLines = msg.measuredLines;

        boolean hasPicture = msg.imageUrls != null && msg.imageUrls.size() >0;
        boolean hasFiles = msg.attachmentsOnly || (msg.attachments != null && msg.attachments.size()>0);

        boolean limitLines = false;
        if (!collapsed) {

            if (numLines<0) {
                numLines = ViewUtils.countLines(text,viewHolder.text.getPaint(),linesContentWidth);
                msg.measuredLines = numLines;
                if (numLines == 1) {
                    if (!hasPicture && !hasFiles) {
                        msg.lastLineOffset = ViewUtils.measureLastLine(text, viewHolder.text.getPaint());
                    } else {
                        msg.lastLineOffset = -1;
                    }
                }
            }
            // определяем, надо ли сворачивать сообщение
            if (numLines>=15) {
                msg.expandable = true; // от 15 строк показываем кнопку
                limitLines=true;
            }
        }

        // A single line with room to spare gets 5 dp more right padding. Example: lastLineOffset
        // 500 with interSpace 10 fits within 886, so rightPadding grows from 14 to 24.
        if (numLines == 1 && msg.lastLineOffset>0) {
            int interSpace  =ViewUtils.dpToPx(5, activity);
            if (msg.lastLineOffset+interSpace <= linesContentWidth) {
                rightPadding += interSpace;
            }
        }

        if (viewHolder.contentLayout != null) {
            viewHolder.contentLayout.setPadding(0,0,rightPadding,0);
        }

        // When msg.collapsed is true the line count step above is skipped, so limitLines stays
        // false and the full text shows. moreDismissed also lifts the limit. Example: 20 lines,
        // collapsed false, not dismissed gives at most 10 visible lines.
        if (msg.moreDismissed) limitLines=false;
        if (limitLines) {
            // свернуть сообщение
            viewHolder.text.setMinLines(1);

            viewHolder.text.setMaxLines(10);

        } else {
            viewHolder.text.setMinLines(0);
            viewHolder.text.setMaxLines(Integer.MAX_VALUE);
        }
        int moreImgHeight = 0;

        // The arrow row is pulled up over the text by a negative top margin equal to the measured
        // arrow height. Example: cachedLineHeight 40 and moreOffset 4 give a margin of -40 and
        // moreImgHeight 44, which the text view gets as space to keep free.
        if (viewHolder.moreLayout != null) {
            viewHolder.moreLayout.setVisibility(msg.expandable  ? View.VISIBLE : View.GONE);
            if (viewHolder.moreImg!=null && msg.expandable) {
                int moreOffset = ViewUtils.dpToPx(2,activity);
                int desiredMargin;
                if (cachedLineHeight<0) {
                    viewHolder.moreImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    cachedLineHeight=viewHolder.moreImg.getMeasuredHeight();
                }
                desiredMargin = -cachedLineHeight;
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                imgParams.setMargins(0, desiredMargin, 0, 0);
                viewHolder.moreLayout.setLayoutParams(imgParams);
                viewHolder.moreLayout.setPadding(
                        viewHolder.moreLayout.getPaddingLeft(),
                        moreOffset,
                        viewHolder.moreLayout.getPaddingRight(),
                        viewHolder.moreLayout.getPaddingBottom()
                );

                moreImgHeight = cachedLineHeight+moreOffset;
                // Rotation 0 marks the limited state and 180 the fully shown state.
                if (limitLines) {
                    viewHolder.moreImg.setRotation(0.f);
                } else {
                    viewHolder.moreImg.setRotation(180.f);
                }
            }
            final ImageView finalMoreImg = viewHolder.moreImg;
            final TextViewWithPostfix finalText = viewHolder.text;
            final MessageItem finalMsg = msg;

            viewHolder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // переключаем свёрнутое и развёрнутое состояние
                    if (v==null || !finalMsg.expandable) return;
                    boolean collapsedValue = finalMsg.collapsed;
                    if (finalText!=null) {
                        // The line limit is chosen from the value before the toggle, and the arrow
                        // from the value after. The message state is then posted with
                        // conversationId to MainThreadRunner.
                        if (collapsedValue) {
                            finalText.setMinLines(1);
                            finalText.setMaxLines(10);
                        } else {
                            finalText.setMinLines(0);
                            finalText.setMaxLines(Integer.MAX_VALUE);
                        }
                    }
                    collapsedValue = !collapsedValue;
                    finalMsg.collapsed = collapsedValue;
                    finalMsg.moreDismissed = false;
                    if (finalMoreImg!=null) {
                        if (collapsedValue) {
                            finalMoreImg.setRotation(180.f);
                        } else {
                            finalMoreImg.setRotation(0.f);
                        }
                    }
                    MainThreadRunner.post( 142, 2, conversationId, finalMsg );
                }
            });
        }
        // The time and status go inside the text as a postfix only for messages without files;
        // rows with files use the separate time bar below the attachments.
        boolean usePostfix = !hasFiles;
        viewHolder.text.setSelected(false);
        viewHolder.text.setVisibility(msg.attachmentsOnly ? View.GONE : View.VISIBLE);

        // using postfix
        viewHolder.text.resetPostfix();
        viewHolder.text.setMaxAvailableWidth(linesContentWidth);
        viewHolder.text.setCorrespondingMsgItem(msg);
        viewHolder.text.setMoreBtnSize(moreImgHeight);

        if (usePostfix) {
            viewHolder.text.setPostfixTextSize(postfixTextSize);
            viewHolder.text.setPostfixTextColor("#ACB5DD");
            viewHolder.text.setPostfixText(postfix);
            viewHolder.text.setPostfixIcons(
                    statusIcon, statusIconWidth, statusIconHeight,
                    sendingIcon, sending);
        } else {
            viewHolder.text.hidePostfix();
        }
        viewHolder.text.showPostfix();

        Layout l = viewHolder.text.getLayout();
        if (l!=null) {
            Logger.warn("FIRSTLINE", "lay not null");
        }

        viewHolder.text.setLinksClickable(true);

        // Any link selection left from an earlier bind, possibly in another row, is collapsed
        // before this row gets its own touch handler.
        clearSelection();

        final View.OnLongClickListener linkLongClick = lcl;

        viewHolder.text.setMovementMethod(
                TouchLinkMovement.create(activity,
                        new TouchLinkMovement.OnLinkTouchListener() {
                            @Override
                            public void onLinkTouch(TouchLinkMovement.LinkTouchEvent ev, boolean long_click) {
                                if (ev != null) {
                                    // The raw screen position is kept as l and t and used as the
                                    // anchor when a link is opened or its popup shown.
                                    float x = ev.screenX;
                                    float y = ev.screenY;

                                    Rect rc = new Rect();
                                    ev.widget.getGlobalVisibleRect(rc);

                                    int l = (int)x;
                                    int t = (int)y;

                                    float x1 = ev.x;
                                    int y1 = (int) ev.y;

                                    // The touch is turned into a text offset: padding is removed,
                                    // scroll is added, and the layout then gives the line and the
                                    // character offset at that point.
                                    int touchX = (int) x1 - ev.widget.getTotalPaddingLeft();
                                    int touchY = y1 - ev.widget.getTotalPaddingTop();
                                    float touchXf = x1 - ev.widget.getTotalPaddingLeft() * 1.0f;

                                    touchX += ev.widget.getScrollX();
                                    touchY += ev.widget.getScrollY();
                                    touchXf += ev.widget.getScrollX() * 1.0f;

                                    Layout layout = ev.widget.getLayout();
                                    int horiz_line = layout.getLineForVertical(touchY);
                                    int off = layout.getOffsetForHorizontal(horiz_line, touchXf);

                                    URLSpan[] spans = ev.buffer.getSpans(off, off, URLSpan.class);


                                    // With a single span at the offset, that span is taken without
                                    // a position check. With several, a span matches only when the
                                    // touch x lies between its start and end x. When the end x is
                                    // 0 or less, or left of the start because the link wraps, only
                                    // x at or right of the start is required. Example: spans at
                                    // 100–200 and 300–400 with a touch at 350 match the second
                                    // one.
                                    if (spans.length != 0) {
                                        // при нескольких ссылках проверяем, попал ли клик в саму ссылку
                                        boolean top_level = spans.length > 1;

                                        URLSpan link_span = null;

                                        for (int idx = 0; idx < spans.length; idx++) {
                                            URLSpan span = spans[idx];
                                            int sp_1 = ev.buffer.getSpanStart(span);
                                            if (sp_1 > off) continue;
                                            int sp_2 = ev.buffer.getSpanEnd(span);
                                            if (sp_2 < off) continue;

                                            boolean is_span = true;

                                            if (top_level) {
                                                double pos_left = layout.getPrimaryHorizontal(sp_1);
                                                double pos_right = layout.getPrimaryHorizontal(sp_2);

                                                if (pos_right <= 0.0 || pos_right < pos_left) {
                                                    if (touchX < pos_left) {
                                                        is_span = false;
                                                    }
                                                } else {
                                                    if (touchX < pos_left || touchX >= pos_right) {
                                                        is_span = false;
                                                    }
                                                }
                                            }
                                            if (is_span) {
                                                link_span = span;
                                                break;
                                            }
                                        }

                                        String url = null;
                                        if (link_span != null) {
                                            url = link_span.getURL();
                                            // URLs that start with "TalvovanAppUrlPrefix" and local
                                            // URLs are opened as they are. Any other URL is passed
                                            // through AppDataManager.resolveUrl first.
                                            if (url != null && !url.startsWith("TalvovanAppUrlPrefix") && !UrlUtils.isLocal(url)) {
                                                url = AppDataManager.resolveUrl(url);
                                            }
                                        }

                                        // Any earlier link selection is cleared before acting on
                                        // this touch.
                                        if (selection != null && selection.text != null) {
                                            Selection.setSelection(selection.text, 0, 0);
                                            selection.text = null;
                                        }
                                        // A short press opens the resolved URL. A long press
                                        // selects the last span found at the offset, remembers the
                                        // buffer in the shared slot, and opens the popup for url,
                                        // which stays null when no span passed the position check.
                                        if (!long_click) {
                                            LinkOpener.open(url, activity, ev.widget, l, t,false);
                                        } else {
                                            int sp_1 = ev.buffer.getSpanStart(spans[spans.length - 1]);
                                            int sp_2 = ev.buffer.getSpanEnd(spans[spans.length - 1]);
                                            Selection.setSelection(ev.buffer, sp_1, sp_2);
                                            selection.text = ev.buffer;
                                            LinkOpener.openPopup(url, activity, ev.widget, l, t);

                                        }
                                    } else {
                                        // A touch away from links clears any link selection. A
                                        // long press there goes to the row's long-click wrapper,
                                        // which ignores its view argument and uses the menu image.
                                        if (selection != null && selection.text != null) {
                                            Selection.setSelection(selection.text, 0, 0);
                                            selection.text = null;
                                        }

                                        if (long_click && linkLongClick != null) {
                                            linkLongClick.onLongClick(null);
                                        }
                                    }
                                }
                            }
                        }));
        viewHolder.text.setFocusable(true);
        viewHolder.text.setLinkTextColor(ViewUtils.LINK_COLOR);

        // The date header text is set only for messages that show it, and the header's visibility
        // follows showDate in both cases.
        if (msg.showDate) {
            ViewUtils.applyTextStyle(viewHolder.dateText,activity);
            ViewUtils.setTextSizeScaled(viewHolder.dateText, AppSettings.getPrimaryTextSize());
            viewHolder.dateText.setText(msg.getDateText(true));
            ViewUtils.applyLinkStyle(viewHolder.dateText,activity);
            viewHolder.dateText.setVisibility(View.VISIBLE);
        }

        viewHolder.dateLayout.setVisibility(msg.showDate ? View.VISIBLE : View.GONE);


        // Undelivered urgent, important or system messages get a light tinted background; every
        // other row is set back to transparent, because holders are reused.
        if (!msg.isDelivered() && (msg.isUrgent() || msg.isImportant() || msg.isSystem())) {
            viewHolder.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        } else {
            viewHolder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        if (viewHolder.infoBgLayout!=null) {
            viewHolder.infoBgLayout.setBackgroundColor( Color.TRANSPARENT);
        }

        int forwardLayWidth = 0;
        // The forward header appears only for forwarded messages. The avatar opens the author's
        // profile, and the header's measured width, capped at the stored line width by
        // fitLayoutWidth, becomes the starting content width.
        if (viewHolder.forwardLayout!=null && viewHolder.forwardAvatarImg !=null && viewHolder.forwardAuthorText !=null && viewHolder.forwardDateText !=null) {
            boolean pasF = msg.isForwarded();

            viewHolder.forwardLayout.setVisibility(pasF ? View.VISIBLE:View.GONE);

            if (pasF) {

                Elements.logContact(msg.author);

                Drawable drawable2 = ContactItem.getIconDrawable(msg.author);
                viewHolder.forwardAvatarImg.setImageDrawable(drawable2);
                viewHolder.forwardAvatarImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.openProfile(activity, msg.author);
                    }
                });

                ViewUtils.applyTextStyle(viewHolder.forwardAuthorText, activity);
                ViewUtils.setTextSizeScaled(viewHolder.forwardAuthorText, AppSettings.getHeaderTextSize());
                viewHolder.forwardAuthorText.setText(msg.author.getDisplayName());

                ViewUtils.applyTextStyle(viewHolder.forwardDateText,activity);
                ViewUtils.setTextSizeScaled(viewHolder.forwardDateText,AppSettings.getSecondaryTextSize());
                viewHolder.forwardDateText.setText(
                        StringUtils.formatTimestamp(msg.originalSendDate,false,false));

                viewHolder.forwardLayout.measure(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                forwardLayWidth = viewHolder.forwardLayout.getMeasuredWidth();
                forwardLayWidth = fitLayoutWidth(viewHolder.forwardLayout,msg.lineWidth,forwardLayWidth);
            }
        }

        // The panel is emptied before the current files are added, so only this message's
        // attachments remain.
        hideAttachments(viewHolder.attachmentsRelativeLayout, viewHolder.attachmentsPanel);

        int attachmentsWidth = -1;
        int lastFileWidth = 0;

        // file attachments layout
        if (msg.attachments != null && msg.attachments.size()>0) {
            // attachmentsWidth tracks the widest file row and lastFileWidth the last one added.
            // Example: rows of 300, 450 and 200 px give 450 and 200. A long press on a file row
            // clicks the menu image.
            boolean isFirst = true;
            for (int i_file = 0; i_file < msg.attachments.size(); i_file++) {
                MessageItem.Attachment file = msg.attachments.get(i_file);
                if (file == null) continue;
                final ImageView finalMenuImg = menuView;
                final View iv = createFileAttachmentView(
                        activity, file, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (finalMenuImg!=null) {
                            finalMenuImg.performClick();
                            return true;
                        }
                        return false;
                    }
                }, !isFirst);
                if (iv != null) {
                    iv.measure(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lastFileWidth = iv.getMeasuredWidth();
                    if (lastFileWidth > attachmentsWidth) attachmentsWidth = lastFileWidth;
                    viewHolder.attachmentsPanel.addView(iv);
                    isFirst=false;
                }
            }

            // Content width becomes the wider of the forward header and the widest file row. The
            // panel is shown and fitted only when at least one row was added.
            if (attachmentsWidth>forwardLayWidth) forwardLayWidth = attachmentsWidth;

            if (!isFirst) {
                viewHolder.attachmentsPanel.setVisibility(View.VISIBLE);
                fitAttachmentsWidth(viewHolder.attachmentsRelativeLayout,viewHolder.attachmentsPanel,linesContentWidth,forwardLayWidth);
            }
        }

        // set msg width
        msg.contentWidth = forwardLayWidth;

        // The separate time bar is used only for rows with files. Its status image is hidden when
        // there is no icon to show. It shows the spinning sending icon while sending, and
        // otherwise the static status icon with its rotation reset.
        viewHolder.timeStatusLayout.setVisibility(usePostfix ? View.GONE : View.VISIBLE);
        if (!usePostfix) {
            viewHolder.timeText.setTypeface(viewHolder.text.getTypeface());
            viewHolder.timeText.setText(postfix);
            viewHolder.timeText.setTextColor(Color.parseColor("#ACB5DD"));

            if (statusIcon==null && (sendingIcon==null || !sending)) {
                viewHolder.statusImg.setVisibility(View.GONE);
            } else {
                ResourceUtils.setSize(viewHolder.statusImg,statusIconWidth,statusIconHeight);
                if (sending) {
                    viewHolder.statusImg.setImageDrawable(sendingIcon);
                    ViewAnimators.updateTarget(555, viewHolder.statusImg, true, "msg.getstatus", activity);
                } else {
                    ViewAnimators.updateTarget(555, viewHolder.statusImg, false, "msg.getstatus", activity);
                    viewHolder.statusImg.setPivotX(0.0f);
                    viewHolder.statusImg.setPivotY(0.0f);
                    viewHolder.statusImg.setRotation(0.0f);
                    viewHolder.statusImg.setImageDrawable(statusIcon);
                }
                viewHolder.statusImg.setVisibility(View.VISIBLE);
            }
            // The bar is measured without constraints to learn its natural width and height.
            int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);

            viewHolder.timeStatusLayout.measure(w,h);
            int iconbarWidth = viewHolder.timeStatusLayout.getMeasuredWidth();
            int iconbarHeight = viewHolder.timeStatusLayout.getMeasuredHeight();
            int topMargin;

            // A top margin of -iconbarHeight pulls the bar up onto the last attachment line; 0
            // leaves it below. Example with linesContentWidth 886 and a 200 px bar: attachments
            // 900 wide with a last row of 700 need 900 > 886, so the bar goes below. For layout
            // type 1 with a last row of 300, 500 < 886, so it overlaps and contentWidth rises to
            // 500 if smaller. Otherwise attachments 450 wide with a last row of 200 leave 250 ≥
            // 200, so it overlaps.
            if (attachmentsWidth >= linesContentWidth) {
                if (lastFileWidth + iconbarWidth > linesContentWidth) {
                    topMargin = 0;
                } else {
                    topMargin = -iconbarHeight;
                }
                iconbarWidth  = 0;
            } else if (msg.getLayoutType() == 1) {
                int statsLineWidth = lastFileWidth + iconbarWidth;
                if (statsLineWidth < linesContentWidth) {
                    // время ставим в одну строку с вложениями
                    topMargin = -iconbarHeight;
                    if (statsLineWidth > msg.contentWidth) {
                        msg.contentWidth = statsLineWidth;
                    }
                } else {
                    topMargin = 0;
                    iconbarWidth  = 0;
                }
            } else {
                if (Math.min(linesContentWidth,attachmentsWidth)-lastFileWidth < iconbarWidth) {
                    topMargin = 0;
                } else {
                    topMargin = -iconbarHeight;
                }
                iconbarWidth  = 0;
            }
            // Only the layout-type-1 overlap case leaves iconbarWidth positive, and then the panel
            // is refitted to the raised content width.
            if (iconbarWidth>0) {
                fitAttachmentsWidth(viewHolder.attachmentsRelativeLayout, viewHolder.attachmentsPanel,
                        linesContentWidth, msg.contentWidth );
            }
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)viewHolder.timeStatusLayout.getLayoutParams();
            if (p!=null) {
                p.setMargins(0,topMargin,0,0);
                viewHolder.timeStatusLayout.setLayoutParams(p);
            }
        }

        // Layout params changed after any earlier layout pass, so the row is asked to lay out
        // again. Highlights are cleared as the final step of every bind.
        viewHolder.totalLayout.requestLayout();
        clearHighlights();

        return view;
    }
}
