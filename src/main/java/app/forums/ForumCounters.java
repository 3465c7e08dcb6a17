package app.forums;

import java.util.HashMap;

import app.elements.Element;
import contacts.ContactItem;

/**
 * Unread and important posts of a channel, or of all the channels of an element.
 */
public class ForumCounters {
    /** Unread posts of each channel, as the elements' UNREAD_POSTS counts. */
    public static final HashMap<ContactItem, Integer> unreadCounts = new Element.CountMap<ContactItem>(Element.UNREAD_POSTS);

    public static int getUnreadCount(Element channel) {
        return channel != null ? channel.getUnreadCount(Element.UNREAD_POSTS) : 0;
    }

    public static int getImportantCount(Element channel) {
        return channel != null ? channel.getUnreadCount(Element.IMPORTANT_POSTS) : 0;
    }

    /**
     * The posts of an element with its channels, which are counted on the element.
     */
    public static int getTotalUnreadCount(Element element, boolean withChannels) {
        return getUnreadCount(element);
    }

    public static int getTotalImportantCount(Element element, boolean withChannels) {
        return getImportantCount(element);
    }

    public static int getForumCount(Element element, boolean withChannels) {
        return getTotalUnreadCount(element, withChannels);
    }

    public static int getUnreadCount(Element element, boolean withChannels) {
        return getTotalUnreadCount(element, withChannels);
    }

    public static int getNewForumCount(Element element, boolean withChannels) {
        return getTotalImportantCount(element, withChannels);
    }
}
