package ru.talvovan.app_288000005791.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.ArrayList;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field that hands keys to a listener before the keyboard uses them, e.g. the back key
 * that would close the keyboard; it can highlight the places a search found in its text.
 */
public class EditTextWithKeyPrelistener extends AppCompatEditText {
    private OnKeyPreListener onKeyPreListener = null;
    /** The search's found places (character offsets), the searched text, and whether they are highlighted. */
    private ArrayList<Integer> searchPositions = new ArrayList<>();
    private String searchStr = null;
    private boolean showSelection = false;
    private final ArrayList<BackgroundColorSpan> highlights = new ArrayList<>();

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

    /**
     * The list of places the search found; the field reads it as the search fills it.
     */
    public void setSearchPositions(ArrayList<Integer> positions) {
        searchPositions = positions != null ? positions : new ArrayList<Integer>();
        showHighlights();
    }

    public void setSearchStr(String text) {
        searchStr = text;
        showHighlights();
    }

    /**
     * Highlights the places found (each as long as the searched text), or takes the highlights off.
     */
    public void setShowSelection(boolean show) {
        showSelection = show;
        showHighlights();
    }

    private void showHighlights() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        for (BackgroundColorSpan span : highlights) {
            text.removeSpan(span);
        }
        highlights.clear();
        if (!showSelection || searchStr == null || searchStr.length() == 0) {
            return;
        }
        for (int position : new ArrayList<Integer>(searchPositions)) {
            if (position >= 0 && position + searchStr.length() <= text.length()) {
                BackgroundColorSpan span = new BackgroundColorSpan(0xFFFFE082);
                text.setSpan(span, position, position + searchStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                highlights.add(span);
            }
        }
    }

    /**
     * Puts the keyboard away from the field.
     */
    public void dismissInput() {
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * How far the scroll view holding the field scrolls to show the line of the character
     * offset at its top; -1 before the text is laid out.
     */
    public int getScrollYForOffset(int offset) {
        Layout layout = getLayout();
        if (layout == null || offset < 0 || offset > length()) {
            return -1;
        }
        int y = layout.getLineTop(layout.getLineForOffset(offset)) + getTotalPaddingTop();
        View view = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof ScrollView)) {
            y += view.getTop();
            view = (View) parent;
            parent = parent.getParent();
        }
        return y + view.getTop();
    }
}
