package app.animation;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import styling.ViewStyler;

/**
 * The app's own popup menu: rows of an icon (a drawable descriptor) and a title, shown at a
 * view; a tap closes the menu and runs the row's listener.
 */
public class PopupMenu {

    public static class PopupMenuItem {
        public final String icon;
        public final String title;
        public final View.OnClickListener listener;
        /** joinPrevious: drawn with the row before it; startSection: a divider before it. */
        public boolean joinPrevious = true;
        public boolean startSection = false;
        /** The row opens another menu (its listener shows it); the menu stays while it does. */
        public boolean hasSubmenu = false;
        /** Shown but not to be chosen; inSubmenu: a row of a submenu; ticked: a chosen option. */
        public boolean disabled = false;
        public boolean inSubmenu = false;
        public boolean ticked = false;

        public PopupMenuItem(String icon, String title, View.OnClickListener listener) {
            this.icon = icon;
            this.title = title;
            this.listener = listener;
        }

        /**
         * A row with its flags as the menus give them.
         */
        public PopupMenuItem(String icon, String title, boolean joinPrevious, boolean startSection, boolean hasSubmenu, boolean disabled,
                             boolean inSubmenu, boolean ticked, View.OnClickListener listener) {
            this(icon, title, listener);
            this.joinPrevious = joinPrevious;
            this.startSection = startSection;
            this.hasSubmenu = hasSubmenu;
            this.disabled = disabled;
            this.inSubmenu = inSubmenu;
            this.ticked = ticked;
        }
    }

    /**
     * A row of the menu, under the name the menus build it by.
     */
    public static class Item extends PopupMenuItem {
        public Item(String icon, String title, View.OnClickListener listener) {
            super(icon, title, listener);
        }
    }

    /**
     * Shows the items in the screen's content; in landscape or on a tablet the menu is at most
     * half the window wide.
     */
    public static void show(ArrayList<? extends PopupMenuItem> items, BaseActivity activity, View anchor, int windowWidth, int windowHeight,
                            boolean landscape, boolean tablet, boolean above) {
        show(items, activity, anchor, landscape || tablet ? windowWidth * 5 / 8 : windowWidth, windowHeight,
                activity.getContentWidth(), activity.getContentHeight(), above);
    }

    /**
     * Shows the items below the anchor, or above it with above set or when they would not fit
     * under it in the content; the menu is at most four fifths of the window wide.
     */
    public static void show(ArrayList<? extends PopupMenuItem> items, BaseActivity activity, View anchor, int windowWidth, int windowHeight,
                            int contentWidth, int contentHeight, boolean above) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        int padding = ViewStyler.dpToPx(10, activity);
        for (final PopupMenuItem item : items) {
            if (item.startSection && list.getChildCount() > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(Color.LTGRAY);
                list.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewStyler.dpToPx(1, activity)));
            }
            LinearLayout row = new LinearLayout(activity);
            row.setId(R.id.contextMenuItemLayoutTotalLayout);
            row.setEnabled(!item.disabled);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding * 2, padding);
            ImageView icon = new ImageView(activity);
            Drawable drawable = ResourceUtils.getDrawable(item.icon);
            icon.setImageDrawable(drawable);
            row.addView(icon, new LinearLayout.LayoutParams(ViewStyler.dpToPx(24, activity), ViewStyler.dpToPx(24, activity)));
            TextView title = new TextView(activity);
            ViewStyler.applyTextStyle(title, activity);
            title.setText(item.title);
            title.setPadding(padding, 0, 0, 0);
            row.addView(title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A submenu is shown at the row while the row is still on the screen.
                    if (!item.hasSubmenu) {
                        popup.dismiss();
                    }
                    if (item.listener != null) {
                        item.listener.onClick(view);
                    }
                    if (item.hasSubmenu) {
                        popup.dismiss();
                    }
                }
            });
            list.addView(row);
        }
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setElevation(ViewStyler.dpToPx(8, activity));
        list.measure(View.MeasureSpec.makeMeasureSpec(windowWidth * 4 / 5, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        popup.setWidth(Math.min(list.getMeasuredWidth(), windowWidth * 4 / 5));
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        boolean up = above || (contentHeight > 0 && location[1] + anchor.getHeight() + list.getMeasuredHeight() > contentHeight);
        int yOffset = up ? -(anchor.getHeight() + list.getMeasuredHeight()) : 0;
        popup.showAsDropDown(anchor, 0, yOffset);
    }
}
