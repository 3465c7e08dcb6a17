package account;

import app.contacts.UserProfile;
import app.settings.AccountSettings;
import contacts.ContactItem;
import core.CurrentUser;

/**
 * What kind of account is signed in: an organization's (business) account, or an account inside
 * an organization (the server tells its user is in a department).
 */
public class AccountType {

    /** An organization's (business) account (AccountSettings.isBusinessAccount). */
    public static boolean isOrganization() {
        return AccountSettings.isBusinessAccount();
    }

    public static boolean isInnerOrganization() {
        return groupCategory() == ContactItem.CATEGORY_DEPARTMENT;
    }

    /** The category of the organization or department of the account's user, 0 for none. */
    private static int groupCategory() {
        UserProfile profile = CurrentUser.getProfile();
        return profile != null && profile.group != null ? profile.group.getCategoryId() : 0;
    }
}
