package ru.talvovan.app_288000005791.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A message's text with its postfix drawn after the last line: the message's time and its
 * status icon (the sending icon while it is being sent), at the line's right end. When the
 * last line has no room for it the postfix goes on a line of its own; the view takes the room
 * it needs up to the width available to it. A text cut short (fewer lines shown than it has)
 * keeps room for the more button before the postfix.
 */
public class TextViewWithPostfix extends AppCompatTextView {
    private final TextPaint postfixPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private SpannableStringBuilder postfixText = null;
    private Drawable statusIcon = null;
    private Drawable sendingIcon = null;
    private int iconWidth = 0;
    private int iconHeight = 0;
    private boolean sending = false;
    private boolean postfixShown = false;
    private int maxAvailableWidth = 0;
    private int moreBtnSize = 0;
    private Object correspondingMsgItem = null;
    private StaticLayout postfixLayout = null;
    private boolean postfixOnOwnLine = false;

    public TextViewWithPostfix(Context context) {
        super(context);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forgets the postfix of the message the view showed before, for the next one.
     */
    public void resetPostfix() {
        postfixText = null;
        statusIcon = null;
        sendingIcon = null;
        iconWidth = 0;
        iconHeight = 0;
        sending = false;
        postfixShown = false;
        postfixLayout = null;
        correspondingMsgItem = null;
        requestLayout();
    }

    /**
     * The widest the view may become, in pixels; 0 for the width its parent gives.
     */
    public void setMaxAvailableWidth(int px) {
        maxAvailableWidth = px;
    }

    /**
     * The message the view shows.
     */
    public void setCorrespondingMsgItem(Object message) {
        correspondingMsgItem = message;
    }

    public Object getCorrespondingMsgItem() {
        return correspondingMsgItem;
    }

    /**
     * The room in pixels the more button takes after a text cut short.
     */
    public void setMoreBtnSize(int px) {
        moreBtnSize = px;
    }

    public void setPostfixTextSize(int px) {
        postfixPaint.setTextSize(px);
        postfixLayout = null;
    }

    /**
     * The postfix's colour, e.g. "#ACB5DD".
     */
    public void setPostfixTextColor(String color) {
        postfixPaint.setColor(Color.parseColor(color));
        postfixLayout = null;
    }

    public void setPostfixText(SpannableStringBuilder text) {
        postfixText = text;
        postfixLayout = null;
    }

    /**
     * The status icon after the postfix's text and its size in pixels; while sending, the
     * sending icon in its place.
     */
    public void setPostfixIcons(Drawable status, int width, int height, Drawable sendingIcon, boolean sending) {
        this.statusIcon = status;
        this.iconWidth = width;
        this.iconHeight = height;
        this.sendingIcon = sendingIcon;
        this.sending = sending;
    }

    /**
     * No postfix for this message: the text alone.
     */
    public void hidePostfix() {
        postfixText = null;
        statusIcon = null;
        sendingIcon = null;
        postfixShown = false;
        postfixLayout = null;
        requestLayout();
        invalidate();
    }

    /**
     * Draws the postfix set (if any) after the text.
     */
    public void showPostfix() {
        postfixShown = true;
        requestLayout();
        invalidate();
    }

    private Drawable getIcon() {
        return sending && sendingIcon != null ? sendingIcon : statusIcon;
    }

    private boolean hasPostfix() {
        return postfixShown && ((postfixText != null && postfixText.length() > 0) || getIcon() != null);
    }

    private StaticLayout getPostfixLayout() {
        if (postfixLayout == null && postfixText != null) {
            int width = (int) Math.ceil(Layout.getDesiredWidth(postfixText, postfixPaint));
            postfixLayout = StaticLayout.Builder.obtain(postfixText, 0, postfixText.length(), postfixPaint, Math.max(1, width))
                    .setIncludePad(false).build();
        }
        return postfixLayout;
    }

    private int getPostfixWidth() {
        StaticLayout text = getPostfixLayout();
        return (text != null ? text.getWidth() : 0) + (getIcon() != null ? iconWidth : 0);
    }

    private int getPostfixHeight() {
        StaticLayout text = getPostfixLayout();
        return Math.max(text != null ? text.getHeight() : 0, getIcon() != null ? iconHeight : 0);
    }

    /**
     * The last line shown: the text's last, or the last of the lines it is cut to.
     */
    private int getLastShownLine(Layout layout) {
        int lines = layout.getLineCount();
        int max = getMaxLines();
        return Math.max(0, (max > 0 ? Math.min(lines, max) : lines) - 1);
    }

    private boolean isCutShort(Layout layout) {
        int max = getMaxLines();
        return max > 0 && layout.getLineCount() > max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        postfixOnOwnLine = false;
        if (!hasPostfix() || layout == null) {
            return;
        }
        int paddings = getCompoundPaddingLeft() + getCompoundPaddingRight();
        int limit = Integer.MAX_VALUE;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            limit = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (maxAvailableWidth > 0) {
            limit = Math.min(limit, maxAvailableWidth);
        }
        int last = getLastShownLine(layout);
        int lineEnd = (int) Math.ceil(layout.getLineRight(last)) + (isCutShort(layout) ? moreBtnSize : 0);
        int needed = paddings + lineEnd + getPostfixWidth();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (needed <= limit) {
            width = Math.max(width, needed);
        } else {
            postfixOnOwnLine = true;
            width = Math.max(width, Math.min(limit, paddings + getPostfixWidth()));
            height += getPostfixHeight();
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = getMeasuredWidth();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (!hasPostfix() || layout == null) {
            return;
        }
        int last = getLastShownLine(layout);
        int postfixWidth = getPostfixWidth();
        int right = getWidth() - getCompoundPaddingRight();
        int lineEnd = getCompoundPaddingLeft() + (int) Math.ceil(layout.getLineRight(last)) + (isCutShort(layout) ? moreBtnSize : 0);
        float left = postfixOnOwnLine ? right - postfixWidth : Math.max(lineEnd, right - postfixWidth);
        int baseline = getExtendedPaddingTop() + layout.getLineBaseline(last) + (postfixOnOwnLine ? getPostfixHeight() : 0);
        StaticLayout text = getPostfixLayout();
        if (text != null) {
            canvas.save();
            canvas.translate(left, baseline - text.getLineBaseline(0));
            text.draw(canvas);
            canvas.restore();
            left += text.getWidth();
        }
        Drawable icon = getIcon();
        if (icon != null) {
            int iconLeft = Math.round(left);
            icon.setBounds(iconLeft, baseline - iconHeight, iconLeft + iconWidth, baseline);
            icon.draw(canvas);
        }
    }
}
