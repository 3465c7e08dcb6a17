package app.settings;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.animation.PreferencesUtils;
import logging.Logger;

/**
 * Settings of the signed-in account, kept in the "Account_Settings_Prefs_File" preferences and
 * read into memory by init and refresh.
 */
public class AccountSettings {
    private static final String PREFS_FILE = "Account_Settings_Prefs_File";
    private static Map<String, ?> values = new HashMap<>();
    private static boolean initialized = false;

    public static void init(Context context) {
        if (!initialized) {
            initialized = true;
            refresh(context);
        }
    }

    public static void refresh(Context context) {
        values = PreferencesUtils.getAll(PREFS_FILE);
    }

    /**
     * Counts an account event and keeps the time it last happened, e.g. track(ctx, "app_start")
     * counts the app's starts under "track_app_start_count".
     */
    public static void track(Context context, String event) {
        int count = PreferencesUtils.getInt(PREFS_FILE, "track_" + event + "_count", 0, false) + 1;
        PreferencesUtils.putInt(PREFS_FILE, "track_" + event + "_count", count, false);
        PreferencesUtils.putLong(PREFS_FILE, "track_" + event + "_time", System.currentTimeMillis(), false);
        Logger.logEvent("ACCOUNT", String.format("%s #%d", event, count));
    }

    /**
     * The code of the area (the server's region of the platform) the account belongs to; "" when
     * none is set.
     */
    public static String getAreaCode() {
        Object value = values.get("area_code");
        return value != null ? value.toString() : "";
    }

    /**
     * The kind of the account, "account_type": "business" for a company's account, "community"
     * for a community's; another (or none) is a person's.
     */
    public static boolean isBusinessAccount() {
        return "business".equals(getValue("account_type"));
    }

    public static boolean isCommunityAccount() {
        return "community".equals(getValue("account_type"));
    }

    public static boolean isCommunity() {
        return isCommunityAccount();
    }

    /** Whether the account is an open community's ("account_type" "public_community"). */
    public static boolean isPublicCommunity() {
        return "public_community".equals(getValue("account_type"));
    }

    /** The organization the account belongs to, which a channel search keeps to; null for none. */
    public static contacts.ContactItem getRootGroup() {
        return app.contacts.ElementUtils.getRootElement();
    }

    /**
     * Whether the account's platform has communities ("communities_enabled") and groups
     * ("groups_enabled"), "1" or "true" when it has.
     */
    public static boolean isCommunitiesEnabled() {
        return isOn(getValue("communities_enabled"));
    }

    public static boolean isGroupsEnabled() {
        return isOn(getValue("groups_enabled"));
    }

    private static String getValue(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : "";
    }

    private static boolean isOn(String value) {
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /**
     * The two halves of the account's service key, as the account's settings hold them; ""
     * while they hold none.
     */
    public static String getKeyPrefix() {
        Object value = values.get("key_prefix");
        return value != null ? value.toString() : "";
    }

    public static String getKeySuffix() {
        Object value = values.get("key_suffix");
        return value != null ? value.toString() : "";
    }
}
