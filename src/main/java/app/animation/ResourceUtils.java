package app.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import logging.Logger;
import ru.talvovan.app_288000005791.ApplicationCustom;

/**
 * The app's drawables, by id or by a descriptor naming them: "@drawable;vmg_preloader" is one
 * drawable; "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white" draws the named drawables
 * over each other, centred, each "_scale=" suffix multiplying that layer's size. Marks before
 * "@drawable;" (e.g. "$user_image;") name where the picture is used and are skipped.
 */
public class ResourceUtils {
    private static final String DRAWABLE_PREFIX = "@drawable;";
    private static ResourceUtils instance = null;

    /** The size of the app's icons in pixels: 32dp. */
    public final int iconWidth;
    public final int iconHeight;

    private ResourceUtils(int iconSize) {
        iconWidth = iconSize;
        iconHeight = iconSize;
    }

    public static synchronized ResourceUtils getInstance() {
        if (instance == null) {
            instance = new ResourceUtils(Math.round(32 * ApplicationCustom.getAppContext().getResources().getDisplayMetrics().density));
        }
        return instance;
    }

    /**
     * A size in pixels: the screen's, or the app's icons'.
     */
    public static class ScreenSize {
        public final int width;
        public final int height;

        public ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The drawable, or null when it can't be loaded.
     */
    public static Drawable getDrawable(Context context, int id) {
        try {
            return ContextCompat.getDrawable(context, id);
        } catch (Exception e) {
            Logger.recordException(e);
            return null;
        }
    }

    /**
     * The drawable a descriptor names; null for a descriptor of another kind or when none of its
     * drawables exists. The layers follow "@drawable;" separated by ";", the first the base:
     * "name", "name_scale=2f" or "name_scaleXY=0.64f|1.0f" (its size times the scale); a later
     * one may give its scale as "*scaleXY=x|y" and add "*ALIGN=TL|offsetx=10%|offsety=-5%" (its
     * corner, moved by a share of the base's size); without ALIGN it is centred.
     */
    public static Drawable getDrawableByName(String descriptor) {
        Context context = ApplicationCustom.getAppContext();
        int start = descriptor != null ? descriptor.indexOf(DRAWABLE_PREFIX) : -1;
        if (context == null || start < 0) {
            return null;
        }
        ArrayList<Drawable> layers = new ArrayList<Drawable>();
        ArrayList<float[]> sizes = new ArrayList<float[]>();
        ArrayList<String> aligns = new ArrayList<String>();
        for (String part : descriptor.substring(start + DRAWABLE_PREFIX.length()).split(";")) {
            if (part.equals("@drawable") || part.length() == 0) {
                continue;
            }
            String[] tokens = part.split("\\*");
            String name = tokens[0];
            float[] scale = {1f, 1f};
            String align = "";
            int scaleAt = name.indexOf("_scale");
            if (scaleAt >= 0) {
                scale = parseScale(name.substring(name.indexOf('=', scaleAt) + 1), descriptor);
                name = name.substring(0, scaleAt);
            }
            for (int i = 1; i < tokens.length; i++) {
                if (tokens[i].startsWith("scale")) {
                    scale = parseScale(tokens[i].substring(tokens[i].indexOf('=') + 1), descriptor);
                } else if (tokens[i].startsWith("ALIGN=")) {
                    align = tokens[i].substring("ALIGN=".length());
                }
            }
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            Drawable drawable = id != 0 ? getDrawable(context, id) : null;
            if (drawable != null) {
                layers.add(drawable);
                sizes.add(scale);
                aligns.add(align);
            }
        }
        if (layers.size() == 0) {
            return null;
        }
        if (layers.size() == 1 && sizes.get(0)[0] == 1f && sizes.get(0)[1] == 1f) {
            return layers.get(0);
        }
        LayerDrawable result = new LayerDrawable(layers.toArray(new Drawable[0]));
        Drawable base = layers.get(0);
        int baseWidth = Math.round(Math.max(base.getIntrinsicWidth(), 0) * sizes.get(0)[0]);
        int baseHeight = Math.round(Math.max(base.getIntrinsicHeight(), 0) * sizes.get(0)[1]);
        for (int i = 0; i < layers.size(); i++) {
            Drawable layer = layers.get(i);
            String align = aligns.get(i);
            if (layer.getIntrinsicWidth() > 0 && layer.getIntrinsicHeight() > 0) {
                result.setLayerSize(i, Math.round(layer.getIntrinsicWidth() * sizes.get(i)[0]),
                        Math.round(layer.getIntrinsicHeight() * sizes.get(i)[1]));
            }
            if (i > 0 && align.length() >= 2) {
                String corner = align.substring(0, 2);
                result.setLayerGravity(i, (corner.charAt(0) == 'T' ? Gravity.TOP : Gravity.BOTTOM) | (corner.charAt(1) == 'L' ? Gravity.LEFT : Gravity.RIGHT));
                int offsetX = Math.round(baseWidth * percent(align, "offsetx=") / 100f);
                int offsetY = Math.round(baseHeight * percent(align, "offsety=") / 100f);
                if (corner.charAt(1) == 'L') {
                    result.setLayerInsetLeft(i, offsetX);
                } else {
                    result.setLayerInsetRight(i, offsetX);
                }
                if (corner.charAt(0) == 'T') {
                    result.setLayerInsetTop(i, offsetY);
                } else {
                    result.setLayerInsetBottom(i, offsetY);
                }
            } else {
                result.setLayerGravity(i, Gravity.CENTER);
            }
        }
        return result;
    }

