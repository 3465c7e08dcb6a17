package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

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
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        login = prefs.getString("login", "");
        active = prefs.getBoolean("logged_in", false) && login.length() > 0;
        homePage = prefs.getBoolean("homepage", false);
        appUrlHomePage = prefs.getBoolean("homepage_app_url", false);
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
        ApplicationCustom.getAppContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean("homepage", shown)
                .putBoolean("homepage_app_url", appUrl)
                .commit();
        restoreState();
    }

    public static boolean isLinksMode() {
        return homePage && !appUrlHomePage;
    }

    public static boolean isAppUrlMode() {
        return homePage && appUrlHomePage;
    }
}
