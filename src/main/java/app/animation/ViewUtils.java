package app.animation;

import android.content.Context;
import android.util.TypedValue;

/**
 * Size conversions for views.
 */
public class ViewUtils {

    /**
     * Density-independent pixels to whole pixels, rounded; 200dp at density 3 gives 600.
     */
    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