    /**
     * "2f" or "0.64f|1.0f" as the factors of width and height.
     */
    private static float[] parseScale(String value, String descriptor) {
        String[] parts = value.split("\\|");
        try {
            float x = Float.parseFloat(parts[0].replace("f", ""));
            return new float[]{x, parts.length > 1 ? Float.parseFloat(parts[1].replace("f", "")) : x};
        } catch (NumberFormatException e) {
            Logger.warning("RES", "bad scale in " + descriptor);
            return new float[]{1f, 1f};
        }
    }

    /**
     * The percentage after the key in "TL|offsetx=110%|offsety=-12%", 0 without it.
     */
    private static float percent(String align, String key) {
        int at = align.indexOf(key);
        if (at < 0) {
            return 0;
        }
        String value = align.substring(at + key.length()).split("\\|")[0].replace("%", "");
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Drawable getDrawable(String descriptor) {
        return getDrawableByName(descriptor);
    }

    public static Drawable drawableByName(String descriptor) {
        return getDrawableByName(descriptor);
    }

    public static Drawable getNinePatch(Context context, int id) {
        return getDrawable(context, id);
    }

    /**
     * The size of the app's icons, in pixels.
     */
    public static ScreenSize getIconSize() {
        return new ScreenSize(getInstance().iconWidth, getInstance().iconHeight);
    }

    public static ScreenSize getImageSize() {
        return getIconSize();
    }

    /** The margins of a list's rows: margin is a third of the icons' width, in pixels. */
    public static LayoutMetrics getLayoutMetrics() {
        return new LayoutMetrics(getInstance().iconWidth / 3);
    }

    /** The margins of a list's rows, in pixels. */
    public static class LayoutMetrics {
        public final int margin;

        public LayoutMetrics(int margin) {
            this.margin = margin;
        }
    }

    /**
     * A fraction of the icons' width (or height), in pixels; 1/3 of 96 gives 32.
     */
    public static float getScaledSize(float fraction, boolean width) {
        return fraction * (width ? getInstance().iconWidth : getInstance().iconHeight);
    }

    /**
     * The size of the screen's window, in pixels.
     */
    public static int getDisplayWidth(Activity activity) {
        return DisplayUtils.getActivityDisplaySize(activity).x;
    }

    public static int getDisplayHeight(Activity activity) {
        return DisplayUtils.getActivityDisplaySize(activity).y;
    }

    public static Drawable findDrawable(String descriptor) {
        return getDrawableByName(descriptor);
    }

    public static Drawable loadDrawable(String descriptor) {
        return getDrawableByName(descriptor);
    }

    public static Drawable drawableFor(String descriptor) {
        return getDrawableByName(descriptor);
    }

    /**
     * The colour resource as a drawable of that colour.
     */
    /**
     * The drawable drawn on a bitmap of its own size (the icon size when it has none); name
     * and cached are the caller's labels, unused.
     */
    public static android.graphics.Bitmap toBitmap(Drawable drawable, String name, boolean cached) {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getInstance().iconWidth;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getInstance().iconHeight;
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    public static Drawable getColorDrawable(int colorId) {
        return new android.graphics.drawable.ColorDrawable(getColor(ApplicationCustom.getAppContext(), colorId));
    }

    /**
     * One of Android's own drawables, e.g. android.R.drawable.ic_menu_today.
     */
    public static Drawable getSystemDrawable(int id) {
        return getDrawable(ApplicationCustom.getAppContext(), id);
    }

    public static Drawable getDrawableCompat(Context context, int id) {
        return getDrawable(context, id);
    }

    public static Drawable loadDrawable(Context context, int id) {
        return getDrawable(context, id);
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /** The colours of a tab's icon: normal, and selected (the app's primary colour). */
    public static class TabColors {
        public final int normal = 0xFF9E9E9E;
        public final int selected = 0xFF1F5F99;
    }

    public static TabColors getColors() {
        return new TabColors();
    }

    /**
     * Gives the view the size in pixels; a view not yet in a layout is left as it is.
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void setViewSize(View view, int width, int height) {
        setSize(view, width, height);
    }

    /**
     * The screen's dots per inch, e.g. 480.
     */
    public static int getDpi() {
        return ApplicationCustom.getAppContext().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Pixels per density-independent pixel, e.g. 3.0.
     */
    public static float getScreenDensity() {
        return ApplicationCustom.getAppContext().getResources().getDisplayMetrics().density;
    }

    public static ScreenSize getScreenSize() {
        DisplayMetrics metrics = ApplicationCustom.getAppContext().getResources().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    public static Drawable getImageDrawable(String descriptor) {
        return getDrawable(descriptor);
    }

    /**
     * Sets the image view's size in pixels.
     */
    public static void setImageSize(View view, int width, int height) {
        setSize(view, width, height);
    }

    public static ScreenSize getScreenBounds() {
        return getScreenSize();
    }
}
