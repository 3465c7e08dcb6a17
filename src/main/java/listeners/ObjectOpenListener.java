package listeners;

import contacts.ContactItem;

/**
 * Told when a screen's part asks to open an element (a user, a group, a channel) on a tab given
 * by its caption's resource id.
 */
public interface ObjectOpenListener {
    void onOpen(ContactItem item, int captionId);
}
