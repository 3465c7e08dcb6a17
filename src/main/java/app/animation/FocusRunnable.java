/*
 * Opens the keyboard for the listener's edit field, reading both the field and the activity from
 * the DelayedFocusListener it was built with.
 */
package app.animation;

import ru.talvovan.app_288000005791.BaseActivity;

/** Обработчик, передающий фокус на поле для ввода логина */
class FocusRunnable implements Runnable
    {
    final DelayedFocusListener listener;

    FocusRunnable(DelayedFocusListener listener)
        {
        this.listener = listener;
        }

    public void run()
        {
        BaseActivity.showKeyboard(listener.activity, listener.editText);
        }
    }
