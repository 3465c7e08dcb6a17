package strings;

import contacts.ContactItem;

/**
 * Keys naming an element's items: "2:7" for the element (category 2, id 7), "2:7#0" for its first
 * item, e.g. the first picture of a mark on it.
 */
public class KeyUtils {

    /**
     * The element's key ("category:id"), after the prefix and a colon when a prefix is given.
     */
    public static String makeKey(String prefix, int categoryId, int id) {
        String key = ContactItem.formatElementId(categoryId, id);
        return prefix != null ? prefix + ":" + key : key;
    }

    /**
     * The key of the item at the index (from 0) under the key.
     */
    public static String indexKey(String key, int index) {
        return key + "#" + index;
    }
}
