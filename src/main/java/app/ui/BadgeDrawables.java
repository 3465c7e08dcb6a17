/*
 * Builds rounded badge backgrounds as GradientDrawables: a filled rectangle, and a variant that
 * adds a border stroke of the given width and colour.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;

/**
 * Backgrounds of the count badges: rounded, filled, or filled with a border.
 */
public class BadgeDrawables {
    /**
     * A radius far above any badge's half-height, so both ends come out as half circles.
     */
    private static final float CORNER_RADIUS = 1000f;

    public static class FilledDrawable extends GradientDrawable {
        public FilledDrawable(int color) {
            setShape(RECTANGLE);
            setCornerRadius(CORNER_RADIUS);
            setColor(color);
        }
    }

    public static class BorderedDrawable extends FilledDrawable {
        public BorderedDrawable(int color, int borderColor, int borderWidth) {
            super(color);
            setStroke(borderWidth, borderColor);
        }
    }
}
