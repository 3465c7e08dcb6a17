package contacts;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.alarms.AlarmHandler;
import app.animation.ResourceUtils;
import app.contacts.AvatarLoader;
import app.contacts.ContentDrawableFactory;
import app.contacts.UserProfile;
import app.elements.Element;
import elements.ElementFactory;
import logging.Logger;
import util.StringUtils;

/**
 * An element of the contact list (a user, a group, a channel), as the screens hand it around:
 * its category (2 for a user), its id on the server and its name. Two items are the same element
 * when their category and id are.
 */
public class ContactItem extends Element {
    public static final int CATEGORY_ORGANIZATION = 1;
    public static final int CATEGORY_USER = 2;
    public static final int CATEGORY_NOTIFICATION = 4;
    public static final int CATEGORY_DEPARTMENT = 10;
    public static final int CATEGORY_NOTE = -10;
    /** The account's own groups of contacts. */
    public static final int CATEGORY_CONTACT_GROUP = -20;
    /** getCounter: the element's marks whose reminder is due. */
    public static final int COUNTER_DUE_REMINDERS = 3;

    /** The element keys ("cat:id") with a favourite mark of their own. */
    public static final Set<String> favoriteTypes = new AbstractSet<String>() {
        @Override
        public boolean contains(Object key) {
            Logger.ElementId element = parseElementId(key != null ? key.toString() : null);
            return AlarmHandler.isFavoriteElement(element.catNum, element.id);
        }

        @Override
        public java.util.Iterator<String> iterator() {
            return AlarmHandler.getFavoriteElements().iterator();
        }

        @Override
        public int size() {
            return AlarmHandler.getFavoriteElements().size();
        }
    };
    /** The flag of each mark, by the mark's server pair (ser, num). */
    public static final Map<Logger.ElementId, Integer> favoriteMarks = new MarkValues(true);
    /** The reminder of each mark in Unix seconds (0 for none), by the mark's server pair. */
    public static final Map<Logger.ElementId, Integer> reminderMarks = new MarkValues(false);

    private final int categoryId;
    private final int id;
    private String name = "";
    private String icon = "";
    private boolean feed = false;
    private boolean hidden = false;
    private boolean deleted = false;
    /** What last changed about the element, as a list shows it until it changes again ("" for nothing). */
    private String changeNote = "";
    private String changeDetail = "";
    private int changeTime = 0;
    /** The element's other values as the server gives them, e.g. "group_in_org_type". */
    private final HashMap<String, String> values = new HashMap<String, String>();

    public ContactItem(int id, int categoryId) {
        this.id = id;
        this.categoryId = categoryId;
    }

    /**
     * The key screens pass an element by, e.g. "2:15" for user 15.
     */
    public static String formatElementId(int categoryId, int id) {
        return categoryId + ":" + id;
    }

