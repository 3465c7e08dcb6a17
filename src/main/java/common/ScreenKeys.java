package common;

import app.torvenor.AppSettings;

/**
 * The main screen's tab to start on, by its fragment code, as the settings keep it.
 */
public class ScreenKeys {
    public static final String DEFAULT_TAB = "contacts_fragment_code";
    private static final String START_PAGE = "START_PAGE";

    public static String getDefault() {
        return AppSettings.getString(AppSettings.APP_SETTINGS_TYPE, START_PAGE, DEFAULT_TAB);
    }

    public static void setDefault(String tabCode) {
        AppSettings.putString(AppSettings.APP_SETTINGS_TYPE, START_PAGE, tabCode);
    }
}
