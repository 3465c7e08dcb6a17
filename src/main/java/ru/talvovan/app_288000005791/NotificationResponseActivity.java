package ru.talvovan.app_288000005791;

/**
 * Which of the app's screens is in front, as the screens report it, so that a notification
 * about what that screen already shows can be told apart.
 */
public class NotificationResponseActivity {
    private static String activeScreen = null;
    private static boolean notifyOnStop = true;

    /**
     * A null name means no screen of the app is in front.
     */
    public static void setActiveScreen(String screenName, boolean notifyWhenStopped) {
        activeScreen = screenName;
        notifyOnStop = notifyWhenStopped;
    }

    /**
     * Whether the screen or tab with this key is the one in front.
     */
    public static boolean isCurrentTab(String key) {
        return key != null && key.equals(activeScreen);
    }

    /**
     * Whether a screen of the app is in front.
     */
    public static boolean isNotificationResponseOpen() {
        return activeScreen != null;
    }
}
