package app.forum;

import java.util.ArrayList;
import java.util.Map;

import app.animation.PreferencesUtils;
import app.settings.ChannelsSync;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;

/**
 * The account's state of each channel the app keeps, in the preferences group "channel_settings"
 * under the channel's key ("cat:id"): whether it tracks the channel's reading (each post shown is
 * marked read on its own; otherwise showing the feed marks all of it read), and the post num it has
 * read up to. The server keeps both; a change here is sent to it.
 */
public class ChannelSettings {
    public static final String PREFS_GROUP = "channel_settings";
    private static final String SUBSCRIBED = "subscribed:";
    private static final String TRACKING = "tracking:";
    private static final String READ = "read:";

    public static boolean isTracking(ContactItem element) {
        return element != null && isTracking(element.getCategoryId(), element.getId());
    }

    /**
     * Whether the account tracks the reading of the channel (the menu's "Отслеживать прочтение").
     */
    public static boolean isTracking(int categoryId, int id) {
        return PreferencesUtils.getBoolean(PREFS_GROUP, TRACKING + ContactItem.formatElementId(categoryId, id), false, false);
    }

    public static boolean contains(int categoryId, int id) {
        return isTracking(categoryId, id);
    }

    public static boolean isAllowed(int categoryId, int id) {
        return isTracking(categoryId, id);
    }

    /**
     * Turns the tracking of the channel on or off, here at once and on the server.
     */
    public static void setTracking(ContactItem element, boolean tracking) {
        if (element == null) {
            return;
        }
        String channel = ContactItem.formatElementId(element.getCategoryId(), element.getId());
        PreferencesUtils.putBoolean(PREFS_GROUP, TRACKING + channel, tracking, true);
        ChannelsSync.send("/forum/tracking", "element=" + channel + "&on=" + (tracking ? 1 : 0), channel);
    }

    /**
     * The post num the account has read the channel up to, 0 for nothing.
     */
    public static int getReadNum(String channel) {
        return PreferencesUtils.getInt(PREFS_GROUP, READ + channel, 0, false);
    }

    /**
     * Marks the channel read up to the post num, or all of it for num 0, here at once and on the
     * server.
     */
    public static void markRead(String channel, int num, int lastNum) {
        int upTo = Math.max(getReadNum(channel), num > 0 ? num : lastNum);
        PreferencesUtils.putInt(PREFS_GROUP, READ + channel, upTo, true);
        AppDataManager.getDatabase().execSQL(Queries.Posts.MARK_READ, new Object[]{channel, upTo});
        ChannelsSync.send("/forum/read", "element=" + channel + (num > 0 ? "&num=" + num : ""), channel);
    }

    /**
     * Keeps the channel's state as the server answered it.
     */
    public static void keep(String channel, boolean subscribed, boolean tracking, int readNum) {
        PreferencesUtils.putBoolean(PREFS_GROUP, SUBSCRIBED + channel, subscribed, false);
        PreferencesUtils.putBoolean(PREFS_GROUP, TRACKING + channel, tracking, false);
        PreferencesUtils.putInt(PREFS_GROUP, READ + channel, readNum, true);
    }

    /**
     * Whether the account is subscribed to the channel, as last known.
     */
    public static boolean isSubscribed(String channel) {
        return PreferencesUtils.getBoolean(PREFS_GROUP, SUBSCRIBED + channel, false, false);
    }

    /**
     * Keeps the subscription here at once, before the server answers.
     */
    public static void setSubscribed(String channel, boolean subscribed) {
        PreferencesUtils.putBoolean(PREFS_GROUP, SUBSCRIBED + channel, subscribed, true);
    }

    /**
     * The channels the account is subscribed to, as last known.
     */
    public static ArrayList<String> getKeptChannels() {
        ArrayList<String> channels = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : PreferencesUtils.getAll(PREFS_GROUP).entrySet()) {
            if (entry.getKey().startsWith(SUBSCRIBED) && Boolean.TRUE.equals(entry.getValue())) {
                channels.add(entry.getKey().substring(SUBSCRIBED.length()));
            }
        }
        return channels;
    }
}
