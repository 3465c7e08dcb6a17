package app.contacts;

import contacts.ContactItem;

/**
 * A user among the elements, and whether the user runs a channel.
 */
public class UserProfile extends ContactItem {
    /** Whether the user runs a channel; known once the channels are loaded. */
    boolean forum = false;

    public UserProfile(int id) {
        super(id, CATEGORY_USER);
    }

    public boolean hasForum() {
        return forum;
    }
}