    public static String makeKey(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    public int getId() {
        return id;
    }

    /** The element's id on the server, as the catalogue names it. */
    public int getElementId() {
        return getId();
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return getName();
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    /**
     * Whether the object is the element: the same category and id.
     */
    public static boolean isSameObject(Object object, ContactItem item) {
        return object instanceof ContactItem && item != null && ((ContactItem) object).getCategoryId() == item.getCategoryId()
                && ((ContactItem) object).getId() == item.getId();
    }

    public static boolean isSame(Object object, ContactItem item) {
        return isSameObject(object, item);
    }

    public static boolean matches(Object object, ContactItem item) {
        return isSameObject(object, item);
    }

    @Override
    public boolean equals(Object other) {
        return isSameObject(other, this);
    }

    @Override
    public int hashCode() {
        return 31 * categoryId + id;
    }

    public static String buildInfo(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    /** The element's key "cat:id", as formatElementId gives it. */
    public static String buildElementId(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    public static String buildElementKey(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    public static String buildElementTarget(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    public static String formatElementTarget(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    public static String formatElementKey(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    public static String makeElementKey(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    public static String makeElementLink(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    public static String elementIdOf(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    public static String toKey(int categoryId, int id) {
        return formatElementId(categoryId, id);
    }

    /**
     * The element's key, "" for none.
     */
    public static String getInfoString(ContactItem item) {
        return item != null ? item.getTypeKey() : "";
    }

    public static String formatElement(ContactItem item) {
        return getInfoString(item);
    }

    public static String serialize(ContactItem item) {
        return getInfoString(item);
    }

    /**
     * The two numbers of a key "first:second", e.g. "2:15" gives (2, 15); (-1, -1) for a key that
     * is not one.
     */
    public static Logger.ElementId parseElementId(String key) {
        StringUtils.Tokenizer parts = new StringUtils.Tokenizer(key);
        int first = StringUtils.parseIntOrDefault(parts.nextToken(":"), -1);
        int second = StringUtils.parseIntOrDefault(parts.remainder(), -1);
        return first != -1 && second >= 0 ? new Logger.ElementId(first, second) : new Logger.ElementId(-1, -1);
    }

    public static Logger.ElementId parseElementKey(String key) {
        return parseElementId(key);
    }

    public static Logger.ElementId parseId(String key) {
        return parseElementId(key);
    }

    /**
     * A message a screen is to show, "ser:num", or an element, "cat:id"; (-1, -1) for none.
     */
    public static UnreadRange parseUnreadRange(String key) {
        Logger.ElementId message = parseElementId(key);
        return new UnreadRange(message.ser, message.num);
    }

    public static UnreadRange parseMessageRange(String key) {
        return parseUnreadRange(key);
    }

    /** An element's key "cat:id" as the catalogue reads it (categoryId, elementId); (-1, -1) for none. */
    public static UnreadRange parseKey(String key) {
        return parseUnreadRange(key);
    }

    /** An element's key "cat:id" as a pair (start the category, end the id); (-1, -1) for none. */
    public static UnreadRange parse(String key) {
        return parseUnreadRange(key);
    }

    /** Whether the pair names something: both parts above 0. */
    public static boolean isValid(UnreadRange range) {
        return range != null && range.categoryId > 0 && range.elementId > 0;
    }

    /**
     * The element's picture when it has none of its own: a user's avatar, or the picture of its
     * kind of element.
     */
    public static Drawable getIconDrawable(ContactItem item) {
        return item instanceof UserProfile ? AvatarLoader.load((UserProfile) item, true) : ContentDrawableFactory.create(item, true);
    }

    public static Drawable getDefaultAvatar(ContactItem item) {
        return getIconDrawable(item);
    }

    public static Drawable getIcon(ContactItem item) {
        return getIconDrawable(item);
    }

    /** The colour of the element's name in lists: red while its channel has important unread posts. */
    public static String getColor(ContactItem item) {
        return item.getUnreadCount(IMPORTANT_POSTS) > 0 ? "#E53935" : "#4653C8";
    }

    public static Drawable getAvatar(ContactItem item) {
        return getIconDrawable(item);
    }

    /**
     * The picture a descriptor names (e.g. "@drawable;vmg_empty"), else, with useDefault, the
     * element owner's own picture (getIconDrawable). No picture is fetched from the server yet,
     * so the listener, the cache key and the name the picture is shown with are not used.
     */
    public static AvatarResult loadAvatar(String source, boolean round, boolean useDefault, Object listener, String cacheKey, String name,
                                          Logger.ElementId owner) {
        Drawable drawable = source != null ? ResourceUtils.getDrawableByName(source) : null;
        if (drawable == null && useDefault && owner != null) {
            ContactItem item = ElementFactory.createContactItem(owner.id, owner.catNum);
            drawable = item instanceof UserProfile ? AvatarLoader.load((UserProfile) item, round) : ContentDrawableFactory.create(item, round);
        }
        return new AvatarResult(drawable);
    }

    /**
     * Whether the element is a channel (a service's too): an element other than a user, an
     * organization, a department or a group of contacts, that has a feed.
     */
    public static boolean isChannel(ContactItem item) {
        if (item == null || !item.hasFeed()) {
            return false;
        }
        int category = item.getCategoryId();
        return category != CATEGORY_USER && category != CATEGORY_ORGANIZATION && category != CATEGORY_DEPARTMENT
                && category != CATEGORY_CONTACT_GROUP;
    }

    /**
     * Orders elements by name, ignoring case.
     */
    public static Comparator<ContactItem> nameComparator() {
        return new Comparator<ContactItem>() {
            @Override
            public int compare(ContactItem a, ContactItem b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }

    public static Comparator<ContactItem> byName() {
        return nameComparator();
    }

    /**
     * The kind of element; its category, unless the element says otherwise (a group of
     * contacts, a note).
     */
    public int getType() {
        return getCategoryId();
    }

    public int getGroupId() {
        return getCategoryId();
    }

    public int getNumber() {
        return getCategoryId();
    }

    public int getItemId() {
        return getId();
    }

    public int getLabel() {
        return getId();
    }

    public String getTitle() {
        return getName();
    }

    /**
     * The element's key, e.g. "2:15".
     */
    public String getTypeKey() {
        return formatElementId(categoryId, id);
    }

    /**
     * The descriptor of the element's picture, e.g. "@drawable;vmg_empty"; "" for none.
     */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon != null ? icon : "";
    }

    /**
     * Whether the element has a feed (a channel of posts).
     */
    public boolean hasFeed() {
        return feed;
    }

    public boolean hasForum() {
        return hasFeed();
    }

    /** The web address of a service's application ("domain"); "" for none. */
    public String getDomain() {
        return getString("domain", "");
    }

    /** The element's events at the level, e.g. 3 its due reminders (getCounter). */
    public int getEventCount(int level) {
        return getCounter(level);
    }

    /** The id of the department the element is, or is in by its "department" value or its parent; -1 for none. */
    public int getDepartmentId() {
        return levelId(CATEGORY_DEPARTMENT, "department");
    }

    /** The id of the organization the element is, or is in by its "organization" value or its parent; -1 for none. */
    public int getOrganizationId() {
        return levelId(CATEGORY_ORGANIZATION, "organization");
    }

    private int levelId(int category, String key) {
        if (categoryId == category) {
            return id;
        }
        Logger.ElementId own = parseElementId(getString(key, ""));
        Logger.ElementId parent = parseElementId(getString("parent", ""));
        return own.first == category ? own.second : parent.first == category ? parent.second : -1;
    }

    public void setHasFeed(boolean feed) {
        this.feed = feed;
    }

    /**
     * The id of the element's channel: its own id when it has a feed, else 0.
     */
    public int getForumId() {
        return hasFeed() ? getId() : 0;
    }

    /**
     * How many users the element holds: a group of contacts its members, another element none.
     */
    public int getUserCount() {
        return 0;
    }

    /**
     * Keeps what changed about the element (text, detail, when: Unix seconds, 0 for unknown).
     */
    public void setChangeNote(String text, String detail, int time) {
        changeNote = text != null ? text : "";
        changeDetail = detail != null ? detail : "";
        changeTime = time;
    }

    public String getChangeNote() {
        return changeNote;
    }

    /**
     * Whether the element is kept out of lists (a system group of contacts).
     */
    public boolean isHidden() {
        return hidden;
    }

    public boolean isSystem() {
        return isHidden();
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * A value the server gave for the element, e.g. getString("group_in_org_type", "").
     */
    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /** The address of the element's picture, as a page that shows the element gives it. */
    public void setAvatarUrl(String url) {
        putString("avatar_url", url);
    }

    /**
     * Whether the element grants the access the filter names, e.g. "files", by its "access"
     * value (names separated by commas); the default when the element gives no access value.
     */
    public boolean hasAccess(Object filter, boolean defaultValue) {
        String access = values.get("access");
        if (access == null || filter == null) {
            return defaultValue;
        }
        return Arrays.asList(access.split("\\s*,\\s*")).contains(filter.toString());
    }

    /**
     * A count about the element; COUNTER_DUE_REMINDERS is the element's marks whose reminder is
     * due, other kinds are 0.
     */
    public int getCounter(int kind) {
        return kind == COUNTER_DUE_REMINDERS ? AlarmHandler.countDueReminders(categoryId, id) : 0;
    }

    /**
     * The flag of the element's own mark (0 for none).
     */
    public int getFlagId() {
        return AlarmHandler.getElementFlag(categoryId, id);
    }

    /**
     * A message a screen is to show by its server pair: serId is ser, numId is num, under the
     * names the callers use.
     */
    public static class UnreadRange {
        public final int serId;
        public final int serverId;
        public final int numId;
        public final int localId;
        /** As an element's "cat:id": its category and id. */
        public final int type;
        public final int id;
        /** The pair as an element's key names it: its category and its id. */
        public final int categoryId;
        public final int elementId;
        /** The same pair under the search screen's names. */
        public final int start;
        public final int end;

        public UnreadRange(int ser, int num) {
            start = ser;
            end = num;
            serId = ser;
            serverId = ser;
            numId = num;
            localId = num;
            type = ser;
            id = num;
            categoryId = ser;
            elementId = num;
        }
    }

    /**
     * One of the account's groups of contacts: its kind (1 for «Прочие контакты», the contacts
     * in no group of their own), the users in it, and the element it stands for when the group
     * is an element's (item, also called linkedContact), else null.
     */
    public static class ContactGroup extends ContactItem {
        public final ContactItem item;
        public final ContactItem linkedContact;
        public final int type;
        public final HashSet<Integer> members = new HashSet<Integer>();
        /** The element the group stands for (item), as the group menu names it. */
        public final ContactItem parent;
        /** The group's place in the account's list, from 0. */
        public int position = 0;

        public ContactGroup(int id, int type, ContactItem linkedContact) {
            super(id, CATEGORY_CONTACT_GROUP);
            this.type = type;
            this.item = linkedContact;
            this.linkedContact = linkedContact;
            this.parent = linkedContact;
        }

        @Override
        public int getUserCount() {
            return members.size();
        }

        @Override
        public int getType() {
            return type;
        }

        public boolean hasMember(int userId) {
            return members.contains(userId);
        }

        public boolean containsUser(int userId) {
            return hasMember(userId);
        }
    }

    /**
     * A column of the account's marks by the mark's server pair: the flag, or the reminder. Read
     * from the marks as they are kept; null for a mark that is not kept.
     */
    private static class MarkValues extends AbstractMap<Logger.ElementId, Integer> {
        private final boolean flags;

        MarkValues(boolean flags) {
            this.flags = flags;
        }

        @Override
        public Integer get(Object key) {
            return key instanceof Logger.ElementId ? AlarmHandler.getMarkValue((Logger.ElementId) key, flags) : null;
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null;
        }

        @Override
        public Set<Map.Entry<Logger.ElementId, Integer>> entrySet() {
            return AlarmHandler.getMarkValues(flags).entrySet();
        }
    }

    /**
     * A folder the account keeps its marks in, on an element ("cat:id", "" for none).
     */
    public static class Entry extends ContactItem {
        public final String element;

        public Entry(int id, String element) {
            super(id, 0);
            this.element = element;
        }
    }

    /**
     * A note as the app keeps it: its title, format (1 text, 2 link, 3 drawing), type, colour and
     * text; textState 0 while the text is as the server sent it, 1 once it is the app's.
     */
    public static class ObjectInfo extends ContactItem {
        public String title = "";
        public int format;
        public int subtype;
        public int type;
        public String color = "";
        public String layoutText = "";
        public int textState = 1;
        public boolean deleted;

        public ObjectInfo(int id) {
            super(id, CATEGORY_NOTE);
        }

        /**
         * The note's layout: its format and colour, e.g. "1;#FFF9C4".
         */
        public String getLayoutInfo() {
            return format + ";" + color;
        }

        public String getColor() {
            return color;
        }

        public int getServerId() {
            return getId();
        }

        public int getType() {
            return type;
        }

        public boolean isDeleted() {
            return deleted;
        }

        @Override
        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }
    }

    /**
     * A notification the app keeps, as the notifications screen lists it: its type (4 for the
     * app's own notifications), texts, the element it is about ("cat:id" or ""), whether it is
     * important or needs a response, and its state (0 while unread).
     */
    public static class TalvovanNotificationItem extends ContactItem {
        public int type;
        public String tag = "";
        public String title = "";
        public String body = "";
        public String element = "";
        public boolean important;
        public boolean needsResponse;
        public int state;
        public long created;

        public TalvovanNotificationItem(int id) {
            super(id, CATEGORY_NOTIFICATION);
        }

        /**
         * The notification of a row of Queries.Notifications.COLUMNS; an app event (type 5) is
         * an AppEventItem whose code is its tag.
         */
        public static TalvovanNotificationItem read(Cursor cursor) {
            TalvovanNotificationItem item = cursor.getInt(1) == 5 ? new AppEventItem(cursor.getInt(0)) : new TalvovanNotificationItem(cursor.getInt(0));
            item.type = cursor.getInt(1);
            item.tag = cursor.getString(2);
            item.title = cursor.getString(3);
            item.body = cursor.getString(4);
            item.element = cursor.getString(5);
            item.important = cursor.getInt(6) == 1;
            item.needsResponse = cursor.getInt(7) == 1;
            item.state = cursor.getInt(8);
            item.created = cursor.getLong(9);
            if (item instanceof AppEventItem) {
                ((AppEventItem) item).code = item.tag;
            }
            return item;
        }
    }

    /**
     * An event of the app itself kept as a notification (type 5), e.g. a new version ("BIM_VERSION").
     */
    public static class AppEventItem extends TalvovanNotificationItem {
        public String code = "";

        public AppEventItem(int id) {
            super(id);
        }
    }
}
