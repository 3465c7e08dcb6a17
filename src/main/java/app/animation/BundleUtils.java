package app.animation;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.TreeSet;

/**
 * Reads and writes the values screens hand each other in bundles and intents, with a default for
 * a missing value. A bundle's value is read as the type asked for whatever type it was put as:
 * screens put some values as text (a tab's arguments are all text) and others as numbers or
 * booleans, so "7" reads as the int 7, "true" as true, 1 as "1".
 */
public class BundleUtils {

    /**
     * A value read from a bundle: whether it was there (found, also present) and the value as
     * each type, the default where it was not there or does not read as that type.
     */
    public static class BundleValue {
        public final boolean found;
        public final boolean present;
        public final String stringValue;
        /** The value as text (stringValue). */
        public final String value;
        public final int intValue;
        public final boolean booleanValue;

        BundleValue(boolean found, String stringValue, int intValue, boolean booleanValue) {
            this.found = found;
            this.present = found;
            this.stringValue = stringValue;
            this.value = stringValue;
            this.intValue = intValue;
            this.booleanValue = booleanValue;
        }
    }

    private static Object valueOf(Bundle bundle, String key) {
        return bundle != null ? bundle.get(key) : null;
    }

    /**
     * A value as text: a number or a boolean as written, e.g. 7 gives "7".
     */
    private static String asString(Object value, String defaultValue) {
        return value != null ? value.toString() : defaultValue;
    }

    /**
     * A value as an int: a number as is, a text as the number it writes (spaces around it
     * allowed), a boolean as 1 or 0.
     */
    private static int asInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A value as a boolean: a text "true" or "1" (any case) is true, "false" or "0" false; a
     * number is true unless 0.
     */
    private static boolean asBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equals("1")) {
                return true;
            }
            if (text.equalsIgnoreCase("false") || text.equals("0")) {
                return false;
            }
        }
        return defaultValue;
    }

    public static String getString(Bundle bundle, String key, String defaultValue) {
        return asString(valueOf(bundle, key), defaultValue);
    }

    public static String readString(Bundle bundle, String key, String defaultValue) {
        return getString(bundle, key, defaultValue);
    }

    public static void putString(Bundle bundle, String key, String value) {
        bundle.putString(key, value);
    }

    public static void writeString(Bundle bundle, String key, String value) {
        putString(bundle, key, value);
    }

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        return asInt(valueOf(bundle, key), defaultValue);
    }

    public static int readInt(Bundle bundle, String key, int defaultValue) {
        return getInt(bundle, key, defaultValue);
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        return asBoolean(valueOf(bundle, key), defaultValue);
    }

    public static boolean readBoolean(Bundle bundle, String key, boolean defaultValue) {
        return getBoolean(bundle, key, defaultValue);
    }

    public static void putBoolean(Bundle bundle, String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public static boolean getBooleanExtra(Intent intent, String key, boolean defaultValue) {
        return intent != null ? intent.getBooleanExtra(key, defaultValue) : defaultValue;
    }

    public static int getIntExtra(Intent intent, String key, int defaultValue) {
        return intent != null ? intent.getIntExtra(key, defaultValue) : defaultValue;
    }

    public static void putIntExtra(Intent intent, String key, int value) {
        intent.putExtra(key, value);
    }

    /** The int extra under the key (getIntExtra). */
    public static int getInt(Intent intent, String key, int defaultValue) {
        return getIntExtra(intent, key, defaultValue);
    }

    /** Puts the int extra (putIntExtra). */
    public static void putInt(Intent intent, String key, int value) {
        putIntExtra(intent, key, value);
    }

    public static void putInt(Bundle bundle, String key, int value) {
        bundle.putInt(key, value);
    }

    public static void writeInt(Bundle bundle, String key, int value) {
        putInt(bundle, key, value);
    }

    /**
     * The extra as text, whatever its type (a boolean true gives "true"), as getString reads a
     * bundle's.
     */
    public static String getStringExtra(Intent intent, String key, String defaultValue) {
        return asString(intent != null ? valueOf(intent.getExtras(), key) : null, defaultValue);
    }

    public static void putExtra(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    /** The string extra under the key (getStringExtra). */
    public static String getString(Intent intent, String key, String defaultValue) {
        return getStringExtra(intent, key, defaultValue);
    }

    /** Puts the string extra (putExtra). */
    public static void putString(Intent intent, String key, String value) {
        putExtra(intent, key, value);
    }

    /** Puts a boolean extra on the intent. */
    public static void putBoolean(Intent intent, String key, boolean value) {
        intent.putExtra(key, value);
    }

    public static void putStringExtra(Intent intent, String key, String value) {
        putExtra(intent, key, value);
    }

    public static boolean getBoolean(Intent intent, String key, boolean defaultValue) {
        return getBooleanExtra(intent, key, defaultValue);
    }

    /**
     * The value under the key and whether it was there; the default as each type when it was
     * not.
     */
    public static BundleValue findString(Bundle bundle, String key, String defaultValue) {
        Object value = valueOf(bundle, key);
        return new BundleValue(value != null, asString(value, defaultValue), asInt(value, 0), asBoolean(value, false));
    }

    public static BundleValue getStringValue(Bundle bundle, String key, String defaultValue) {
        return findString(bundle, key, defaultValue);
    }

    /** The value under the key and whether it was there (findString). */
    public static BundleValue getValue(Bundle bundle, String key, String defaultValue) {
        return findString(bundle, key, defaultValue);
    }

    public static BundleValue findInt(Bundle bundle, String key, int defaultValue) {
        Object value = valueOf(bundle, key);
        return new BundleValue(value != null, asString(value, String.valueOf(defaultValue)), asInt(value, defaultValue), asBoolean(value, false));
    }

    public static BundleValue getIntValue(Bundle bundle, String key, int defaultValue) {
        return findInt(bundle, key, defaultValue);
    }

    public static BundleValue findBoolean(Bundle bundle, String key, boolean defaultValue) {
        Object value = valueOf(bundle, key);
        return new BundleValue(value != null, asString(value, String.valueOf(defaultValue)), asInt(value, 0), asBoolean(value, defaultValue));
    }

    public static BundleValue getBooleanValue(Bundle bundle, String key, boolean defaultValue) {
        return findBoolean(bundle, key, defaultValue);
    }

    /**
     * Copies the intent's extra under the key into the map as text; a missing extra leaves the
     * map as it was.
     */
    public static void copyExtraToMap(Intent intent, HashMap<String, String> map, String key) {
        copyToMap(intent != null ? intent.getExtras() : null, map, key);
    }

    public static void copyExtra(Intent intent, HashMap<String, String> map, String key) {
        copyExtraToMap(intent, map, key);
    }

    /**
     * Copies the bundle's value under the key into the map as text; a missing value leaves the
     * map as it was.
     */
    public static void copyToMap(Bundle bundle, HashMap<String, String> map, String key) {
        Object value = valueOf(bundle, key);
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    /**
     * The bundle's keys and values for the log, in key order, e.g. "{a=1, b=x}".
     */
    public static String dump(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<String>(bundle.keySet())) {
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
