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
    private static int startPageType = 0;
    private static String startPageUrl = "";
    private static String startPageImage = "";
    private static String startPageTitle = "";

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
        startPageType = PreferencesUtils.getInt(PREFS_FILE, "start_page_type", 0, false);
        startPageUrl = PreferencesUtils.getString(PREFS_FILE, "start_page_url", "", false);
        startPageImage = PreferencesUtils.getString(PREFS_FILE, "start_page_image", "", false);
        startPageTitle = PreferencesUtils.getString(PREFS_FILE, "start_page_title", "", false);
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

    /**
     * The account's start page as the server last gave it: its home type (0 the links page, 1 a
     * web page, 2 a service), its web page's URL, its background image's URL and its name.
     */
    public static void setStartPage(int type, String url, String imageUrl, String title) {
        PreferencesUtils.putInt(PREFS_FILE, "start_page_type", type, true);
        PreferencesUtils.putString(PREFS_FILE, "start_page_url", url, true);
        PreferencesUtils.putString(PREFS_FILE, "start_page_image", imageUrl, true);
        PreferencesUtils.putString(PREFS_FILE, "start_page_title", title, true);
        restoreState();
    }

    /** The home page's address: the start web page's URL in app URL mode, else the links page's image. */
    public static String getAppUrl() {
        return isAppUrlMode() ? startPageUrl : startPageImage;
    }

    public static int getStartPageType() {
        return startPageType;
    }

    public static String getStartPageUrl() {
        return startPageUrl;
    }

    public static String getStartPageImage() {
        return startPageImage;
    }

    public static String getStartPageTitle() {
        return startPageTitle;
    }
}
