package app.animation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

/**
 * The app's look of its lists: no cache colour hint, and with noSelector no highlight on a
 * tapped row.
 */
public class ListViewHelper {

    public static void apply(ListView listView, Context context, boolean noSelector) {
        if (listView == null) {
            return;
        }
        listView.setCacheColorHint(Color.TRANSPARENT);
        if (noSelector) {
            listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static void setup(ListView listView, Context context, boolean noSelector) {
        apply(listView, context, noSelector);
    }

    public static void configure(ListView listView, Context context, boolean noSelector) {
        apply(listView, context, noSelector);
    }
}
