/*
 * Edits one note, found by id through ElementFactory, inside an activity-owned layout, and handles
 * its view state, flag and reminder choices, and saving. The constructor looks up the note, and
 * bindViews hands over every widget and runs initViews, which wires the listeners and ends in
 * reload. bindViews must run before reload, onResume, setEditing or saveNote have any widgets to
 * work on. reload chains loadNote, loadSpinnerValues and updateView, so stored flag and reminder
 * values reach the spinners before the text is redrawn. Text changes are written back only by
 * saveNote (called from onPause), which queues an update query and starts a sync whose result
 * returns through handleMessage.
 */
package app.torvenor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapters.ItemListAdapter;
import app.adapters.Note;
import app.adapters.ReminderFormat;
import app.adapters.SpinnerItem;
import app.animation.BackgroundUtils;
import app.animation.LinkMethods;
import app.animation.ReminderDialog;
import app.animation.ResourceUtils;
import app.animation.UiHelper;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;

import app.core.Attachments;
import core.CurrentUser;
import logging.Logger;
import app.common.RequestResult;

import data.AppDataManager;
import data.Queries;

import contacts.ContactItem;
import elements.ElementFactory;

import listeners.ObjectOpenListener;

import app.settings.AttachmentSettings;
import app.settings.Sync;

import util.StringUtils;
import util.StringUtils.Tokenizer;
import app.text.TextCodec;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.utils.EditTextWithKeyPrelistener;

/**
 * Editor for a single note: data, UI and event handling.
 */
public class NoteEditor implements View.OnClickListener {

    /**
     * Host activity that supplies the handler, header, keyboard helpers and finish(); it is also
     * passed to every view factory and adapter here.
     */
    private BaseActivity activity;
    
    /**
     * Local id of the note; loadNote looks it up only while it is positive, so 0 leaves note null
     * and the editor shows its placeholder text.
     */
    private int noteId = 0;
    /**
     * Cached note object, filled lazily by loadNote and then reused; it stays null if the lookup
     * fails, and every method that reads it checks for that first.
     */
    private ContactItem.ObjectInfo note = null;
    
    private boolean unusedFlag = false;
    private boolean unusedFlagB = false;
    
    /**
     * Current flag drop-down, kept so that showFlagPopup can dismiss it before building a new one
     * or when asked to hide it.
     */
    private PopupWindow flagPopup = null;
    
    private EditTextWithKeyPrelistener noteText;
    private ScrollView scrollView;
    private LinearLayout colorLayout;
    private TextView placeholderView;

    private LinearLayout flagLayout;
    private ImageView flagImage;
    private TextView flagText;
    private ImageView flagDropdown;

    private LinearLayout reminderLayout;
    private ImageView reminderImage;
    private TextView reminderText;
    private ImageView reminderDropdown;

    private LinearLayout alarmLayout;
    private ImageView alarmCancelImage;
    private TextView alarmCancelText;

    private RelativeLayout spinnerRow = null;
    private Spinner reminderSpinner;
    private Spinner flagSpinner;

    private ArrayList<SpinnerItem> flagItems;
    private ArrayList<SpinnerItem> reminderItems;

    private ItemListAdapter flagAdapter;
    private ItemListAdapter reminderAdapter;

    private AttachmentSettings.AttachmentSettingsStore flagStore;
    private AttachmentSettings.AttachmentSettingsStore reminderStore;

    /**
     * Counts touches on the flag spinner since the last accepted selection; onItemSelected resets
     * it, and onResume clears it before reload selects items in code.
     */
    private int flagTouchCount = 0;

    private int unusedCounter = 0;

    private Handler handler;
    private ObjectOpenListener listener;
    /**
     * Link set handed to StringUtils.formatText each time the stored text is formatted, so it is
     * shared across every updateView call.
     */
    private HashSet<String> linkSet = new HashSet<>();

    /**
     * Logical editing mode; setEditing sets it at once even though the view changes it triggers
     * are posted and run later.
     */
    private boolean editing = false;
    private boolean scrolledToTop = false;

    /**
     * Cursor range restored when editing starts; -1 means unset, and clampCursor turns any
     * out-of-range value into 0..text length before use.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * Character offset under the last ACTION_DOWN, or -1 once it has been consumed by
     * setEditable(false) or cleared on entering edit mode.
     */
    private int touchOffset = -1;
    /**
     * Index 3 holds the touch offset as a float, and the click handler casts it back to int to
     * place the cursor.
     */
    private float[] touchPoint = new float[]{-1f, -1f, 0f, 0f}; // x,y,scroll,offset

