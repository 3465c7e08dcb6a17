package app.animation;

import contacts.ContactItem;

/**
 * How an element is named on screen.
 */
public class DescriptionBuilder {

    /**
     * The element's name, or "Пользователь 15" for a user without a known name.
     */
    public static String getDisplayName(ContactItem item) {
        if (item.getName().length() > 0) {
            return item.getName();
        }
        return (item.getCategoryId() == ContactItem.CATEGORY_USER ? "Пользователь " : "Элемент ") + item.getId();
    }
}
