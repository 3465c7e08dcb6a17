package ru.talvovan.app_288000005791.utils;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Rows of a message's attachments, one under another, PAD_V pixels apart; a listener learns
 * each time the rows have been measured (their sizes are known then), e.g. to fit the message
 * around them.
 */
public class FixedLineNumberLayout extends LinearLayout {
    private OnMeasuredListener measuredListener = null;
    private int padV = 0;

    /**
     * Told once the layout has been measured.
     */
    public interface OnMeasuredListener {
        void onMeasure(View measuredView);
    }

    public FixedLineNumberLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The gap in pixels between two rows.
     */
    public void setPAD_V(int px) {
        if (padV == px) {
            return;
        }
        padV = px;
        ShapeDrawable gap = new ShapeDrawable();
        gap.setIntrinsicHeight(px);
        gap.setIntrinsicWidth(px);
        gap.getPaint().setColor(android.graphics.Color.TRANSPARENT);
        setDividerDrawable(gap);
        setShowDividers(px > 0 ? SHOW_DIVIDER_MIDDLE : SHOW_DIVIDER_NONE);
        requestLayout();
    }

    public void setMeasuredListener(OnMeasuredListener listener) {
        measuredListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (measuredListener != null) {
            measuredListener.onMeasure(this);
        }
    }
}