    /**
     * Only stores its arguments and looks up the note; no view work happens until bindViews
     * supplies the widgets.
     */
    public NoteEditor(BaseActivity activity, int noteId, ObjectOpenListener listener) {
        this.activity = activity;
        this.noteId = noteId;
        this.handler = activity.getHandler();
        this.listener = listener;
        loadNote();
    }

    /**
     * Converts the current editor content to the stored layout format using the note's layout
     * info, so it needs a non-null note; saveIfChanged calls it only after checking that.
     */
    private String getEditedText() {
        return StringUtils.toLayoutText(noteText.getText().toString(), note.getLayoutInfo());
    }

    /**
     * Plain-text form of the editor content; saveIfChanged sends it along with its length next to
     * the layout string.
     */
    private String getPlainText() {
        return StringUtils.toPlainText(noteText.getText());
    }

    /**
     * Called once from bindViews after all view fields are set, because almost every statement
     * here dereferences a bound widget.
     */
    private void initViews() {
        // initialize spinner values
        this.flagStore = AttachmentSettings.getStore(Attachments.makeKey(3,65));
        this.reminderStore = AttachmentSettings.getStore(Attachments.makeKey(3,67));

        // Padding derived from 5 dp; the right side subtracts 5 raw pixels, so on a density of 2
        // it becomes 10 px left and bottom and 5 px right.
        int p = ViewUtils.dpToPx(5, activity);
        spinnerRow.setPadding(p, 0, p-5, p);

        loadNote();
        ViewUtils.setupTextView(noteText);
        // The text starts read-only; setEditing(true) from a tap or setEditing(false) from the
        // back key switches modes later.
        setEditable(noteText, false);
        BackgroundUtils.setBackground(noteText, null);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);

