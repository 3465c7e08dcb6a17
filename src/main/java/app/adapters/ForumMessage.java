package app.adapters;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import animation.ConnectionHelper;
import app.animation.BaseAsyncTask;
import app.animation.DescriptionBuilder;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.messages.BaseFragment;
import app.torvenor.AppSettings;
import contacts.ContactItem;
import core.CurrentUser;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005791.utils.FlowLayout;
import tools.UrlSettings;
import util.StringUtils;

/**
 * A post of a channel (feed) as the feed shows it: its ids (ser, num) and its thread's, the author
 * and, for a repost, who reposted it; its BB-code text with a quote of another post
 * ("[quote msgid=s:n;sender=c:i;date=t]…[/quote]") and pictures ("[img]url[/img]"); and how its
 * row is shown (the day caption above it, search hits, collapsed or expanded).
 */
public class ForumMessage {
    /** Room the bubble keeps on its left and right, in pixels. */
    public static int LEFT_INSET = ViewUtils.dpToPx(4.0F, null);
    public static int RIGHT_INSET = ViewUtils.dpToPx(4.0F, null);
    /** The colour of a quote's text. */
    public static int quoteTextColor = Color.parseColor("#5A6A7A");
    /** A longer text is collapsed to this many lines until expanded. */
    public static final int COLLAPSED_LINES = 6;
    private static final Pattern QUOTE = Pattern.compile("\\[quote([^\\]]*)\\](.*?)\\[/quote\\]", Pattern.DOTALL);
    private static final Pattern IMAGE = Pattern.compile("\\[img\\](.*?)\\[/img\\]", Pattern.DOTALL);
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#FFEB3B");

    /**
     * Who wrote a post's text: the user, the user's gender (1 male, 2 female, 0 unknown) and the
     * avatar's key.
     */
    public static class Author {
        public final ContactItem contact;
        public int gender = 0;
        public String avatarKey;

        public Author(ContactItem contact) {
            this.contact = contact;
            this.avatarKey = contact != null ? ContactItem.formatElementId(contact.getCategoryId(), contact.getId()) : null;
        }

        public ContactItem getContact() {
            return contact;
        }
    }

    public String element = "";
    /** ser and num of the post. */
    public int groupId;
    public int itemId;
    /** ser and num of its thread's first post. */
    public int rootGroupId;
    public int rootItemId;
    /** The id of the user the row shows as its sender (who reposted a repost), -1 for none. */
    public int contactId = -1;
    public Author author;
    private ContactItem reposter;
    /** The avatar's key of the row's sender. */
    public String avatarKey;
    public String text = "";
    /** The post's subject, shown in bold over its text; "" for none. */
    public String subject = "";
    public int date;
    private boolean important;
    public boolean pinned;

    public boolean showDate;
    /** The day caption shown above the post, e.g. "12 марта 2024". */
    public String timeText = "";
    public boolean hasQuote;
    public int quoteGroupId = -1;
    public int quoteItemId = -1;
    public ContactItem quoteSender;
    public int quoteDate;
    public String quoteText = "";
    public boolean quoteHasImages;
    public boolean hasImages;
    /** The post's text without its quote and pictures, and the pictures' addresses. */
    public String bodyText = "";
    public final ArrayList<String> imageUrls = new ArrayList<String>();
    public final ArrayList<String> quoteImageUrls = new ArrayList<String>();
    /** Replies in its thread, shown under a thread's first post in the feed. */
    public int replyCount;
    /** The text searched for, marked in the post; null for none. */
    public String highlight;
    private boolean selected;
    private boolean expanded;

    /**
     * A post from a row of Queries.Posts.COLUMNS.
     */
    public static ForumMessage fromRow(Cursor cursor) {
        ForumMessage post = new ForumMessage();
        post.groupId = cursor.getInt(0);
        post.itemId = cursor.getInt(1);
        post.rootGroupId = cursor.getInt(2);
        post.rootItemId = cursor.getInt(3);
        post.element = cursor.getString(4);
        post.author = new Author(ElementFactory.createContactItem(cursor.getInt(5), ContactItem.CATEGORY_USER));
        post.reposter = cursor.getInt(6) > 0 ? ElementFactory.createContactItem(cursor.getInt(6), ContactItem.CATEGORY_USER) : null;
        ContactItem sender = post.getSender();
        post.contactId = sender != null ? sender.getId() : -1;
        post.avatarKey = sender != null ? ContactItem.formatElementId(sender.getCategoryId(), sender.getId()) : null;
        post.setText(cursor.getString(7));
        post.date = cursor.getInt(8);
        post.important = cursor.getInt(9) == 1;
        post.pinned = cursor.getInt(10) == 1;
        post.subject = cursor.getString(12);
        return post;
    }

