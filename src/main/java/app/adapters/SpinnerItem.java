package app.adapters;

/**
 * An item of the app's icon spinners: its text and icon (a drawable descriptor) in the closed
 * spinner, and in its list, each icon maybe animated.
 */
public class SpinnerItem {
    public final String text;
    public final String icon;
    public final boolean animated;
    public final String listIcon;
    public final boolean listAnimated;

    public SpinnerItem(String text, String icon, boolean animated, String listIcon, boolean listAnimated) {
        this.text = text;
        this.icon = icon;
        this.animated = animated;
        this.listIcon = listIcon;
        this.listAnimated = listAnimated;
    }
}
