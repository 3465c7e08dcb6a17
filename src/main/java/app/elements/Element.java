package app.elements;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

import java.util.HashMap;

import app.animation.ResourceUtils;
import app.contacts.UserProfile;
import contacts.ContactItem;
import logging.Logger;

/**
 * An element whose badges count unread items (a contact, a group, a channel), and the account's
 * counts of attention marks and reminders. The areas that load messages and marks keep these
 * counts; they are 0 until then.
 */
public class Element {
    /** Unread messages. */
    public static final int UNREAD_MESSAGES = 1;
    /** Unread channel posts. */
    public static final int UNREAD_POSTS = 2;
    /** Unread important channel posts. */
    public static final int IMPORTANT_POSTS = 3;

    static int myAttentionCount = 0;
    static int attentionCount = 0;
    /** Active reminders by the "ownerId:itemId" key of what they remind of. */
    static final HashMap<String, Integer> alarmCounts = new HashMap<String, Integer>();

    /** Unread counts by kind. */
    final SparseIntArray unreadCounts = new SparseIntArray();

    /**
     * The key of what a reminder is set on, as "ownerId:itemId".
     */
    public static class AlarmKey {
        public final int ownerId;
        public final int itemId;

        public AlarmKey(int ownerId, int itemId) {
            this.ownerId = ownerId;
            this.itemId = itemId;
        }
    }

    /**
     * Attention marks the account set on others.
     */
    public static int getMyAttentionCount() {
        return myAttentionCount;
    }

    /**
     * Attention marks others set on the account.
     */
    public static int getAttentionCount() {
        return attentionCount;
    }

    public static synchronized int getAlarmsCount() {
        int count = 0;
        for (int value : alarmCounts.values()) {
            count += value;
        }
        return count;
    }

    public static synchronized int getAlarmsCountFor(int ownerId, int itemId) {
        Integer count = alarmCounts.get(ownerId + ":" + itemId);
        return count != null ? count : 0;
    }

    /**
     * The key in "ownerId:itemId", or null when it is not such a key.
     */
    public static AlarmKey findAlarmKey(String key) {
        String[] parts = key != null ? key.split(":") : new String[0];
        if (parts.length != 2) {
            return null;
        }
        try {
            return new AlarmKey(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getUnreadCount(int kind) {
        return unreadCounts.get(kind, 0);
    }

    /**
     * Keeps a count of the element, e.g. its unread messages once they are loaded.
     */
    public void setUnreadCount(int kind, int count) {
        unreadCounts.put(kind, count);
    }

    /**
     * A picture loaded for an element; drawable is null when there is none, cacheable when it
     * came from the address asked for and may be kept under it.
     */
    public static class AvatarResult {
        public final Drawable drawable;
        public final boolean cacheable;

        public AvatarResult(Drawable drawable) {
            this(drawable, false);
        }

        public AvatarResult(Drawable drawable, boolean cacheable) {
            this.drawable = drawable;
            this.cacheable = cacheable;
        }
    }

    /** The element's picture: the one the source descriptor names (cacheable), else its own kind's picture. */
    public AvatarResult loadAvatar(String source) {
        Drawable drawable = source != null && source.length() > 0 ? ResourceUtils.getDrawableByName(source) : null;
        return drawable != null ? new AvatarResult(drawable, true) : new AvatarResult(ContactItem.getIconDrawable((ContactItem) this), false);
    }

    /**
     * The picture the address (a descriptor) names, else the one logoKey names, else with
     * useDefault the owner's own picture, as ContactItem.loadAvatar loads it.
     */
    public static AvatarResult createAvatar(String url, boolean round, boolean useDefault, Object listener, String logoKey, String photoPath,
                                            Logger.ElementId owner) {
        boolean hasUrl = url != null && url.length() > 0;
        ContactItem.AvatarResult avatar = ContactItem.loadAvatar(hasUrl ? url : logoKey, round, useDefault, listener, logoKey, photoPath, owner);
        return new AvatarResult(avatar.drawable, hasUrl && avatar.drawable != null);
    }

    /**
     * The colour of a user's name in lists ("#RRGGBB"): green while the user is online.
     */
    public static String getStatusColor(UserProfile user) {
        return user != null && user.online ? "#2E7D32" : "#212121";
    }

    /**
     * One kind of count as a map by element, for the screens that read counts by element: get
     * and put go to each element's own count.
     */
    public static class CountMap<K extends Element> extends HashMap<K, Integer> {
        private final int kind;

        public CountMap(int kind) {
            this.kind = kind;
        }

        @Override
        public Integer get(Object element) {
            return element instanceof Element ? ((Element) element).getUnreadCount(kind) : null;
        }

        @Override
        public Integer put(K element, Integer count) {
            Integer old = get(element);
            element.setUnreadCount(kind, count != null ? count : 0);
            return old;
        }
    }
}