    /**
     * Takes the BB-code text apart: the quote with its post, sender and date, and the pictures.
     */
    public void setText(String value) {
        text = value != null ? value : "";
        String body = text;
        Matcher quote = QUOTE.matcher(body);
        hasQuote = quote.find();
        quoteImageUrls.clear();
        if (hasQuote) {
            for (String param : quote.group(1).trim().split(";")) {
                int eq = param.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String name = param.substring(0, eq).trim();
                String[] pair = param.substring(eq + 1).trim().split(":");
                if (name.equals("msgid") && pair.length == 2) {
                    quoteGroupId = StringUtils.parseIntOrDefault(pair[0], -1);
                    quoteItemId = StringUtils.parseIntOrDefault(pair[1], -1);
                } else if (name.equals("sender") && pair.length == 2) {
                    int category = StringUtils.parseIntOrDefault(pair[0], -1);
                    int id = StringUtils.parseIntOrDefault(pair[1], -1);
                    quoteSender = category > 0 && id > 0 ? ElementFactory.createContactItem(id, category) : null;
                } else if (name.equals("date")) {
                    quoteDate = StringUtils.parseIntOrDefault(pair[0], 0);
                }
            }
            quoteText = takeImages(quote.group(2), quoteImageUrls).trim();
            body = body.substring(0, quote.start()) + body.substring(quote.end());
        }
        imageUrls.clear();
        bodyText = takeImages(body, imageUrls).trim();
    }

    /**
     * The text without its [img] tags, their addresses added to urls.
     */
    private static String takeImages(String text, ArrayList<String> urls) {
        Matcher image = IMAGE.matcher(text);
        StringBuffer rest = new StringBuffer();
        while (image.find()) {
            urls.add(image.group(1).trim());
            image.appendReplacement(rest, "");
        }
        image.appendTail(rest);
        return rest.toString();
    }

    /**
     * Whether the feed shows the authors' avatars (the app setting "FORUM_AVATARS", on unless
     * turned off).
     */
    public static boolean isAvatarsShown() {
        return !"0".equals(AppSettings.getString(AppSettings.APP_SETTINGS_TYPE, "FORUM_AVATARS", "1"));
    }

    public boolean isRepost() {
        return reposter != null;
    }

    public ContactItem getReposter() {
        return reposter;
    }

    /**
     * Whether the row shows whose post was reposted: a repost of another user's post.
     */
    public boolean isReposted() {
        return reposter != null && author != null && author.contact != null && author.contact.getId() != reposter.getId();
    }

    /**
     * Who the row shows as the post's sender: who reposted a repost, else the author.
     */
    public ContactItem getSender() {
        if (reposter != null) {
            return reposter;
        }
        return author != null ? author.contact : null;
    }

    /**
     * The initials drawn on the sender's avatar, e.g. "ПИ" for "Пётр Иванов".
     */
    public String getAvatarName() {
        return initials(getSender());
    }

    /**
     * The initials drawn on the author's avatar; without a name, the gender's letter ("М"/"Ж").
     */
    public String getGenderLabel(String gender) {
        String label = initials(author != null ? author.contact : null);
        if (label.length() > 0) {
            return label;
        }
        return "female".equals(gender) ? "Ж" : "male".equals(gender) ? "М" : "";
    }

