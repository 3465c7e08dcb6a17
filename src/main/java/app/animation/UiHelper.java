package app.animation;

/**
 * Runs code on the main thread later; a runnable waiting already is put back to wait anew, so
 * several requests in a row run it once.
 */
public class UiHelper {

    public static void runDelayed(Runnable runnable, int delayMillis) {
        MainThreadRunner.remove(delayMillis, runnable);
        MainThreadRunner.post(delayMillis, runnable);
    }
}
