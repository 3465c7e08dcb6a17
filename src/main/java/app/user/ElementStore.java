package app.user;

import app.settings.DirectorySync;
import app.torvenor.AppSettings;
import contacts.ContactItem;

/**
 * The users and elements the screens show, as the app's database keeps them and the server
 * tells them anew.
 */
public class ElementStore {

    /**
     * Reloads the element from the app's database and asks the server about it (unless a request
     * for it is under way); the screens hear of a change (message 3).
     */
    public static void refresh(ContactItem element) {
        if (element == null) {
            return;
        }
        DirectorySync.load(element);
        int category = element.getCategoryId();
        if (category > 0 && category != ContactItem.CATEGORY_NOTIFICATION) {
            DirectorySync.fetchLater(category, element.getId());
        }
    }

    /**
     * Whether the app shows the user and element screens in their compact form (the setting
     * COMPACT_MODE, off by default).
     */
    public static boolean isCompactMode() {
        return Boolean.parseBoolean(AppSettings.getString(AppSettings.APP_SETTINGS_TYPE, "COMPACT_MODE", "false"));
    }
}
