package util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import app.animation.ResourceUtils;
import contacts.ContactItem;
import logging.Logger;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Whether the text is null or only spaces.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Returns the value, or the default when the value is null.
     */
    public static String orDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static String nvl(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String nonNull(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String getOrDefault(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String ifNull(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String orEmpty(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    /** Whether the two texts are equal, two nulls included. */
    public static boolean equalsSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Removes the spaces and line ends at the start of the text as it is edited, and with
     * leadingOnly false those at its end too.
     */
    public static void trimText(Editable text, boolean leadingOnly) {
        if (text == null) {
            return;
        }
        int start = 0;
        while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        if (start > 0) {
            text.delete(0, start);
        }
        int end = text.length();
        while (!leadingOnly && end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        if (end < text.length()) {
            text.delete(end, text.length());
        }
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
     * A history of page numbers kept as one string, e.g. "0,3,1", the oldest first; an empty stack
     * for none.
     */
    public static Stack<Integer> parseStack(String history) {
        Stack<Integer> result = new Stack<Integer>();
        for (String item : orDefault(history, "").split(",")) {
            if (item.trim().length() > 0) {
                result.push(parseIntOrDefault(item.trim(), 0));
            }
        }
        return result;
    }

    /** The history of page numbers as parseStack reads it, e.g. "0,3,1". */
    public static String stackToString(Stack<Integer> history) {
        StringBuilder text = new StringBuilder();
        if (history != null) {
            for (Integer item : history) {
                text.append(text.length() > 0 ? "," : "").append(item);
            }
        }
        return text.toString();
    }

    public static String join(Stack<String> history) {
        return toHistoryString(history);
    }

    public static Stack<String> splitToStack(String history) {
        return parseHistory(history);
    }

    /**
     * A history of numbers (e.g. the tabs a screen showed) as one string, "3,0,2", the oldest
     * first; parseIntHistory reads it back, skipping what is not a number.
     */
    public static String serializeHistory(Stack<Integer> history) {
        StringBuilder text = new StringBuilder();
        for (Integer item : history != null ? history : new Stack<Integer>()) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(item);
        }
        return text.toString();
    }

    public static Stack<Integer> parseIntHistory(String history) {
        Stack<Integer> result = new Stack<Integer>();
        for (String item : orDefault(history, "").split(",")) {
            int value = parseIntOrDefault(item, Integer.MIN_VALUE);
            if (value != Integer.MIN_VALUE) {
                result.push(value);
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

    /** The text of a string resource (getString). */
    public static String getResourceText(Context context, int id) {
        return getString(context, id);
    }

    public static String resolveString(Context context, int id) {
        return getString(context, id);
    }

    public static String getStringRes(Context context, int id) {
        return getString(context, id);
    }

    public static String getResourceString(Context context, int id) {
        return getString(context, id);
    }

    public static String getAppString(int id) {
        return getString(id);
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

    /** Trims the value (trimValue). */
    public static String trim(String value) {
        return trimValue(value);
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

    public static long parseLong(String value, long defaultValue) {
        return parseLongOrDefault(value, defaultValue);
    }

    /**
     * The pair a key "first:second" names, e.g. a message "ser:num"; (-1, -1) for a key that is
     * not one.
     */
    public static Logger.ElementId parseElementId(String key) {
        return ContactItem.parseElementId(key);
    }

    /**
     * A date as Unix seconds: the number itself, or a date written "yyyy-MM-dd HH:mm:ss" or
     * "dd.MM.yyyy HH:mm" in this device's time zone; the default for anything else.
     */
    public static int parseDate(String value, int defaultValue) {
        String text = trimValue(value);
        if (isEmpty(text)) {
            return defaultValue;
        }
        long number = parseLongOrDefault(text, Long.MIN_VALUE);
        if (number != Long.MIN_VALUE) {
            return (int) number;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy HH:mm"}) {
            try {
                return (int) (new SimpleDateFormat(pattern, Locale.ROOT).parse(text).getTime() / 1000);
            } catch (ParseException e) {
                // the next way of writing it
            }
        }
        return defaultValue;
    }

    /**
     * A date and time for a person, e.g. "05.03.2024 14:30", from Unix seconds.
     */
    public static String formatDateTime(long unixSeconds) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(unixSeconds * 1000));
    }

    /**
     * A message's time in the time zone it gives (an id such as "Europe/Moscow"; null or "" for
     * this device's): "14:30" for today, "05.03.24 14:30" for another day.
     */
    public static String formatTime(String timeZone, int unixSeconds) {
        TimeZone zone = isEmpty(timeZone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        day.setTimeZone(zone);
        Date date = new Date(unixSeconds * 1000L);
        boolean today = day.format(date).equals(day.format(new Date()));
        SimpleDateFormat format = new SimpleDateFormat(today ? "HH:mm" : "dd.MM.yy HH:mm", Locale.ROOT);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * A time from Unix seconds: with timeOnly just "14:30", else "05.03.2024 14:30"; withSeconds
     * adds the seconds.
     */
    public static String formatTimestamp(long unixSeconds, boolean timeOnly, boolean withSeconds) {
        String time = withSeconds ? "HH:mm:ss" : "HH:mm";
        return new SimpleDateFormat(timeOnly ? time : "dd.MM.yyyy " + time, Locale.ROOT).format(new Date(unixSeconds * 1000));
    }

    /**
     * A file's size for a person: "512 Б", "1,5 КБ", "2,3 МБ", "1,1 ГБ".
     */
    public static String formatSize(long bytes) {
        String[] units = {"Б", "КБ", "МБ", "ГБ"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " " + units[0] : String.format(new Locale("ru"), "%.1f %s", size, units[unit]);
    }

    /**
     * Undoes HTML's escapes: "&amp;", "&lt;", "&gt;", "&quot;", "&apos;", "&nbsp;" and numeric
     * ones such as "&#39;" or "&#x27;"; anything else stays as written.
     */
    public static String decodeHtml(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String decoded = end > i ? decodeEntity(text.substring(i + 1, end)) : null;
            if (decoded != null) {
                result.append(decoded);
                i = end + 1;
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    private static String decodeEntity(String name) {
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00A0";
            default:
                break;
        }
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            }
            if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    /**
     * The view's tag as an int, e.g. a tag "3" gives 3; no tag or another tag gives the default.
     */
    public static int getTagAsInt(View view, int defaultValue) {
        Object tag = view.getTag();
        return tag != null ? parseIntOrDefault(tag.toString(), defaultValue) : defaultValue;
    }

    public static int getIntTag(View view, int defaultValue) {
        return getTagAsInt(view, defaultValue);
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
     * A text with the app's BB-code, formatted, with its web addresses as links when linkify is
     * set; pictures are left as links.
     */
    public static CharSequence formatText(String text, boolean linkify) {
        return formatText(text, 0f, new HashSet<String>(), 0, 0, null, null, -1, null, linkify);
    }

    /**
     * A message text with the app's BB-code, formatted: [b], [i], [u], [size=150%] (a size in
     * percent of textSize, in pixels), [color=#RRGGBB] (or a colour's name), [url]address[/url]
     * and [url=address]text[/url], [img]picture[/img]. A tag that is not closed, or is not one of
     * these, stays as written ([quote] and [files_json] are taken out by the caller).
     * <ul>
     * <li>Each picture's address goes to images (when given). A picture the app has (a drawable
     * descriptor, "@drawable;name") is drawn, fitted into maxWidth x maxHeight; another waits
     * to be loaded: it goes to pending and shows as the loading picture, with a link to it.</li>
     * <li>linkColor colours the links (-1 leaves the view's link colour); linkify also makes the
     * web addresses written in the text links.</li>
     * <li>suffix (the message's time, drawn by the view after the last line) gets its width of
     * room after the text, measured with paint.</li>
     * </ul>
     */
    public static CharSequence formatText(String text, float textSize, HashSet<String> pending, int maxWidth, int maxHeight,
                                          ArrayList<String> images, String suffix, int linkColor, Paint paint, boolean linkify) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        String source = orDefault(text, "");
        // open tags: their name and where their text starts in the result
        ArrayList<String[]> open = new ArrayList<String[]>();
        ArrayList<Integer> starts = new ArrayList<Integer>();
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            int close = c == '[' ? source.indexOf(']', i) : -1;
            if (close < 0) {
                result.append(c);
                i++;
                continue;
            }
            String tag = source.substring(i + 1, close);
            String name = tag.toLowerCase(Locale.ROOT);
            int equals = name.indexOf('=');
            String tagName = equals >= 0 ? name.substring(0, equals) : name;
            String value = equals >= 0 ? tag.substring(equals + 1).trim() : null;
            if (tagName.equals("img") && value == null) {
                int end = source.toLowerCase(Locale.ROOT).indexOf("[/img]", close);
                if (end >= 0) {
                    appendPicture(result, source.substring(close + 1, end).trim(), pending, maxWidth, maxHeight, images, linkColor);
                    i = end + 6;
                    continue;
                }
            } else if (tagName.startsWith("/") && isFormatTag(tagName.substring(1))) {
                int at = open.size() - 1;
                while (at >= 0 && !open.get(at)[0].equals(tagName.substring(1))) {
                    at--;
                }
                if (at >= 0) {
                    String[] opened = open.remove(at);
                    int start = starts.remove(at);
                    applyFormat(result, opened[0], opened[1], start, textSize, linkColor);
                    i = close + 1;
                    continue;
                }
            } else if (isFormatTag(tagName) && source.toLowerCase(Locale.ROOT).indexOf("[/" + tagName + "]", close) >= 0) {
                open.add(new String[]{tagName, value});
                starts.add(result.length());
                i = close + 1;
                continue;
            }
            result.append(c);
            i++;
        }
        if (linkify) {
            // Linkify drops the links a text has, so the addresses are found on a copy.
            SpannableString found = new SpannableString(result.toString());
            Linkify.addLinks(found, Linkify.WEB_URLS);
            for (URLSpan link : found.getSpans(0, found.length(), URLSpan.class)) {
                int start = found.getSpanStart(link);
                int end = found.getSpanEnd(link);
                if (result.getSpans(start, end, URLSpan.class).length == 0) {
                    result.setSpan(new URLSpan(link.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (linkColor != -1) {
                        result.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        if (!isEmpty(suffix) && paint != null) {
            int start = result.length();
            result.append("\u00A0");
            result.setSpan(new SpaceSpan(Math.round(paint.measureText(" " + suffix))), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    private static boolean isFormatTag(String name) {
        return name.equals("b") || name.equals("i") || name.equals("u") || name.equals("size") || name.equals("color") || name.equals("url");
    }

    /**
     * The closed tag's format on the text from start to the end of the result.
     */
    private static void applyFormat(SpannableStringBuilder result, String name, String value, int start, float textSize, int linkColor) {
        int end = result.length();
        if (end <= start) {
            return;
        }
        Object span = null;
        switch (name) {
            case "b":
                span = new StyleSpan(Typeface.BOLD);
                break;
            case "i":
                span = new StyleSpan(Typeface.ITALIC);
                break;
            case "u":
                span = new UnderlineSpan();
                break;
            case "size":
                float percent = parseFloat(value != null ? value.replace("%", "") : null, 100f);
                span = textSize > 0 ? new AbsoluteSizeSpan(Math.round(textSize * percent / 100f)) : new RelativeSizeSpan(percent / 100f);
                break;
            case "color":
                try {
                    span = new ForegroundColorSpan(Color.parseColor(orDefault(value, "")));
                } catch (IllegalArgumentException e) {
                    span = null;
                }
                break;
            case "url":
                String address = value != null ? value : result.subSequence(start, end).toString().trim();
                result.setSpan(new URLSpan(fixUrl(cleanUrl(address))), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (linkColor != -1) {
                    span = new ForegroundColorSpan(linkColor);
                }
                break;
            default:
                break;
        }
        if (span != null) {
            result.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A picture of a text: drawn when the app has it, else the loading picture until it is
     * loaded; either way a link to the picture.
     */
    private static void appendPicture(SpannableStringBuilder result, String address, HashSet<String> pending, int maxWidth, int maxHeight,
                                      ArrayList<String> images, int linkColor) {
        if (address.length() == 0) {
            return;
        }
        if (images != null) {
            images.add(address);
        }
        Drawable picture = ResourceUtils.getDrawableByName(address);
        if (picture == null) {
            if (pending != null) {
                pending.add(address);
            }
            picture = ResourceUtils.getDrawableByName("@drawable;vmg_preloader");
        }
        int start = result.length();
        result.append("\uFFFC");
        if (picture != null) {
            int width = Math.max(1, picture.getIntrinsicWidth());
            int height = Math.max(1, picture.getIntrinsicHeight());
            float scale = 1f;
            if (maxWidth > 0 && width > maxWidth) {
                scale = Math.min(scale, maxWidth / (float) width);
            }
            if (maxHeight > 0 && height > maxHeight) {
                scale = Math.min(scale, maxHeight / (float) height);
            }
            picture.setBounds(0, 0, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
            result.setSpan(new ImageSpan(picture), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!address.startsWith("@drawable;")) {
            result.setSpan(new URLSpan(address), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Empty room of a width in a line of text.
     */
    private static class SpaceSpan extends ReplacementSpan {
        private final int width;

        SpaceSpan(int width) {
            this.width = width;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        }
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
    /**
     * Escapes what a URL can't hold (spaces, non-ASCII letters), keeping its own separators and
     * escapes; decode undoes any percent escape.
     */
    public static String encode(String url) {
        return url != null ? android.net.Uri.encode(url, ":/?#[]@!$&'()*+,;=%~") : null;
    }

    public static String decode(String text) {
        return text != null ? android.net.Uri.decode(text) : null;
    }

    /**
     * The URL with the parameter added to its query, e.g. "https://a.ru/p?x=1" with "auth_token".
     */
    public static String appendParam(String url, String name, String value) {
        int hash = url.indexOf('#');
        String base = hash >= 0 ? url.substring(0, hash) : url;
        String separator = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
        return base + separator + urlEncode(name) + "=" + urlEncode(value) + (hash >= 0 ? url.substring(hash) : "");
    }

    /**
     * A login or password as it is kept: without the spaces around it ("" for null).
     */
    public static String normalize(String value) {
        return nullToDefault(trimValue(value), "");
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A form field's value as it is sent (urlEncode). */
    public static String encodeValue(String value) {
        return urlEncode(value);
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

        /**
         * The next word: the text up to the next space or line end, the spaces before it
         * skipped; "" once the text is used up.
         */
        public String nextToken() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
            int start = position;
            while (position < text.length() && !Character.isWhitespace(text.charAt(position))) {
                position++;
            }
            return text.substring(start, position);
        }

        public String readUntil(String separator) {
            return nextToken(separator);
        }

        public String nextTokenBefore(String separator) {
            return nextToken(separator);
        }

        /**
         * The next token as an int; the default when it is not one.
         */
        public int nextInt(String separator, int defaultValue) {
            return parseIntOrDefault(nextToken(separator), defaultValue);
        }

        public int nextInt(char separator, int defaultValue) {
            return nextInt(String.valueOf(separator), defaultValue);
        }

        public boolean isExhausted() {
            return position >= text.length();
        }

        public boolean atEnd() {
            return isExhausted();
        }

        public boolean isEnd() {
            return isExhausted();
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

        public String rest() {
            return remainder();
        }
    }
}
