/*
 * Static helpers over the app's private SharedPreferences, one file per group name, looked up from
 * the application context on every call. Each read first asks has() whether the key exists. A
 * missing key returns the caller's default without calling the typed getter, and can be logged.
 * Each write builds one editor and passes it to save(), which picks commit or apply. getGroups
 * lists group names from the files in the app's shared_prefs directory.
 */
package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;
import ru.talvovan.app_288000005791.ApplicationCustom;

/**
 * The app's preferences: each group is a preferences file, e.g. "App_Settings_Prefs_File".
 * Writes with commit set are on disk when the call returns; reads with logMissing set log a key
 * that is not there, before its default is used.
 */
public class PreferencesUtils {

    /**
     * Nothing is cached in this class; every helper asks the context again for the named file.
     */
    private static SharedPreferences group(String group) {
        return ApplicationCustom.getAppContext().getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    /**
     * Existence is checked separately so the debug log can name the missing group/key pair; with
     * logMissing false the same check still decides between getter and default.
     */
    private static boolean has(String group, String key, boolean logMissing) {
        boolean present = group(group).contains(key);
        if (!present && logMissing) {
            Logger.debug("PREFS", String.format("%s/%s not set", group, key));
        }
        return present;
    }

    /**
     * commit() writes synchronously and its boolean result is dropped here; apply() updates memory
     * at once and writes to disk in the background.
     */
    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * The app's preference groups, by name.
     */
    public static ArrayList<String> getGroups() {
        ArrayList<String> groups = new ArrayList<String>();
        // Groups come from the file listing, so a group appears only once its file exists; list()
        // returns null when the directory is absent, which leaves the result empty.
        String[] files = new File(ApplicationCustom.getAppContext().getApplicationInfo().dataDir, "shared_prefs").list();
        if (files != null) {
            // Sorting gives a stable alphabetical order, since the listing order itself is
            // unspecified.
            Arrays.sort(files);
            for (String file : files) {
                // Only a trailing .xml is stripped, e.g. App_Settings_Prefs_File.xml becomes
                // App_Settings_Prefs_File.
                groups.add(file.replaceFirst("\\.xml$", ""));
            }
        }
        return groups;
    }

    /**
     * A copy of the group's keys and values.
     */
    public static Map<String, ?> getAll(String group) {
        // Because this is a copy, changes to the returned map never reach the stored preferences.
        return new HashMap<String, Object>(group(group).getAll());
    }

    public static void remove(String group, String key, boolean commit) {
        save(group(group).edit().remove(key), commit);
    }

    public static void clear(String group, boolean commit) {
        save(group(group).edit().clear(), commit);
    }

    public static String getString(String group, String key, String defaultValue, boolean logMissing) {
        return has(group, key, logMissing) ? group(group).getString(key, defaultValue) : defaultValue;
    }

    public static void putString(String group, String key, String value, boolean commit) {
        save(group(group).edit().putString(key, value), commit);
    }

    public static int getInt(String group, String key, int defaultValue, boolean logMissing) {
        return has(group, key, logMissing) ? group(group).getInt(key, defaultValue) : defaultValue;
    }

    public static void putInt(String group, String key, int value, boolean commit) {
        save(group(group).edit().putInt(key, value), commit);
    }

    public static void putLong(String group, String key, long value, boolean commit) {
        save(group(group).edit().putLong(key, value), commit);
    }

    public static boolean getBoolean(String group, String key, boolean defaultValue, boolean logMissing) {
        return has(group, key, logMissing) ? group(group).getBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * Delegates unchanged to getBoolean, so both names read the same value.
     */
    public static boolean getBooleanPref(String group, String key, boolean defaultValue, boolean logMissing) {
        return getBoolean(group, key, defaultValue, logMissing);
    }

    public static void setBoolean(String group, String key, boolean value, boolean commit) {
        save(group(group).edit().putBoolean(key, value), commit);
    }

    /**
     * Delegates unchanged to setBoolean, including its commit choice.
     */
    public static void putBoolean(String group, String key, boolean value, boolean commit) {
        setBoolean(group, key, value, commit);
    }
}
