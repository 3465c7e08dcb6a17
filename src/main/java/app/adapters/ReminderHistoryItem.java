package app.adapters;

/**
 * A row of an object's history of its reminder and attention mark: a reminder (type 0) or a flag
 * (type 1) set or taken away, when, how it reads, and the kind of the flag set (-1 none).
 */
public class ReminderHistoryItem {
    public static final int TYPE_REMINDER = 0;
    public static final int TYPE_FLAG = 1;

    public final int type;
    public final String time;
    public final String desc;
    public final int markId;
    public final boolean cancel;

    public ReminderHistoryItem(int type, String time, String desc, int markId, boolean cancel) {
        this.type = type;
        this.time = time;
        this.desc = desc;
        this.markId = markId;
        this.cancel = cancel;
    }
}
