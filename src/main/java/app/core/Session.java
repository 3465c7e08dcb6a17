package app.core;

import cache.CommunityCache;
import core.CurrentUser;

/**
 * The account this device is signed in with, as the lists ask for it.
 */
public class Session {

    public static int getUserId() {
        return CurrentUser.getUserId();
    }

    private static final Session current = new Session();

    /** The account's own user: the communities it is in. */
    public final Account user = new Account();

    /** The account signed in on this device. */
    public static Session getCurrent() {
        return current;
    }

    /** The account's user as the community lists ask for it. */
    public static class Account {
        /** The communities and organizations the account is in, as the server last listed them. */
        public CommunityCache.Communities getCommunities() {
            return CommunityCache.own;
        }
    }

    /** The id of the account's organization or department; -1 for none. */
    public static int getOrganizationId() {
        app.contacts.UserProfile profile = CurrentUser.getProfile();
        return profile != null && profile.group != null ? profile.group.getId() : -1;
    }

    /** The detail to add to an error message (CurrentUser.formatDetail). */
    public static String detailText(String detail) {
        return CurrentUser.formatDetail(detail);
    }
}
