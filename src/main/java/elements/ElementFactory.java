package elements;

/**
 * Makes the app's elements (contacts, groups, channels, marks) from stored data.
 */
public class ElementFactory {
    /** Version of the element model; raised when the way elements are stored changes. */
    public static final int VERSION = 1;

    public static String getVersion() {
        return String.format("elements v%d", VERSION);
    }
}
