/*
 * Handles taps on the preset color tiles. Each tile's tag holds a "#RRGGBB" string, which goes to
 * ColorPicker.setCurrentColorFromHtml. If it parses, the callback resyncs the edit fields, seek
 * bars, hex field and preview through syncAllViews. The views passed to the constructor are only
 * passed on to that sync call.
 */
package app.animation;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000005791.BaseActivity;
import logging.Logger;

class ColorTileClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final EditText redEdit;
    final EditText greenEdit;
    final EditText blueEdit;
    final SeekBar redBar;
    final SeekBar greenBar;
    final SeekBar blueBar;
    final EditText htmlEdit;
    final LinearLayout layout;

     /**
      * Arguments are taken in order as the red, green and blue edits, the red, green and blue
      * bars, the hex field and the preview layout.
      */
     ColorTileClickListener(BaseActivity baseActivity, EditText editText, EditText editText2, EditText editText3, SeekBar seekBar, SeekBar seekBar2, SeekBar seekBar3, EditText editText4, LinearLayout linearLayout) {
        activity=baseActivity;
        redEdit=editText;
        greenEdit=editText2;
        blueEdit=editText3;
        redBar=seekBar;
        greenBar=seekBar2;
        blueBar=seekBar3;
        htmlEdit=editText4;
        layout=linearLayout;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            Logger.warn("CPD", "color view is null");
            return;
        }
        // The tag is set by buildDefaultColors; the cast requires that any clicked view's tag is a
        // String or null.
        String s = (String)v.getTag();
        if (s != null && s.length() != 0) {
            // setCurrentColorFromHtml calls onChanged only after a successful parse, so a bad tag
            // leaves every view unchanged.
            ColorPicker.setCurrentColorFromHtml(s, activity, new ColorPicker.ChangeCallback() {
                @Override
                public void onChanged() {
                    ColorPicker.syncAllViews(redEdit,
                            greenEdit,
                            blueEdit,
                            redBar,
                            greenBar,
                            blueBar,
                            htmlEdit,
                            layout);
                }
            });
        } else
            Logger.warn("CPD", "color view tag is null/empty");
    }
}
