package contacts;

/**
 * An element of the contact list (a user, a group, a channel), as the screens hand it around:
 * its category (2 for a user), its id on the server and its name.
 */
public class ContactItem {
    public static final int CATEGORY_USER = 2;
    public static final int CATEGORY_NOTIFICATION = 4;
    public static final int CATEGORY_NOTE = -10;

    private final int categoryId;
    private final int id;
    private String name = "";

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

    public int getId() {
        return id;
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
    }
}
