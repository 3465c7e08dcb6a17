package app.text;

import android.text.Html;

/**
 * The text of a note as the server sends it before the app has shown it (text state 0): HTML,
 * whose tags and entities become plain text.
 */
public class TextCodec {

    public static String decode(String text) {
        return text != null ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString() : "";
    }
}
