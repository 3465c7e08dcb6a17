package app.animation;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads and writes the values screens hand each other in bundles and intents, with a default for
 * a missing value.
 */
public class BundleUtils {

    public static String getString(Bundle bundle, String key, String defaultValue) {
        String value = bundle != null ? bundle.getString(key) : null;
        return value != null ? value : defaultValue;
    }

    public static void putString(Bundle bundle, String key, String value) {
        bundle.putString(key, value);
    }

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        return bundle != null ? bundle.getInt(key, defaultValue) : defaultValue;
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

    public static void putInt(Bundle bundle, String key, int value) {
        bundle.putInt(key, value);
    }

    public static String getStringExtra(Intent intent, String key, String defaultValue) {
        String value = intent != null ? intent.getStringExtra(key) : null;
        return value != null ? value : defaultValue;
    }
}
