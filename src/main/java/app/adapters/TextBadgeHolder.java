package app.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A count badge that blinks with the count its tag names, e.g. "CMMA.TAB_FORUMS_TAG"; owner is
 * the screen, element or context the count is read from.
 */
public class TextBadgeHolder {
    public String tag;
    public TextView textView;
    public View badgeView;
    public ImageView iconView;
    public Object owner;
}
