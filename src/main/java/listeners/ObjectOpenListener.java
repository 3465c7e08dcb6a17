package listeners;

import contacts.ContactItem;

/**
 * Told when a screen's part asks to open an element (a user, a group, a channel) on a tab given
 * by its caption's resource id. The listeners take it under the name they use: onOpen,
 * onObjectOpen and onItemOpen run in that chain; a listener that takes none opens nothing.
 */
public interface ObjectOpenListener {
    default void onOpen(ContactItem item, int captionId) {
        onObjectOpen(item, captionId);
    }

    default void onObjectOpen(ContactItem item, int captionId) {
        onItemOpen(item, captionId);
    }

    default void onItemOpen(ContactItem item, int captionId) {
    }
}
