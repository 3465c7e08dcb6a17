package app.adapters;

import android.text.SpannableStringBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import contacts.ContactItem;
import logging.Logger;

/**
 * One message of a conversation with a user, as the conversation list shows it: its ids on the
 * server (ser, num; 0 while the server has not taken it, with the local id as a negative
 * pendingId), direction, BB-code text, time and delivery state. The public fields below the
 * message's own ones are caches MessageListAdapter fills while it draws the row.
 */
public class MessageItem {
    private static final String[] MONTHS = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
            "сентября", "октября", "ноября", "декабря"};

    /** The server's pair: ser is the sending account, num the message's number (0 until sent). */
    public int groupId;
    public int messageId;
    /** The local id negated while the message waits for the server; 0 once the server has it. */
    public int pendingId;
    /** The local row id. */
    public int localId;
    public boolean outgoing;
    public int senderId;
    /** The same sender as the row above within five minutes of the same day. */
    public boolean grouped;
    public String text = "";
    /** Unix seconds. */
    public int date;
    /** The time zone id the times are shown in; "" for the device's. */
    public String timeZone = "";
    /** The first message of its day: a date row is shown above it. */
    public boolean showDate;
    public boolean sending;
    public boolean delivered;
    public boolean read;
    public boolean deleted;
    public boolean blocked;
    public boolean urgent;
    public boolean important;
    public boolean system;
    /** For a forwarded message: its first author and when that author sent it (Unix seconds). */
    public ContactItem author;
    public long originalSendDate;

    // Render caches of MessageListAdapter.
    public SpannableStringBuilder styledText;
    public SpannableStringBuilder styledQuote;
    public ContactItem quoteSender;
    public Logger.ElementId quoteId;
    public int quoteDate = -1;
    public List<Attachment> attachments;
    public boolean attachmentsOnly;
    public boolean hasImages;
    public ArrayList<String> imageUrls;
    public int linkCount;
    public boolean collapsed;
    public int measuredLines = -1;
    public int lastLineOffset = -1;
    public boolean expandable;
    public boolean moreDismissed;
    public int lineWidth;
    public int contentWidth;

    /**
     * A file sent with the message, from its [files_json] block.
     */
    public static class Attachment {
        public String fileName = "";
        public String fileUrl = "";
        public String fileInfoUrl = "";
        public int fileSize;
        public String fileExt = "";
        public String fileDelete = "";
    }

    public boolean isSending() {
        return sending;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isForwarded() {
        return author != null;
    }

    /**
     * A new width drops the cached line count, which depends on it.
     */
    public void setLineWidth(int width) {
        if (width != lineWidth) {
            measuredLines = -1;
        }
        lineWidth = width;
    }

    /**
     * The time "14:05"; full gives the day instead, "16 декабря 2026", for the date row.
     */
    public String getDateText(boolean full) {
        Date when = new Date(date * 1000L);
        if (!full) {
            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
            time.setTimeZone(zone());
            return time.format(when);
        }
        SimpleDateFormat day = new SimpleDateFormat("d M yyyy", Locale.getDefault());
        day.setTimeZone(zone());
        String[] parts = day.format(when).split(" ");
        return parts[0] + " " + MONTHS[Integer.parseInt(parts[1]) - 1] + " " + parts[2];
    }

    private TimeZone zone() {
        return timeZone == null || timeZone.length() == 0 ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
    }

    /**
     * The delivery state's icon: blocked, read, delivered, or taken by the server.
     */
    public String getStatusIconName() {
        if (blocked) {
            return "@drawable;vmg_status_message_blocked";
        }
        if (read) {
            return "@drawable;vmg_status_message_read";
        }
        if (delivered) {
            return "@drawable;vmg_status_message_delivered";
        }
        return "@drawable;vmg_status_message_sent";
    }

    /**
     * 1 for a message of files only (its time goes beside the last file), 0 otherwise.
     */
    public int getLayoutType() {
        return attachmentsOnly ? 1 : 0;
    }
}
