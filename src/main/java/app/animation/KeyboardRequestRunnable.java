/*
 * Posted by KeyboardOnShowListener; when it runs, it asks BaseActivity to show the keyboard for
 * that listener's text field and activity.
 */
package app.animation;

import ru.talvovan.app_288000005791.BaseActivity;

class KeyboardRequestRunnable implements Runnable {
    final KeyboardOnShowListener listener;

    KeyboardRequestRunnable(KeyboardOnShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        BaseActivity.showKeyboard(listener.activity, listener.text);
    }
}
