package app.animation;

import contacts.ContactItem;

/**
 * Keys of the tabs of an element's screen, e.g. "2:15=dialog" for the conversation with user 15.
 */
public class TabKeys {
    /**
     * "cat:id=kind" for the element and the kind of tab ("dialog", "feed", "info").
     */
    public static String buildKey(ContactItem element, String kind) {
        if (element == null) return null;
        return ContactItem.formatElementId(element.getCategoryId(), element.getId()) + "=" + kind;
    }
}
