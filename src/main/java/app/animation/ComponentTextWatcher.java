/*
 * Watches one component's edit field and pushes typed values into ColorPicker's shared state. On
 * success it moves that component's seek bar and rewrites the hex field and preview through
 * invalidateCurrentColorBar. The edited field itself is not rewritten, so the cursor stays where
 * the user is typing.
 */
package app.animation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000005791.BaseActivity;
import util.StringUtils;

class ComponentTextWatcher implements TextWatcher {
    /**
     * Holds the full text from the latest onTextChanged; afterTextChanged reads it.
     */
    private String lastText = "";
    final EditText text;
    final int component;
    final BaseActivity activity;
    final SeekBar bar;
    final LinearLayout layout;
    
     ComponentTextWatcher(int i, BaseActivity baseActivity, SeekBar seekBar, EditText editText, LinearLayout linearLayout) {
        this.component=i;
        this.activity=baseActivity;
        this.bar=seekBar;
        this.text=editText;
        this.layout=linearLayout;
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.lastText = s.toString();
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        // Empty text is skipped, so clearing a field to type a new number neither resets the
        // component nor shows an error.
        if (ColorPicker.updating || this.lastText.isEmpty())
            return;
        
        // Non-numeric text becomes -1, which setCurrentColorComponent rejects with a toast,
        // leaving the stored color unchanged.
        ColorPicker.setCurrentColorComponent(StringUtils.parseIntOrDefault(this.lastText, -1), this.component, this.activity, new SyncCallback());
    }
    
    /**
     * Inner class, so it reads the watcher's component, bar, text and layout fields when called.
     */
    class SyncCallback implements ColorPicker.ChangeCallback {
        @Override
        public void onChanged() {
            ColorPicker.invalidateCurrentColorBar(component, bar, text, layout);
        }
    }
}
