package app.animation;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The suggestion bar over a screen's input: the input shows the typed text and a row per
 * suggestion is listed under it; tapping a row hands that suggestion to the listener.
 */
public class SuggestionBinder {
    // Marks the rows this class added, so a new bind replaces them.
    private static final Object ROW_TAG = new Object();

    /**
     * One suggested value: the text shown and what it stands for.
     */
    public static class Suggestion {
        public final String text;
        public final Object value;

        public Suggestion(String text, Object value) {
            this.text = text;
            this.value = value;
        }
    }

    /**
     * Told which suggestion was tapped.
     */
    public interface Listener {
        void onSuggestionChosen(Suggestion suggestion);
    }

    /**
     * Puts the query into the input (cursor at its end) and lists the suggestions under it,
     * replacing the ones listed before.
     */
    public static void bind(EditText input, String query, ArrayList<Suggestion> suggestions, final Listener listener) {
        if (input == null) return;
        String text = query != null ? query : "";
        input.setText(text);
        input.setSelection(text.length());
        if (!(input.getParent() instanceof ViewGroup)) return;
        ViewGroup bar = (ViewGroup) input.getParent();
        for (int i = bar.getChildCount() - 1; i >= 0; i--) {
            if (bar.getChildAt(i).getTag() == ROW_TAG) {
                bar.removeViewAt(i);
            }
        }
        if (suggestions == null) return;
        int padding = ViewUtils.dpToPx(8.0F, input.getContext());
        for (final Suggestion suggestion : suggestions) {
            if (suggestion == null) continue;
            TextView row = new TextView(input.getContext());
            row.setTag(ROW_TAG);
            row.setText(suggestion.text);
            row.setTextColor(Color.parseColor("#212121"));
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSuggestionChosen(suggestion);
                    }
                }
            });
            bar.addView(row);
        }
    }
}
