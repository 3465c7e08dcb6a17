package tools;

/**
 * The pictures' block of a mark's text: "[attachments][img]address[/img]…[/attachments]".
 */
public class UrlListBuilder {
    private final StringBuilder images = new StringBuilder();
    private int count = 0;

    public static UrlListBuilder create() {
        return new UrlListBuilder();
    }

    /**
     * Adds a picture by its address (the name it is shown under is the same address).
     */
    public UrlListBuilder add(String url, String name) {
        images.append("[img]").append(url).append("[/img]");
        count++;
        return this;
    }

    public boolean hasItems() {
        return count > 0;
    }

    public String build() {
        return "[attachments]" + images + "[/attachments]";
    }
}
