package app.animation;

import java.util.HashMap;
import java.util.HashSet;

import contacts.ContactItem;
import logging.Logger;
import ru.talvovan.app_288000005791.NotificationResponseActivity;

/**
 * The app's notifications and the screens' subscriptions to events about elements: a screen
 * registers the element it shows for an event kind ("what") while it is in front.
 */
public class NotificationHelper {
    private static final HashMap<Integer, HashSet<ContactItem>> subscriptions = new HashMap<>();
    private static final HashMap<Integer, HashMap<ContactItem, Long>> timedSubscriptions = new HashMap<>();

    /**
     * A screen's interest in events of kind what about owner.
     */
    public static class Subscription {
        public final ContactItem owner;
        public final int what;
        public final long since;
        public final int data;

        public Subscription(ContactItem owner, int what, long since, int data) {
            this.owner = owner;
            this.what = what;
            this.since = since;
            this.data = data;
        }
    }

    /**
     * A subscription that lapses at the time in data (milliseconds).
     */
    public static class TimedSubscription {
        private final ContactItem owner;
        public final int what;
        public final long data;

        public TimedSubscription(ContactItem owner, int what, long data) {
            this.owner = owner;
            this.what = what;
            this.data = data;
        }

        public ContactItem getOwner() {
            return owner;
        }
    }

    public static synchronized void register(ContactItem owner, int what) {
        HashSet<ContactItem> owners = subscriptions.get(what);
        if (owners == null) {
            owners = new HashSet<>();
            subscriptions.put(what, owners);
        }
        owners.add(owner);
    }

    public static synchronized void unregister(ContactItem owner, int what, int data) {
        HashSet<ContactItem> owners = subscriptions.get(what);
        if (owners != null) {
            owners.remove(owner);
        }
    }

    public static synchronized void registerTimed(ContactItem owner, int what, long untilMillis) {
        HashMap<ContactItem, Long> owners = timedSubscriptions.get(what);
        if (owners == null) {
            owners = new HashMap<>();
            timedSubscriptions.put(what, owners);
        }
        owners.put(owner, untilMillis);
    }

    public static synchronized void unregisterTimed(ContactItem owner, int what, long untilMillis) {
        HashMap<ContactItem, Long> owners = timedSubscriptions.get(what);
        if (owners != null) {
            owners.remove(owner);
        }
    }

    /**
     * The app went to the background: no screen is in front any more, so what arrives now is
     * notified whatever screen was shown last.
     */
    public static void onAppBackground(String reason) {
        Logger.logEvent(reason);
        NotificationResponseActivity.setActiveScreen(null, false);
    }
}
