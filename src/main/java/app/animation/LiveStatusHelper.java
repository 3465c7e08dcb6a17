package app.animation;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * An element's live status above its page: the text in a panel that shows its first lines, or
 * with the panel expanded all of it up to a height (scrolling past that); the button under it
 * expands and collapses the panel and shows only when the text does not fit in the first lines.
 */
public class LiveStatusHelper {
    /** Lines the collapsed panel shows. */
    public static final int COLLAPSED_LINES = 3;

    /**
     * What the panel shows: whether it is expanded, and whether the text fits collapsed.
     */
    public static class LiveStatusState {
        public final boolean expanded;
        public final boolean fitsCompletely;

        public LiveStatusState(boolean expanded, boolean fitsCompletely) {
            this.expanded = expanded;
            this.fitsCompletely = fitsCompletely;
        }
    }

    /**
     * Shows the status (none or empty: the panel is hidden) at most maxWidth wide with the margin
     * on each side; a collapsible panel shows its first lines until expanded, and at most
     * maxHeight then; one that is not collapsible shows the text up to maxHeight. The toggle is
     * the button's click listener.
     */
    public static LiveStatusState bindLiveStatus(ScrollView scrollView, LinearLayout layout, TextView text, RelativeLayout buttonLayout,
                                                 ImageView buttonImage, SpannableStringBuilder status, boolean collapsible, int maxWidth,
                                                 int maxHeight, int margin, boolean expanded, View.OnClickListener toggle) {
        if (status == null || status.length() == 0) {
            layout.setVisibility(View.GONE);
            return new LiveStatusState(false, true);
        }
        layout.setVisibility(View.VISIBLE);
        layout.setPadding(margin, margin, margin, margin);
        text.setText(status);
        int width = Math.max(0, maxWidth - 2 * margin);
        text.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int fullHeight = text.getMeasuredHeight();
        int collapsedHeight = text.getLineHeight() * COLLAPSED_LINES + text.getPaddingTop() + text.getPaddingBottom();
        boolean fits = !collapsible || text.getLineCount() <= COLLAPSED_LINES || fullHeight <= collapsedHeight;
        boolean shownExpanded = expanded && !fits;
        int height = fits || shownExpanded ? Math.min(fullHeight, maxHeight) : Math.min(collapsedHeight, maxHeight);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        if (params != null) {
            params.height = height;
            scrollView.setLayoutParams(params);
        }
        if (!shownExpanded) {
            scrollView.scrollTo(0, 0);
        }
        buttonLayout.setVisibility(fits ? View.GONE : View.VISIBLE);
        buttonImage.setImageResource(shownExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        buttonLayout.setOnClickListener(toggle);
        return new LiveStatusState(shownExpanded, fits);
    }
}
