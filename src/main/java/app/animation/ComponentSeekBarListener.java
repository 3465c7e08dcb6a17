/*
 * Handles user drags on the red, green and blue seek bars with one shared instance. The component
 * comes from the bar's tag, and the progress is stored through
 * ColorPicker.setCurrentColorComponent. On success, invalidateCurrentColor rewrites the matching
 * edit field, the hex field and the preview. Changes made by ColorPicker's own setProgress calls
 * are skipped through the updating flag.
 */
package app.animation;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000005791.BaseActivity;
import util.StringUtils;

class ComponentSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final EditText redEdit;
    final EditText greenEdit;
    final EditText blueEdit;
    final BaseActivity activity;
    final EditText htmlEdit;
    final LinearLayout layout;

    ComponentSeekBarListener(EditText editText, EditText editText2, EditText editText3, BaseActivity baseActivity, EditText editText4, LinearLayout linearLayout) {
        redEdit=editText;
        greenEdit=editText2;
        blueEdit=editText3;
        activity=baseActivity;
        htmlEdit=editText4;
        layout=linearLayout;
    }

    /**
     * Start and stop of a drag need no handling; every step arrives through onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        // Skips progress set by invalidateCurrentColorBar or syncAllViews so those writes do not
        // loop back.
        if (ColorPicker.updating)
            return;

        if (seekBar == null)
            return;

        // Bars without a numeric tag give -1 and are ignored.
        final int mode = StringUtils.getTagAsInt(seekBar, -1);

        if (mode < 0)
            return;

        // For a mode above 2 this stays null and no field is written, and setCurrentColorComponent
        // rejects that mode anyway.
        EditText textForComponent = null;
        switch(mode) {
        case 0:
            textForComponent = redEdit;
            break;
        case 1:
            textForComponent = greenEdit;
            break;
        case 2:
            textForComponent = blueEdit;
            break;
        default:
            break;
        }

        final EditText tmp = textForComponent;
        ColorPicker.setCurrentColorComponent(progress, mode, activity, new ColorPicker.ChangeCallback() {
            @Override
            public void onChanged() {
                // The edit field whose watcher would normally fire is written while updating is
                // raised, so its watcher returns early.
                ColorPicker.invalidateCurrentColor(mode, tmp, htmlEdit, layout);
            }
        });
    }
}
