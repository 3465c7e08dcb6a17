package settings;

import app.animation.LoginState;

/**
 * The app's state as a whole, as the services see it.
 */
public class AppSettings {

    /**
     * The app is off for pushes while no account is signed in: there is nobody to notify.
     */
    public static boolean isDisabled() {
        return !LoginState.isActive();
    }

    /**
     * Large text: the display scale of the settings is above the normal size.
     */
    public static boolean isLargeMode() {
        return app.torvenor.AppSettings.getDisplayScale() > 100;
    }
}
