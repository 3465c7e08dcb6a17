package util;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Stack;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns the value, or the default when the value is null.
     */
    public static String orDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static String ifNull(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String defaultIfNull(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    /**
     * The value, or the default when the value is null or "".
     */
    public static String defaultIfEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String nullToDefault(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    /**
     * A history of addresses kept as one string, one address a line, the oldest first.
     */
    public static String toHistoryString(Stack<String> history) {
        return history == null ? "" : String.join("\n", history);
    }

    public static Stack<String> parseHistory(String history) {
        Stack<String> result = new Stack<String>();
        for (String line : orDefault(history, "").split("\n")) {
            if (line.length() > 0) {
                result.push(line);
            }
        }
        return result;
    }

    /**
     * A string resource of the app.
     */
    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    public static String getResString(Context context, int id) {
        return getString(context, id);
    }

    public static String resolveString(Context context, int id) {
        return getString(context, id);
    }

    public static String getString(int id) {
        return getString(ru.talvovan.app_288000005791.ApplicationCustom.getAppContext(), id);
    }

    /**
     * Parses a decimal number, spaces around it allowed; null or anything else gives the default.
     */
    public static float parseFloat(String value, float defaultValue) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Trims the value; null stays null.
     */
    public static String trimValue(String value) {
        return value != null ? value.trim() : null;
    }

    /**
     * Parses a decimal int, spaces around it allowed; null or anything else gives the default.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        return parseIntOrDefault(value, defaultValue);
    }

    public static int parseIntOr(String value, int defaultValue) {
        return parseIntOrDefault(value, defaultValue);
    }

    public static long parseLongOrDefault(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The view's tag as an int, e.g. a tag "3" gives 3; no tag or another tag gives the default.
     */
    public static int getTagAsInt(View view, int defaultValue) {
        Object tag = view.getTag();
        return tag != null ? parseIntOrDefault(tag.toString(), defaultValue) : defaultValue;
    }

    /**
     * A link as typed made openable: "example.ru/a" gives "http://example.ru/a"; a link with a
     * scheme stays.
     */
    public static String fixUrl(String url) {
        return url.contains("://") ? url : "http://" + url;
    }

    /**
     * A link without the spaces and line ends around it and inside it.
     */
    public static String cleanUrl(String url) {
        return url.replaceAll("\\s+", "");
    }

    /**
     * The text cut to length characters with the marker where it was cut; a short text stays.
     */
    public static String wrap(String text, String marker, int length) {
        return text.length() > length ? text.substring(0, length) + marker : text;
    }

    /**
     * A note's text as kept from the text edited: the note's layout (its style) does not change
     * the text, so the text is kept as typed.
     */
    public static String toLayoutText(String text, String layoutInfo) {
        return text;
    }

    public static String toPlainText(Editable text) {
        return text.toString();
    }

    /**
     * A note's kept text for showing: its web addresses become links, which are added to links.
     */
    public static CharSequence formatText(String text, float textSize, HashSet<String> links) {
        SpannableString formatted = new SpannableString(orDefault(text, ""));
        Linkify.addLinks(formatted, Linkify.WEB_URLS);
        for (URLSpan link : formatted.getSpans(0, formatted.length(), URLSpan.class)) {
            links.add(link.getURL());
        }
        return formatted;
    }

    /**
     * Undoes escape: "\\;" gives ";", "\\\\" gives "\\".
     */
    public static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Escapes the separator ";" and the escape character "\\" with "\\".
     */
    public static String escape(String text) {
        return text.replace("\\", "\\\\").replace(";", "\\;");
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            stream.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Percent-encodes the value as UTF-8 for a URL or a form field.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A badge count: up to 999 in full, then "999+".
     */
    public static String formatCount(int count) {
        return count > 999 ? "999+" : String.valueOf(count);
    }

    /**
     * A badge count in at most two digits, "99+" (or "99" without the plus) above that.
     */
    public static String formatCountShort(int count, boolean withPlus) {
        if (count > 99) {
            return withPlus ? "99+" : "99";
        }
        return String.valueOf(count);
    }

    /**
     * Bytes as hex digits, two upper-case digits a byte.
     */
    public static class Hasher {
        public static String hash(byte[] bytes) {
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        }
    }

    /**
     * Reads a text piece by piece, e.g. "05.03.07" gives "05", "03" and "07" for nextToken(".").
     */
    public static class Tokenizer {
        private final String text;
        private int position = 0;

        public Tokenizer(String text) {
            this.text = text != null ? text : "";
        }

        /**
         * The text up to the next separator, which is skipped; the rest of the text when there is
         * no separator, and "" once the text is used up.
         */
        public String nextToken(String separator) {
            int end = text.indexOf(separator, position);
            String token;
            if (end < 0) {
                token = text.substring(position);
                position = text.length();
            } else {
                token = text.substring(position, end);
                position = end + separator.length();
            }
            return token;
        }

        public String nextToken(char separator) {
            return nextToken(String.valueOf(separator));
        }

        public boolean isExhausted() {
            return position >= text.length();
        }

        public String remaining() {
            return remainder();
        }

        /**
         * Moves past the next separator; without one, to the end of the text.
         */
        public void skipPast(String separator) {
            int index = text.indexOf(separator, position);
            position = index < 0 ? text.length() : index + separator.length();
        }

        public String remainder() {
            return text.substring(position);
        }
    }
}
