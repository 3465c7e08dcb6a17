/*
 * When the rename dialog appears, opens the soft keyboard for its text field 300 ms later. It
 * posts a KeyboardRequestRunnableForRename, which reads this listener's fields.
 */
package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000005791.BaseActivity;

class KeyboardOnShowListenerForRename implements DialogInterface.OnShowListener {
    final EditText text;
    final BaseActivity activity;

    KeyboardOnShowListenerForRename(EditText text, BaseActivity activity) {
        this.text = text;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        text.postDelayed(new KeyboardRequestRunnableForRename(this), 300);
    }
}
