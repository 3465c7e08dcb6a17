package store;

import android.graphics.Point;

/**
 * Tells a screen's part the size of the screen it is on, in pixels.
 */
public interface ScreenSizeProvider {
    Point getScreenSize();

    default Point getSize() {
        return getScreenSize();
    }
}
