package elements;

import java.util.HashMap;

import app.contacts.UserProfile;
import contacts.ContactItem;

/**
 * Makes the app's elements (contacts, groups, channels, marks) from stored data, one instance
 * per category and id, so what one part learns of an element (e.g. its name) the others see.
 */
public class ElementFactory {
    /** Version of the element model; raised when the way elements are stored changes. */
    public static final int VERSION = 1;
    private static final HashMap<String, ContactItem> elements = new HashMap<String, ContactItem>();

    public static String getVersion() {
        return String.format("elements v%d", VERSION);
    }

    /**
     * The element of the category with the id; a user (category 2) is a UserProfile.
     */
    public static synchronized ContactItem createContactItem(int id, int categoryId) {
        String key = ContactItem.formatElementId(categoryId, id);
        ContactItem item = elements.get(key);
        if (item == null) {
            item = categoryId == ContactItem.CATEGORY_USER ? new UserProfile(id) : new ContactItem(id, categoryId);
            elements.put(key, item);
        }
        return item;
    }
}
