package common;

/**
 * Numbers that may be missing.
 */
public class NumberUtils {

    /**
     * The value, or the default when it is null.
     */
    public static Integer valueOrDefault(Integer value, int defaultValue) {
        return value != null ? value : Integer.valueOf(defaultValue);
    }
}
