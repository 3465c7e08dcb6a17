package app.session;

import core.CurrentUser;
import logging.Logger;

/**
 * What lists of users need to know of the account's contacts.
 */
public class ContactsManager {
    /**
     * Whether lists hide the "in contacts" toggle: with no account signed in there are no
     * contacts to change.
     */
    public static boolean isInContactsHidden() {
        return !CurrentUser.isAuthorized();
    }

    /**
     * An element by its category and id, as the lists pass it to the picture loader.
     */
    public static class ElementId extends Logger.ElementId {
        public ElementId(int categoryId, int id) {
            super(categoryId, id);
        }
    }
}
