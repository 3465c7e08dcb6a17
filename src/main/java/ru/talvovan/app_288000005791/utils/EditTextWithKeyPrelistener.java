package ru.talvovan.app_288000005791.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field that hands keys to a listener before the keyboard uses them, e.g. the back key
 * that would close the keyboard.
 */
public class EditTextWithKeyPrelistener extends AppCompatEditText {
    private OnKeyPreListener onKeyPreListener = null;

    public interface OnKeyPreListener {
        /**
         * True when the key is taken and goes no further.
         */
        boolean onKeyPre(EditText view, int keyCode, KeyEvent event);
    }

    public EditTextWithKeyPrelistener(Context context) {
        super(context);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreListener(OnKeyPreListener listener) {
        onKeyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onKeyPreListener != null && onKeyPreListener.onKeyPre(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
