/*
 * Runs a modal RGB color picker dialog and keeps its views in step through one shared red, green
 * and blue state held in static fields. showColorPicker loads the starting color, inflates and
 * styles the layout, and wires up three edit fields, three seek bars, a hex field, a preview and a
 * grid of preset tiles. Each listener changes one component through setCurrentColorComponent or
 * setCurrentColorFromHtml, then calls an invalidate or sync method to rewrite the other views. The
 * updating flag is raised during those writes so the listeners fired by them return at once
 * instead of looping.
 */
package app.animation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.torvenor.AppSettings;
import logging.Logger;
import utils.DialogFactory;
import util.StringUtils;
import ru.talvovan.app_288000005791.ApplicationCustom;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

public class ColorPicker {
    
    /**
     * On cancel, and also when the dialog is dismissed any other way, newColorVal is 0; only OK
     * passes the composed color.
     */
    public interface ColorSelectedCallback {
        void onColorPicked(int resultVal, int newColorVal); //resultVal 0: ok, 1: cancel 
    }
    
    /**
     * Invoked only after a component value was accepted and stored, so listeners use it to refresh
     * the other views.
     */
    public interface ChangeCallback {
        void onChanged();
    };
    
    /**
     * Only one picker exists at a time: showColorPicker dismisses whatever these hold before
     * building a new dialog.
     */
    private static Dialog dialog;
    private static PopupWindow popup;
    /**
     * Working color components, each kept within 0..255 by the checks in setCurrentColorComponent
     * and by Color.red/green/blue in splitColor.
     */
    private static int red;
    private static int green;
    private static int blue;
    
    /**
     * True only once splitColor has set all three components from its argument.
     */
    private static boolean parsed; 
    
    /**
     * Fills the container with a 4x4 grid of fixed preset tiles, 16 in all, matching the 16 hex
     * strings below, and gives every tile the same click listener; returns silently on a null
     * container, a null context or a non-positive width.
     */
    public static void buildDefaultColors(Context ctx, LinearLayout layoutContainer, int cellsWidthPx, View.OnClickListener on) {
        if (layoutContainer == null || ctx == null || cellsWidthPx <= 0)
            return;

        // Clearing first keeps repeated calls from stacking a second grid under the first.
        layoutContainer.removeAllViews();
        
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        
        final int cols = 4;
        final int rows = 4;
        // tile width is a sixth of the available width
        int size = cellsWidthPx / 6;
                        
        ArrayList<String> testList = new ArrayList<String>();
        
        String[] colorsArrString = new String[] {"#000000", "#808080", "#0000FF", "#0080FF",
                "#00FFFF", "#FF0000", "#FF0080", "#FF00FF",
                "#008000", "#00FF00", "#80FF80", "#800080",
                "#8000FF", "#FFFF00", "#FF8080", "#FFFFFF"};
        
        int[] rowSizes = new int[rows];
        
        for (int i=0; i<rowSizes.length; ++i)
            rowSizes[i] = size;
        
        for (String c : colorsArrString) {
            testList.add(c);
        }
        
        int indxx = 0;
        
        final int margin = ViewUtils.dpToPx(3.0f, ctx);         
        
        for (int i=0; i<rowSizes.length; ++i) {
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(params);
                                            
            for (int j=0; j<cols; ++j) {
                    
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Equal weights split each row's width evenly across its four cells, whatever the
                // tile size.
                params.weight = 1.0f;
                               
                LinearLayout cellLayout = new LinearLayout(ctx);
                cellLayout.setOrientation(LinearLayout.HORIZONTAL);
                cellLayout.setGravity(Gravity.CENTER_VERTICAL);
                cellLayout.setLayoutParams(params);
                
                cellLayout.setPadding(margin, margin, 0, 0);
                
                // Tiles are half as tall as they are wide; for cellsWidthPx 720, size is 120 and
                // each tile is 120x60 px.
                params = new LinearLayout.LayoutParams(rowSizes[i], rowSizes[i] / 2);
                LinearLayout v = new LinearLayout(ctx);
                v.setOrientation(LinearLayout.HORIZONTAL);                
                v.setLayoutParams(params);
                
                Drawable tmp = ResourceUtils.getDrawable(ctx, R.drawable.color_tile_background);
                
                String colorVal = testList.get(indxx++);
                                                                                
                if (tmp != null) {
                    
                    // mutate() gives this copy its own state, so setColor recolors one tile and
                    // not every drawable loaded from the same resource; the cast requires the
                    // resource to be a shape drawable.
                    GradientDrawable tmp2 = (GradientDrawable)(tmp.getConstantState().newDrawable().mutate());
                    tmp2.setColor(Color.parseColor(colorVal));
                    
                    BackgroundUtils.setBackground(v, tmp2);
                }                                

                // The tag carries the "#RRGGBB" string that ColorTileClickListener reads back and
                // parses.
                v.setTag(colorVal);
                v.setOnClickListener(on);                    
                cellLayout.addView(v);
                row.addView(cellLayout);
            }
            
            layoutContainer.addView(row);
        }        
    }
    
