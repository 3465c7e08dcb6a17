/*
 * Turns touches on a text view into two reports for a listener: a tap or a long press. ACTION_DOWN
 * records the start point and posts a runnable on the main-thread handler, which fires after the
 * long-press timeout. Moving past the touch slop, or a cancel, withdraws that runnable; ACTION_UP
 * reports a tap only if it was still waiting. onTouchEvent and the runnable share pendingLongPress
 * and longPressed, and report drops the event once the activity is no longer alive.
 */
package app.animation;

import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.app_288000005791.BaseActivity;

/**
 * The touches of a text with links: a tap and a long press on the text are reported to the
 * listener, which finds the link touched (if any) and opens it.
 */
public class TouchLinkMovement extends LinkMovementMethod {
    private final BaseActivity activity;
    private final OnLinkTouchListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a long press is waiting; its being non-null at ACTION_UP is what marks
     * the gesture as a tap.
     */
    private Runnable pendingLongPress = null;
    /**
     * Set when the long press fired, so the ACTION_UP that follows is not reported as a tap as
     * well.
     */
    private boolean longPressed = false;
    /**
     * Where the press began in view coordinates, the origin of the slop check in ACTION_MOVE.
     */
    private float downX;
    private float downY;

    /**
     * A touch of the text: where it was on the screen and in the view, the view and its text.
     */
    public static class LinkTouchEvent {
        public final float screenX;
        public final float screenY;
        public final float x;
        public final float y;
        public final TextView widget;
        public final Spannable buffer;

        public LinkTouchEvent(float screenX, float screenY, float x, float y, TextView widget, Spannable buffer) {
            this.screenX = screenX;
            this.screenY = screenY;
            this.x = x;
            this.y = y;
            this.widget = widget;
            this.buffer = buffer;
        }
    }

    /**
     * Told of a tap (longClick false) or a long press on the text.
     */
    public interface OnLinkTouchListener {
        void onLinkTouch(LinkTouchEvent event, boolean longClick);
    }

    private TouchLinkMovement(BaseActivity activity, OnLinkTouchListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static MovementMethod create(BaseActivity activity, OnLinkTouchListener listener) {
        return new TouchLinkMovement(activity, listener);
    }

    @Override
    public boolean onTouchEvent(final TextView widget, final Spannable buffer, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Drops a runnable left from an earlier gesture, so the handler never holds two at
                // once.
                cancelLongPress();
                longPressed = false;
                downX = event.getX();
                downY = event.getY();
                // Built at down time, so a long press reports where the finger first touched, not
                // where it is when the timer fires.
                final LinkTouchEvent touch = new LinkTouchEvent(event.getRawX(), event.getRawY(), event.getX(), event.getY(), widget, buffer);
                pendingLongPress = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before reporting, so a later ACTION_UP finds nothing pending and
                        // reports no tap.
                        pendingLongPress = null;
                        longPressed = true;
                        report(touch, true);
                    }
                };
                handler.postDelayed(pendingLongPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(widget.getContext()).getScaledTouchSlop();
                // With a slop of 24px, a drift of 30px in x cancels the long press; the up then
                // reports nothing either, since pendingLongPress is null.
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    cancelLongPress();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Read before cancelLongPress clears the field.
                boolean tapped = pendingLongPress != null;
                cancelLongPress();
                if (tapped && !longPressed) {
                    report(new LinkTouchEvent(event.getRawX(), event.getRawY(), event.getX(), event.getY(), widget, buffer), false);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                return true;
            default:
                // Other actions, such as extra pointers, are left to LinkMovementMethod.
                return super.onTouchEvent(widget, buffer, event);
        }
    }

    private void cancelLongPress() {
        if (pendingLongPress != null) {
            handler.removeCallbacks(pendingLongPress);
            pendingLongPress = null;
        }
    }

    private void report(LinkTouchEvent touch, boolean longClick) {
        if (listener != null && BaseActivity.isAlive(activity)) {
            listener.onLinkTouch(touch, longClick);
        }
    }
}
