package styling;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.animation.ViewUtils;
import app.torvenor.AppSettings;

/**
 * Unit conversions and the app's text style: dark text at a base size of 16sp, multiplied by
 * the display scale the settings give (in percent, so 100 is 1.0).
 */
public class ViewStyler {
    public static final float BASE_TEXT_SIZE_SP = 16f;
    public static final int TEXT_COLOR = Color.parseColor("#212121");

    /**
     * Pixels to density-independent pixels; 1080px at density 3 gives 360dp.
     */
    public static float convertPxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(float dp, Context context) {
        return ViewUtils.dpToPx(dp, context);
    }

    public static int dpToPx(int dp, Context context) {
        return dpToPx((float) dp, context);
    }

    /**
     * The text scale factor for a display scale in percent, e.g. 125 gives 1.25; 0 or less
     * gives 1.
     */
    public static float scaleFactorFor(int displayScale) {
        return displayScale > 0 ? displayScale / 100f : 1f;
    }

    /** The base text size in sp at a display scale in percent, e.g. 125 gives 20. */
    public static float computeDensity(int displayScale) {
        return BASE_TEXT_SIZE_SP * scaleFactorFor(displayScale);
    }

    /**
     * The app's text colour and font on a text view; other views are left as they are.
     */
    public static void applyTheme(View view, Context context) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(TEXT_COLOR);
            applyFont((TextView) view);
        }
    }

    public static void applyViewTheme(View view, Context context) {
        applyTheme(view, context);
    }

    /** The app's text colour and font on a view (applyTheme). */
    public static void prepare(View view) {
        applyTheme(view, view.getContext());
    }

    public static void applyStyle(TextView view, Context context) {
        applyTheme(view, context);
    }

    public static void applyFont(TextView view) {
        view.setTypeface(Typeface.SANS_SERIF, view.getTypeface() != null ? view.getTypeface().getStyle() : Typeface.NORMAL);
    }

    public static void applyFont(TextView view, Context context) {
        applyFont(view);
    }

    public static void applyTypeface(TextView view, Context context) {
        applyFont(view);
    }

    public static void setTextSize(TextView view, float sizeSp) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    /**
     * The base text size times the scale factor.
     */
    public static void applyScale(TextView view, float scaleFactor) {
        setTextSize(view, BASE_TEXT_SIZE_SP * scaleFactor);
    }

    /** The size in sp (setTextSize). */
    public static void applyTextSize(TextView view, float sizeSp) {
        setTextSize(view, sizeSp);
    }

    public static void applyTextStyle(TextView view, float sizeSp) {
        setTextSize(view, sizeSp);
    }

    public static void applyTextStyle(TextView view, Context context, float sizeSp) {
        applyTheme(view, context);
        setTextSize(view, sizeSp);
    }

    /**
     * The app's text style at the display scale of the settings.
     */
    public static void applyTextStyle(TextView view, Context context) {
        applyTextStyle(view, context, AppSettings.getTextScale());
    }

    public static void applyStyle(TextView view) {
        applyTheme(view, view.getContext());
    }

    public static void applyDefaultStyle(TextView view) {
        applyStyle(view);
    }

    /**
     * The size of secondary text next to text of the given size: seven eighths of it.
     */
    public static int getScaledSize(int size) {
        return Math.round(size * 7f / 8f);
    }

    /**
     * Menu titles in the app's text colour.
     */
    public static void applyPopupTheme(Menu menu, Context context) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString title = new SpannableString(String.valueOf(item.getTitle()));
            title.setSpan(new ForegroundColorSpan(TEXT_COLOR), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(title);
        }
    }

    /** Menu titles in the app's text colour (applyPopupTheme). */
    public static void styleMenu(Menu menu, Context context) {
        applyPopupTheme(menu, context);
    }
}
