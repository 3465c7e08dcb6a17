package text;

import util.StringUtils;

/**
 * The text of a notification as a line shows it.
 */
public class NotificationText {
    /**
     * The text without its HTML and BB-code tags, its entities decoded, on one line; null for
     * null or a text that leaves nothing.
     */
    public static String stripMarkup(String text) {
        if (text == null) {
            return null;
        }
        String plain = StringUtils.decodeHtml(text.replaceAll("<[^>]*>|\\[[^\\]]*\\]", "")).replaceAll("\\s+", " ").trim();
        return plain.length() > 0 ? plain : null;
    }
}
