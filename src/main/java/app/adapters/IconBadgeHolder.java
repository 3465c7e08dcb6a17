package app.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A menu entry's icon badge that blinks while its tag's state holds, e.g. a new version for
 * "MMA.MAIN_MENU_NEW_VERSION_ITEM".
 */
public class IconBadgeHolder {
    public String tag;
    public View container;
    public TextView textView;
    public ImageView iconView;
}
