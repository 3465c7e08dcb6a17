package app.models;

import app.forum.FeedToggles;
import contacts.ContactItem;

/**
 * The unread posts of the account's channels, as ChannelsSync counted them.
 */
public class ForumStats {

    public static int getUnreadCount(ContactItem forum) {
        return forum.getUnreadCount(ContactItem.UNREAD_POSTS);
    }

    /**
     * Marks all the channel's posts read, here and on the server.
     */
    public static void markAsRead(ContactItem forum) {
        FeedToggles.toggleFeed(forum);
    }
}
