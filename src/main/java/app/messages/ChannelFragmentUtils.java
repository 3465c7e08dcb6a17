package app.messages;

import app.models.ForumFlags;
import contacts.ContactItem;

/**
 * What the channel screens ask of a channel.
 */
public class ChannelFragmentUtils {

    public static boolean isSubscribedChannel(ContactItem element) {
        return ForumFlags.isSubscribed(element);
    }
}
