package util;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns the value, or the default when the value is null.
     */
    public static String orDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static String ifNull(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }
}
