/*
 * Once the dialog is shown, posts a FocusRunnable on the edit field that runs 300 ms later and
 * opens the keyboard for that field with the stored activity.
 */
package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000005791.BaseActivity;

/** Обработчик, передающий фокус на поле для ввода логина */
class DelayedFocusListener implements DialogInterface.OnShowListener
    {
    final EditText editText;
    final BaseActivity activity;

    DelayedFocusListener(EditText editText, BaseActivity activity)
        {
        this.editText = editText;
        this.activity = activity;
        }

    public void onShow(DialogInterface dialog)
        {
		editText.postDelayed(new FocusRunnable(this), 300);
        }
    }
