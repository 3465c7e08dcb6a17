package app.forums;

import app.elements.Element;

/**
 * Unread and important posts of a channel, or of all the channels of an element.
 */
public class ForumCounters {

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
}
