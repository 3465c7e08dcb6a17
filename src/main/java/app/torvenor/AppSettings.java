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

    public static float getFontSize() {
        return getTextScale();
    }

    /**
     * The scale factors of a screen's title and of the line under it, e.g. a user's name and
     * status in the action bar.
     */
    public static float getTitleTextSize() {
        return getTextScale() * 1.25f;
    }

    public static float getTitleStyle() {
        return getTitleTextSize();
    }

    public static float getSubtitleTextSize() {
        return getTextScale() * 0.875f;
    }

    public static float getSubtitleStyle() {
        return getSubtitleTextSize();
    }

    public static float getNameStyle() {
        return getTitleTextSize();
    }

    public static float getStatusStyle() {
        return getSubtitleTextSize();
    }

    public static float getActionBarTitleAppearance() {
        return getTitleTextSize();
    }

    public static float getActionBarSubtitleAppearance() {
        return getSubtitleTextSize();
    }

    /**
     * The scale factors of a message's text (primary), of its dates and sizes (secondary) and of
     * a name over it (header).
     */
    public static float getPrimaryTextSize() {
        return getTextScale();
    }

    public static float getSecondaryTextSize() {
        return getDateTextScale();
    }

    public static float getHeaderTextSize() {
        return getElementTextSize();
    }

    /**
     * The colour of the app's text.
     */
    public static int getTextColor() {
        return ViewStyler.TEXT_COLOR;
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

    /** The scale factors of a list row's name, of the line under it, and of a list's "nothing here" text. */
    public static float getNameTextSize() {
        return getTextScale();
    }

    public static float getDescriptionTextSize() {
        return getElementTextSize();
    }

    public static float getEmptyTextSize() {
        return getTextScale();
    }

    /** The colours of a list row's name and of its parent's name under it. */
    public static int getNameColor() {
        return getTextColor();
    }

    public static int getParentColor() {
        return 0xFF757575;
    }

    /**
     * The app's base text size in sp at the display scale.
     */
    public static float getTextSize() {
        return ViewStyler.BASE_TEXT_SIZE_SP * getTextScale();
    }

    public static float getDensity() {
        return getTextSize();
    }

    public static float getBaseTextSize() {
        return getTextSize();
    }

    /**
     * The size of the app's text and controls in percent of the normal size.
     */
    public static int getDisplayScale() {
        return StringUtils.parseIntOrDefault(getString(APP_SETTINGS_TYPE, "DISPLAY_SCALE", "100"), 100);
    }
}
