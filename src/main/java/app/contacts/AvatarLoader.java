package app.contacts;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * A user's avatar. No picture of the user is loaded yet: the avatar is a disc in a colour of the
 * user's own, so users can be told apart in a list.
 */
public class AvatarLoader {
    private static final int[] COLORS = {0xFF1F5F99, 0xFF00897B, 0xFF8E24AA, 0xFFE08A1E, 0xFF6D4C41, 0xFF3949AB};

    public static Drawable load(UserProfile user, boolean round) {
        return getAvatarDrawable(user, round);
    }

    /**
     * The picture a page names for an element: a drawable descriptor ("@drawable;..."); no
     * picture is fetched from the server yet, so null for a web address or none.
     */
    public static Drawable loadAvatar(String url) {
        return app.animation.ResourceUtils.getDrawableByName(url);
    }

    public static Drawable getAvatarDrawable(UserProfile user, boolean round) {
        GradientDrawable avatar = new GradientDrawable();
        avatar.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        avatar.setColor(COLORS[Math.abs(user.getId()) % COLORS.length]);
        int size = Math.round(40 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
        avatar.setSize(size, size);
        return avatar;
    }
}
