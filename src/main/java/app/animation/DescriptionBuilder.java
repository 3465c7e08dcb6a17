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

    /** The element's name as a list of users shows it. */
    public static String describe(ContactItem item) {
        return getDisplayName(item);
    }

    public static String getShortName(ContactItem item) {
        return getDisplayName(item);
    }

    public static String build(ContactItem item) {
        return getDisplayName(item);
    }

    /**
     * The line that tells what the element is: its description as the server gives it, else
     * its kind for an organization or a department; "" when nothing is known.
     */
    public static String getFullDescription(ContactItem item) {
        String description = item.getString("description", "");
        if (description.length() > 0) {
            return description;
        }
        if (item.getCategoryId() == ContactItem.CATEGORY_ORGANIZATION) {
            return "Организация";
        }
        return item.getCategoryId() == ContactItem.CATEGORY_DEPARTMENT ? "Отдел" : "";
    }

    /** A row's line under an element's (or else its channel's) name: its description, then the kind of row given. */
    public static Description build(ContactItem element, ContactItem forum, String suffix) {
        ContactItem item = element != null ? element : forum;
        String description = item != null ? getFullDescription(item) : "";
        return new Description(description.length() > 0 ? description + " · " + suffix : suffix);
    }

    /** The text a row shows under an element's name. */
    public static class Description {
        public final String text;

        public Description(String text) {
            this.text = text;
        }
    }
}
