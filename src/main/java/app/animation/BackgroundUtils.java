/*
 * Sets a view's background, doing nothing for a null view; a null drawable is passed on and clears
 * the background. The other two methods only delegate to setBackground.
 */
package app.animation;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Sets view backgrounds.
 */
public class BackgroundUtils {

    public static void setBackground(View view, Drawable background) {
        if (view != null) {
            view.setBackground(background);
        }
    }

    public static void setBackgroundCompat(View view, Drawable background) {
        setBackground(view, background);
    }

    public static void applyBackground(View view, Drawable background) {
        setBackground(view, background);
    }
}