    /**
     * Builds an opaque color from the current components; this is the value the OK button reports.
     */
    private static int getCurrentColor() {
        return android.graphics.Color.rgb(red, green, blue);
    }
    
    /**
     * Raised while this class writes to views programmatically; the text watchers and the seek bar
     * listener see it and skip their handling, which stops a write from triggering another update.
     */
    static boolean updating = false;
    
    /**
     * The watcher refreshes the given bar, text field and preview after an edit; showColorPicker
     * passes the hex field as text.
     */
    public static TextWatcher createComponentWatcher(final int component, final BaseActivity activity, final SeekBar bar, final EditText text, final LinearLayout l) {
        return new ComponentTextWatcher(component, activity, bar, text, l);
    }

    
    // mode: color component, 0 red, 1 green, 2 blue
    static void invalidateCurrentColor(int mode, EditText editText, EditText htmlText, LinearLayout l) {
        // Raised before any setText so the watcher on the edited field returns early; the finally
        // block lowers it again, even after the early return on a bad mode.
        updating = true;
        try {
            
            int val = -1;
            switch(mode) {
            case 0:
                val = red;
                break;
            case 1:
                val = green;
                break;
            case 2:
                val = blue;
                break;
            default:
                break;            
            }
                    
            // val stays -1 only when mode is outside 0..2, because stored components are never
            // negative.
            if (val < 0) {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }
            
            if (editText != null) {
                try {
                    int sel = editText.getSelectionStart();
                    String txt = String.valueOf(val);
                    editText.setText(txt);                
                    // The cursor is kept where it was unless it now lies past the end; editing
                    // "255" with the cursor at 3 to "7" puts it at 1.
                    editText.setSelection(sel < 0 || sel > txt.length() ? txt.length() : sel);
                }
                catch(Exception ignored) {}
            }
            
            if (htmlText != null) {
                try {
                    int sel = htmlText.getSelectionStart();
                    // Uppercase hex with no leading '#'; components 255, 128, 0 give "FF8000".
                    String txt = String.format("%02X%02X%02X", red, green, blue);
                    htmlText.setText(txt);
                    htmlText.setSelection(sel < 0 || sel > txt.length() ? txt.length() : sel);
                }
                catch(Exception ignored) {}
            }
            
            if (l != null) {
                l.setBackgroundColor(android.graphics.Color.rgb(red, green, blue));
                // Invalidating the parent makes the container redraw around the new preview color.
                if (l.getParent() != null)
                    ((View)(l.getParent())).invalidate();
            }
        }
        finally {
            updating = false;
        }
    }
    
