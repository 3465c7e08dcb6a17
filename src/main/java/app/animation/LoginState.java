package app.animation;

import android.content.Context;

import logging.Logger;
import ru.talvovan.app_288000005791.ApplicationCustom;

/**
 * Whether a user is signed in on this device, and under which login, as kept in the
 * "Login_State_Prefs_File" preferences.
 */
public class LoginState {
    public static final String PREFS_FILE = "Login_State_Prefs_File";
    private static boolean active = false;
    private static String login = "";
    private static boolean homePage = false;
    private static boolean appUrlHomePage = false;

    /**
     * Reads the stored state; without an app context nothing is signed in.
     */
    public static void restoreState() {
        Context context = ApplicationCustom.getAppContext();
        if (context == null) {
            active = false;
            login = "";
            return;
        }
        login = PreferencesUtils.getString(PREFS_FILE, "login", "", false);
        active = PreferencesUtils.getBoolean(PREFS_FILE, "logged_in", false, false) && login.length() > 0;
        homePage = PreferencesUtils.getBoolean(PREFS_FILE, "homepage", false, false);
        appUrlHomePage = PreferencesUtils.getBoolean(PREFS_FILE, "homepage_app_url", false, false);
        Logger.debug("LOGIN", String.format("restored active=%s", active));
    }

    /**
     * Whether an account is signed in.
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * The main screen's home page, as the settings choose it: off, the links page, or the start
     * web page (appUrl).
     */
    public static void setHomePage(boolean shown, boolean appUrl) {
        PreferencesUtils.setBoolean(PREFS_FILE, "homepage", shown, true);
        PreferencesUtils.setBoolean(PREFS_FILE, "homepage_app_url", appUrl, true);
        restoreState();
    }

    public static boolean isLinksMode() {
        return homePage && !appUrlHomePage;
    }

    public static boolean isAppUrlMode() {
        return homePage && appUrlHomePage;
    }
}
