package app.adapters;

import android.graphics.Color;

/**
 * A post of a channel. Local shim until the channel part lands: only the quote colour the
 * conversation's quotes share with the posts.
 */
public class ForumMessage {
    /** The colour of a quote's texts. */
    public static int quoteTextColor = Color.parseColor("#455A64");
}
