package app.torvenor;

import android.graphics.drawable.ColorDrawable;

/**
 * Plain drawables the controllers of this package build in code.
 */
public class Drawables {
    /**
     * A drawable filled with one colour, e.g. the background of a tab's count badge.
     */
    public static class SolidDrawable extends ColorDrawable {
        public SolidDrawable(int color) {
            super(color);
        }
    }
}
