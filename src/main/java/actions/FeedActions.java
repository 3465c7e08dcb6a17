package actions;

import app.alarms.AlarmHandler;

/**
 * A channel's post as a favourite: it is one while a kept mark of the account linked to it
 * ("feed_msgs") is a favourite.
 */
public class FeedActions {
    public static final String LINK_TYPE = "feed_msgs";

    /**
     * Whether the post (ser, num) of the channel (its category and id) is a favourite.
     */
    public static boolean isFavorite(int categoryId, int elementId, int postSer, int postNum) {
        AlarmHandler.MessageMark mark = AlarmHandler.findMark(new AlarmHandler.MarkKey(postSer, postNum, LINK_TYPE));
        return mark != null && mark.active && mark.favorite;
    }
}
