/*
 * Posted by KeyboardOnShowListenerForRename; when it runs, it asks BaseActivity to show the
 * keyboard for that listener's text field and activity.
 */
package app.animation;

import ru.talvovan.app_288000005791.BaseActivity;

class KeyboardRequestRunnableForRename implements Runnable {
    final KeyboardOnShowListenerForRename listener;

    KeyboardRequestRunnableForRename(KeyboardOnShowListenerForRename listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        BaseActivity.showKeyboard(listener.activity, listener.text);
    }
}
