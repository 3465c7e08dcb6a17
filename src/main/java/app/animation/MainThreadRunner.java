package app.animation;

import android.os.Handler;
import android.os.Looper;

import ru.talvovan.app_288000005791.BaseActivity;

/**
 * Runs code on the main thread, now or after a delay.
 */
public class MainThreadRunner {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Hands a message to every screen of the app, e.g. what 153 when the blacklist changed.
     */
    public static void post(final int what, final int arg1, final int arg2, final Object obj) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseActivity.sendToScreens(what, arg1, arg2, obj);
            }
        });
    }

    public static void sendMessage(int what, int arg1, int arg2, Object obj) {
        post(what, arg1, arg2, obj);
    }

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