        // A tap in read mode enters edit mode with the cursor where the finger went down; in edit
        // mode the click is ignored so normal cursor handling applies.
        noteText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(isEditing()) {
                    return;
                }
                // The touch listener below runs on ACTION_DOWN before this click fires, so this
                // offset comes from the same tap; a negative value keeps the previous selection.
                int offset = (int) touchPoint[3];
                if(offset >= 0) {
                    selectionStart = offset;
                    selectionEnd = offset;
                }
                setEditing(true);
                noteText.requestFocus();
                BaseActivity.showSoftKeyboard(activity, noteText);
            }
        });
        // Returns false so the touch still reaches the EditText and produces the click handled
        // above.
        noteText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    touchPoint[0] = e.getRawX();
                    touchPoint[1] = e.getRawY();
                    touchPoint[2] = noteText.getScrollY();
                    // Offset is computed from view-local coordinates, while indices 0 and 1 keep
                    // raw screen coordinates.
                    touchOffset = noteText.getOffsetForPosition(e.getX(), e.getY());
                    touchPoint[3] = touchOffset;
                }
                return false;
            }
        });
        // Back is intercepted before the IME sees it, so it leaves edit mode and is consumed
        // instead of closing the screen.
        noteText.setOnKeyPreListener(new EditTextWithKeyPrelistener.OnKeyPreListener()
        {
            public boolean onKeyPre(EditText v, int keyCode, KeyEvent event) {
                if(v != null && v == noteText){
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        setEditing(false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Makes an image span behave as a single unit: if an edit touches any part of it, the
        // whole spanned range is removed.
        noteText.addTextChangedListener(new TextWatcher() {

            // Spans found in beforeTextChanged that overlap the range about to be replaced;
            // afterTextChanged empties it.
            ArrayList<ImageSpan> spans_ = new ArrayList<>();
            
            public void afterTextChanged(Editable s) {
                Editable editable = noteText.getEditableText();
                // The list is copied and cleared before the loop because editable.delete re-enters
                // this watcher, and the nested beforeTextChanged may add to spans_.
                ArrayList<ImageSpan> pending = new ArrayList<>(spans_);
                spans_.clear();
                for(ImageSpan _span : pending)
                {
                    int start = editable.getSpanStart(_span);
                    int end = editable.getSpanEnd(_span);
                    editable.removeSpan(_span);
                    // When the edit already removed the span's whole range, start equals end and
                    // there is nothing left to delete; otherwise the leftover characters go too.
                    if(start != end){
                        editable.delete(start, end);
                    }
                }
            }

            // Only deletions or replacements (count > 0) can break an image span; pure inserts are
            // ignored.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (count > 0)
                {
                    int end = start + count;
                    Spanned spanned = noteText.getEditableText();
                    ImageSpan[] imageSpans = spanned.getSpans(start, end, ImageSpan.class);
                    for (ImageSpan _span : imageSpans)
                    {
                        int _start = spanned.getSpanStart(_span);
                        int _end = spanned.getSpanEnd(_span);
                        // Keeps spans that truly overlap [start, end), so an edit ending right
                        // where an image begins does not remove it; for example, replacing 2..5
                        // matches a span at 4..6 but not one at 5..7.
                        if(_start < end && _end > start)
                        {
                            spans_.add(_span);
                        }
                    }
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Both header labels use 1.5 times the base size, matching the flag items built in
        // addFlagItem.
        ViewUtils.setTextSize(flagText, activity, ViewUtils.baseTextSize*1.5f);
        flagDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        ViewUtils.setTextSize(reminderText, activity, ViewUtils.baseTextSize*1.5f);
        reminderDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

        // The flag, reminder and alarm rows start hidden; only setAlarmVisible shows the alarm
        // row, once a reminder time has passed.
        flagLayout.setVisibility(View.GONE);
        reminderLayout.setVisibility(View.GONE);
        alarmLayout.setVisibility(View.GONE);

        flagLayout.setOnClickListener(this);
        flagImage.setOnClickListener(this);
        flagText.setOnClickListener(this);
        flagDropdown.setOnClickListener(this);

        reminderLayout.setOnClickListener(this);
        reminderImage.setOnClickListener(this);
        reminderText.setOnClickListener(this);
        reminderDropdown.setOnClickListener(this);

        alarmCancelText.setOnClickListener(this);
        ViewUtils.styleAsButton(alarmCancelText);

        // flags
        flagItems = new ArrayList<>();
        // Builds five flag entries with indices 0..4, the same range showFlagPopup offers and
        // setFlagSelection stores.
        for(int i=0;i<5;++i)
        {
            flagItems.add(new SpinnerItem(FormatUtils.getFlagName(i), FormatUtils.getFlagIcon(i, false), false, FormatUtils.getFlagIcon(i, false), false));
        }
        flagAdapter = new ItemListAdapter(activity, flagItems, activity);
        flagSpinner.setAdapter(flagAdapter);
        // only selections made after a touch count as user choices
        flagSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so the spinner still opens; the counter only marks that the next
                // selection came from the user.
                ++flagTouchCount;
                return false;
            }
        });
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setSelection from setFlagSelection also fires this callback; without the guard,
                // a stored empty flag selected as position 0 would be saved back as "0".
                if(flagTouchCount <= 0) return;
                // Reset before storing, so one touch authorises one selection only.
                flagTouchCount = 0;
                setFlagSelection(position);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        flagSpinner.setVisibility(View.VISIBLE);

        // reminders
        reminderItems = new ArrayList<>();
        // These three entries exist only for the initial adapter and the height measurement;
        // setReminder replaces them with a single entry.
        reminderItems.add(new SpinnerItem("Не установлен", FormatUtils.getReminderIcon(false, true), false, FormatUtils.getReminderIcon(false,true), false));
        reminderItems.add(new SpinnerItem("Установлен", FormatUtils.getReminderIcon(true, true), false, FormatUtils.getReminderIcon(true,true), false));
        reminderItems.add(new SpinnerItem("Активен", FormatUtils.getReminderIcon(true, true), true, FormatUtils.getReminderIcon(true,true), true));
        reminderAdapter = new ItemListAdapter(activity, reminderItems, activity);
        reminderSpinner.setAdapter(reminderAdapter);
        reminderSpinner.setVisibility(View.VISIBLE);
        // The spinner is not allowed to open its own list: the touch listener consumes every event
        // and shows the reminder dialog on ACTION_UP instead.
        reminderSpinner.setClickable(false);
        reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move events are consumed so the spinner gets no touch at all.
                if(event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // The dialog gets the spinner tag through getReminderIndex; option 0 sets the
                // returned time and option 1 clears it by passing -1.
                ReminderDialog.showDefaultReminderDialog(activity, getReminderIndex(), null, false, new ReminderDialog.ReminderCallback() {
                    public void onResult(int option, int time, String text) {
                        switch (option) {
                            case 0: 	// Установить
                                setReminder(time);
                                break;
                            case 1:		// Отменить
                                setReminder(-1);
                                break;
                            default:
                                break;
                        }
                    }
                });
                return true;
            }
        });

        // set same size
        Point sizeHolder = null;

        // Both item lists are measured so that the two spinners can share one height.
        sizeHolder = ItemListAdapter.measureItems(flagItems, activity, true, activity);
        Point sizeHolder2 = null;
        sizeHolder2 = ItemListAdapter.measureItems(reminderItems, activity, true, activity);

        // Takes the taller of the two measured rows; for example, heights 48 and 56 give both
        // spinners a height of 56.
        int h = (sizeHolder.y > sizeHolder2.y) ? sizeHolder.y : sizeHolder2.y;

        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) flagSpinner.getLayoutParams());
        lp.height = h;
        flagSpinner.setLayoutParams(lp);
        lp = ((LinearLayout.LayoutParams) reminderSpinner.getLayoutParams());
        lp.height = h;
        reminderSpinner.setLayoutParams(lp);

        // The first full fill of spinner values and text happens here, once all listeners are
        // attached.
        reload(true);
    }

    /**
     * Redraws the text from storage rather than from the editor, so unsaved edits are replaced;
     * moveCursorToEnd places the saved selection after the last character.
     */
    private void updateView(boolean moveCursorToEnd){
        if(placeholderView != null){
            placeholderView.setVisibility(View.GONE);
        }

        loadNote();

        if (colorLayout != null && note != null) {
            String color = note.getColor();
            // An empty colour string leaves the background as it is; any other value must be a
            // format Color.parseColor accepts.
            if (color.length() > 0) {
                colorLayout.setBackgroundColor(Color.parseColor(color));
            }
        }

        if(note != null) {
            noteText.setText(formatNoteText(noteText));
            // Links are clickable only in read mode; in edit mode the movement method is removed
            // so taps move the cursor instead of opening links.
            if (!isEditing()) {
                noteText.setLinksClickable(true);
                noteText.setMovementMethod(LinkMethods.getMovementMethod(activity));
            } else {
                noteText.setLinksClickable(false);
                noteText.setMovementMethod(null);
            }
            noteText.setLinkTextColor(ViewUtils.LINK_COLOR);
            // Only the saved selection fields change here; the cursor itself is applied when
            // setEditable(true) runs.
            if(moveCursorToEnd) {
                selectionEnd = selectionStart = noteText.getText().length();
            }
        } else {
            // Shown when the id is not positive or the lookup found no note.
            noteText.setText("Не задан id заметки");
        }
    }

    /**
     * Reads this note's stored reminder and flag and applies them through the same setters the UI
     * uses, which also write the values back to the stores.
     */
    private void loadSpinnerValues() {
        // reminder
        int time = -1;
        if (reminderStore != null) {
            // A missing entry parses as 0, which setReminder treats as no reminder and stores as
            // an empty string.
            time = StringUtils.parseInt(reminderStore.getString(String.valueOf(noteId), ""), 0);
            // Only positive stored values are converted back from the stored form with
            // Logger.fromStoredTime, undoing the Logger.toStoredTime call in setReminder.
            if(time > 0) {
                time = (int) Logger.fromStoredTime(time);
            }
        }
        setReminder(time);

        // flag selection
        int selIdx = -1;
        if (flagStore != null) {
            String would_selIdx = flagStore.getString(String.valueOf(noteId),"");
            // Only the first ';'-separated token is used as the index; an empty or unparsable
            // value gives -1, which means no flag.
            selIdx = StringUtils.parseInt(new Tokenizer(would_selIdx).nextToken(";"), -1);

        }
        // -1 selects the first item visually but keeps an empty stored value.
        setFlagSelection(selIdx);
    }

    /**
     * save if something changed
     * @return true if save happened
     */
    private boolean saveIfChanged(){
        // Returns false without writing anything when there is no note.
        boolean res = false;
        if(note != null) {
            String plain_text = getPlainText();
            String stored_layout_string = getStoredText();
            String layout_string = getEditedText();

            // Saves only when the editor's layout text differs from the stored text.
            res = !(stored_layout_string.equals(layout_string));
            // The stored side is decoded by getStoredText when textState is 0, so both sides are
            // compared in layout form.
            if(res) {
                int note_id = note.getServerId();
                long unix_1_1_2010 = 1262304000; // timestamp unix for 1 january 2010 00:00:00.000
                // Modified time is sent as seconds counted from the constant above rather than
                // from the Unix epoch.
                int modified_time = CurrentUser.getCurrentTime() - (int) unix_1_1_2010;
                // Notes of type 13 are sent with type 1, and every other type with 3.
                int note_type = (note.getType() == 13) ? 1 : 3;
                note.textState = 1;
                note.layoutText = layout_string;
                // The in-memory note is updated before the query is queued; the write is only
                // queued here, and saveNote starts the sync.
                AppDataManager.enqueue(Queries.NoteQueries.update(note_id, modified_time, note_type, 1, plain_text.length(), layout_string, plain_text));
            }
        }
        return res;
    }

    // ------------------------------------------------------------------------
    // Spinner LOGIC
    // ------------------------------------------------------------------------

    private void setFlagSelection(int position) {
        // Does nothing until bindViews has supplied the spinner.
        if(flagSpinner != null) {
            boolean bSomethingSelected = position >= 0;
            // Negative input shows item 0 but stores "", so the stored value stays empty; for
            // example, -1 gives tag "-1", selection 0 and an empty stored string.
            int _position = bSomethingSelected ? position : 0;
            String would_selection = bSomethingSelected ? String.valueOf(position) : "";

            // The tag keeps the raw position, including -1, unlike the clamped selection.
            flagSpinner.setTag(String.valueOf(position));
            flagSpinner.setSelection(_position);

            // Writes only when the store was found, inside a begin/commit pair.
            if (flagStore != null) {
                flagStore.beginEdit();
                flagStore.putString(String.valueOf(noteId), would_selection);
                flagStore.commitEdit();
            }

        }
    }

    /**
     * Time is in seconds; any value of 0 or below clears the reminder, and -1 is what the dialogs
     * and cancel button pass.
     */
    private void setReminder(int time) {
        if(reminderSpinner != null) {
            // save pref
            boolean bSomethingSelected = time > 0;
            // The stored form goes through Logger.toStoredTime, which loadSpinnerValues reverses
            // with Logger.fromStoredTime.
            String pref_time = bSomethingSelected ? String.valueOf(Logger.toStoredTime(time)) : "";

            // refresh spinner
            reminderItems.clear();
            // Replaces the list with exactly one entry, either the formatted time or the unset
            // label, so the spinner only ever shows the current state.
            reminderItems.add(bSomethingSelected ?
                new SpinnerItem(ReminderFormat.format(time, true), FormatUtils.getReminderIcon(true, true), false, FormatUtils.getReminderIcon(true, true), false) :
                new SpinnerItem("Не установлен", FormatUtils.getReminderIcon(false, false), false, FormatUtils.getReminderIcon(false, false), false)
            );
            if(reminderAdapter != null) {
                reminderAdapter.notifyDataSetChanged();
            }
            // The tag holds the raw time in seconds, or 0, and getReminderIndex passes it on to
            // the reminder dialog.
            reminderSpinner.setTag(String.valueOf(bSomethingSelected ? time : 0));

            // store
            if (reminderStore != null) {
                reminderStore.beginEdit();
                reminderStore.putString(String.valueOf(noteId), pref_time);
                reminderStore.commitEdit();
            }

            // set visibility of alarm button
            boolean visible = bSomethingSelected && time <= (int) (System.currentTimeMillis() / 1000);
            // The alarm row appears only for a set reminder whose time is not after the current
            // Unix second, that is, one already due.
            setAlarmVisible(visible);
        }
    }

    /**
     * Does nothing unless both alarm views are bound.
     */
    private void setAlarmVisible(boolean visible) {
        if(alarmLayout != null && alarmCancelImage != null) {
            if(visible) {
                // A negative result skips the animation and leaves the icon's visibility
                // unchanged; a positive result also swaps in the clock drawable first.
                int should_animate = ViewAnimators.updateTarget(111, alarmCancelImage, true, "oneNoteAlarm", activity);
                if(should_animate >= 0) {
                    if(should_animate > 0) alarmCancelImage.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                    BaseActivity.startAnimation(alarmCancelImage);
                    alarmCancelImage.setVisibility(View.VISIBLE);
                }
            } else {
                int should_animate = ViewAnimators.updateTarget(111, alarmCancelImage, false, "oneNoteAlarm", activity);
                // When the animator reports 0 on hide, pivot and rotation are reset so a later
                // show starts upright.
                if(should_animate == 0) {
                    alarmCancelImage.setPivotX(0);
                    alarmCancelImage.setPivotY(0);
                    alarmCancelImage.setRotation(0);
                }
                alarmCancelImage.setVisibility(View.GONE);
            }
            alarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dismisses any open popup first, so repeated clicks never stack windows; passing false only
     * closes it.
     */
    private void showFlagPopup(boolean visible) {
        BaseActivity.dismissPopup(flagPopup);
        flagPopup = null;
        if(!visible) return;
        if(flagImage != null) {
            LinearLayout flagContainer = new LinearLayout(activity);
            flagContainer.setOrientation(LinearLayout.VERTICAL);
            flagContainer.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // Adds rows for indices 0..4, matching the five spinner entries.
            addFlagItem(activity, flagContainer, 0);
            addFlagItem(activity, flagContainer, 1);
            addFlagItem(activity, flagContainer, 2);
            addFlagItem(activity, flagContainer, 3);
            addFlagItem(activity, flagContainer, 4);

            int[] location = new int[2];
            flagImage.getLocationOnScreen(location);
            flagImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            flagPopup = new PopupWindow(activity);
            flagPopup.setContentView(flagContainer);
            flagPopup.setBackgroundDrawable(ResourceUtils.getColorDrawable(android.R.color.white));
            flagPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            flagPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Touches outside the popup can dismiss it; picking a row also closes it through
            // showFlagPopup(false).
            flagPopup.setOutsideTouchable(true);

            flagPopup.showAsDropDown(flagImage);
        }
    }

    /**
     * Builds one flag row from the item layout and adds it to the container; the row's tag carries
     * the flag index used by its click handler.
     */
    private void addFlagItem(Context context, LinearLayout flagContainer, int flagIndex) {
        if(flagContainer == null || context == null) return;
        LayoutInflater inflater = BaseActivity.getInflater(context);
        // flags
        View flagItemLayout = inflater.inflate(ru.talvovan.app_288000005791.R.layout.mark_filter_item_layout, null, false);
        ImageView markFilterImg = (ImageView) flagItemLayout.findViewById(ru.talvovan.app_288000005791.R.id.markFilterImg);
        ImageView markFilterAnimatedImg = (ImageView) flagItemLayout.findViewById(ru.talvovan.app_288000005791.R.id.markFilterAnimatedImg);
        TextView markFilterText = (TextView) flagItemLayout.findViewById(ru.talvovan.app_288000005791.R.id.markFilterText);
        LinearLayout markFilterTotalLayout = (LinearLayout) flagItemLayout.findViewById(ru.talvovan.app_288000005791.R.id.markFilterTotalLayout);
        markFilterImg.setImageDrawable(ResourceUtils.getDrawable(FormatUtils.getFlagIcon(flagIndex, false)));
        markFilterAnimatedImg.setVisibility(View.GONE);
        ViewUtils.setTextSize(markFilterText, context, ViewUtils.baseTextSize*1.5f);
        markFilterText.setText(FormatUtils.getFlagName(flagIndex));
        markFilterText.setPadding(0, 0, ViewUtils.dpToPx(5, context), 0);
        // The index is stored as a string tag and parsed back on click, so every row can share the
        // same listener code.
        markFilterTotalLayout.setTag(String.valueOf(flagIndex));
        markFilterTotalLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String attr = (String) v.getTag();
                // A missing or unparsable tag falls back to flag 0.
                int tag = (attr != null) ? StringUtils.parseInt(attr,0) : 0;
                setFlagSelection(tag);
                showFlagPopup(false);
            }
        });
        // The inner total layout, not the inflated root, is what goes into the container.
        flagContainer.addView(markFilterTotalLayout);
    }

    // ------------------------------------------------------------------------
    // Helpers LOGIC
    // ------------------------------------------------------------------------

    private int getReminderIndex() {
        // The value is whatever setReminder put in the tag (time in seconds or 0); a missing or
        // negative value becomes 0.
        int index = reminderSpinner != null ? StringUtils.getTagAsInt(reminderSpinner, 0) : 0;
        return index >= 0 ? index : 0;
    }

    /**
     * Loads the saved text by note id and decodes it with TextCodec only while the cached note has
     * textState 0.
     */
    public String getStoredText() {
        String res;
        res = Note.loadText(this.noteId);
        // With no cached note the raw stored text is returned undecoded.
        if(this.note != null && this.note.textState == 0) res = TextCodec.decode(res);
        return res;
    }

    /**
     * Formats the stored text at the target view's current text size, collecting links into the
     * shared linkSet.
     */
    public CharSequence formatNoteText(TextView noteText) {
        String xml = getStoredText();
        return StringUtils.formatText(xml, noteText.getTextSize(), linkSet);
    }

    // ------------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------------

    public void bindViews(EditTextWithKeyPrelistener noteText,
                          ScrollView scrollView,
                          LinearLayout colorLayout,
                          TextView placeholderView,
                          LinearLayout flagLayout,
                          ImageView flagImage,
                          TextView flagText,
                          ImageView flagDropdown,
                          LinearLayout reminderLayout,
                          ImageView reminderImage,
                          TextView reminderText,
                          ImageView reminderDropdown,
                          LinearLayout alarmLayout,
                          ImageView alarmCancelImage,
                          TextView alarmCancelText,
                          RelativeLayout spinnerRow,
                          Spinner reminderSpinner,
                          Spinner flagSpinner) {
        this.noteText = noteText;
        this.scrollView = scrollView;
        this.colorLayout = colorLayout;
        this.placeholderView = placeholderView;
        this.flagLayout = flagLayout;
        this.flagImage = flagImage;
        this.flagText = flagText;
        this.flagDropdown = flagDropdown;
        this.reminderLayout = reminderLayout;
        this.reminderImage = reminderImage;
        this.reminderText = reminderText;
        this.reminderDropdown = reminderDropdown;
        this.alarmLayout = alarmLayout;
        this.alarmCancelImage = alarmCancelImage;
        this.alarmCancelText = alarmCancelText;
        this.spinnerRow = spinnerRow;
        this.reminderSpinner = reminderSpinner;
        this.flagSpinner = flagSpinner;
        // initViews must come last, because it dereferences every field assigned above.
        initViews();
    }

    /**
     * Looks the note up only once; later calls keep the cached object, even if it has since been
     * marked deleted.
     */
    public void loadNote(){
        if(note == null && this.noteId > 0) {
            note = (ContactItem.ObjectInfo) ElementFactory.find(this.noteId,ContactItem.CATEGORY_NOTE);
        }
    }

    /**
     * Ends the host activity if the note is deleted but carries on to refresh the views; widgets
     * must already be bound.
     */
    public void reload(boolean moveCursorToEnd){
        loadNote();
        if (note != null && note.isDeleted() && activity != null) {
            activity.finish();
        }
        // Spinner values are refreshed before the text so the stored flag and reminder reach the
        // UI first.
        loadSpinnerValues();
        updateView(moveCursorToEnd);
    }

    /**
     * Clamps an offset into 0..text length; for example, with 10 characters, 15 gives 10 and -3
     * gives 0.
     */
    public int clampCursor(int offset) {
        int res = offset;
        if(offset < 0) {
            res = 0;
        } else {
            int length = noteText.getText().toString().length();
            if(offset > length) {
                res = length;
            }
        }
        return res;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Switches focus, cursor and click handling together, since the EditText must be focusable to
     * type and not focusable to let link taps through.
     */
    public void setEditable(final EditText editText, boolean editable){
        if(editText == null){
            return;
        }
        editText.setCursorVisible(editable);
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
        editText.setClickable(editable);
        if(editable){
            // Posted so that the selection is applied after the focus change has settled; the
            // start is clamped and the end collapsed onto it, so any range becomes a single
            // cursor.
            editText.post(new Runnable() {
                public void run() {
                    if(editText != null){
                        selectionStart = clampCursor(selectionStart);
                        selectionEnd = selectionStart;
                        editText.setSelection(selectionStart, selectionEnd);
                    }
                }
            });
        } else {
            // On leaving edit mode, a pending touch offset becomes the saved cursor for next time
            // and is then cleared.
            if(touchOffset >= 0){
                selectionStart = selectionEnd = clampCursor(touchOffset);
                touchOffset = -1;
            }
        }
    }

    /**
     * Starts a sync only if a changed text was actually queued.
     */
    public void saveNote(){
        if(saveIfChanged()) {
            Sync.start();
        }
    }

    /**
     * The view changes run in a posted runnable, while the flag is set at once, so isEditing can
     * return the new mode before the widgets reflect it.
     */
    public void setEditing(boolean editing) {
        if(noteText != null) {
            // The edit runnable clears touchOffset before setEditable(true), so the cursor comes
            // from selectionStart set by the click handler rather than from an older touch.
            noteText.post(editing ? new Runnable() {
                public void run() {
                    if (noteText != null) {
                        touchOffset = -1;
                        noteText.setLinksClickable(false);
                        noteText.setMovementMethod(null);
                        noteText.setLinkTextColor(ViewUtils.LINK_COLOR);
                        noteText.setTextIsSelectable(true);
                        setEditable(noteText, true);
                        noteText.requestFocus();
                        BaseActivity.showSoftKeyboard(activity, noteText);
                    }
                }
            } : new Runnable() {
                public void run() {
                    if (noteText != null) {
                        noteText.setLinksClickable(true);
                        noteText.setMovementMethod(LinkMethods.getMovementMethod(activity));
                        noteText.setLinkTextColor(ViewUtils.LINK_COLOR);
                        setEditable(noteText, false);
                        noteText.setTextIsSelectable(false);
                        activity.hideSoftKeyboard(noteText);
                    }
                }
            });
        }
        this.editing = editing;
    }

    /**
     * Flag views open the flag popup, reminder views open the reminder dialog, and the cancel
     * button clears the reminder.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case ru.talvovan.app_288000005791.R.id.oneNoteActivityFlagLayout:
            case ru.talvovan.app_288000005791.R.id.oneNoteActivityFlagImage:
            case ru.talvovan.app_288000005791.R.id.oneNoteActivityFlagText:
            case ru.talvovan.app_288000005791.R.id.oneNoteActivityFlagDropdown:{
                showFlagPopup(true);
            }break;
            case ru.talvovan.app_288000005791.R.id.oneNoteActivityReminderLayout:
            case ru.talvovan.app_288000005791.R.id.oneNoteActivityReminderImage:
            case ru.talvovan.app_288000005791.R.id.oneNoteActivityReminderText:
            case ru.talvovan.app_288000005791.R.id.oneNoteActivityReminderDropdown:{
                // Same dialog and option handling as the reminder spinner's touch listener.
                ReminderDialog.showDefaultReminderDialog(activity, getReminderIndex(), null, false, new ReminderDialog.ReminderCallback() {
                    public void onResult(int option, int time, String text) {
                        switch (option) {
                            case 0: 	// Установить
                                setReminder(time);
                                break;
                            case 1:		// Отменить
                                setReminder(-1);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }break;
            case ru.talvovan.app_288000005791.R.id.oneNoteActivityCancelAlarmBtn:{
                // Clearing the reminder also hides the alarm row, because setReminder calls
                // setAlarmVisible(false).
                setReminder(-1);
            }break;
        }
    }
    
    /**
     * Passes the cached note, possibly null, with -1 as the second argument.
     */
    public void notifyChanged() {
        if (listener != null) {
            listener.onOpen(note,-1); 
        }
    }
    
    /**
     * Returns true only for a sync result addressed to this editor's handler; every other handled
     * message returns false so other handlers can see it too.
     */
    public boolean handleMessage(Message event) {
        switch (event.what) {
            case AttachmentSettings.MSG_ATTACHMENTS_CHANGED:{
                // Only attachment changes whose arg1 is 65, 66 or 67 schedule the shared refresh
                // task, delayed by 400 ms.
                if(event.arg1 == 66 || event.arg1 == 67 || event.arg1 == 65){
                    UiHelper.runDelayed(NotesRepresentationController.refreshTask, 400);
                }
            } return false;
            // Message codes 67, 68 and 95 re-read the note and spinner values without moving the
            // cursor.
            case 67:
            case 68:
            case 95:{
                reload(false);
            }return false;
            // A result for another handler, or a non-RequestResult object, falls through to the
            // category check below instead of showing a toast.
            case Sync.MSG_RESULT:{
                // Matching the handler limits the toast to saves started from this editor's
                // activity; code 0 means success.
                if(event.obj instanceof RequestResult && ((RequestResult) event.obj).getHandler() == handler) {
                    RequestResult res = (RequestResult)event.obj;
                    Toast toast = res.code == 0 ? Toast.makeText(activity, "заметка сохранена на сервере", Toast.LENGTH_SHORT) : Toast.makeText(activity, "ошибка. " + res.getErrorMessage(), Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                }
            }
            // falls through
            case 3:{
                // Refreshes the list only when the change concerns the note category.
                if(event.arg1 == ContactItem.CATEGORY_NOTE){
                    UiHelper.runDelayed(NotesRepresentationController.refreshTask, 400);
                }
            }return false;
        }
        return false;
    }

    /**
     * Sets the header title only once a note has been loaded.
     */
    public void onHostAction() {
        if(activity != null && note != null) {
            activity.setHeaderTitle("Заметка");
            activity.refreshHeader();
        }
    }

    /**
     * Leaving the screen is the point where edits are written and synced.
     */
    public void onPause(){
        saveNote();
    }

    public void onResume(){
        // Cleared first so that a touch left over from before the pause cannot turn reload's
        // selection in code into a stored user choice.
        flagTouchCount = 0;
        reload(true);
    }

    /**
     * Scrolls at most once per editor and only when forced; the scroll is deferred through
     * runLater and then a post on the text view so it runs after layout.
     */
    public void scrollToTop(boolean force){
        if(force && !scrolledToTop) {
            // The flag is set inside the inner runnable, so a second call made before it runs
            // queues another scroll.
            BaseActivity.runLater(activity, new Runnable() {
                public void run() {
                    if(noteText != null && scrollView != null) {
                        noteText.post(new Runnable() {
                            public void run() {
                                if(scrollView != null) {
                                    scrollView.scrollTo(0,0);
                                    scrolledToTop = true;
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