    private static String initials(ContactItem user) {
        StringBuilder letters = new StringBuilder();
        if (user != null) {
            for (String word : user.getName().trim().split("\\s+")) {
                if (word.length() > 0 && letters.length() < 2) {
                    letters.append(Character.toUpperCase(word.charAt(0)));
                }
            }
        }
        return letters.toString();
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isOwnMessage() {
        return groupId == CurrentUser.getUserId();
    }

    /**
     * Whether the post is the one the feed was opened at.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean hasQuote() {
        return hasQuote;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Expands or collapses the post's text; true when that changed it.
     */
    public boolean setExpanded(boolean expand) {
        if (expanded == expand) {
            return false;
        }
        expanded = expand;
        return true;
    }

    /**
     * The day caption of a date in unix seconds, e.g. "12 марта 2024".
     */
    public static String formatDay(int unixSeconds) {
        return new SimpleDateFormat("d MMMM yyyy", new Locale("ru")).format(new Date(unixSeconds * 1000L));
    }

    private static String formatTime(int unixSeconds) {
        return new SimpleDateFormat("HH:mm", new Locale("ru")).format(new Date(unixSeconds * 1000L));
    }

    /**
     * Fills the row's content: the sender line, the quote, the text (search hits marked, longer
     * texts collapsed with the "more" arrow), the pictures, and a thread's replies. The fragment,
     * when it listens to clicks, gets the "more" arrow's and the replies' taps (tag: this post).
     * The post's plain text is left in the content view's tag for the adapter's search words.
     */
    public void bindViews(ForumMessageAdapter.MessageViewHolder holder, int width,
                          View.OnClickListener userClick, View.OnClickListener imageClick,
                          View.OnClickListener menuClick, View.OnClickListener linkClick,
                          HashSet<String> words, View.OnClickListener quoteClick,
                          View.OnLongClickListener quoteLongClick, MovementMethod movement,
                          ForumMessageAdapter.LinkListener linkListener,
                          ForumMessageAdapter.ImageUrlListener imageUrlListener, BaseFragment fragment) {
        View.OnClickListener fragmentClick = fragment instanceof View.OnClickListener ? (View.OnClickListener) fragment : null;
        if (holder.senderName != null) {
            ContactItem sender = getSender();
            String name = sender != null ? DescriptionBuilder.getDisplayName(sender) : "";
            if (isReposted()) {
                name = String.format("%s · репост: %s", name, DescriptionBuilder.getDisplayName(author.contact));
            }
            holder.senderName.setText(name);
        }
        String link = firstLink(bodyText);
        if (holder.linkBadgeImage != null) {
            holder.linkBadgeImage.setVisibility(link != null ? View.VISIBLE : View.GONE);
            holder.linkBadgeImage.setTag(link);
            holder.linkBadgeImage.setOnClickListener(linkClick);
        }
        if (holder.pinnedImage != null) {
            holder.pinnedImage.setVisibility(pinned ? View.VISIBLE : View.GONE);
        }
        if (holder.favoriteImage != null) {
            holder.favoriteImage.setVisibility(View.GONE);
        }
        if (holder.menuImage != null) {
            holder.menuImage.setTag(this);
            holder.menuImage.setOnClickListener(menuClick);
        }

        // The quote: its sender (a tap opens the sender), date and text.
        if (holder.quoteLayout != null) {
            holder.quoteLayout.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
            holder.quoteLayout.setTag(this);
            holder.quoteLayout.setOnClickListener(quoteClick);
            holder.quoteLayout.setOnLongClickListener(quoteLongClick);
        }
        if (hasQuote) {
            if (holder.quoteSenderName != null) {
                holder.quoteSenderName.setText(quoteSender != null ? DescriptionBuilder.getDisplayName(quoteSender) : "");
                holder.quoteSenderName.setTag(quoteSender);
                holder.quoteSenderName.setOnClickListener(userClick);
            }
            if (holder.quoteTimeText != null) {
                holder.quoteTimeText.setText(quoteDate > 0 ? formatDay(quoteDate) : "");
            }
            if (holder.quoteTextView != null) {
                holder.quoteTextView.setTextColor(quoteTextColor);
                holder.quoteTextView.setText(mark(StringUtils.formatText(quoteText, true)));
            }
            showImages(holder.quoteAttachmentsLayout, quoteHasImages ? quoteImageUrls : null, imageClick);
        } else {
            showImages(holder.quoteAttachmentsLayout, null, imageClick);
        }
        if (holder.quoteFilesLayout != null) {
            holder.quoteFilesLayout.setVisibility(View.GONE);
        }

        // The text, with its time after the last line.
        if (holder.standardContentText != null) {
            TextView textView = holder.standardContentText;
            CharSequence formatted = mark(withSubject(StringUtils.formatText(bodyText, true)));
            textView.setMovementMethod(movement);
            textView.setText(formatted);
            holder.standardContentText.resetPostfix();
            holder.standardContentText.setMaxAvailableWidth(width);
            holder.standardContentText.setPostfixTextColor("#757575");
            holder.standardContentText.setPostfixText(new SpannableStringBuilder(formatTime(date)));
            holder.standardContentText.showPostfix();
            boolean collapsible = width > 0 && ViewUtils.countLines(formatted, textView.getPaint(), width) > COLLAPSED_LINES;
            textView.setMaxLines(collapsible && !expanded ? COLLAPSED_LINES : Integer.MAX_VALUE);
            textView.setEllipsize(collapsible && !expanded ? TextUtils.TruncateAt.END : null);
            if (holder.standardMoreLayout != null) {
                holder.standardMoreLayout.setVisibility(collapsible ? View.VISIBLE : View.GONE);
                holder.standardMoreLayout.setTag(this);
                holder.standardMoreLayout.setOnClickListener(fragmentClick);
            }
            if (holder.standardMoreImage != null) {
                holder.standardMoreImage.setImageDrawable(ResourceUtils.getDrawableByName(expanded ? "forum_msg_more_up" : "forum_msg_more_down"));
            }
        }
        if (holder.standardClosedMaterialLayout != null) {
            holder.standardClosedMaterialLayout.setVisibility(View.GONE);
        }
        if (holder.standardDummyImage != null) {
            holder.standardDummyImage.setVisibility(View.GONE);
        }
        showImages(holder.standardAttachmentsLayout, hasImages ? imageUrls : null, imageClick);
        if (holder.standardFilesLayout != null) {
            holder.standardFilesLayout.setVisibility(View.GONE);
        }
        if (holder.specialContentLayout != null) {
            holder.specialContentLayout.setVisibility(View.GONE);
        }
        if (imageUrlListener != null) {
            imageUrlListener.onImageUrls(groupId, itemId, imageUrls);
        }

        // A thread's first post in the feed tells its replies; a tap opens the thread.
        if (holder.answerLayout != null) {
            holder.answerLayout.setVisibility(replyCount > 0 ? View.VISIBLE : View.GONE);
            holder.answerLayout.setTag(this);
            holder.answerLayout.setOnClickListener(fragmentClick);
        }
        if (holder.answerTextView != null) {
            holder.answerTextView.setText(String.format(Locale.ROOT, "Ответов: %d", replyCount));
        }
        if (holder.contentTotalView != null) {
            holder.contentTotalView.setTag(StringUtils.nullToDefault(bodyText, ""));
        }
    }

    /**
     * The text under the post's subject in bold, when it has one.
     */
    private CharSequence withSubject(CharSequence text) {
        if (subject == null || subject.length() == 0) {
            return text;
        }
        SpannableStringBuilder titled = new SpannableStringBuilder(subject);
        titled.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, subject.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return titled.append("\n").append(text);
    }

    /**
     * The text with every case-insensitive hit of the searched text on a yellow background.
     */
    private CharSequence mark(CharSequence text) {
        SpannableStringBuilder marked = new SpannableStringBuilder(text);
        if (highlight == null || highlight.trim().length() == 0) {
            return marked;
        }
        String lower = marked.toString().toLowerCase(Locale.ROOT);
        String needle = highlight.trim().toLowerCase(Locale.ROOT);
        for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
            marked.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), at, at + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return marked;
    }

