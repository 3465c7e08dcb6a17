package app.torvenor;

import android.database.Cursor;

import data.AppDataManager;
import data.Queries;
import styling.ViewStyler;
import util.StringUtils;

/**
 * The app's settings, kept in the app's database by type and name.
 */
public class AppSettings {
    public static final String APP_SETTINGS_TYPE = "APP_SETTINGS_TYPE";

    public static String getString(String type, String name, String defaultValue) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Settings.SELECT, new String[]{type, name});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    public static void putString(String type, String name, String value) {
        AppDataManager.getDatabase().execSQL(Queries.Settings.UPSERT, new Object[]{type, name, value});
    }

    /**
     * The display scale as a factor of the normal size, e.g. 1.25 at 125 percent.
     */
    public static float getTextScale() {
        return ViewStyler.scaleFactorFor(getDisplayScale());
    }

    public static float getFontScale() {
        return getTextScale();
    }

    /**
     * The scale factors of a mark's text, of its element's name and of its dates.
     */
    public static float getMarkTextSize() {
        return getTextScale();
    }

    public static float getElementTextSize() {
        return getTextScale() * 0.9f;
    }

    public static float getDateTextScale() {
        return getTextScale() * 0.8f;
    }

    /**
     * The app's base text size in sp at the display scale.
     */
    public static float getTextSize() {
        return ViewStyler.BASE_TEXT_SIZE_SP * getTextScale();
    }

    /**
     * The size of the app's text and controls in percent of the normal size.
     */
    public static int getDisplayScale() {
        return StringUtils.parseIntOrDefault(getString(APP_SETTINGS_TYPE, "DISPLAY_SCALE", "100"), 100);
    }
}
