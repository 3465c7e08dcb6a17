package ru.talvovan.app_288000005791.utils;

/**
 * What the app knows of a newer version of itself: whether there is one, and whether the
 * update is important or optional. Nothing is known until the app hears of a new version.
 */
public class AppUtils2 {
    static boolean newVersion = false;
    static boolean important = false;
    static boolean optional = false;

    public static boolean hasNewVersion() {
        return newVersion;
    }

    public static boolean isNewVersionImportant() {
        return newVersion && important;
    }

    public static boolean isNewVersionOptional() {
        return newVersion && optional;
    }
}