    /**
     * Whether the post's text (its quote and pictures aside) holds the searched text.
     */
    public boolean matches(String search) {
        return search != null && search.trim().length() > 0
                && (subject + "\n" + bodyText + "\n" + quoteText).toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT));
    }

    private static String firstLink(String text) {
        Matcher url = Pattern.compile("\\[url=?([^\\]]*)\\]([^\\[]*)").matcher(text);
        if (!url.find()) {
            return null;
        }
        return url.group(1).length() > 0 ? url.group(1) : url.group(2).trim();
    }

    /**
     * The pictures as thumbnails (tag: the address; a tap goes to the listener), loaded in the
     * background; no pictures hide the layout.
     */
    private static void showImages(FlowLayout layout, ArrayList<String> urls, View.OnClickListener imageClick) {
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        if (urls == null || urls.isEmpty()) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        int size = ViewUtils.dpToPx(96.0F, layout.getContext());
        int margin = ViewUtils.dpToPx(2.0F, layout.getContext());
        for (String url : urls) {
            ImageView image = new ImageView(layout.getContext());
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            image.setLayoutParams(params);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageDrawable(ResourceUtils.getDrawableByName("empty_source"));
            image.setContentDescription("Изображение");
            image.setTag(url);
            image.setOnClickListener(imageClick);
            layout.addView(image);
            loadImage(image, url);
        }
    }

    /**
     * Loads the picture into the view unless the view has been given another address meanwhile.
     */
    private static void loadImage(final ImageView view, final String url) {
        new BaseAsyncTask() {
            private Bitmap bitmap;

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url.startsWith("/") ? UrlSettings.withBase(url) : url).openConnection();
                    ConnectionHelper.configure(connection);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    }
                } catch (Exception e) {
                    Logger.warn("ForumMessage", String.format("image %s: %s", url, e.getMessage()));
                } finally {
                    Logger.closeConnection(connection);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (bitmap != null && url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }
}
