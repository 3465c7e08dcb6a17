package app.forum;

import android.database.Cursor;

import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;

/**
 * The feed's "Пометить все прочитанным".
 */
public class FeedToggles {

    /**
     * Marks every post of the element's channel read, here and on the server.
     */
    public static void toggleFeed(ContactItem element) {
        if (element == null) {
            return;
        }
        String channel = ContactItem.formatElementId(element.getCategoryId(), element.getId());
        int lastNum = 0;
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Posts.SELECT_CHANNEL, new String[]{channel});
        try {
            if (cursor.moveToLast()) {
                lastNum = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }
        ChannelSettings.markRead(channel, 0, lastNum);
    }
}
