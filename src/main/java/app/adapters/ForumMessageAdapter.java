/*
 * Binds a list of ForumMessage items to rows inflated from one layout, and recycles each row
 * through a MessageViewHolder kept as the view's tag. For every row, getView sets the avatar or
 * repost badge, the date header and the nine-patch bubble background. It works out the width left
 * for content (aw) and the row's minimum height (ah), then passes the holder, that width and the
 * click listeners to ForumMessage.bindViews. Search state is shared by all rows: imageFilter
 * decides which bubbles get the search background, and text left on a row's tag is added to
 * searchWords. Listeners created on first use store image URLs per message in imageTexts, which
 * getImageText reads back, and a one-shot pending listener runs after the next
 * notifyDataSetChanged.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import contacts.ContactItem;
import logging.Logger;
import app.torvenor.AppSettings;
import app.messages.BaseFragment;
import util.StringUtils;
import app.animation.BackgroundUtils;
import app.animation.LinkOpener;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000005791.utils.FlowLayout;
import ru.talvovan.app_288000005791.utils.TextViewWithPostfix;

/**
 * Adapter whose rows all come from one layout. It keeps the message list it is given by reference,
 * so getCount and getItem always read that same list.
 */
public class ForumMessageAdapter extends BaseAppAdapter
{
    /**
     * Receives the image URLs found for one message, identified by group and item id. The
     * adapter's own implementation turns them into a tagged string in imageTexts.
     */
    public interface ImageUrlListener{
        void onImageUrls(int groupId, int itemId, ArrayList<String> urls);
    }

    /**
     * Told whether a message whose expanded state just changed is important. updateItem calls it
     * only when setExpanded returns true.
     */
    public interface StateListener{
        void onStateChanged(boolean live);
    }

    /**
     * Opens a URL. The adapter's default implementation passes it to LinkOpener.open together with
     * the activity.
     */
    public interface LinkListener {
        void openLink(String originalUrl);
    }

    private final BaseActivity activity;
    /**
     * Horizontal space reserved beside the bubble. It is computed once, when the class loads, as
     * 25dp in pixels minus the bubble's left and right insets, and getView subtracts it from the
     * list width before any other deduction.
     */
    private static int avatarSpace = ViewUtils.dpToPx(25.0F, null) - ForumMessage.LEFT_INSET - ForumMessage.RIGHT_INSET;
	private ArrayList<ForumMessage> items;
    private StateListener scrollListener;
	private LayoutInflater inflater;
    private int lastPosition = -1;
    public ListView listView = null;
    /**
     * Counts logIncrement calls since the last logReset; isLogged reports whether it is above
     * zero.
     */
    private int logCounter;
    /**
     * Set of message ids that get the search-hit bubble; isHighlighted checks membership by group
     * id and item id.
     */
    private Logger.ElementId.ImageGroup imageFilter;
    /**
     * Images known for each message id. hasImages treats a null or empty map, or a missing or
     * empty entry, as no images.
     */
    private HashMap<Logger.ElementId, Logger.ElementId.ImageGroup > imageMap;
    private View.OnClickListener onUserClick;
    private View.OnClickListener onReplyClick;
    private View.OnClickListener onImageClick;
    private View.OnClickListener onMenuClick;
    private View.OnClickListener onRepostClick;
    private View.OnClickListener onAvatarClick;
    private View.OnClickListener onLinkClick;
    private View.OnLongClickListener onMediaLongClick;
    private View.OnClickListener onQuoteClick;
    private View.OnLongClickListener onQuoteLongClick;
    /**
     * Passed unchanged to every bindViews call.
     */
    private MovementMethod linkMovement;
    /**
     * Twice 5dp in pixels. It is added to the summed avatar and icon heights when getView sets
     * each row's minimum height.
     */
    public static int verticalPadding = ViewUtils.dpToPx(5.0F, null) * 2;
    /**
     * Total horizontal padding of each bubble nine-patch, keyed by drawable resource id. Being
     * static, it is filled once per resource and shared by every adapter instance while the class
     * stays loaded.
     */
    public static HashMap<Integer, Integer> iconWidthCache = new HashMap<>();
    /**
     * Half of each nine-patch's left padding, keyed the same way. getView applies it as a negative
     * left margin on the bubble.
     */
    public static HashMap<Integer, Integer> iconPaddingCache = new HashMap<>();
    /**
     * Every content width given to bindViews is derived from it; while 0 the list's own width is
     * used.
     */
    public int listWidth = 0;
    /**
     * Height of the quote icon, measured on the first row that shows a quote. It is -1 until then
     * and is reused for every later row of this adapter.
     */
    private int measuredIconHeight = -1;
    /**
     * Tagged URL strings per message id, written by the textLinkListener callback and read by
     * getImageText.
     */
    private HashMap<Logger.ElementId, String> imageTexts = new HashMap<>();

