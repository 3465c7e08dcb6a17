/*
 * When the create dialog appears, opens the soft keyboard for its text field 300 ms later. It
 * posts a KeyboardRequestRunnableForSave, which reads this listener's fields.
 */
package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000005791.BaseActivity;

class KeyboardOnShowListenerForSave implements DialogInterface.OnShowListener {
    final EditText text;
    final BaseActivity activity;

    KeyboardOnShowListenerForSave(EditText text, BaseActivity activity) {
        this.text = text;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        text.postDelayed(new KeyboardRequestRunnableForSave(this), 300);
    }
}
