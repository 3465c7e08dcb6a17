package app.animation;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a given time, e.g. the refresh of a user's status line.
 */
public class TimerUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task at fireEpochSec, counted from nowEpochSec (both in Unix seconds); a time not
     * after now runs it at once. A task already waiting is moved to the new time.
     */
    public static void scheduleAt(Runnable task, int fireEpochSec, int nowEpochSec) {
        if (task == null) return;
        handler.removeCallbacks(task);
        long delay = Math.max(0L, (long) fireEpochSec - (long) nowEpochSec) * 1000L;
        handler.postDelayed(task, delay);
    }

    /**
     * Drops the task if it is still waiting.
     */
    public static void cancel(Runnable task) {
        if (task == null) return;
        handler.removeCallbacks(task);
    }
}