    /**
     * Both listeners are created on the first bound row and reused for all later rows.
     */
    private LinkListener imageUrlListener = null;
    private ImageUrlListener textLinkListener = null;
    private BaseFragment textFormatter;
    /**
     * One-shot callback, run and cleared by the next notifyDataSetChanged.
     */
    private View.OnClickListener pendingClickListener = null;

    /**
     * Bumps the counter and logs it with the text; a null text is logged as "(null)".
     */
    public void logIncrement(String txt){
        logCounter++;
        Logger.debug("fadapter",
                String.format("bu->%d > %s",
                        logCounter, StringUtils.nullToDefault(txt, "(null)")));
    }

    /**
     * Sets the counter back to zero, so isLogged turns false, and logs the reset.
     */
    public void logReset(String txt){
        logCounter = 0;
        Logger.debug("fadapter",
                String.format("du->%d > %s",
                        logCounter, StringUtils.nullToDefault(txt, "(null)")));
    }

    /**
     * Returns the tagged URL string stored for a message id, or null when the key is null or
     * nothing is stored for it.
     */
    public String getImageText(Logger.ElementId key){
        if(key == null)return null;
        return imageTexts.get(key);
    }

    /**
     * Words gathered from bound rows through addWords. The same set is passed to every bindViews
     * call.
     */
    public HashSet<String> searchWords = new HashSet<>();

    /**
     * Splits the text with StringUtils.Tokenizer and adds each token to the set as returned, so
     * repeated words collapse into one entry. A null set, a null text, or a text that is blank
     * after trimming adds nothing.
     */
    public static void addWords(HashSet<String> words, String text){
        if(words == null || text == null || text.trim().length() <= 0)return;
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(text);
        String str;
        // The loop ends at the first token that is blank once trimmed, so no token after it is
        // added.
        for(;;){
            str = tokenizer.nextToken();
            if(str.trim().length() <= 0)break;
            words.add(str);
        }
    }

    /**
     * Returns each word followed by CR LF, in the set's iteration order, which a HashSet does not
     * fix. For example, {"cat"} gives "cat\r\n", and a null or empty set gives an empty string.
     */
    public static String joinWords(HashSet<String> words){
        StringBuilder sb = new StringBuilder();
        if(words == null || words.size() <= 0)return sb.toString();
        for(String s : words){
            sb.append(String.format("%s\r\n", s));
        }
        return sb.toString();
    }

    /**
     * Does nothing when no StateListener was given.
     */
    private void notifyListener(boolean live){
        if(scrollListener != null)scrollListener.onStateChanged(live);
    }

    /**
     * Only stores the listeners, filters and formatter and obtains the inflater; no views are
     * created here. The message list is kept by reference, not copied.
     */
    public ForumMessageAdapter(BaseActivity act, ArrayList<ForumMessage> values,
                               View.OnClickListener replyClickListener,
                               View.OnClickListener userClickListener,
                               View.OnClickListener imageClickListener,
                               View.OnClickListener menuClickListener,
                               View.OnClickListener repostClickListener,
                               View.OnClickListener avatarClickListener,
                               View.OnClickListener linkClickListener,
                               View.OnLongClickListener onMediaLongClickListener,
                               Logger.ElementId.ImageGroup imageFilter,
                               HashMap<Logger.ElementId, Logger.ElementId.ImageGroup> imageMap,
                               StateListener listener,
                               final View.OnClickListener quoteClickListener,
                               final View.OnLongClickListener quoteLongClickListener,
                               final MovementMethod linkMovement,
                               final BaseFragment formatter) {
		super(act, R.layout.one_forum_msg_layout);
		activity = act;
        onUserClick = userClickListener;
        onReplyClick = replyClickListener;
        onImageClick = imageClickListener;
        onMenuClick = menuClickListener;
        onRepostClick = repostClickListener;
        onAvatarClick = avatarClickListener;
        onLinkClick = linkClickListener;
        onMediaLongClick = onMediaLongClickListener;
		searchWords.clear();
        items = values;
        this.imageFilter = imageFilter;
        this.imageMap = imageMap;
		scrollListener = listener;
        onQuoteClick = quoteClickListener;
        onQuoteLongClick = quoteLongClickListener;
        this.linkMovement = linkMovement;
        textFormatter = formatter;
        // getView inflates every new row with this inflater.
        inflater = BaseActivity.getInflater(activity);
    }

