package ru.talvovan.app_288000005791.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view of the About screen's name, description and version lines; it draws as a
 * plain text view.
 */
public class TextViewWithCustomDraw extends AppCompatTextView {

    public TextViewWithCustomDraw(Context context) {
        super(context);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
