package app.contacts;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import contacts.ContactItem;

/**
 * The picture of an element that is not a user (an organisation, a group, a channel): a square in
 * its category's colour; none without an element.
 */
public class ContentDrawableFactory {
    private static final int[] COLORS = {0xFF546E7A, 0xFF2E7D32, 0xFF1565C0, 0xFF6A1B9A, 0xFFEF6C00};

    public static Drawable create(ContactItem element, boolean rounded) {
        GradientDrawable picture = new GradientDrawable();
        picture.setShape(GradientDrawable.RECTANGLE);
        if (rounded) {
            picture.setCornerRadius(8 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
        }
        picture.setColor(element != null ? COLORS[Math.abs(element.getCategoryId()) % COLORS.length] : 0x00000000);
        int size = Math.round(40 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
        picture.setSize(size, size);
        return picture;
    }

    /**
     * The dot a list shows beside an element while its channel has unread posts: red for
     * important ones, blue otherwise; null while it has none.
     */
    public static Drawable getStatusDrawable(ContactItem element, boolean rounded) {
        if (element == null || element.getUnreadCount(ContactItem.UNREAD_POSTS) == 0) {
            return null;
        }
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(element.getUnreadCount(ContactItem.IMPORTANT_POSTS) > 0 ? 0xFFE53935 : 0xFF1F5F99);
        int size = Math.round(10 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
        dot.setSize(size, size);
        return dot;
    }
}
