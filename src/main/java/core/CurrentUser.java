package core;

import android.content.Context;
import android.content.SharedPreferences;

import app.animation.LoginState;
import ru.talvovan.app_288000005791.ApplicationCustom;

/**
 * The account this device is signed in with, as BaseActivity.storeCredentials keeps it in the
 * login state preferences.
 */
public class CurrentUser {

    /**
     * The account's id on the server; 0 while the server has not given one.
     */
    public static int getId() {
        SharedPreferences prefs = prefs();
        return prefs != null ? prefs.getInt("user_id", 0) : 0;
    }

    public static int getUserId() {
        return getId();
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
     * The detail to add to an error message, e.g. " - не удалось сделать запрос на сервер"; ""
     * for none.
     */
    public static String formatDetail(String detail) {
        return detail != null ? detail : "";
    }

    public static String getConnectionHint(String detail) {
        return formatDetail(detail);
    }

    private static String getString(String key) {
        SharedPreferences prefs = prefs();
        return prefs != null ? prefs.getString(key, "") : "";
    }

    private static SharedPreferences prefs() {
        Context context = ApplicationCustom.getAppContext();
        return context != null ? context.getSharedPreferences(LoginState.PREFS_FILE, Context.MODE_PRIVATE) : null;
    }
}
