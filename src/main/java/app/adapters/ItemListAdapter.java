/*
 * Turns spinner items into rows of an icon and a text, using each item's list icon and animation
 * flag in the drop-down and its plain ones in the closed spinner. getView and getDropDownView both
 * go through one bind step that reuses or inflates the row. A static measuring pass binds every
 * item into a new row with no parent and keeps the largest width and height it finds.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.animation.ResourceUtils;
import app.animation.ViewAnimators;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import styling.ViewStyler;

/**
 * The app's icon spinners: each item an icon and a text; an animated icon wiggles while shown.
 */
public class ItemListAdapter extends ArrayAdapter<SpinnerItem> {
    private final BaseActivity owner;

    public ItemListAdapter(Activity activity, ArrayList<SpinnerItem> items, BaseActivity owner) {
        super(activity, R.layout.item_list_row, items);
        this.owner = owner;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        return bind(getItem(position), row, parent, false);
    }

    @Override
    public View getDropDownView(int position, View row, ViewGroup parent) {
        return bind(getItem(position), row, parent, true);
    }

    /**
     * A null row is inflated here, and measuring passes a null parent. A row passed in must come
     * from item_list_row, because its icon and text are looked up by id.
     */
    private View bind(SpinnerItem item, View row, ViewGroup parent, boolean inList) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.item_list_row, parent, false);
        }
        ImageView icon = row.findViewById(R.id.itemListIcon);
        TextView text = row.findViewById(R.id.itemListText);
        icon.setImageDrawable(ResourceUtils.getDrawable(inList ? item.listIcon : item.icon));
        // Runs on every bind, so a reused row takes the animation flag of its new item, not of the
        // one it showed before.
        ViewAnimators.updateTarget(ViewAnimators.ROTATE_LEFT_RIGHT, icon, inList ? item.listAnimated : item.animated, "itemList", owner);
        ViewStyler.applyTextStyle(text, getContext());
        text.setText(item.text);
        return row;
    }

    /**
     * The largest size a row of the items takes, so spinners side by side can be given one
     * height.
     */
    public static Point measure(ArrayList<SpinnerItem> items, Activity activity, boolean inList, BaseActivity owner) {
        return measureItems(items, activity, inList, owner);
    }

    /**
     * Each dimension's maximum is kept on its own: rows of 120x40 and 90x48 give (120, 48). An
     * empty list gives (0, 0).
     */
    public static Point measureItems(ArrayList<SpinnerItem> items, Activity activity, boolean inList, BaseActivity owner) {
        ItemListAdapter adapter = new ItemListAdapter(activity, items, owner);
        Point size = new Point(0, 0);
        // UNSPECIFIED lets each row take its natural size, with no limit from a parent.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < items.size(); i++) {
            View row = adapter.bind(items.get(i), null, null, inList);
            row.measure(unspecified, unspecified);
            size.x = Math.max(size.x, row.getMeasuredWidth());
            size.y = Math.max(size.y, row.getMeasuredHeight());
        }
        return size;
    }
}