    /**
     * True when the message's group id and item id are in imageFilter. It returns false for a null
     * message or an empty filter, and getView uses it to choose the search variant of the bubble.
     */
    public boolean isHighlighted(ForumMessage message){
        if(message == null)return false;
        if(imageFilter.size() == 0)return false;
        return imageFilter.contains(message.groupId, message.itemId);
    }

    /**
     * The lookup builds a fresh ElementId, so an entry is found only if ElementId keys match by
     * value rather than by identity.
     */
    private boolean hasImages(int groupId, int itemId){
        if(imageMap == null || imageMap.size() == 0)return false;
        Logger.ElementId.ImageGroup images = imageMap.get(new Logger.ElementId(groupId, itemId));
        if(images == null || images.size() == 0)return false;
        return true;
    }

    /**
     * Tells the list not to assume every row is enabled, so it checks each position instead.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Bounds-checked: a position outside 0..size-1 logs a warning and returns null instead of
	 * throwing.
	 */
	@Override
	public Object getItem(int position) {
        if(position >= 0 && position < items.size())return items.get(position);
        Logger.warn("OFMA", String.format("getItem !!! pos=%d size=%d", position, items.size()));
        return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ForumMessage item = null;
        item = (ForumMessage)getItem(position);
        // With no item, the offered view is returned untouched. The second warning repeats the
        // range check, so the log records why getItem returned null for that position.
        if(item == null){
            if(position < 0 || position >= items.size()) {
                Logger.warn("OFMA", String.format("getItem=null !!! pos=%d size=%d", position, items.size()));
            }
            return convertView;
        }
		MessageViewHolder holder;

		// A new row looks up each child view once and keeps them in a holder on the row's tag; a
		// recycled row just reads that holder back. findViewById yields null for an id the layout
		// lacks, so later steps check each view before using it.
		if(convertView == null) {
            convertView = inflater.inflate(R.layout.one_forum_msg_layout, parent, false);

            ImageView userImage = (ImageView) convertView.findViewById(R.id.oneForumMsgUserImage);
            RelativeLayout repostLayout = (RelativeLayout) convertView.findViewById(R.id.oneForumMsgReposterLayout);
            ImageView reposterImage = (ImageView) convertView.findViewById(R.id.oneForumMsgReposterImage);
            ImageView repostIconImage = (ImageView) convertView.findViewById(R.id.oneForumMsgRepostIconImage);

            LinearLayout dateLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgDateLayout);
            LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgMainLayout);
            LinearLayout actualLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgActualLayout);
            LinearLayout lastLineLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgLastLineLayout);
            ImageView quoteImage = (ImageView) convertView.findViewById(R.id.oneForumMsgQuoteImg);
            TextView dateText = (TextView) convertView.findViewById(R.id.oneForumMsgDate);

            LinearLayout contentTotalView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentTotalView);
            LinearLayout contentTopLine = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentTopLine);
            TextView senderName = (TextView) convertView.findViewById(R.id.oneForumMsgContentSenderName);
            ImageView linkBadgeImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
            ImageView pinnedImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgPinned);
            ImageView favoriteImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgFavorite);
            ImageView menuImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentMenuImg);
            ImageView dummyMenuImage = (ImageView) convertView.findViewById(R.id.oneForumMsgDummyMenu);
            ImageButton menuButton = (ImageButton) convertView.findViewById(R.id.oneForumMsgContentMenuBtn);

            LinearLayout quoteLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteView);
            ImageView quoteLineImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentQuoteLineImg);
            LinearLayout quoteContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteContent);
            LinearLayout quoteContentTopLine = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
            TextView quoteSenderName = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteSenderName);
            TextView quoteTimeText = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
            TextView quoteTextView = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteTextValue);
            FlowLayout quoteAttachmentsLayout = (FlowLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteAttachments);
            FixedLineNumberLayout quoteFilesLayout = (FixedLineNumberLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteFiles);

            LinearLayout standardContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentLayout);
            TextViewWithPostfix standardContentText = (TextViewWithPostfix) convertView.findViewById(R.id.oneForumMsgStandardContentTextView);
            LinearLayout standardClosedMaterialLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
            TextView standardClosedMaterialText = (TextView) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
            TextView standardClosedMaterialLink = (TextView) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
            ImageView standardDummyImage = (ImageView) convertView.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
            LinearLayout standardMoreLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentMoreLay);
            ImageView standardMoreImage = (ImageView) convertView.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
            FlowLayout standardAttachmentsLayout = (FlowLayout) convertView.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
            FixedLineNumberLayout standardFilesLayout = (FixedLineNumberLayout) convertView.findViewById(R.id.oneForumMsgStandardContentFilesLayout);

            LinearLayout specialContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentLayout);
            LinearLayout specialTypeDateLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
            ImageView specialTypeDateIcon = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
            TextView specialTypeText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeText);
            TextView specialDateText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentDateText);
            ImageView specialTitleImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
            TextView specialTitleText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentTitleText);
            TextViewWithPostfix specialContentText = (TextViewWithPostfix) convertView.findViewById(R.id.oneForumMsgSpecialContentTextView);
            LinearLayout specialClosedMaterialLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
            TextView specialClosedMaterialText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
            TextView specialClosedMaterialLink = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
            ImageView specialDummyImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
            RelativeLayout specialMoreLayout = (RelativeLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
            ImageView specialMoreImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);
            LinearLayout specialCommentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
            TextView specialCommentText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentCommentText);

            LinearLayout answerLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentAnswerView);
            ImageView answerLineImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentAnswerLineImg);
            LinearLayout answerContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentAnswerContent);
            TextView answerTextView = (TextView) convertView.findViewById(R.id.oneForumMsgContentAnswerTextValue);

			holder = new MessageViewHolder();
            holder.userImage = userImage;
            holder.repostLayout = repostLayout;
            holder.reposterImage = reposterImage;
            holder.repostIconImage = repostIconImage;

            holder.dateLayout = dateLayout;
            holder.mainLayout = mainLayout;
            holder.actualLayout = actualLayout;
            holder.lastLineLayout = lastLineLayout;
            holder.quoteImage = quoteImage;
            holder.dateText = dateText;

            holder.contentTotalView = contentTotalView;
            holder.contentTopLine = contentTopLine;
            holder.senderName = senderName;
            holder.linkBadgeImage = linkBadgeImage;
            holder.pinnedImage = pinnedImage;
            holder.favoriteImage = favoriteImage;
            holder.menuImage = menuImage;
            holder.dummyMenuImage = dummyMenuImage;
            holder.menuButton = menuButton;

            holder.quoteLayout = quoteLayout;
            holder.quoteLineImage = quoteLineImage;
            holder.quoteContentLayout = quoteContentLayout;
            holder.quoteContentTopLine = quoteContentTopLine;
            holder.quoteSenderName = quoteSenderName;
            holder.quoteTimeText = quoteTimeText;
            holder.quoteTextView = quoteTextView;
            holder.quoteAttachmentsLayout = quoteAttachmentsLayout;
            holder.quoteFilesLayout = quoteFilesLayout;

            holder.standardContentLayout = standardContentLayout;
            holder.standardContentText = standardContentText;
            holder.standardClosedMaterialLayout = standardClosedMaterialLayout;
            holder.standardClosedMaterialText = standardClosedMaterialText;
            holder.standardClosedMaterialLink = standardClosedMaterialLink;
            holder.standardDummyImage = standardDummyImage;
            holder.standardMoreLayout = standardMoreLayout;
            holder.standardMoreImage = standardMoreImage;
            holder.standardAttachmentsLayout = standardAttachmentsLayout;
            holder.standardFilesLayout = standardFilesLayout;

            holder.specialContentLayout = specialContentLayout;
            holder.specialTypeDateLayout = specialTypeDateLayout;
            holder.specialTypeDateIcon = specialTypeDateIcon;
            holder.specialTypeText = specialTypeText;
            holder.specialDateText = specialDateText;
            holder.specialTitleImage = specialTitleImage;
            holder.specialTitleText = specialTitleText;
            holder.specialContentText = specialContentText;
            holder.specialClosedMaterialLayout = specialClosedMaterialLayout;
            holder.specialClosedMaterialText = specialClosedMaterialText;
            holder.specialClosedMaterialLink = specialClosedMaterialLink;
            holder.specialDummyImage = specialDummyImage;
            holder.specialMoreLayout = specialMoreLayout;
            holder.specialMoreImage = specialMoreImage;
            holder.specialCommentLayout = specialCommentLayout;
            holder.specialCommentText = specialCommentText;

            holder.answerLayout = answerLayout;
            holder.answerLineImage = answerLineImage;
            holder.answerContentLayout = answerContentLayout;
            holder.answerTextView = answerTextView;

			convertView.setTag(holder);
		}
		else {
			holder = (MessageViewHolder) convertView.getTag();
		}

        // aw is the width left for message content and ah is the minimum height the side column
        // needs. Each part that takes space adjusts them from here.
        int aw = -1;
        int ah = 0;


        //логика аватара : показать в сообщении
        item.quoteHasImages = hasImages(item.quoteGroupId, item.quoteItemId);
        // Both flags are recomputed from imageMap on every bind, for the message itself and for
        // the message it quotes, before bindViews runs.
        item.hasImages = hasImages(item.groupId, item.itemId);

        // Example: with listWidth 0, a parent 1080 pixels wide and an avatarSpace of 40, aw starts
        // at 1040. A positive listWidth takes precedence over the parent's current width, which is
        // 0 before the parent has been laid out.
        aw = (listWidth > 0 ? listWidth : parent.getWidth()) - avatarSpace;
        ContactItem sender = null;

        ImageView userImage = holder.userImage;
        View senderName = holder.senderName;
        View repostLayout = holder.repostLayout;
        ImageView reposterImage = holder.reposterImage;
        ImageView repostIconImage = holder.repostIconImage;
        // When avatars are off, the else branch hides the avatar and repost views, and neither aw
        // nor ah changes.
        if(ForumMessage.isAvatarsShown()) {
            if(item.isRepost()) {
                //это репост
                sender = item.getReposter();
                Drawable avatar = null;
                // A real avatar is loaded only when contactId is non-negative and the reposter is
                // known, using the message's avatar key and name. Otherwise the contact's default
                // avatar is used, and a null reposter ends up with the "empty_source" drawable.
                if (item.contactId >= 0 && sender != null) {
                    //логика аватара : показать в сообщении
                    String text = item.getAvatarName();
                    ContactItem.AvatarResult result = ContactItem.loadAvatar(item.avatarKey, true, true, null, item.avatarKey, text, new Logger.ElementId(sender.getGroupId(), sender.getItemId()));
                    if (result != null) avatar = result.drawable;
                } else {
                    Logger.logContact(sender);
                    avatar = ContactItem.getDefaultAvatar(sender);
                }
                if (userImage != null) {
                    Drawable empty = ResourceUtils.getDrawableByName("empty_source");
                    userImage.setTag(sender);
                    Drawable av = avatar;
                    if (sender == null) av = empty;
                    //логика аватара : показать в сообщении
                    aw -= ResourceUtils.getIconSize().width;
                    ah += ResourceUtils.getIconSize().height;
                    userImage.setImageDrawable(av);
                    if(onAvatarClick != null){
                        userImage.setOnClickListener(onAvatarClick);
                    }
                }

                //ставим аватар того, кто репостнул
                if(item.isReposted()) {
                    //логика репоста : показать в сообщении
                    //вешаем OnLongClickListener и OnClickListener на репостнутое сообщение
                    if(repostLayout != null && reposterImage != null && repostIconImage != null) {
                        // The three badge views share the media long-click listener and the avatar
                        // click listener. Each listener is attached only when it was given.
                        if (onMediaLongClick != null) {
                            repostLayout.setOnLongClickListener(onMediaLongClick);
                            reposterImage.setOnLongClickListener(onMediaLongClick);
                            repostIconImage.setOnLongClickListener(onMediaLongClick);
                        }
                        if (onAvatarClick != null) {
                            repostLayout.setOnClickListener(onAvatarClick);
                            reposterImage.setOnClickListener(onAvatarClick);
                            repostIconImage.setOnClickListener(onAvatarClick);
                        }

                        // Same avatar rule as above, applied to the message's author. Gender 2
                        // maps to "female", gender 1 to "male", and any other value to an empty
                        // label.
                        ContactItem authorContact = item.author.getContact();
                        avatar = null;
                        if (item.contactId >= 0 && authorContact != null) {
                            //логика аватара : показать в сообщении
                            String text = item.getGenderLabel(item.author.gender == 2 ? "female" : item.author.gender == 1 ? "male" : "");
                            ContactItem.AvatarResult result = ContactItem.loadAvatar(item.author.avatarKey, true, true, null, item.author.avatarKey, text, new Logger.ElementId(authorContact.getGroupId(), authorContact.getItemId()));
                            if (result != null) avatar = result.drawable;
                        } else {
                            Logger.logContact(authorContact);
                            avatar = ContactItem.getDefaultAvatar(authorContact);
                        }
                        Drawable empty = ResourceUtils.getDrawableByName("empty_source");
                        Drawable av = avatar;
                        if (authorContact == null) av = empty;

                        // All three badge views carry the author as their tag, so whichever one
                        // receives the click, the view passed to the listener holds the same
                        // author.
                        repostLayout.setTag(item.author);
                        reposterImage.setTag(item.author);
                        repostIconImage.setTag(item.author);

                        int iconW = ResourceUtils.getIconSize().width;
                        int iconH = ResourceUtils.getIconSize().height;

                        // The reposter image is three quarters of the icon size, truncated; for
                        // example, a 96x96 icon gives 72x72.
                        int w = (int) (iconW * 0.75f);
                        int h = (int) (iconH * 0.75f);
                        ResourceUtils.setSize(reposterImage, w, h);
                        reposterImage.setImageDrawable(av);

                        // The repost icon is half the reposter image, so 72x72 gives 36x36. Its
                        // left margin is (96 - 72 - 18) / 2 = 3 and its top margin is 72 - 36 =
                        // 36. Integer division drops any fractions.
                        int halfW = w / 2;
                        int halfH = h / 2;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.height = halfH;
                        params.width = halfW;

                        params.setMargins((iconW - w - halfW / 2) / 2, h - halfH, 0, 0);
                        repostIconImage.setLayoutParams(params);

                        // The reposter image's height is added to the row's minimum height on top
                        // of the main avatar's.
                        ah += h;
                    }
                }
            }
            else {
                //обычное сообщение
                sender = item.getSender();

                Drawable avatar = null;
                if(item.contactId >= 0 && sender != null) {
                    //логика аватара : показать в сообщении
                    String text = item.getAvatarName();
                    ContactItem.AvatarResult result = ContactItem.loadAvatar(item.avatarKey, true, true, null, item.avatarKey, text, new Logger.ElementId(sender.getGroupId(), sender.getItemId()));
                    if (result != null) avatar = result.drawable;
                } else {
                    Logger.logContact(sender);
                    avatar = ContactItem.getDefaultAvatar(sender);
                }
                if(userImage != null) {
                    Drawable empty = ResourceUtils.getDrawableByName("empty_source");
                    Drawable av = avatar;
                    if (sender == null) av = empty;
                    userImage.setTag(sender);
                    //логика аватара : показать в сообщении
                    aw -= ResourceUtils.getIconSize().width;
                    ah += ResourceUtils.getIconSize().height;
                    userImage.setImageDrawable(av);
                    if(onAvatarClick != null){
                        userImage.setOnClickListener(onAvatarClick);
                    }
                }
            }

            //логика аватара: показать Ф.И. (+ логика репоста)
            if(senderName != null) {
                // The sender's name carries the same contact tag and avatar click listener as the
                // avatar image.
                senderName.setTag(sender);
                senderName.setOnClickListener(onAvatarClick);
            }
            // The badge is shown only for reposted messages, so a recycled row that last showed a
            // repost hides it again.
            if(repostLayout != null){
                //логика аватара: показать Ф.И. (+ логика репоста)
                repostLayout.setVisibility(item.isReposted() ? View.VISIBLE : View.GONE);
            }
        }
        else {
            if(userImage != null){
                userImage.setVisibility(View.GONE);
            }
            if(repostLayout != null && reposterImage != null && repostIconImage != null) {
                repostLayout.setVisibility(View.GONE);
                reposterImage.setVisibility(View.GONE);
                repostIconImage.setVisibility(View.GONE);
            }
        }

        //привязка даты
        View dateLayout = holder.dateLayout;
        TextView dateText = holder.dateText;
        // The date header appears only when item.showDate is set. The text view is reset, sized
        // from AppSettings.getFontSize() and set white, and its formatted time is applied between
        // the reset and finish calls.
        if(dateLayout != null && dateText != null){
            if (item.showDate) {
                ViewUtils.resetTextView(dateText, null);
                ViewUtils.setTextSize(dateText, AppSettings.getFontSize());
                dateText.setTextColor(Color.parseColor("#FFFFFF"));
                dateText.setText(StringUtils.formatText(item.timeText, true));
                ViewUtils.finishTextView(dateText, null);
                dateText.setVisibility(View.VISIBLE);
            }
            dateLayout.setVisibility(item.showDate ? View.VISIBLE : View.GONE);
        }

        View actualLayout = holder.actualLayout;
        if(actualLayout != null)
        {
            BackgroundUtils.setBackground(actualLayout, null);

            // The search variant is used when the message is highlighted, and the important
            // variant when it is important; an important, highlighted message gets
            // search_incoming_forum_important. The loaded drawable must be a NinePatchDrawable or
            // the cast fails.
            boolean selected = isHighlighted(item);
            int resIn = selected ? R.drawable.search_incoming1 : R.mipmap.incoming;
            if(item.isImportant())
                resIn = selected ? R.drawable.search_incoming_forum_important : R.mipmap.incoming_forum_important;
            NinePatchDrawable back = (NinePatchDrawable)ResourceUtils.loadDrawable(activity, resIn);

            BackgroundUtils.setBackground(actualLayout, back);

            //отступы nine-patch фона кэшируются по id ресурса
            Integer iconWidth = iconWidthCache.get(resIn);
            if(iconWidth == null){
                Rect rect = new Rect();
                if(back.getPadding(rect)) {
                    iconWidth = Math.abs(rect.left) + Math.abs(rect.right);
                    iconWidthCache.put(resIn, iconWidth);
                    iconPaddingCache.put(resIn, Math.abs(rect.left)/2);
                }
            }
            boolean hasIconWidth = (iconWidth != null) ? true : false;

            Integer iconPadding = iconPaddingCache.get(resIn);
            boolean hasIconPadding = (iconPadding != null) ? true : false;

            // The bubble is pulled left by the cached padding: with padding 10, its left margin
            // becomes -10 while the other margins stay as they were.
            if(hasIconPadding) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)actualLayout.getLayoutParams();
                params.setMargins(-iconPadding.intValue(), params.topMargin, params.rightMargin, params.bottomMargin);
                actualLayout.setLayoutParams(params);
            }

            // aw loses the full horizontal padding but regains the part pulled into the margin.
            // With width 32 and padding 10, delta is -22, so 1040 minus a 96-pixel avatar gives
            // 944, then 922.
            int delta = 0;

            if(hasIconWidth){
                delta -= iconWidth.intValue();
            }
            if(hasIconPadding){
                delta += iconPadding.intValue();
            }

            aw += delta;
            Logger.debug("TEST_MARGIN", String.format("aw=%d", aw));

            // Built once, on the first row that reaches this point, and kept for all later rows.
            if(imageUrlListener == null){
                imageUrlListener = new LinkListener() {
                    @Override
                    public void openLink(String originalUrl) {
                        LinkOpener.open(originalUrl, activity, null, -1, -1, false);
                    }
                };
            }

            if(textLinkListener == null) {
                textLinkListener = new ImageUrlListener() {
                    @Override
                    public void onImageUrls(int groupId, int itemId, ArrayList<String> urls) {
                        // Negative ids are ignored, and a null or empty list removes the stored
                        // text. Otherwise two URLs u0 and u1 give
                        // "<img_url_0>u0</img_url_0><img_url_1>u1</img_url_1><img_count>2</img_count>",
                        // stored under that message id for getImageText.
                        if(groupId < 0 || itemId < 0)return;
                        Logger.ElementId imgId = new Logger.ElementId(groupId, itemId);
                        if(urls == null || urls.size() == 0){
                            imageTexts.remove(imgId);
                            return;
                        }
                        StringBuilder sb = new StringBuilder();
                        String str = null;
                        for (int i = 0; i < urls.size(); i++){
                            str = String.format("img_url_%d", i);
                            sb.append(String.format("<%s>%s</%s>", str, urls.get(i), str));
                        }
                        sb.append(String.format("<%s>%d</%s>", "img_count", urls.size(), "img_count"));
                        imageTexts.put(imgId, sb.toString());
                    }
                };
            }

            // bindViews fills the rest of the row. It receives the content width after the avatar
            // and padding deductions, the shared searchWords set, and both link listeners.
            item.bindViews(holder, aw, onUserClick, onImageClick, onMenuClick, onLinkClick, searchWords,
                                   onQuoteClick, onQuoteLongClick, linkMovement, imageUrlListener, textLinkListener, textFormatter);

            // A String left on the content view's tag after binding is split into searchWords. The
            // tag is then cleared, so the same text is not added again on a later bind unless it
            // is set anew.
            View contentTotalView = holder.contentTotalView;
            if(   contentTotalView != null
               && contentTotalView.getTag() != null
               && contentTotalView.getTag() instanceof String){
                String text = (String)contentTotalView.getTag();
                addWords(searchWords, text);
                contentTotalView.setTag(null);
            }
        }

        View actualLay = holder.mainLayout;
        if(actualLay != null) {
            // mainLayout is transparent when Logger.isDisabled() returns true, or when the message
            // is neither own nor selected; otherwise it gets a fixed colour. The && binds tighter
            // than the ||.
            if(Logger.isDisabled() || !item.isOwnMessage() && !item.isSelected())
                actualLay.setBackgroundColor(0x0);
                else actualLay.setBackgroundColor(Color.parseColor("#E9FCEB"));
        }

        // The quote icon carries the message as its tag and uses the image click listener. It is
        // visible only for a message that has a quote and is not a repost.
        ImageView quoteImage = holder.quoteImage;
        if(quoteImage != null) {
            quoteImage.setTag(item);
            quoteImage.setOnClickListener(onImageClick);
            boolean quote = item.hasQuote() && !item.isRepost();
            quoteImage.setVisibility(quote ? View.VISIBLE : View.GONE);
            if(quote) {
                // Measured once per adapter with unspecified specs, so the icon's natural height
                // is available even before the row has been laid out.
                if(measuredIconHeight < 0){
                    quoteImage.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    measuredIconHeight = quoteImage.getMeasuredHeight();
                }
                ah += measuredIconHeight;

            }
        }

        // The minimum height is the sum of the avatar, reposter image and quote icon heights plus
        // verticalPadding, for example 96 + 72 + 48 + verticalPadding.
        if(actualLay != null) {
            actualLay.setMinimumHeight(ah + verticalPadding);
        }
        return convertView;
	}

    /**
     * True after at least one logIncrement since construction or since the last logReset.
     */
    public boolean isLogged(){
        return logCounter > 0;
    }

    /**
     * Replaces any listener still waiting, so only the latest one runs.
     */
    public void setPendingClickListener(View.OnClickListener listener){
        pendingClickListener = listener;
    }
    /**
     * The pending listener runs after the base class has notified. It is cleared before it runs,
     * so a notifyDataSetChanged made from inside it does not run it twice, and it is called with a
     * null view.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if(pendingClickListener != null){
            View.OnClickListener listener = pendingClickListener;
            pendingClickListener = null;
            listener.onClick(null);
        }
    }

    /**
     * Does nothing when Logger.isDisabled() returns true or when msg is null. The StateListener is
     * told only when setExpanded returns true, with the message's importance as the flag; this
     * method does not refresh the list itself.
     */
    public void updateItem(ForumMessage msg, boolean expand){
        if(Logger.isDisabled())
            return;

        if(msg == null) return;
        if(msg.setExpanded(expand)) {
            notifyListener(msg.isImportant());
        }
    }

	/**
	 * Caches the child views of one row so that recycled rows skip findViewById. It is filled once
	 * in getView and passed to bindViews, and only actualLayout is public.
	 */
	public static final class MessageViewHolder {
        ImageView userImage;
        RelativeLayout repostLayout;
        ImageView reposterImage, repostIconImage;

        ImageView quoteImage;
        LinearLayout dateLayout, mainLayout, lastLineLayout;
        TextView dateText;

        //бэкграунд сообщения
        public LinearLayout actualLayout;

        LinearLayout contentTotalView, contentTopLine;
        TextView senderName;
        ImageView linkBadgeImage, pinnedImage, favoriteImage, menuImage, dummyMenuImage;
        ImageButton menuButton;

        LinearLayout quoteLayout;
        ImageView quoteLineImage;
        LinearLayout quoteContentLayout, quoteContentTopLine;
        TextView quoteSenderName, quoteTimeText, quoteTextView;

        LinearLayout standardContentLayout;
        TextViewWithPostfix standardContentText;
        LinearLayout standardClosedMaterialLayout;
        TextView standardClosedMaterialText, standardClosedMaterialLink;
        ImageView standardDummyImage;
        LinearLayout standardMoreLayout;
        ImageView standardMoreImage;

        LinearLayout specialContentLayout, specialTypeDateLayout;
        TextView specialTypeText, specialDateText;
        TextViewWithPostfix specialContentText;
        LinearLayout specialClosedMaterialLayout;
        TextView specialClosedMaterialText, specialClosedMaterialLink;
        ImageView specialDummyImage, specialTypeDateIcon, specialTitleImage, specialMoreImage;
        TextView specialTitleText;
        RelativeLayout specialMoreLayout;
        LinearLayout specialCommentLayout;
        TextView specialCommentText;

        /**
         * Attachment and file containers for the quoted content and the standard content, looked
         * up with the rest of the views when the row is inflated.
         */
        FlowLayout quoteAttachmentsLayout, standardAttachmentsLayout;
        FixedLineNumberLayout quoteFilesLayout, standardFilesLayout;

        LinearLayout answerLayout;
        ImageView answerLineImage;
        LinearLayout answerContentLayout;
        TextView answerTextView;
	}
}
