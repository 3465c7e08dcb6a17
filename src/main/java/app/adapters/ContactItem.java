package app.adapters;

import app.contacts.UserProfile;

/**
 * One row of a list of users (the users catalogue, its search): a user with the organization
 * shown under the name, or the "Ещё" row (isMore) that brings the next part of the list. Kept
 * apart from contacts.ContactItem, the app's element: this is only what a row shows, and a row
 * may stand for no element (isMore) or for someone the app keeps nothing of (isExternal, with
 * isStatusShown telling whether to show a status icon).
 */
public class ContactItem {
    public boolean isMore = false;
    public boolean isExternal = false;
    public boolean isStatusShown = false;
    public int userId = -1;
    public int elementType = contacts.ContactItem.CATEGORY_USER;
    public String name = "";
    /** The descriptor of the row's picture ("" for the user's own); photoPath as the user gives it. */
    public String photoUrl = "";
    public String photoPath = "";
    public String company = "";

    /**
     * The row of a user, with the organization's name under it.
     */
    public ContactItem(UserProfile user, String company) {
        userId = user.getId();
        name = user.getName();
        photoUrl = "";
        photoPath = user.getPhotoPath();
        this.company = company != null ? company : "";
    }

    /**
     * The "Ещё" row.
     */
    public static ContactItem more() {
        ContactItem row = new ContactItem();
        row.isMore = true;
        return row;
    }

    private ContactItem() {
    }
}
