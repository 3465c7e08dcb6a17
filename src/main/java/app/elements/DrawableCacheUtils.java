package app.elements;

import android.graphics.drawable.Drawable;

import contacts.ContactItem;
import elements.ElementFactory;

/**
 * The pictures of list rows that carry no element of their own.
 */
public class DrawableCacheUtils {

    /**
     * A service row's picture: its element's.
     */
    public static Drawable getIcon(ForumItem item) {
        return ContactItem.getIconDrawable(ElementFactory.createContactItem(item.getElementId(), item.getTypeId()));
    }
}
