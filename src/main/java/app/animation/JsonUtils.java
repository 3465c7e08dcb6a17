package app.animation;

import org.json.JSONArray;
import org.json.JSONException;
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

    public static String optString(JSONObject object, String key, String defaultValue) {
        return getString(object, key, defaultValue);
    }

    public static int optInt(JSONObject object, String key, int defaultValue) {
        return getInt(object, key, defaultValue);
    }

    public static JSONObject optJSONObject(JSONObject object, String key, JSONObject defaultValue) {
        return getObject(object, key, defaultValue);
    }

    public static JSONObject getJsonObject(JSONObject object, String key, JSONObject defaultValue) {
        return getObject(object, key, defaultValue);
    }

    /**
     * The value when it is an array, else the default.
     */
    public static JSONArray getArray(JSONObject object, String key, JSONArray defaultValue) {
        JSONArray value = object != null ? object.optJSONArray(key) : null;
        return value != null ? value : defaultValue;
    }

    /**
     * The value as an int (a number, or a text that writes one); the default otherwise.
     */
    public static int getInt(JSONObject object, String key, int defaultValue) {
        Object value = object != null ? object.opt(key) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value instanceof String ? Integer.parseInt(((String) value).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The text as a JSON object; null when it is not one.
     */
    public static JSONObject parseObject(String text) {
        try {
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
