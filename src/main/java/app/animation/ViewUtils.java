package app.animation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.torvenor.AppSettings;
import styling.ViewStyler;

/**
 * Size conversions for views, and the app's text style on them (ViewStyler holds the style).
 */
public class ViewUtils {
    /** The app's base text size in sp; sizes are given as multiples of it. */
    public static float baseTextSize = ViewStyler.BASE_TEXT_SIZE_SP;

    /**
     * Density-independent pixels to whole pixels, rounded; 200dp at density 3 gives 600.
     */
    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Pixels to scaled pixels; 48px at font density 3 gives 16sp.
     */
    public static float pxToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static void applyTheme(View view, Context context) {
        ViewStyler.applyTheme(view, context);
    }

    public static void applyFont(TextView view, Context context) {
        ViewStyler.applyFont(view);
    }

    public static void applyDefaultFont(TextView view) {
        ViewStyler.applyFont(view);
    }

    /**
     * The app's font on a view that shows text; other views are left as they are.
     */
    public static void applyFont(View view) {
        if (view instanceof TextView) {
            ViewStyler.applyFont((TextView) view);
        }
    }

    public static void applyBold(TextView view) {
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }

    public static void applyTextStyle(TextView view, Context context) {
        ViewStyler.applyTextStyle(view, context);
    }

    /**
     * The app's text style on a view that shows text; other views are left as they are.
     */
    public static void applyTextStyle(View view, Context context) {
        if (view instanceof TextView) {
            applyTextStyle((TextView) view, context);
        }
    }

    /**
     * A text view in the app's style at the display scale, its links in the app's colour.
     */
    public static void setupTextView(TextView view) {
        styleText(view);
        view.setLinkTextColor(android.graphics.Color.parseColor("#002880"));
    }

    /**
     * The size in sp times the display scale.
     */
    public static void setTextSize(TextView view, Context context, float sizeSp) {
        ViewStyler.setTextSize(view, sizeSp * AppSettings.getTextScale());
    }

    /**
     * A text made to look like a button: white on the app's colour, with padding.
     */
    public static void styleAsButton(TextView view) {
        view.setTextColor(android.graphics.Color.WHITE);
        view.setBackgroundColor(android.graphics.Color.parseColor("#1F5F99"));
        int padding = dpToPx(8, view.getContext());
        view.setPadding(padding * 2, padding, padding * 2, padding);
    }

    public static void setSize(View view, int width, int height) {
        ResourceUtils.setSize(view, width, height);
    }

    public static void applyTypeface(TextView view) {
        ViewStyler.applyFont(view);
    }

    public static void resetTypeface(TextView view, Context context) {
        view.setTypeface(Typeface.DEFAULT);
    }

    /**
     * The base text size times the scale factor.
     */
    public static void setTextSize(TextView view, float scaleFactor) {
        ViewStyler.applyScale(view, scaleFactor);
    }

    /**
     * The base text size times the scale factor, in pixels.
     */
    public static float scaledTextSize(float scaleFactor, Context context) {
        return ViewStyler.BASE_TEXT_SIZE_SP * scaleFactor * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * A secondary text (a date, a reminder): the app's style in grey, at the scale factor.
     */
    public static void applySmallText(TextView view, Context context, float scaleFactor) {
        ViewStyler.applyTextStyle(view, context, scaleFactor);
        view.setTextColor(0xFF616161);
    }

    public static void applyTextScale(TextView view, Context context, float scaleFactor) {
        ViewStyler.applyTextStyle(view, context, scaleFactor);
    }

    public static void setTextSizeSp(TextView view, float sizeSp) {
        ViewStyler.setTextSize(view, sizeSp);
    }

    /**
     * Extra space between lines in pixels, the multiplier kept.
     */
    public static void setLineSpacing(TextView view, float extraPx) {
        view.setLineSpacing(extraPx, view.getLineSpacingMultiplier());
    }

    /**
     * The app's text style at the display scale on a text view, e.g. a caption.
     */
    public static void styleText(TextView view) {
        if (view != null) {
            ViewStyler.applyTextStyle(view, view.getContext(), AppSettings.getTextScale());
        }
    }

    /**
     * The same on a control; controls that show no text keep their look.
     */
    public static void styleControl(View view) {
        if (view instanceof TextView) {
            styleText((TextView) view);
        }
    }
}
