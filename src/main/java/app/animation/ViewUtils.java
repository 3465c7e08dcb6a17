package app.animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Menu;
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
    /** The colour of the app's links. */
    public static final int LINK_COLOR = android.graphics.Color.parseColor("#002880");

    /**
     * Density-independent pixels to whole pixels, rounded; 200dp at density 3 gives 600. Without
     * a context the screen's density is used.
     */
    public static int dpToPx(float dp, Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * Scaled pixels to pixels; 16sp at font density 3 gives 48.
     */
    public static float spToPx(float sp, Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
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

    public static void setFont(TextView view, Context context) {
        applyFont(view, context);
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

    public static void applyStyle(TextView view, Context context) {
        applyTextStyle(view, context);
    }

    public static void setTextStyle(TextView view, Context context) {
        applyTextStyle(view, context);
    }

    public static void styleText(TextView view, Context context) {
        applyTextStyle(view, context);
    }

    public static void applyTextStyle(TextView view) {
        styleText(view);
    }

    /**
     * A file's name or size under a message: the app's text style, in the links' colour.
     */
    public static void applyAttachmentTextStyle(TextView view, Context context) {
        applyTextStyle(view, context);
        view.setTextColor(LINK_COLOR);
    }

    /**
     * The links of the text in the app's link colour.
     */
    public static void applyLinkStyle(TextView view, Context context) {
        view.setLinkTextColor(LINK_COLOR);
    }

    /**
     * The app's text size at the display scale of the settings.
     */
    public static void applyTextSize(TextView view, Context context) {
        ViewStyler.applyScale(view, AppSettings.getTextScale());
    }

    /** The text colour given as a colour int, e.g. AppSettings.getNameColor(). */
    public static void applyColor(TextView view, int color) {
        view.setTextColor(color);
    }

    public static void setTextColor(TextView view, int color) {
        applyColor(view, color);
    }

    /**
     * A text that scrolls inside its view when it is longer than the view.
     */
    public static void setupScrollableText(TextView view) {
        view.setMovementMethod(new ScrollingMovementMethod());
        view.setVerticalScrollBarEnabled(true);
    }

    /**
     * The text's size in pixels (inPixels) or in scaled pixels.
     */
    public static void setFontSize(TextView view, float size, boolean inPixels) {
        view.setTextSize(inPixels ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * How many lines the text takes in a width, drawn with the paint.
     */
    public static int countLines(CharSequence text, TextPaint paint, int width) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width)).build().getLineCount();
    }

    /**
     * The width in pixels of the text's last line (after its last line break), drawn with the
     * paint.
     */
    public static int measureLastLine(CharSequence text, TextPaint paint) {
        String whole = text.toString();
        int start = whole.lastIndexOf('\n') + 1;
        return Math.round(Layout.getDesiredWidth(text, start, text.length(), paint));
    }

    /**
     * Lays the view out anew after its text changed.
     */
    public static void fixLayout(TextView view) {
        view.requestLayout();
        view.invalidate();
    }

    /**
     * Readies a reused text view for a new text: no text, the app's plain text style.
     */
    public static void resetTextView(TextView view, Context context) {
        view.setText("");
        view.setTypeface(Typeface.DEFAULT);
        applyTextStyle(view, context);
    }

    /**
     * Ends the setting of a text view: the app's font, and the view laid out anew.
     */
    public static void finishTextView(TextView view, Context context) {
        applyFont(view, context);
        fixLayout(view);
    }

    /**
     * The menu's titles in the app's text colour.
     */
    public static void tintMenu(Menu menu, Context context) {
        ViewStyler.applyPopupTheme(menu, context);
    }

    public static int scale(int size) {
        return ViewStyler.getScaledSize(size);
    }

    public static int scaleSize(int size) {
        return ViewStyler.getScaledSize(size);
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

    public static void applyTypeface(TextView view, Context context) {
        applyTypeface(view);
    }

    public static void setImageSize(View view, int width, int height) {
        ResourceUtils.setImageSize(view, width, height);
    }

    /** The app's font and text style on a screen's text view. */
    public static void prepareView(TextView view) {
        applyTextStyle(view);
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

    public static void setTextSizeScaled(TextView view, float scaleFactor) {
        setTextSize(view, scaleFactor);
    }

    public static void setTextStyle(TextView view, float scaleFactor) {
        setTextSize(view, scaleFactor);
    }

    public static void applyTextAppearance(TextView view, float scaleFactor) {
        setTextSize(view, scaleFactor);
    }

    /** The app's text style with the settings' text scale, as styleText gives it. */
    public static void applyStyle(TextView view) {
        styleText(view);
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
