package animation;

/**
 * The name of the page a paged screen shows now, for its usage log: the search pages tell theirs
 * as they come to the front (e.g. "messages_search").
 */
public class PageNames {
    private static String name = "";

    public static synchronized String getName() {
        return name;
    }

    public static synchronized void setName(String pageName) {
        name = pageName != null ? pageName : "";
    }
}
