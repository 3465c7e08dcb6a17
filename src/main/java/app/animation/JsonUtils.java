package app.animation;

import org.json.JSONObject;

/**
 * Reads values of a server's JSON answer with a default for a missing or null value.
 */
public class JsonUtils {

    /**
     * The value as text (a number or a boolean is given as its text); the default when the key
     * is missing, null or holds an object or array.
     */
    public static String getString(JSONObject object, String key, String defaultValue) {
        Object value = object != null ? object.opt(key) : null;
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof org.json.JSONArray) {
            return defaultValue;
        }
        return value.toString();
    }

    /**
     * The value when it is an object, else the default.
     */
    public static JSONObject getObject(JSONObject object, String key, JSONObject defaultValue) {
        JSONObject value = object != null ? object.optJSONObject(key) : null;
        return value != null ? value : defaultValue;
    }

    public static JSONObject getJsonObject(JSONObject object, String key, JSONObject defaultValue) {
        return getObject(object, key, defaultValue);
    }
}
