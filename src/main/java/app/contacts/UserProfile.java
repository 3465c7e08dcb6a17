package app.contacts;

import java.util.HashMap;

import app.elements.Element;
import contacts.ContactItem;
import contacts.ContactSource;

/**
 * A user among the elements, and whether the user runs a channel; what the server tells of the
 * user (status, department, contact group) is kept here by the part that loads it.
 */
public class UserProfile extends ContactItem {
    /** Unread messages from each user, as the users' UNREAD_MESSAGES counts. */
    public static final HashMap<ContactItem, Integer> unreadCounts = new Element.CountMap<ContactItem>(Element.UNREAD_MESSAGES);

    /** Whether the user runs a channel; known once the channels are loaded. */
    public boolean forum = false;
    /** The user's department or organization; null when unknown. */
    public ContactItem group = null;
    /** Who may see the user's status; null while the server has said nothing of it. */
    public Privacy privacy = null;
    /** The account's group of contacts the user is in; null when the user is in none. */
    public ContactItem.ContactGroup contactGroup = null;
    /** The descriptor of the user's picture, e.g. "@drawable;vmg_empty"; "" for none. */
    public String avatar = "";
    /** The status the user wrote, and when the user was last seen (Unix seconds, 0 unknown). */
    public String statusText = "";
    public int statusTime = 0;
    public boolean online = false;
    public boolean typing = false;
    public boolean verified = false;
    /** Whether the user is on the air (a live status). */
    public boolean live = false;

    public UserProfile(int id) {
        super(id, CATEGORY_USER);
    }

    public boolean hasForum() {
        return forum;
    }

    public boolean isForumActivated() {
        return hasForum();
    }

    @Override
    public boolean hasFeed() {
        return hasForum();
    }

    public ContactItem.ContactGroup getGroups() {
        return contactGroup;
    }

    /**
     * Whether the user is in one of the account's groups of contacts.
     */
    public boolean isInContacts() {
        return getGroups() != null;
    }

    /**
     * Whether the user with the id is in one of the account's groups of contacts.
     */
    public static boolean isInContacts(int userId) {
        return ContactSource.groupOf(userId) != null;
    }

    /** The descriptor of the icon a user's written status is shown by in lists. */
    public static String getStatusResource() {
        return "@drawable;vmg_empty_scale=2f;vmg_new_info";
    }

    /** Whether the user wrote a status. */
    public boolean hasStatus() {
        return statusText.length() > 0;
    }

    /** The user's id, as lists of users name it. */
    public int getUserId() {
        return getId();
    }

    /** The descriptor of the user's picture ("" for none), under the lists' two names. */
    public String getPhotoPath() {
        return avatar;
    }

    public String getAvatarKey() {
        return getPhotoPath();
    }

    public boolean isFriend() {
        return isInContacts();
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isTyping() {
        return typing;
    }

    public Object getAvatarSource() {
        return avatar;
    }

    public int markCount(int kind) {
        return getCounter(kind);
    }

    /**
     * The status line under the user's name: what the user wrote, else «в сети» or when the user
     * was last seen. seconds is how soon the line changes by itself (0 when it does not).
     */
    public StatusInfo getStatus() {
        if (statusText.length() > 0) {
            return new StatusInfo(statusText, 0);
        }
        if (online) {
            return new StatusInfo("в сети", 0);
        }
        if (statusTime <= 0) {
            return new StatusInfo("", 0);
        }
        long age = Math.max(0, System.currentTimeMillis() / 1000 - statusTime);
        if (age < 60) {
            return new StatusInfo("был(а) в сети только что", (int) (60 - age));
        }
        if (age < 3600) {
            return new StatusInfo(String.format("был(а) в сети %d мин. назад", age / 60), (int) (60 - age % 60));
        }
        if (age < 86400) {
            return new StatusInfo(String.format("был(а) в сети %d ч. назад", age / 3600), (int) (3600 - age % 3600));
        }
        return new StatusInfo(String.format("был(а) в сети %d дн. назад", age / 86400), 0);
    }

    /**
     * Whether the status line changes by itself as time goes (a last-seen time).
     */
    public boolean needsStatusRefresh() {
        return getStatus().seconds > 0;
    }

    /**
     * A status line and in how many seconds it changes by itself.
     */
    public static class StatusInfo {
        public final String text;
        /** The same text under the name the web screen reads. */
        public final String info;
        public final int seconds;

        public StatusInfo(String text, int seconds) {
            this.text = text;
            this.info = text;
            this.seconds = seconds;
        }
    }

    /**
     * Whether the user lets others see the status.
     */
    public static class Privacy {
        private final boolean visible;

        public Privacy(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }
}
