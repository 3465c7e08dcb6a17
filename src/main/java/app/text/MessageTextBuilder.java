package app.text;

import android.database.Cursor;

import app.adapters.MessageItem;
import app.adapters.MessageListAdapter;
import core.CurrentUser;
import data.AppDataManager;
import data.Queries;

/**
 * The suffix drawn after a message's last line: two spaces and its time, and one more space
 * before a delivery icon. The text engine keeps room for it at the end of the message.
 */
public class MessageTextBuilder {

    /**
     * The message is the item given, else the kept message (ser, num); "" when there is none.
     */
    public static String build(Object item, int ser, int num) {
        MessageItem message = item instanceof MessageItem ? (MessageItem) item : find(ser, num);
        if (message == null) {
            return "";
        }
        return "  " + message.getDateText(false) + (MessageListAdapter.hasStatusIcon(message) ? " " : "");
    }

    private static MessageItem find(int ser, int num) {
        if (num <= 0) {
            return null;
        }
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Messages.SELECT_BY_PAIR, new String[]{String.valueOf(ser), String.valueOf(num)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MessageItem message = new MessageItem();
            message.localId = cursor.getInt(0);
            message.groupId = ser;
            message.messageId = num;
            message.senderId = cursor.getInt(5);
            message.outgoing = message.senderId == CurrentUser.getId();
            message.date = cursor.getInt(7);
            message.delivered = cursor.getInt(8) == 1;
            message.read = cursor.getInt(9) == 1;
            message.blocked = cursor.getInt(13) == 1;
            return message;
        } finally {
            cursor.close();
        }
    }
}
