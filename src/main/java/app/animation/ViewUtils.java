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
    /** The same base size (sp) under the mark editor's name, and the small size of its captions. */
    public static float baseFontSize = ViewStyler.BASE_TEXT_SIZE_SP;
    public static float smallFontSize = ViewStyler.BASE_TEXT_SIZE_SP * 0.875f;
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

    /** Density-independent pixels to pixels, as dpToPx gives them. */
    public static int toPx(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /** Tints the icon: the normal colour, the selected one while the view is selected. */
    public static void applyStyle(android.widget.ImageView view, int normal, int selected) {
        view.setImageTintList(new android.content.res.ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{selected, normal}));
    }

    /** A caption of a settings screen: the app's text style, bold. */
    public static void setupCaption(View view) {
        if (view instanceof TextView) {
            styleText((TextView) view);
            applyBold((TextView) view);
        }
    }

    /** A message's text as the messages show it: its size and line spacing from AppSettings. */
    public static void setupMessageText(TextView view) {
        if (view != null) {
            setTextSize(view, AppSettings.getPrimaryTextSize());
            view.setLineSpacing(0f, AppSettings.getMessageLineSpacing());
        }
    }

    /** The app's style on a control, as styleControl gives it. */
    public static void style(View view) {
        styleControl(view);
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

    /** The app's font on a list's text and captions, under the contacts tab's names. */
    public static void applyTextFont(TextView view, Context context) {
        applyFont(view, context);
    }

    public static void applyCaptionFont(TextView view, Context context) {
        applyFont(view, context);
    }

    /** A count badge's digits: the app's font, bold. */
    public static void applyCounterFont(TextView view, Context context) {
        applyFont(view, context);
        applyBold(view);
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

    /** The app's text style on a text no wider than maxWidthPx. */
    public static void styleText(TextView view, Context context, float maxWidthPx) {
        applyTextStyle(view, context);
        view.setMaxWidth(Math.round(maxWidthPx));
    }

    /** The app's text colour and font on a view (ViewStyler.applyTheme). */
    public static void prepareView(View view) {
        ViewStyler.prepare(view);
    }

    public static void applyTextStyle(TextView view) {
        styleText(view);
    }

    /** An edit field in the app's text style. */
    public static void applyEditStyle(android.widget.EditText view, Context context) {
        applyTextStyle(view, context);
    }

    /** A dialog's caption: the app's text style, bold. */
    public static void styleCaption(TextView view, Context context) {
        applyTextStyle(view, context);
        applyBold(view);
    }

    /** A dialog's second caption line at the size in sp. */
    public static void styleCaptionType(TextView view, Context context, float sizeSp) {
        applyTextScale(view, context, sizeSp);
    }

    /** The app's typeface (the one ViewStyler.applyFont sets). */
    public static Typeface getTypeface(Context context) {
        return Typeface.SANS_SERIF;
    }

    /** The text scale factor for a display scale in percent (ViewStyler.scaleFactorFor). */
    public static float getDensityScale(int displayScale) {
        return ViewStyler.scaleFactorFor(displayScale);
    }

    /** The size in sp of secondary text next to text of the given size in sp: seven eighths of it. */
    public static float scaleFloat(int textSizeSp) {
        return textSizeSp * 7f / 8f;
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
        ViewStyler.setTextSize(view, AppSettings.getTextScale());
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
        view.setLinkTextColor(LINK_COLOR);
    }

    /**
     * The size in sp times the display scale.
     */
    public static void setTextSize(TextView view, Context context, float sizeSp) {
        ViewStyler.setTextSize(view, sizeSp * ViewStyler.scaleFactorFor(AppSettings.getDisplayScale()));
    }

    public static void setTextScaled(TextView view, Context context, float sizeSp) {
        setTextSize(view, context, sizeSp);
    }

    /**
     * An editor's typeface by its family name (e.g. "sans-serif"), and its text size in sp.
     */
    public static void setEditorTypeface(TextView view, String family) {
        view.setTypeface(Typeface.create(family, Typeface.NORMAL));
    }

    public static void setEditorTextSize(TextView view, float sizeSp) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    /**
     * An editor's text size (sp) at the app's font size in sp: the same size.
     */
    public static float getFontScale(float sizeSp, Context context) {
        return sizeSp;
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

    /** The app's font (applyTypeface). */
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

    /** The size in sp (setTextSize). */
    public static void applyTextStyle(TextView view, float sizeSp) {
        setTextSize(view, sizeSp);
    }

    public static void resetTypeface(TextView view, Context context) {
        view.setTypeface(Typeface.DEFAULT);
    }

    /**
     * The text size in sp, e.g. one of AppSettings' sizes.
     */
    public static void setTextSize(TextView view, float sizeSp) {
        ViewStyler.setTextSize(view, sizeSp);
    }

    public static void setTextSizeScaled(TextView view, float sizeSp) {
        setTextSize(view, sizeSp);
    }

    /** The base text size times the scale factor (ViewStyler.applyScale). */
    public static void setTextScale(TextView view, float scaleFactor) {
        ViewStyler.applyScale(view, scaleFactor);
    }

    public static void setTextStyle(TextView view, float sizeSp) {
        setTextSize(view, sizeSp);
    }

    public static void applyTextAppearance(TextView view, float sizeSp) {
        setTextSize(view, sizeSp);
    }

    /** The app's text style with the settings' text scale, as styleText gives it. */
    public static void applyStyle(TextView view) {
        styleText(view);
    }

    /**
     * A text size in sp, in pixels.
     */
    public static float scaledTextSize(float sizeSp, Context context) {
        return sizeSp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * A secondary text (a date, a reminder): the app's style in grey, at the size in sp.
     */
    public static void applySmallText(TextView view, Context context, float sizeSp) {
        ViewStyler.applyTextStyle(view, context, sizeSp);
        view.setTextColor(0xFF616161);
    }

    public static void applyTextScale(TextView view, Context context, float sizeSp) {
        ViewStyler.applyTextStyle(view, context, sizeSp);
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
    public static void setTextViewStyle(TextView view) {
        styleText(view);
    }

    public static void setEditTextStyle(TextView view) {
        styleText(view);
    }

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