    // invalidation variant
    static void invalidateCurrentColorBar(int mode, SeekBar bar, EditText htmlText, LinearLayout l) {
        
        // Same steps as invalidateCurrentColor, but it moves the seek bar instead of rewriting the
        // component's edit field. The text watcher uses it, so the field the user is typing in is
        // left untouched.
        updating = true;
        
        try {
        
            int val = -1;
            switch(mode) {
            case 0:
                val = red;
                break;
            case 1:
                val = green;
                break;
            case 2:
                val = blue;
                break;
            default:
                break;            
            }
                    
            if (val < 0) {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }
            
            if (bar != null) {
                try {
                   // The progress equals the component value because tintSeekBar sets the bar
                   // maximum to 255.
                   bar.setProgress(val);
                }
                catch(Exception ignored) {}
            }
            
            if (htmlText != null) {
                try {
                    int sel = htmlText.getSelectionStart();
                    String txt = String.format("%02X%02X%02X", red, green, blue);
                    htmlText.setText(txt);
                    htmlText.setSelection(sel < 0 || sel > txt.length() ? txt.length() : sel);
                }
                catch(Exception ignored) {}
            }
            
            if (l != null) {
                l.setBackgroundColor(android.graphics.Color.rgb(red, green, blue));
                if (l.getParent() != null)
                    ((View)(l.getParent())).invalidate();
            }
        }
        finally {
            updating = false;
        }
    }
    
    /**
     * Writes all three components to every given view at once, for changes such as a tile tap that
     * alter more than one component; cursor positions are not kept here.
     */
    static void syncAllViews(EditText redText, EditText greenText, EditText blueText, SeekBar redBar, SeekBar greenBar, SeekBar blueBar, EditText htmlText, LinearLayout l) {
        
        updating = true;
        
        try {
        
            if (redText != null)
                redText.setText(String.valueOf(red));            
            if (greenText != null)            
                greenText.setText(String.valueOf(green));
            if (blueText != null)            
                blueText.setText(String.valueOf(blue));
                
            if (redBar != null)
                redBar.setProgress(red);
            if (greenBar != null)
                greenBar.setProgress(green);
            if (blueBar != null)
                blueBar.setProgress(blue);
            
            if (htmlText != null) {
                htmlText.setText(String.format("%02X%02X%02X", red, green, blue));
            }
            
            if (l != null)
                l.setBackgroundColor(android.graphics.Color.rgb(red, green, blue));
        }
        finally {
            updating = false;
        }
    }
    
    /**
     * Setting max to 255 lets progress map one-to-one to a component value; the SRC_IN filter
     * tints the thumb and track with the given color, and any exception, such as a missing
     * drawable, is ignored.
     */
    public static void tintSeekBar(SeekBar bar, int color) {
        if (bar == null)
            return;
        try {
            bar.setMax(255);
            bar.getThumb().setColorFilter( color , android.graphics.PorterDuff.Mode.SRC_IN);
            bar.getProgressDrawable().setColorFilter( color , android.graphics.PorterDuff.Mode.SRC_IN);                        
        }
        catch(Exception ignored) {}
            
    }
    
    /**
     * Splits a packed color into the three components and drops alpha; the old values are saved
     * first so an exception leaves the state as it was, with parsed false.
     */
    private static void splitColor(int c) {
        parsed = false;
        int _r = red;
        int _g = green;
        int _b = blue;
        try {
            red = Color.red(c);
            green = Color.green(c);
            blue = Color.blue(c);
            parsed = true;
        }
        catch(Exception e) {
            red = _r;
            green = _g;
            blue = _b;
        }
    }
    
