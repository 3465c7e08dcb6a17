package elements;

import java.util.HashMap;

import android.database.Cursor;

import app.contacts.UserProfile;
import contacts.ContactItem;
import contacts.ContactSource;
import data.AppDataManager;
import data.Queries;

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
     * A kept note (category -10) or notification (category 4) read from the app's database, or
     * null when there is none.
     */
    public static ContactItem find(int id, int categoryId) {
        if (categoryId == ContactItem.CATEGORY_NOTIFICATION) {
            Cursor kept = AppDataManager.getDatabase().rawQuery(Queries.Notifications.SELECT_ONE, new String[]{String.valueOf(id)});
            try {
                return kept.moveToFirst() ? ContactItem.TalvovanNotificationItem.read(kept) : null;
            } finally {
                kept.close();
            }
        }
        if (categoryId != ContactItem.CATEGORY_NOTE) {
            return createContactItem(id, categoryId);
        }
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Notes.SELECT_ONE, new String[]{String.valueOf(id)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContactItem.ObjectInfo note = new ContactItem.ObjectInfo(cursor.getInt(0));
            note.setName(cursor.getString(2));
            note.title = cursor.getString(2);
            note.format = cursor.getInt(3);
            note.subtype = cursor.getInt(4);
            note.type = cursor.getInt(5);
            note.color = cursor.getString(6);
            note.layoutText = cursor.getString(7);
            note.textState = cursor.getInt(8);
            note.deleted = cursor.getInt(11) == 1;
            return note;
        } finally {
            cursor.close();
        }
    }

    public static ContactItem getObjectInfo(int id, int categoryId) {
        return find(id, categoryId);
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

    public static ContactItem create(int id, int categoryId) {
        return createContactItem(id, categoryId);
    }

    /** The element, named as given while it has no name of its own. */
    public static ContactItem create(int id, int categoryId, String name) {
        ContactItem item = createContactItem(id, categoryId);
        if (item.getName().length() == 0 && name != null) {
            item.setName(name);
        }
        return item;
    }

    /** The element by category and id (this name takes the category first). */
    public static ContactItem get(int categoryId, int id) {
        return createContactItem(id, categoryId);
    }

    public static ContactItem createElement(int id, int categoryId) {
        return createContactItem(id, categoryId);
    }

    public static ContactItem createCachedElement(int id, int categoryId) {
        return createContactItem(id, categoryId);
    }

    /**
     * The element; a kept notification for category 4.
     */
    public static ContactItem getElement(int id, int categoryId) {
        return categoryId == ContactItem.CATEGORY_NOTIFICATION ? find(id, categoryId) : createContactItem(id, categoryId);
    }

    public static ContactItem findElement(int id, int categoryId) {
        return createContactItem(id, categoryId);
    }

    public static ContactItem createContact(int id, int categoryId) {
        return createContactItem(id, categoryId);
    }

    /**
     * The account's groups of contacts of one kind, -1 for all of them.
     */
    public static ContactSource contactSource(int kind) {
        return new ContactSource(kind);
    }

    public static ContactSource createSource(int kind) {
        return contactSource(kind);
    }

    /**
     * The elements of one category, by id.
     */
    public static Repository forCategory(int categoryId) {
        return new Repository(categoryId);
    }

    public static Repository sourceFor(int categoryId) {
        return forCategory(categoryId);
    }

    /**
     * The elements of one category: get(id) is the element of that category with the id.
     */
    public static class Repository {
        private final int categoryId;

        Repository(int categoryId) {
            this.categoryId = categoryId;
        }

        public ContactItem get(int id) {
            return createContactItem(id, categoryId);
        }

        public ContactItem findById(int id) {
            return get(id);
        }

        public ContactItem getElement(int id) {
            return get(id);
        }
    }
}
