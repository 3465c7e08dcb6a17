package app.models;

import app.forum.ChannelSettings;
import contacts.ContactItem;

/**
 * Whether the account follows a channel or a service.
 */
public class ForumFlags {

    /**
     * Whether the account is subscribed to the element's channel (or has added the service), as
     * the server last answered or as just changed here.
     */
    public static boolean isSubscribed(ContactItem element) {
        return element != null && ChannelSettings.isSubscribed(ContactItem.formatElementId(element.getCategoryId(), element.getId()));
    }
}
