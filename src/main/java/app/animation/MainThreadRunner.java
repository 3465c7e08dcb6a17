package app.animation;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread, now or after a delay.
 */
public class MainThreadRunner {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(long delayMillis, Runnable runnable) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes every pending post of the runnable, whatever delay it was posted with.
     */
    public static void remove(long delayMillis, Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
