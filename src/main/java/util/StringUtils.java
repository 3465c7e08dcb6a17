package util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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

    /**
     * A string resource of the app.
     */
    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    public static String getResString(Context context, int id) {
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

        public boolean isExhausted() {
            return position >= text.length();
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
