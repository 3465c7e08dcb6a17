package styling;

import android.content.Context;

/**
 * Unit conversions used when views are styled.
 */
public class ViewStyler {

    /**
     * Pixels to density-independent pixels; 1080px at density 3 gives 360dp.
     */
    public static float convertPxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
