package app.models;

import java.util.HashSet;

import app.forum.ChannelSettings;
import app.settings.ChannelsSync;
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

    /**
     * The channels and services the account is subscribed to, as last known.
     */
    public static HashSet<ContactItem> getForums() {
        HashSet<ContactItem> forums = new HashSet<ContactItem>();
        for (String channel : ChannelSettings.getKeptChannels()) {
            ContactItem element = ChannelsSync.elementOf(channel);
            if (element != null) {
                forums.add(element);
            }
        }
        return forums;
    }

    /**
     * Whether the element is a service with an application of its own to open (its web address).
     */
    public static boolean canOpen(ContactItem element) {
        return element != null && element.getDomain().length() > 0;
    }
}
