package app.animation;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * How the links in the app's texts react to a tap: they open.
 */
public class LinkMethods {

    public static MovementMethod getMovementMethod(Activity activity) {
        return LinkMovementMethod.getInstance();
    }
}
