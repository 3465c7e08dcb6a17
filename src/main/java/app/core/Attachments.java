package app.core;

/**
 * Keys of the stores of what the account attaches to objects, by kind and subtype: kind 3 with
 * subtype 65 (notes' flags), 67 (notes' reminders), 36 (objects' reminders) or 37 (attention
 * marks). A key is kind * 1000 + subtype, e.g. 3065.
 */
public class Attachments {
    /** The store of the account's channels and services (the channels tab), told with message 66. */
    public static final int FORUMS = 38;

    public static int makeKey(int kind, int subtype) {
        return kind * 1000 + subtype;
    }

    public static int getAttachment(int kind, int subtype) {
        return makeKey(kind, subtype);
    }

    public static int subtypeId(int kind, int subtype) {
        return makeKey(kind, subtype);
    }

    /**
     * The subtype of a key: 65 for 3065.
     */
    public static int subtypeOf(int key) {
        return key % 1000;
    }
}
