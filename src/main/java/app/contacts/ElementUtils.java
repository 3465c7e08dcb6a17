package app.contacts;

import app.settings.DirectorySync;
import contacts.ContactItem;
import core.CurrentUser;

/**
 * What kind an element is, and the account's own organization.
 */
public class ElementUtils {

    /**
     * The organization the account belongs to, or null while the app knows none.
     */
    public static ContactItem getRootElement() {
        UserProfile own = CurrentUser.getProfile();
        return own != null ? DirectorySync.elementOf(own.getString("organization", "")) : null;
    }

    public static boolean isOrganization(ContactItem element) {
        return element != null && element.getCategoryId() == ContactItem.CATEGORY_ORGANIZATION;
    }

    /** Whether an element (its organization and department ids) stands at its organization's level, in no department. */
    public static boolean isOrganizationLevel(int organizationId, int departmentId) {
        return departmentId < 0;
    }

    /**
     * Whether the element (its category and id) is the account itself.
     */
    public static boolean isPersonal(int categoryId, int id) {
        return categoryId == ContactItem.CATEGORY_USER && id == CurrentUser.getUserId();
    }

    /**
     * The access an element must grant for the account to see its files (ContactItem.hasAccess).
     */
    public static Object getAccessFilter() {
        return "files";
    }

    /**
     * Whether the element is a group (a community): an element other than a user, an
     * organization or a department, that is no channel and no department of an organization
     * (group_in_org_type «отдел»).
     */
    public static boolean isGroup(ContactItem element) {
        if (element == null) {
            return false;
        }
        int category = element.getCategoryId();
        return category > 0 && category != ContactItem.CATEGORY_USER && category != ContactItem.CATEGORY_NOTIFICATION
                && category != ContactItem.CATEGORY_ORGANIZATION && category != ContactItem.CATEGORY_DEPARTMENT
                && !ContactItem.isChannel(element) && !"отдел".equalsIgnoreCase(element.getString("group_in_org_type", ""));
    }
}
