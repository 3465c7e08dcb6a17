package ru.talvovan.app_288000005791.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit
 * in the width left. Children keep their margins; within a line they are centred vertically,
 * and lines are verticalOffset pixels apart. In one-line mode nothing wraps; with a most lines
 * count the children that would start a line past it are not shown.
 */
public class FlowLayout extends ViewGroup {
    private int verticalOffset = 0;
    private boolean oneLineMode = false;
    private int maxLines = Integer.MAX_VALUE;
    private OnMeasuredListener measuredListener = null;
    private int lastMeasuredHeight = -1;

    /** Told after the layout measured itself at a new height. */
    public interface OnMeasuredListener {
        void onMeasured(View view);
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The gap in pixels between two lines.
     */
    public void setVerticalOffset(int px) {
        if (verticalOffset != px) {
            verticalOffset = px;
            requestLayout();
        }
    }

    /**
     * All the children on one line, whatever the width (those past it are cut off).
     */
    public void setOneLineMode(boolean oneLine) {
        if (oneLineMode != oneLine) {
            oneLineMode = oneLine;
            requestLayout();
        }
    }

    /**
     * At most this many lines; the children that would start a line after them are not shown.
     */
    public void setMaxLinesCount(int lines) {
        if (maxLines != lines) {
            maxLines = Math.max(1, lines);
            requestLayout();
        }
    }

    /**
     * With an UNSPECIFIED width nothing wraps: all children stay on one line.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int widest = 0;
        int height = 0;
        boolean firstLine = true;
        int lines = 1;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (!oneLineMode && lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
                if (lines == maxLines) {
                    break;
                }
                lines++;
                height += lineHeight + (firstLine ? 0 : verticalOffset);
                firstLine = false;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            widest = Math.max(widest, lineWidth);
        }
        if (lineWidth > 0) {
            height += lineHeight + (firstLine ? 0 : verticalOffset);
        }
        int width = widest + getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
        if (measuredListener != null && getMeasuredHeight() != lastMeasuredHeight) {
            lastMeasuredHeight = getMeasuredHeight();
            // After this layout pass, so the listener may change the layout around.
            post(new Runnable() {
                @Override
                public void run() {
                    if (measuredListener != null) {
                        measuredListener.onMeasured(FlowLayout.this);
                    }
                }
            });
        }
    }

    public void setMeasuredListener(OnMeasuredListener listener) {
        measuredListener = listener;
    }

    /**
     * The height the layout may take: its measured height, at most a third of the screen's.
     */
    public int getMaxAvailableHeight() {
        return Math.min(getMeasuredHeight(), getResources().getDisplayMetrics().heightPixels / 3);
    }

    /**
     * Places the lines found the same way as in onMeasure, each child centred in its line's
     * height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int count = getChildCount();
        int top = getPaddingTop();
        int lineStart = 0;
        int lines = 0;
        while (lineStart < count) {
            if (lines == maxLines) {
                // Past the most lines: the rest are not shown.
                for (int i = lineStart; i < count; ++i) {
                    getChildAt(i).layout(0, 0, 0, 0);
                }
                break;
            }
            lines++;
            // First find where the line ends and how high it is, then place its children.
            int x = getPaddingLeft();
            int lineHeight = 0;
            int lineEnd = lineStart;
            for (; lineEnd < count; ++lineEnd) {
                View child = getChildAt(lineEnd);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
                int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                if (!oneLineMode && x > getPaddingLeft() && x + childWidth > maxRight) {
                    break;
                }
                x += childWidth;
                lineHeight = Math.max(lineHeight,
                        child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
            x = getPaddingLeft();
            for (int i = lineStart; i < lineEnd; ++i) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
                int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                int childLeft = x + lp.leftMargin;
                int childTop = top + (lineHeight - childHeight) / 2 + lp.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            if (lineEnd == lineStart) {
                break;
            }
            top += lineHeight + verticalOffset;
            lineStart = lineEnd;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams)p);
        }
        return new MarginLayoutParams(p);
    }
}