    // component: Red, Green, Blue
    public static void setCurrentColorComponent(int newVal, int component, BaseActivity act, ChangeCallback changeCallback) {
        
        // Only components 0, 1 and 2 are accepted; anything else is logged and the state is left
        // unchanged.
        if (component != 0 && component != 1 && component != 2) {
            Logger.warn("CPD", String.format("setCurrentColorComponent wrong component=%d", component));
            return;
        }
        
        String tag = null;
        
        try {
            // A value of 300, or the -1 the text watcher uses for non-numeric input, sets a
            // component-specific toast message, logs, and returns without storing or calling the
            // callback.
            if (newVal < 0 || newVal > 255) {
                switch(component) {
                case 0:
                    tag = "Неправильное значение оттенка красного!";
                    break;
                case 1:
                    tag = "Неправильное значение оттенка зеленого!";
                    break;
                case 2:
                    tag = "Неправильное значение оттенка синего!";
                    break;
                default:
                    break;                            
                }
                Logger.warn("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d", newVal, component));
                return;
            }
            
            switch(component) {
            case 0:
                red = newVal;
                break;
            case 1:
                green = newVal;
                break;
            case 2:
                blue = newVal;
                break;
            }
            
            // The callback runs only after a value is stored, so views are refreshed only for
            // accepted input.
            if (changeCallback != null)
                changeCallback.onChanged();
            
        }
        finally {
            // The finally block also runs after the early return above, so the toast appears
            // exactly when a range error set tag, provided the activity is still valid.
            if (tag!=null && tag.length()>0) {
                if (BaseActivity.isActivityValid(act))
                    Toast.makeText(act, tag, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Color.parseColor accepts strings such as "#RRGGBB"; if it throws, splitColor is never
     * reached, so the components stay unchanged, the error is logged and a toast is shown.
     */
    static void setCurrentColorFromHtml(String htmlValue, BaseActivity act, ChangeCallback changeCallback) {
        
        try {
            splitColor(Color.parseColor(htmlValue));
            
            if (changeCallback != null)
                changeCallback.onChanged();
        }
        catch(Exception e) {
            Logger.logException(e);
            Logger.warn("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s", StringUtils.orDefault(htmlValue, "(null)")));            
            if (BaseActivity.isActivityValid(act))
                Toast.makeText(act, "Неправильное значение html-цвета!", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Set by showColorPicker from the UI scale setting before any call to setEditWidthForDigits,
     * which reads it.
     */
    public static float density;
    
    /**
     * Gives an edit field a fixed width that fits digitsCount characters at its own text size and
     * typeface, applying the shared edit style and scale first so the measurement uses the final
     * text size.
     */
    public static void setEditWidthForDigits(EditText w, int digitsCount, Context ctx) {
        
        if (w == null)
            return;

        ViewUtils.applyEditStyle(w, ctx);
        
        ViewUtils.setTextScale(w, density);
        
        TextPaint tp = new TextPaint();
        tp.setTypeface(ViewUtils.getTypeface(ApplicationCustom.getAppContext()));
        tp.setTextSize(w.getTextSize());

        // Nines are used as a sample of a wide digit; for digitsCount 3 the sample is "999".
        int dummyMaxDigit = 9;
        
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<digitsCount; ++i)
            sb.append(String.valueOf(dummyMaxDigit));
                            
        // The width is the sample's measured width plus the left and right padding, so the text is
        // not clipped inside the field.
        float widthPx = tp.measureText(sb.toString(), 0, sb.length()) + w.getPaddingLeft() + w.getPaddingRight();        
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)widthPx, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 0 keeps the row from stretching the field beyond the measured width.
        params.weight = 0.0f;        
        w.setLayoutParams(params);
    }
    
    /**
     * Opens the picker with currentColor preselected. The callback gets 0 and the chosen color on
     * OK, or 1 and 0 on cancel or dismissal.
     */
    public static void showColorPicker(BaseActivity act, int currentColor, ColorSelectedCallback callback) {
        
        // The state is reset before the null-context check, so even a failed call leaves no stale
        // color or raised flag behind.
        red = 0;
        green = 0;
        blue = 0;
        
        updating = false;
        
        // dismiss previous
        BaseActivity.dismissPopup(popup);
        popup = null;
        
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        
        if (act == null) {
            Logger.warn("CPD", "showDialogForReminderDateTimePick no context");
            return;
        }
        
        // Loads the starting color before any view is filled, because every initial setText and
        // setProgress below reads red, green and blue.
        splitColor(currentColor);
        
        popup = null;        
        
        final LinearLayout viewRoot = (LinearLayout)BaseActivity.getInflater(act).inflate(R.layout.color_picker_dialog_layout, null);
        dialog = DialogFactory.createDialog(act, viewRoot);
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        // Must come before the setEditWidthForDigits calls below, which read density.
        density = ViewUtils.getDensityScale(AppSettings.getUiScale());
                
        LinearLayout topPart = (LinearLayout)viewRoot.findViewById(R.id.colorPickerDialogTopPart);         
        BackgroundUtils.setBackground(topPart, (NinePatchDrawable)ResourceUtils.getDrawable(act, R.mipmap.login_top));
                
        final int pad15 = ViewUtils.dpToPx(15.0f, act);
        
        LinearLayout layoutCaption = (LinearLayout)viewRoot.findViewById(R.id.colorPickerDialogCaptionLayout);
        BackgroundUtils.setBackground(layoutCaption, (NinePatchDrawable)ResourceUtils.getDrawable(act, R.mipmap.login_top_content));
        
        layoutCaption.setPadding(0, 0, 0, pad15);        
        
        LinearLayout middlePart = (LinearLayout)viewRoot.findViewById(R.id.colorPickerDialogMiddlePart);
        BackgroundUtils.setBackground(middlePart, (NinePatchDrawable)ResourceUtils.getDrawable(act, R.mipmap.login_bottom_content));
        
        final int pad10 = ViewUtils.dpToPx(10.0f, act);                
        
        middlePart.setPadding(pad10, 0, pad10, 0);
        
        LinearLayout bottomPart = (LinearLayout)viewRoot.findViewById(R.id.colorPickerDialogBottomPart);
        BackgroundUtils.setBackground(bottomPart, (NinePatchDrawable)ResourceUtils.getDrawable(act, R.mipmap.login_bottom));
                
        ViewUtils.applyTextStyle((TextView)viewRoot.findViewById(R.id.colorPickerDialogCaptionText), act);
        ViewUtils.applyTextStyle((TextView)viewRoot.findViewById(R.id.colorPickerDialogChoseColorCaptionText), act);
        ViewUtils.applyTextStyle((TextView)viewRoot.findViewById(R.id.colorPickerDialogHtmlCaptionText), act);
        
        LinearLayout l = (LinearLayout)viewRoot.findViewById(R.id.colorPickerDialogDefColorsLayout);
        
        Point size = DisplayUtils.getActivityDisplaySize(act);
        // Sizing tiles from the smaller screen dimension keeps the grid the same in portrait and
        // landscape.
        int smallerSize = size.x < size.y ? size.x : size.y;                               
        
        LinearLayout chosenColorView = (LinearLayout)viewRoot.findViewById(R.id.colorPickerDialogChosenColorLayout);
        chosenColorView.setBackgroundColor(android.graphics.Color.rgb(red, green, blue));
        
        SeekBar sbRed = (SeekBar)viewRoot.findViewById(R.id.colorPickerDialogRedSeekBar);
        tintSeekBar(sbRed, android.graphics.Color.parseColor("#F00000"));
        // Tags "0", "1" and "2" let the shared seek bar listener tell which component a bar
        // controls.
        sbRed.setTag(String.valueOf(0));
        // Progress is set before any listener is attached, so loading the initial value changes
        // nothing else.
        sbRed.setProgress(red);
        
        SeekBar sbGreen = (SeekBar)viewRoot.findViewById(R.id.colorPickerDialogGreenSeekBar);
        tintSeekBar(sbGreen, android.graphics.Color.parseColor("#008000"));
        sbGreen.setTag(String.valueOf(1));
        sbGreen.setProgress(green);
        
        SeekBar sbBlue = (SeekBar)viewRoot.findViewById(R.id.colorPickerDialogBlueSeekBar);
        tintSeekBar(sbBlue, android.graphics.Color.parseColor("#0000CF"));
        sbBlue.setTag(String.valueOf(2));
        sbBlue.setProgress(blue);
                
        EditText htmlEditText = (EditText)viewRoot.findViewById(R.id.colorPickerDialogHtmlColorEdit);
        setEditWidthForDigits(htmlEditText, 7, act);
        
        // The hex field starts in the same "%02X%02X%02X" form the invalidate methods later write.
        htmlEditText.setText(String.format("%02X%02X%02X", red, green, blue));
        
                
        // RED EDIT
        EditText redColorEdit = (EditText)viewRoot.findViewById(R.id.colorPickerDialogRedEdit);
        setEditWidthForDigits(redColorEdit, 3, act);
        
        // The text is filled before the watcher is added, so the initial value does not pass
        // through setCurrentColorComponent.
        redColorEdit.setText(String.valueOf(red));
        
        final EditText redEdit = redColorEdit;
        // This watcher moves sbRed and rewrites the hex field and preview; the same pattern is
        // used for green and blue below.
        redEdit.addTextChangedListener(createComponentWatcher(0, act, sbRed, htmlEditText, chosenColorView));
                
        // GREEN EDIT
        EditText greenColorEdit = (EditText)viewRoot.findViewById(R.id.colorPickerDialogGreenEdit);
        setEditWidthForDigits(greenColorEdit, 3, act);
        
        greenColorEdit.setText(String.valueOf(green));
        
        final EditText greenEdit = greenColorEdit;
        greenEdit.addTextChangedListener(createComponentWatcher(1, act, sbGreen, htmlEditText, chosenColorView));
        
        // BLUE EDIT
        EditText blueColorEdit = (EditText)viewRoot.findViewById(R.id.colorPickerDialogBlueEdit);
        setEditWidthForDigits(blueColorEdit, 3, act);
        
        blueColorEdit.setText(String.valueOf(blue));
        
        final EditText blueEdit = blueColorEdit;
        blueEdit.addTextChangedListener(createComponentWatcher(2, act, sbBlue, htmlEditText, chosenColorView));
                
        // A single listener serves all three bars and picks the component from each bar's tag.
        final SeekBar.OnSeekBarChangeListener seekBarListener = new ComponentSeekBarListener(redEdit, greenEdit, blueEdit, act, htmlEditText, chosenColorView);
        
        sbRed.setOnSeekBarChangeListener(seekBarListener);
        sbGreen.setOnSeekBarChangeListener(seekBarListener);
        sbBlue.setOnSeekBarChangeListener(seekBarListener);
                                
        // Tile taps replace all three components, so their listener is given every view to resync.
        buildDefaultColors(act, l, smallerSize, new ColorTileClickListener(act, redEdit, greenEdit, blueEdit, sbRed, sbGreen, sbBlue, htmlEditText, chosenColorView));
                                                  
        ImageButton btntest = (ImageButton)viewRoot.findViewById(R.id.colorPickerDialogBtnOk);
        btntest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen color is reported before the dismiss listener is cleared; clearing it
                // keeps the dismissal from also reporting a cancel.
                if (callback != null)
                    callback.onColorPicked(0, getCurrentColor());
                dialog.setOnDismissListener(null);
                // close dlg
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });
        
        ImageButton btntest2 = (ImageButton)viewRoot.findViewById(R.id.colorPickerDialogBtnCancel);
        btntest2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports 1 and 0, then clears the dismiss listener so the callback is not
                // called a second time.
                if (callback != null)
                    callback.onColorPicked(1, 0);
                dialog.setOnDismissListener(null);
                // close dlg
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });
        
        // Catches dismissals by back press or outside touch and reports them as cancel; the static
        // reference is cleared only if it still points to this dialog, since a newer picker may
        // have replaced it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                if (callback != null)
                    callback.onColorPicked(1, 0);
                if (dialog == dialog1)
                    dialog = null;
            }
        });           
        
        dialog.show();        
    }
}
