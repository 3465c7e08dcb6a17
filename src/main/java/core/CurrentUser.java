package core;

import app.animation.LoginState;
import app.animation.PreferencesUtils;
import app.contacts.UserProfile;
import contacts.ContactItem;
import elements.ElementFactory;

/**
 * The account this device is signed in with, as BaseActivity.storeCredentials keeps it in the
 * login state preferences.
 */
public class CurrentUser {

    /**
     * The account's id on the server; 0 while the server has not given one.
     */
    public static int getId() {
        return PreferencesUtils.getInt(LoginState.PREFS_FILE, "user_id", 0, false);
    }

    public static int getUserId() {
        return getId();
    }

    /**
     * The account's own user; null while the server has not given the account an id.
     */
    public static UserProfile getProfile() {
        return getId() > 0 ? (UserProfile) ElementFactory.createContactItem(getId(), ContactItem.CATEGORY_USER) : null;
    }

    /**
     * Whether an account is signed in.
     */
    public static boolean isAuthorized() {
        return LoginState.isActive();
    }

    /**
     * Now in Unix seconds, the time the account's changes are stamped with.
     */
    public static int getCurrentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String getLogin() {
        return getString("login");
    }

    public static String getPassword() {
        return getString("password");
    }

    public static String getSessionId() {
        return getString("session_id");
    }

    /**
     * The account's token that its pages sign in with (as storeCredentials keeps it); null while
     * the account has none.
     */
    public static String getToken() {
        String token = getString("token");
        return token.length() > 0 ? token : null;
    }

    /**
     * The detail to add to an error message, e.g. " - не удалось сделать запрос на сервер"; ""
     * for none.
     */
    public static String formatDetail(String detail) {
        return detail != null ? detail : "";
    }

    public static String getConnectionHint(String detail) {
        return formatDetail(detail);
    }

    public static String getSuffix(String detail) {
        return formatDetail(detail);
    }

    public static String detail(String detail) {
        return formatDetail(detail);
    }

    /**
     * The account for the log, e.g. "user 12 anna@example.ru signed in".
     */
    public static String describe() {
        return String.format("user %d %s %s", getId(), getLogin(), app.animation.LoginState.isActive() ? "signed in" : "signed out");
    }

    private static String getString(String key) {
        return PreferencesUtils.getString(LoginState.PREFS_FILE, key, "", false);
    }
}
