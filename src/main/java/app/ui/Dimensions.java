package app.ui;

import app.torvenor.AppSettings;

/**
 * Sizes that follow the display scale of the settings.
 */
public class Dimensions {

    /**
     * The app's base text size in sp, e.g. 20 at a display scale of 125.
     */
    public static float getBaseTextSize() {
        return AppSettings.getTextSize();
    }
}
