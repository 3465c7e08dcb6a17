package util;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the options of an HTML select one by one: hasNext moves to the next
 * {@code <option ...>text</option>}, then its attributes and text can be read.
 */
public class OptionParser {
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([A-Za-z_:][-A-Za-z0-9_:.]*)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");

    private final String html;
    private final String lowerHtml;
    private int position = 0;
    private final HashMap<String, String> attributes = new HashMap<String, String>();
    private String text = "";

    public OptionParser(String html) {
        this.html = html != null ? html : "";
        this.lowerHtml = this.html.toLowerCase(Locale.ROOT);
    }

    /**
     * The content between the first {@code <tag ...>} and its closing tag, e.g. the options of
     * extractElement(page, "select", ""); the default when there is no such element.
     */
    public static String extractElement(String html, String tag, String defaultValue) {
        if (html == null || tag == null) {
            return defaultValue;
        }
        String lower = html.toLowerCase(Locale.ROOT);
        String name = tag.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<" + name);
        while (start >= 0 && !isTagEnd(lower, start + name.length() + 1)) {
            start = lower.indexOf("<" + name, start + 1);
        }
        if (start < 0) {
            return defaultValue;
        }
        int contentStart = lower.indexOf('>', start);
        int end = contentStart < 0 ? -1 : lower.indexOf("</" + name, contentStart);
        if (end < 0) {
            return defaultValue;
        }
        return html.substring(contentStart + 1, end);
    }

    public static String extractSection(String html, String tag, String defaultValue) {
        return extractElement(html, tag, defaultValue);
    }

    private static boolean isTagEnd(String html, int index) {
        return index < html.length() && (html.charAt(index) == '>' || Character.isWhitespace(html.charAt(index)));
    }

    /**
     * Moves to the next option; false when there is none left.
     */
    public boolean hasNext() {
        int start = lowerHtml.indexOf("<option", position);
        while (start >= 0 && !isTagEnd(lowerHtml, start + 7)) {
            start = lowerHtml.indexOf("<option", start + 1);
        }
        attributes.clear();
        text = "";
        if (start < 0) {
            position = html.length();
            return false;
        }
        int tagEnd = lowerHtml.indexOf('>', start);
        if (tagEnd < 0) {
            position = html.length();
            return false;
        }
        Matcher matcher = ATTRIBUTE.matcher(html.substring(start + 7, tagEnd));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value == null) {
                value = "";
            } else if (value.startsWith("\"") || value.startsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), unescape(value));
        }
        int textEnd = lowerHtml.indexOf('<', tagEnd + 1);
        if (textEnd < 0) {
            textEnd = html.length();
        }
        text = unescape(html.substring(tagEnd + 1, textEnd)).trim();
        position = textEnd;
        return true;
    }

    /**
     * The attribute of the current option; an attribute without a value gives "", a missing one
     * the default.
     */
    public String getAttribute(String name, String defaultValue) {
        String value = attributes.get(name.toLowerCase(Locale.ROOT));
        return value != null ? value : defaultValue;
    }

    public String attribute(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String getText() {
        return text;
    }

    public String text() {
        return getText();
    }

    private static String unescape(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
