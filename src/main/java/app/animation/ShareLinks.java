package app.animation;

import core.CurrentUser;
import settings.AppSettings;
import tools.UrlSettings;

/**
 * The account's file share (WebDAV) on the app's server: whether it can be used, its address and
 * folders, and the login and password it takes (the account's own until others are typed in).
 */
public class ShareLinks {
    private static final String PREFS = "WebDav_Prefs";

    /**
     * The share as the signed-in account reaches it.
     */
    public static class ShareSession {
        private final String url;

        ShareSession(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * An account is signed in and the server's address is known.
     */
    public static boolean isAvailable() {
        return !AppSettings.isDisabled() && UrlSettings.getBaseUrl().length() > 0;
    }

    public static boolean isEnabled() {
        return isAvailable();
    }

    public static boolean isPublicFilesEnabled() {
        return isAvailable();
    }

    public static boolean isFilesEnabled() {
        return isAvailable();
    }

    public static ShareSession getSession() {
        return isAvailable() ? new ShareSession(getBaseUrl()) : null;
    }

    /**
     * The share's address, e.g. "http://127.0.0.1:8080/webdav/".
     */
    public static String getBaseUrl() {
        return UrlSettings.withBase("/webdav/");
    }

    /** The folder of the users' folders: "users/<id>" is a user's own. */
    public static String getRootFolder() {
        return "users";
    }

    public static String getPublicFolder() {
        return "public";
    }

    /** The folder of the organisations' and departments' folders. */
    public static String getSharedFolder() {
        return "shared";
    }

    /**
     * The full address of a path on a share, or null without one. Setting 0 is the account's
     * share, the only one; a full address is kept as it is.
     */
    public static String buildUrl(String path, int settingIndex) {
        if (path == null || path.length() == 0 || settingIndex != 0 || !isAvailable()) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getBaseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * The path of the account's own folder on its share.
     */
    public static String getOwnFolder() {
        return getRootFolder() + "/" + CurrentUser.getId() + "/";
    }

    public static String getLogin() {
        return PreferencesUtils.getString(PREFS, "login", CurrentUser.getLogin(), false);
    }

    public static String getPassword() {
        return PreferencesUtils.getString(PREFS, "password", CurrentUser.getPassword(), false);
    }

    /**
     * Keeps the login and password typed in for the share when it refused the account's own.
     */
    public static void setCredentials(String login, String password) {
        PreferencesUtils.putString(PREFS, "login", login, false);
        PreferencesUtils.putString(PREFS, "password", password, true);
    }
}
