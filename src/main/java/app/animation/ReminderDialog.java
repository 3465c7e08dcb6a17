/*
 * Builds and shows a modal reminder editor, then reports the outcome through ReminderCallback. The
 * user picks either a one-time moment or a periodic schedule. A one-time moment is a calendar date
 * plus an HH:mm time, or a quick relative offset chosen from a spinner. A periodic schedule has
 * daily, weekly, monthly or yearly rules, a start time, a start date and an optional end date.
 * showReminderDialog checks the exact-alarm permission, resets the shared static state, inflates
 * and wires the layout, restores an existing periodic expression through ReminderFormatter and
 * shows the dialog; results leave through OK, delete or cancel as operations 0, 1 and 2, and a
 * dismissal that reported nothing counts as 2. The dialog, the time popup, the picked dates and
 * the spinner-suppression flags are static, so a new call dismisses the previous dialog before
 * reusing them, while the helpers below convert HH:mm text, half-hour slots, preference defaults
 * and epoch-second timestamps.
 */
package app.animation;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import app.adapters.ListSpinnerAdapter;
import logging.Logger;
import util.StringUtils;
import utils.DialogFactory;
import ru.talvovan.app_288000005791.ApplicationCustom;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.FlowLayout;

/**
 * Every member is static, so the class is used without instances and carries its state between
 * calls only through the static fields below.
 */
public class ReminderDialog {

    /**
     * Quick relative choices for the one-time reminder. Entry i describes relativeOffsets[i]. The
     * spinner shows a prompt item first, so spinner position p selects entry p - 1; for example,
     * position 1 selects entry 0, five minutes from now.
     */
    public static String[] RELATIVE_LABELS = new String[] {
            "Через 5 минут",    // 0
            "Через 10 минут",   // 1
            "Через 30 минут",   // 2
            "Через час",        // 3
            "Через 2 часа",     // 4
            "Через 6 часов",    // 5
            "Завтра",           // 6
            "Послезавтра",      // 7
            "Через 3 дня",      // 8
            "Через неделю",     // 9
            "Через месяц",      // 10
    };
    /**
     * List copy of RELATIVE_LABELS. showReminderDialog builds its own local list with a prompt
     * item in front and appends this list after it, so this list is only read there.
     */
    public static ArrayList<String> relativeLabelList = new ArrayList<>(Arrays.asList(RELATIVE_LABELS));
    /**
     * Duration wording for the same eleven choices, in the same index order as RELATIVE_LABELS and
     * relativeOffsets.
     */
    public static String[] absoluteLabels = new String[] {
            "На 5 минут",           // 0
            "На 10 минут",          // 1
            "На 30 минут",          // 2
            "На час",               // 3
            "На 2 часа",            // 4
            "На 6 часов",           // 5
            "До завтра",            // 6
            "До послезавтра",       // 7
            "На 3 дня",             // 8
            "На неделю",            // 9
            "На месяц",             // 10
    };
    /**
     * Each Point packs a Calendar field constant in x and an amount in y. A positive y is added to
     * the current moment as is. A negative y means its absolute value is added and then the time
     * of day is replaced by the preferred start hour and minute. For example, entry 6 adds one day
     * and then sets the time to the default start time, 08:00 unless the preference says
     * otherwise.
     */
    public static Point[] relativeOffsets = new Point[] {
            new Point(Calendar.MINUTE, 5),          // 0
            new Point(Calendar.MINUTE, 10),         // 1
            new Point(Calendar.MINUTE, 30),         // 2
            new Point(Calendar.MINUTE, 60),         // 3
            new Point(Calendar.MINUTE, 60 * 2),     // 4
            new Point(Calendar.MINUTE, 60 * 6),     // 5
            new Point(Calendar.DAY_OF_YEAR, -1),    // 6
            new Point(Calendar.DAY_OF_YEAR, -2),    // 7
            new Point(Calendar.DAY_OF_YEAR, -3),    // 8
            new Point(Calendar.DAY_OF_YEAR, -7),    // 9
            new Point(Calendar.MONTH, -1),          // 10
    };
    /**
     * Index equals the Calendar.MONTH value, 0 for January. Both yearly month spinners use this
     * order, and their positions are stored as month_index and used to index
     * ReminderFormatter.maxDaysPerMonth.
     */
    public static String[] monthNames = new String[] {
            "январь",       // 0
            "февраль",      // 1
            "март",         // 2
            "апрель",       // 3
            "май",          // 4
            "июнь",         // 5
            "июль",         // 6
            "август",       // 7
            "сентябрь",     // 8
            "октябрь",      // 9
            "ноябрь",       // 10
            "декабрь",      // 11
    };
    /**
     * Positions 0 to 2 are day groups and positions 3 to 9 run from Monday to Sunday. The OK
     * handler turns a position into the codes everyday, workday, weekend, m, tu, w, th, f, sa and
     * su. The restore code maps Calendar.DAY_OF_WEEK onto positions 3 to 9.
     */
    public static String[] weekdayNames = new String[] {
            "день",              // 0
            "рабочий день",      // 1
            "выходной",          // 2
            "понедельник",       // 3
            "вторник",           // 4
            "среда",             // 5
            "четверг",           // 6
            "пятница",           // 7
            "суббота",           // 8
            "воскресенье",       // 9
    };
    /**
     * Five occurrence choices: first to fourth, then the last one in the period. The selected
     * position, 0 to 4, is stored as weekday_index, and the restore code accepts only that range.
     */
    public static String[] repeatIndexLabels = new String[] {
            "1",            // 0
            "2",            // 1
            "3",            // 2
            "4",            // 3
            "последн.",     // 4
    };

    /**
     * The dialog currently shown, or null. Each call dismisses and replaces it, and every result
     * path clears it.
     */
    private static Dialog dialog = null;
    /**
     * Local midnight of the date last picked in the CalendarPicker, in milliseconds. A value of 0
     * means nothing has been picked since setInitialTime cleared it, and computeRemindTimestamp
     * then asks the picker instead.
     */
    private static long selectedDateMillis = 0;
    private static int choiceIndex = 0;

    /**
     * operation is 0 for set, 1 for delete and 2 for cancel. For a one-time set, the second
     * argument holds epoch seconds and the expression is null. For a periodic set, the second
     * argument is -1 and the expression comes from ReminderFormatter.buildExpression. Delete and
     * cancel pass 0 and null.
     */
    public static interface ReminderCallback {
        void onResult(int operation, int minutesElapsed, String periodicExpr);
    }

    /**
     * The half-hour time list popup. At most one is open: it is dismissed before a new one is
     * built and again when a slot is tapped.
     */
    private static PopupWindow popup = null;
    /**
     * Local midnight of the periodic start date. When isPeriodic, it is set to today, then
     * replaced by the date picker or by a stored date_begin. The time of day is added only on OK
     * and is never stored here.
     */
    private static long periodicStartMillis = 0;
    /**
     * Local midnight of the periodic end date, where 0 means none was chosen. It counts on OK only
     * while the end-date checkbox is ticked.
     */
    private static long periodicEndMillis = 0;

    /**
     * Returns true below Android 12, where no exact-alarm permission check exists. From Android 12
     * on, it asks AlarmManager through the application context, and a missing service counts as
     * not allowed.
     */
    public static boolean canScheduleExactAlarms(final BaseActivity activity) {
        boolean returnValue = true;
        if (Logger.isSdkAtLeast(Build.VERSION_CODES.S)) {
            AlarmManager alarmManager = (AlarmManager)
                    ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                returnValue = alarmManager.canScheduleExactAlarms();
            } else {
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Shorthand that always shows the quick-offset area, uses the default caption text and shows
     * the caption image.
     */
    public static void showDefaultReminderDialog(final BaseActivity activity, int minutesElapsed,
                                                 String periodicExpr, boolean isPeriodic,
                                                 final ReminderCallback callback) {
        // A null caption makes showReminderDialog fall back to its built-in caption label.
        ReminderDialog.showReminderDialog(activity, minutesElapsed, periodicExpr, callback,
                true, null, true, isPeriodic);
    }

    /**
     * Each flag belongs to one monthly or yearly spinner. It swallows that spinner's first
     * onItemSelected call, so the initial setSelection does not check the related radio button.
     * Later user picks do check it. All six are set back to true on every call.
     */
    static boolean ignoreDayNameSelection = true;
    static boolean ignoreDaySelection = true;
    static boolean ignoreYearMonthSelection = true;
    static boolean ignoreYearIndexSelection = true;
    static boolean ignoreYearWeekdaySelection = true;
    static boolean ignoreYearMonthNameSelection = true;

    /**
     * minutesElapsed is read as epoch seconds. It seeds the one-time date and time, and a value
     * above 0 also shows the delete button. periodicExpr is parsed only when isPeriodic.
     * shouldShowDefaultValuesLayout toggles the quick-offset area, and an empty caption falls back
     * to a default label.
     */
    public static void showReminderDialog(final BaseActivity activity, int minutesElapsed,
                                          String periodicExpr, final ReminderCallback callback,
                                          boolean shouldShowDefaultValuesLayout,
                                          String caption, boolean showCaptionImage,
                                          boolean isPeriodic) {

        // Without permission to schedule exact alarms, the dialog is not built at all. The system
        // page for granting it is opened instead, and the caller has to invoke this method again
        // afterwards.
        if (!canScheduleExactAlarms(activity)) {
            Intent intent = null;
            if (Logger.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                // The package: URI names this app, so the settings screen opens directly on its
                // own entry.
                intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName()));
            } else if (Logger.isSdkAtLeast(Build.VERSION_CODES.S)) {
                intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName()));
            } else {
                return;
            }
            // The last argument is only a label passed along with the launch; the method returns
            // right after starting the settings screen.
            BaseActivity.startActivitySafely(activity, intent,
                    "showDialogForReminderDateTimePick");
            return;
        }
        // Dismiss any previous popup and dialog before the shared statics are reused, so that only
        // one live dialog refers to them.
        BaseActivity.dismissPopup(popup);
        popup = null;
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        // Reset all shared state left by an earlier dialog. The periodic dates start unset, and
        // the ignore flags must be true again so that each newly wired spinner swallows its first
        // selection callback.
        periodicStartMillis = 0;
        periodicEndMillis = 0;
        choiceIndex = 0;
        popup = null;
        ignoreDayNameSelection = true;
        ignoreDaySelection = true;
        ignoreYearMonthSelection = true;
        ignoreYearIndexSelection = true;
        ignoreYearWeekdaySelection = true;
        ignoreYearMonthNameSelection = true;
        // Inflated without a parent view; the dialog created from it becomes its host.
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        LinearLayout layout = (LinearLayout)inflater.inflate(
                R.layout.mark_set_reminder_dialog_layout, null
        );
        dialog = DialogFactory.create(activity, layout);
        // A one-element array lets the anonymous listeners below flip a flag that belongs to this
        // call. It records whether a result was already reported, so onDismiss does not report a
        // second, cancel result.
        final boolean[] resultSent = new boolean[] {false};
        // The layout draws its own caption row, so the platform title bar is switched off.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout1 = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogTopPart
        );
        // Four nine-patch backgrounds stack top, caption, middle and bottom into one framed panel.
        // The casts require these mipmap resources to be nine-patch images.
        NinePatchDrawable drawable1 = (NinePatchDrawable)ResourceUtils.getDrawable(
                activity, R.mipmap.login_top
        );
        BackgroundUtils.setBackground(layout1, drawable1);
        // 15 dp in pixels, used as the caption's bottom padding. The variable is then reused as 10
        // dp for the middle part's side padding.
        int pad = ViewUtils.dpToPx(15.0f, activity);
        LinearLayout layout2 = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogCaptionLayout
        );
        NinePatchDrawable drawable2 = (NinePatchDrawable)ResourceUtils.getDrawable(
                activity, R.mipmap.login_top_content
        );
        BackgroundUtils.setBackground(layout2, drawable2);
        layout2.setPadding(0, 0, 0, pad);
        pad = ViewUtils.dpToPx(10.0f, activity);
        LinearLayout layout3 = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogMiddlePart
        );
        NinePatchDrawable drawable3 = (NinePatchDrawable)ResourceUtils.getDrawable(
                activity, R.mipmap.login_bottom_content
        );
        BackgroundUtils.setBackground(layout3, drawable3);
        layout3.setPadding(pad, 0, pad, 0);
        LinearLayout layout4 = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogBottomPart
        );
        NinePatchDrawable drawable4 = (NinePatchDrawable)ResourceUtils.getDrawable(
                activity, R.mipmap.login_bottom
        );
        BackgroundUtils.setBackground(layout4, drawable4);
        TextView textView = (TextView)layout.findViewById(
                R.id.markSetReminderDialogCaptionText
        );
        ViewUtils.applyTextStyle(textView, activity);
        // A null or empty caption falls back to the default label.
        String captionText = StringUtils.isEmpty(caption) ? "Напомнить" : caption;
        textView.setText(captionText);
        ImageView imageView = (ImageView)layout.findViewById(
                R.id.markSetReminderDialogCaptionImageView
        );
        // The image only appears when the caller asks for it; GONE also frees its space.
        imageView.setVisibility(showCaptionImage ? View.VISIBLE : View.GONE);
        LinearLayout tabsLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogTabsLayout
        );
        // The tab strip appears only for periodic-capable calls. When it is hidden, the one-time
        // layout chosen below stays in view unless the restore step near the end switches to the
        // periodic layout.
        tabsLayout.setVisibility(isPeriodic ? View.VISIBLE : View.GONE);
        TextView caption1 = (TextView)layout.findViewById(
                R.id.markSetReminderDialogOneTimeCaptionText
        );
        // Boolean tags mark which tab a view belongs to: false for one-time and true for periodic.
        // The caption texts and the tab layouts both carry them, so a tap on either switches tabs.
        caption1.setTag(false);
        ViewUtils.applyFont(caption1, activity);
        ViewUtils.applyBold(caption1);
        caption1.setTextColor(Color.BLACK);
        TextView caption2 = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodCaptionText
        );
        caption2.setTag(true);
        ViewUtils.applyFont(caption2, activity);
        ViewUtils.applyBold(caption2);
        caption2.setTextColor(Color.BLACK);
        LinearLayout tabLayout1 = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogTabOneTimeLayout
        );
        tabLayout1.setTag(false);
        LinearLayout tabLayout2 = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogTabPeriodicLayout
        );
        tabLayout2.setTag(true);
        LinearLayout oneTimeLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogOneTimeLayout
        );
        LinearLayout periodicLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicLayout
        );
        // Every call starts on the one-time tab. The restore step at the end may switch to the
        // periodic tab.
        oneTimeLayout.setVisibility(View.VISIBLE);
        periodicLayout.setVisibility(View.GONE);
        // Shared by both captions and both tab layouts. It highlights the chosen tab and shows
        // only its content. Views without a tag are ignored.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                Object tag = v.getTag();
                if (tag == null) {
                    return;
                }
                // tag.equals(true) autoboxes the literal to Boolean.TRUE, so only views tagged
                // true select the periodic tab.
                boolean isPeriodic = tag.equals(true);
                int id1 = !isPeriodic ? R.drawable.reminder_tab_chosen_bg
                        : R.drawable.reminder_tab_inactive_bg;
                tabLayout1.setBackgroundResource(id1);
                int id2 = !isPeriodic ? R.drawable.reminder_tab_inactive_bg
                        : R.drawable.reminder_tab_chosen_bg;
                tabLayout2.setBackgroundResource(id2);
                // The periodic layout's visibility doubles as the record of the active tab; the OK
                // handler reads it to choose between the one-time and periodic branches.
                oneTimeLayout.setVisibility(isPeriodic ? View.GONE : View.VISIBLE);
                periodicLayout.setVisibility(isPeriodic ? View.VISIBLE : View.GONE);
            }
        };
        caption1.setOnClickListener(tabClickListener);
        caption2.setOnClickListener(tabClickListener);
        tabLayout1.setOnClickListener(tabClickListener);
        tabLayout2.setOnClickListener(tabClickListener);
        TextView textView2 = (TextView)layout.findViewById(
                R.id.markSetReminderDialogTimeEditCaption
        );
        ViewUtils.applyFont(textView2, activity);
        ViewUtils.applyBold(textView2);
        textView2.setTextColor(Color.BLACK);
        LinearLayout timePopupLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogTimePopupLayout
        );
        ImageView timePopupImage = (ImageView)layout.findViewById(
                R.id.markSetReminderDialogTimePopupImg
        );
        LinearLayout timePopupLayoutPeriodic = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicTimePopupLayout
        );
        ImageView timePopupImagePeriodic = (ImageView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicTimePopupImg
        );
        EditText editText = (EditText)layout.findViewById(
                R.id.markSetReminderDialogTimeEdit
        );
        // Both time fields ask for a numeric keyboard. The one-time field is also checked while
        // typing by the TextWatcher added near the end; the periodic field is checked only on OK
        // through parseTime.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText editTextPeriodic = (EditText)layout.findViewById(
                R.id.markSetReminderDialogPeriodicTimeEdit
        );
        editTextPeriodic.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Measured on its own before layout. Its natural width later sizes the monthly and yearly
        // day and month edit boxes.
        editTextPeriodic.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int editTextWidthPeriodic = editTextPeriodic.getMeasuredWidth();
        // 48 half-hour slots from 00:00 to 23:30. Slot k is at index k, matching timeToSlotIndex
        // and indexToTime.
        ArrayList<String> timeItems = new ArrayList<>();
        for (int i = 0; i < 24; ++i) {
            timeItems.add(String.format("%02d:%02d", i, 0));
            timeItems.add(String.format("%02d:%02d", i, 30));
        }
        // Opens a scrollable drop-down of the half-hour slots under one of the two time fields. It
        // pre-scrolls to the slot nearest the field's current time, and a tap on a row writes that
        // slot's text into the field.
        View.OnClickListener timePopupButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                if (view1 == null) {
                    return;
                }
                Object tag = view1.getTag();
                if (tag == null || !(tag instanceof String)) {
                    return;
                }
                String s = (String)tag;
                // The tag, "onetime" or "periodic", decides which field is read for the starting
                // slot and which field receives the picked slot.
                boolean isPeriodic = s.toLowerCase().contains("periodic");
                BaseActivity.dismissPopup(popup);
                popup = null;
                // 2.5 dp is the vertical padding of each row; three times it is the right padding.
                int pad = ViewUtils.dpToPx(2.5f, activity);
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
                scrollView.setBackgroundResource(android.R.drawable.editbox_background_normal);
                // The vertical padding of the edit-box background seeds n, which becomes the popup
                // height once five row heights are added to it.
                Drawable background = scrollView.getBackground();
                int n = 0;
                if (background != null) {
                    Rect rect = new Rect();
                    if (background.getPadding(rect)) {
                        n = rect.top + rect.bottom;
                    }
                }
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                scrollView.setLayoutParams(llp);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layout.setLayoutParams(llp);
                // The text comes from the field that opened the popup. Any exception leaves text
                // null, which parseTime reports as (-1, -1).
                String text = null;
                if (isPeriodic) {
                    if (editTextPeriodic != null) {
                        try {
                            text = editTextPeriodic.getText().toString();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (editText != null) {
                        try {
                            text = editText.getText().toString();
                        } catch (Exception e) {
                        }
                    }
                }
                // An empty or invalid field falls back to the current time of day. For example, at
                // 14:45 the slot index is 29 ("14:30"); 14:30 itself gives index 28 ("14:00"),
                // because only minutes above 30 move to the half-hour slot.
                Point time = ReminderDialog.parseTime(text);
                if (time.x < 0 || time.y < 0) {
                    Calendar calendar = Calendar.getInstance();
                    time.x = calendar.get(Calendar.HOUR_OF_DAY);
                    time.y = calendar.get(Calendar.MINUTE);
                }
                int currentItemIndex = ReminderDialog.timeToSlotIndex(time.x, time.y);
                // y becomes the top offset of the current slot inside the list. y2 is the running
                // top of the next row.
                int y = 0, y2 = 0;
                // Writes the tapped slot into the one-time field. The slot text, for example
                // "07:30", always passes that field's TextWatcher, so it is never reverted.
                View.OnClickListener itemClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) {
                            return;
                        }
                        String text = (String)v.getTag();
                        if (text == null) {
                            return;
                        }
                        if (editText != null) {
                            editText.setText(text);
                            BaseActivity.dismissPopup(popup);
                            popup = null;
                        }
                    }
                };
                // Same as the one-time row handler but for the periodic field, which has no
                // watcher.
                View.OnClickListener itemClickListenerPeriodic = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) {
                            return;
                        }
                        String text = (String)v.getTag();
                        if (text == null) {
                            return;
                        }
                        if (editTextPeriodic != null) {
                            editTextPeriodic.setText(text);
                            BaseActivity.dismissPopup(popup);
                            popup = null;
                        }
                    }
                };
                for (int i = 0; i < timeItems.size(); ++i) {
                    LinearLayout itemLayout = new LinearLayout(activity);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                    // The small top and bottom padding separates the rows; the wider right padding
                    // keeps the text off the scroll bar.
                    itemLayout.setPadding(0, pad, 3 * pad, pad);
                    TextView itemTextView = new TextView(activity);
                    ViewUtils.applyTextStyle(itemTextView, activity);
                    itemTextView.setTextColor(Color.parseColor("#000000"));
                    itemTextView.setText(timeItems.get(i));
                    itemLayout.addView(itemTextView);
                    // Each row is measured at once so its height is known before the popup is laid
                    // out; the height feeds both the popup size and the scroll offset.
                    itemLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    int itemHeight = itemLayout.getMeasuredHeight();
                    // Only the first five rows count toward the popup height, so about five slots
                    // are visible and the rest scroll.
                    if (i < 5) {
                        n += itemHeight;
                    }
                    // Both the row and its text carry the slot text and the same listener, so a
                    // tap on either lands in the same field.
                    itemLayout.setTag(timeItems.get(i));
                    itemTextView.setTag(timeItems.get(i));
                    itemLayout.setOnClickListener(isPeriodic ? itemClickListenerPeriodic
                            : itemClickListener);
                    itemTextView.setOnClickListener(isPeriodic ? itemClickListenerPeriodic
                            : itemClickListener);
                    layout.addView(itemLayout);
                    // Records the top of the starting slot before y2 moves past it; for index 28
                    // this is the sum of the 28 row heights above it.
                    if (i == currentItemIndex) {
                        y = y2;
                    }
                    y2 += itemHeight;
                }
                scrollView.addView(layout);
                popup = new PopupWindow(activity);
                popup.setContentView(scrollView);
                // The popup itself gets a transparent background, so the ScrollView's edit-box
                // background is the visible frame.
                popup.setBackgroundDrawable(ResourceUtils.getDrawable(activity,
                        R.color.colorTransparent));
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                // The height is fixed to background padding plus five rows, while the width
                // follows the row content.
                popup.setHeight(n);
                popup.setTouchable(true);
                popup.setOutsideTouchable(true);
                // Anchored directly under whichever time field opened it.
                popup.showAsDropDown(isPeriodic ? editTextPeriodic : editText, 0, 0);
                final int fy = y;
                // The scroll is posted so it runs after the popup's first layout pass. Until then
                // the list has no laid-out height to scroll within.
                scrollView.post(new Runnable() { public void run() {
                    if (scrollView != null) {
                        scrollView.scrollTo(0, fy);
                    }
                } });
            }
        };
        // The layout and the arrow image of each time field both open the popup; the tag tells the
        // listener which field they belong to.
        timePopupLayout.setOnClickListener(timePopupButtonClickListener);
        timePopupLayout.setTag("onetime");
        timePopupImage.setOnClickListener(timePopupButtonClickListener);
        timePopupImage.setTag("onetime");
        timePopupLayoutPeriodic.setOnClickListener(timePopupButtonClickListener);
        timePopupLayoutPeriodic.setTag("periodic");
        timePopupImagePeriodic.setOnClickListener(timePopupButtonClickListener);
        timePopupImagePeriodic.setTag("periodic");
        // This local list hides the static field of the same name. It puts the prompt at position
        // 0, so spinner positions 1 to 11 line up with relativeOffsets entries 0 to 10.
        ArrayList<String> relativeLabelList = new ArrayList<>();
        relativeLabelList.add("Напомнить через...");
        relativeLabelList.addAll(ReminderDialog.relativeLabelList);
        ListSpinnerAdapter relativeLabelAdapter = new ListSpinnerAdapter(activity,
                relativeLabelList);
        // The order of these four labels is the rule type: 0 daily, 1 weekly, 2 monthly, 3 yearly.
        // The OK handler sends that position to buildExpression, and the restore code selects it
        // from the stored type.
        ArrayList<String> periodicLabelList = new ArrayList<>();
        periodicLabelList.add("напоминать ежедневно");
        periodicLabelList.add("напоминать еженедельно");
        periodicLabelList.add("напоминать ежемесячно");
        periodicLabelList.add("напоминать ежегодно");
        ListSpinnerAdapter periodicLabelAdapter = new ListSpinnerAdapter(activity,
                periodicLabelList);
        LinearLayout dailyLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDailyLayout
        );
        LinearLayout weeklyLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyLayout
        );
        LinearLayout monthlyLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyLayout
        );
        LinearLayout yearlyLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyLayout
        );
        Spinner spinner1 = (Spinner)layout.findViewById(
                R.id.markSetReminderDialogPeriodicSpinner
        );
        spinner1.setAdapter(periodicLabelAdapter);
        spinner1.setSelection(0);
        // Shows exactly one of the four rule sections for positions 0 to 3 and hides the others.
        // The null checks skip sections missing from the layout.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                boolean shouldShow = position >= 0;
                if (shouldShow) {
                    boolean showDaily = position == 0;
                    boolean showWeekly = position == 1;
                    boolean showMonthly = position == 2;
                    boolean showYearly = position == 3;
                    if (dailyLayout != null) {
                        dailyLayout.setVisibility(showDaily ? View.VISIBLE : View.GONE);
                    }
                    if (weeklyLayout != null) {
                        weeklyLayout.setVisibility(showWeekly ? View.VISIBLE : View.GONE);
                    }
                    if (monthlyLayout != null) {
                        monthlyLayout.setVisibility(showMonthly ? View.VISIBLE : View.GONE);
                    }
                    if (yearlyLayout != null) {
                        yearlyLayout.setVisibility(showYearly ? View.VISIBLE : View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        // The initial visibility is set directly because the selection listener only fires once
        // the spinner has been laid out.
        dailyLayout.setVisibility(View.VISIBLE);
        weeklyLayout.setVisibility(View.GONE);
        monthlyLayout.setVisibility(View.GONE);
        yearlyLayout.setVisibility(View.GONE);
        TextView textTimeEditCaptionPeriodic = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicTimeEditCaption
        );
        ViewUtils.applyFont(textTimeEditCaptionPeriodic, activity);
        ViewUtils.applyBold(textTimeEditCaptionPeriodic);
        textTimeEditCaptionPeriodic.setTextColor(Color.BLACK);
        TextView textDatesCaption = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesCaption
        );
        ViewUtils.applyFont(textDatesCaption, activity);
        ViewUtils.applyBold(textDatesCaption);
        textDatesCaption.setTextColor(Color.BLACK);
        TextView textDatesStartCaption = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesStartCaption
        );
        ViewUtils.applyFont(textDatesStartCaption, activity);
        ViewUtils.applyBold(textDatesStartCaption);
        textDatesStartCaption.setTextColor(Color.BLACK);
        // datesEndCaption and checkBox below look up the same id, so both names refer to one
        // CheckBox and its styling is applied twice.
        TextView datesEndCaption = (CheckBox)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesEndCB
        );
        ViewUtils.applyFont(datesEndCaption, activity);
        ViewUtils.applyBold(datesEndCaption);
        datesEndCaption.setTextColor(Color.BLACK);
        LinearLayout layout7 = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicTimeEditLayout
        );
        // The time field row of the periodic tab and the two date value rows share one edit-style
        // background; layout7 is reused for each.
        int id1 = R.drawable.create_talvovan_community_edit_background;
        layout7.setBackgroundResource(id1);
        ViewUtils.applyFont(editTextPeriodic, activity);
        ViewUtils.applyBold(editTextPeriodic);
        editTextPeriodic.setTextColor(Color.BLACK);
        CheckBox checkBox = (CheckBox)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesEndCB
        );
        ViewUtils.applyFont(checkBox, activity);
        ViewUtils.applyBold(checkBox);
        checkBox.setTextColor(Color.BLACK);
        LinearLayout startDateValueLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesStartValueLayout
        );
        layout7 = startDateValueLayout;
        id1 = R.drawable.create_talvovan_community_edit_background;
        layout7.setBackgroundResource(id1);
        LinearLayout endDateValueLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesEndValueLayout
        );
        layout7 = endDateValueLayout;
        id1 = R.drawable.create_talvovan_community_edit_background;
        layout7.setBackgroundResource(id1);
        final TextView startDateValue = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesStartValue
        );
        ViewUtils.applyFont(startDateValue, activity);
        ViewUtils.applyBold(startDateValue);
        startDateValue.setTextColor(Color.BLACK);
        final TextView endDateValue = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesEndValue
        );
        ViewUtils.applyFont(endDateValue, activity);
        ViewUtils.applyBold(endDateValue);
        // Entries are matched in order and the first match wins. An enabled view therefore shows
        // black text and a disabled one grey (#c4c4c4), so the end date greys out while the end
        // checkbox is unticked.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed},
        };
        int[] colors = new int[]{
                Color.BLACK,
                Color.parseColor("#c4c4c4"),
                Color.BLACK,
                Color.BLACK,
        };
        ColorStateList textColorList = new ColorStateList(states, colors);
        endDateValue.setTextColor(textColorList);
        // Opens a DatePickerDialog for the start or end date. It starts at the stored date, or
        // today if none is set. The picked day is stored as local midnight in the matching static
        // field and shown in its label.
        View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                Object tag = view.getTag();
                if (tag == null || !(tag instanceof String)) {
                    return;
                }
                String s = (String)tag;
                // The tags are "datestart" and "dateend". Only the first contains "datestart", so
                // any other tag edits the end date.
                boolean isStart = s.toLowerCase().contains("datestart");
                TextView textView = isStart ? startDateValue : endDateValue;
                long millis = isStart ? ReminderDialog.periodicStartMillis :
                        ReminderDialog.periodicEndMillis;
                // A stored value of 0 means no date was chosen yet, so the picker opens on today.
                if (millis == 0) {
                    millis = System.currentTimeMillis();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(millis);
                DatePickerDialog dialog1 = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month,
                                          int day) {
                        // A fresh Calendar is built at local midnight of the picked day, with
                        // month 0-based as in the picker. The time of day from the periodic time
                        // field is added only on OK.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        long dateMillis = calendar.getTimeInMillis();
                        if (isStart) {
                            ReminderDialog.periodicStartMillis = dateMillis;
                        } else {
                            ReminderDialog.periodicEndMillis = dateMillis;
                        }
                        if (textView != null) {
                            // EEE gives an abbreviated weekday name in the device's default
                            // locale, for example a Monday label followed by 05.02.2024-style
                            // digits.
                            SimpleDateFormat format = new SimpleDateFormat("EEE dd.MM.yyyy");
                            String s = format.format(dateMillis);
                            textView.setText(s);
                        }
                    }
                }, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog1.show();
            }
        };
        ImageView dateStartPopupImage = (ImageView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesStartImg
        );
        // The arrow image, the value text and its surrounding row all carry the same tag, so a tap
        // on any of them opens the picker for that date.
        dateStartPopupImage.setTag("datestart");
        dateStartPopupImage.setOnClickListener(dateClickListener);
        startDateValue.setTag("datestart");
        startDateValue.setOnClickListener(dateClickListener);
        startDateValueLayout.setTag("datestart");
        startDateValueLayout.setOnClickListener(dateClickListener);
        ImageView dateEndPopupImage = (ImageView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDatesEndImg
        );
        dateEndPopupImage.setTag("dateend");
        dateEndPopupImage.setOnClickListener(dateClickListener);
        endDateValue.setTag("dateend");
        endDateValue.setOnClickListener(dateClickListener);
        endDateValueLayout.setTag("dateend");
        endDateValueLayout.setOnClickListener(dateClickListener);
        // The end date starts unused. Its text and arrow are disabled until the checkbox is
        // ticked, and the listener below keeps them in step with the box.
        checkBox.setChecked(false);
        dateEndPopupImage.setEnabled(false);
        endDateValue.setEnabled(false);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDateValue.setEnabled(checkBox.isChecked());
                dateEndPopupImage.setEnabled(checkBox.isChecked());
            }
        });
        // Today's local midnight is the default periodic start. The same calendar later supplies
        // today's weekday, weekday-in-month, day and month for the default weekly and yearly
        // choices.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long baseMillis = calendar.getTimeInMillis();
        RadioButton radioBtnDailyEveryNDay = (RadioButton)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDailyEveryNumberDayRBtn
        );
        ViewUtils.applyFont(radioBtnDailyEveryNDay, activity);
        ViewUtils.applyBold(radioBtnDailyEveryNDay);
        radioBtnDailyEveryNDay.setTextColor(Color.BLACK);
        final EditText editTextDailyEveryNDay = (EditText)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDailyEveryNumberEdit
        );
        ViewUtils.applyFont(editTextDailyEveryNDay, activity);
        ViewUtils.applyBold(editTextDailyEveryNDay);
        editTextDailyEveryNDay.setTextColor(Color.BLACK);
        editTextDailyEveryNDay.setSingleLine(true);
        // The every-N-days count defaults to 1.
        editTextDailyEveryNDay.setText("1");
        final RadioButton radioBtnDailyEveryNDay1 = radioBtnDailyEveryNDay;
        // Tapping or focusing the count field fires the NDay radio button's click listener, so
        // editing the number also selects that option.
        editTextDailyEveryNDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioBtnDailyEveryNDay1.performClick();
            }
        });
        editTextDailyEveryNDay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view != null && view.equals(editTextDailyEveryNDay) && b) {
                    radioBtnDailyEveryNDay1.performClick();
                }
            }
        });
        LinearLayout daysEditLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout
        );
        int id2 = android.R.drawable.editbox_background_normal;
        daysEditLayout.setBackgroundResource(id2);
        TextView textDailyEveryNumber = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDailyEveryNumberCaption
        );
        ViewUtils.applyFont(textDailyEveryNumber, activity);
        ViewUtils.applyBold(textDailyEveryNumber);
        textDailyEveryNumber.setTextColor(Color.BLACK);
        // Measured before layout so the count box can be sized from the widths of the two daily
        // rows.
        radioBtnDailyEveryNDay.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int width1 = radioBtnDailyEveryNDay.getMeasuredWidth();
        textDailyEveryNumber.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int width = width1 + textDailyEveryNumber.getMeasuredWidth();
        RadioButton radioBtnDailyEveryWorkingDay = (RadioButton)layout.findViewById(
                R.id.markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn
        );
        ViewUtils.applyFont(radioBtnDailyEveryWorkingDay, activity);
        ViewUtils.applyBold(radioBtnDailyEveryWorkingDay);
        radioBtnDailyEveryWorkingDay.setTextColor(Color.BLACK);
        radioBtnDailyEveryWorkingDay.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The count box gets the width left after subtracting the NDay button and its caption from
        // the working-day button's width. For example, 300 − (120 + 100) gives an 80-pixel box.
        int width2 = radioBtnDailyEveryWorkingDay.getMeasuredWidth() - width;
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.width = width2;
        daysEditLayout.setLayoutParams(layoutParams);
        // Daily rules default to every N days.
        radioBtnDailyEveryNDay.setChecked(true);
        radioBtnDailyEveryWorkingDay.setChecked(false);
        final RadioButton radioBtnDailyEveryWorkingDay1 = radioBtnDailyEveryWorkingDay;
        final RadioButton radioBtnDailyEveryNDay2 = radioBtnDailyEveryNDay;
        // The two daily radio buttons are kept exclusive by hand: the tapped one is checked and
        // its partner unchecked.
        View.OnClickListener radioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                // Any view other than the working-day button counts as the NDay button. This
                // includes the count field's forwarded performClick.
                RadioButton checkedButton = view.equals(radioBtnDailyEveryWorkingDay1)
                        ? radioBtnDailyEveryWorkingDay1 : radioBtnDailyEveryNDay2;
                RadioButton otherButton = checkedButton.equals(radioBtnDailyEveryWorkingDay1)
                        ? radioBtnDailyEveryNDay2 : radioBtnDailyEveryWorkingDay1;
                checkedButton.setChecked(true);
                otherButton.setChecked(false);
            }
        };
        radioBtnDailyEveryNDay.setOnClickListener(radioClickListener);
        radioBtnDailyEveryWorkingDay.setOnClickListener(radioClickListener);
        TextView captionTextStart = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart
        );
        ViewUtils.applyFont(captionTextStart, activity);
        ViewUtils.applyBold(captionTextStart);
        captionTextStart.setTextColor(Color.BLACK);
        captionTextStart.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout daysEditLayoutWeekly = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout
        );
        int id3 = android.R.drawable.editbox_background_normal;
        daysEditLayoutWeekly.setBackgroundResource(id3);
        final EditText editTextWeeklyEveryNWeek = (EditText)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit
        );
        ViewUtils.applyFont(editTextWeeklyEveryNWeek, activity);
        ViewUtils.applyBold(editTextWeeklyEveryNWeek);
        editTextWeeklyEveryNWeek.setTextColor(Color.BLACK);
        editTextWeeklyEveryNWeek.setText("1");
        TextView captionTextEnd = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd
        );
        ViewUtils.applyFont(captionTextEnd, activity);
        ViewUtils.applyBold(captionTextEnd);
        captionTextEnd.setTextColor(Color.BLACK);
        captionTextEnd.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        spinner1.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Today's weekday is the only box pre-ticked for weekly rules; for example, on a Wednesday
        // only the Wednesday box starts checked.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        boolean checked1 = day == Calendar.MONDAY;
        boolean checked2 = day == Calendar.TUESDAY;
        boolean checked3 = day == Calendar.WEDNESDAY;
        boolean checked4 = day == Calendar.THURSDAY;
        boolean checked5 = day == Calendar.FRIDAY;
        boolean checked6 = day == Calendar.SATURDAY;
        boolean checked7 = day == Calendar.SUNDAY;
        CheckBox checkBoxMon = (CheckBox)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyMondayCB
        );
        ViewUtils.applyFont(checkBoxMon, activity);
        ViewUtils.applyBold(checkBoxMon);
        checkBoxMon.setTextColor(Color.BLACK);
        checkBoxMon.setChecked(checked1);
        CheckBox checkBoxTue = (CheckBox)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB
        );
        ViewUtils.applyFont(checkBoxTue, activity);
        ViewUtils.applyBold(checkBoxTue);
        checkBoxTue.setTextColor(Color.BLACK);
        checkBoxTue.setChecked(checked2);
        CheckBox checkBoxWed = (CheckBox)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB
        );
        ViewUtils.applyFont(checkBoxWed, activity);
        ViewUtils.applyBold(checkBoxWed);
        checkBoxWed.setTextColor(Color.BLACK);
        checkBoxWed.setChecked(checked3);
        CheckBox checkBoxThu = (CheckBox)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyThursdayCB
        );
        ViewUtils.applyFont(checkBoxThu, activity);
        ViewUtils.applyBold(checkBoxThu);
        checkBoxThu.setTextColor(Color.BLACK);
        checkBoxThu.setChecked(checked4);
        CheckBox checkBoxFri = (CheckBox)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklyFridayCB
        );
        ViewUtils.applyFont(checkBoxFri, activity);
        ViewUtils.applyBold(checkBoxFri);
        checkBoxFri.setTextColor(Color.BLACK);
        checkBoxFri.setChecked(checked5);
        CheckBox checkBoxSat = (CheckBox)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklySaturdayCB
        );
        ViewUtils.applyFont(checkBoxSat, activity);
        ViewUtils.applyBold(checkBoxSat);
        checkBoxSat.setTextColor(Color.BLACK);
        checkBoxSat.setChecked(checked6);
        CheckBox checkBoxSun = (CheckBox)layout.findViewById(
                R.id.markSetReminderDialogPeriodicWeeklySundayCB
        );
        ViewUtils.applyFont(checkBoxSun, activity);
        ViewUtils.applyBold(checkBoxSun);
        checkBoxSun.setTextColor(Color.BLACK);
        checkBoxSun.setChecked(checked7);
        RadioButton radioBtnMonthlyDay = (RadioButton)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn
        );
        ViewUtils.applyFont(radioBtnMonthlyDay, activity);
        ViewUtils.applyBold(radioBtnMonthlyDay);
        radioBtnMonthlyDay.setTextColor(Color.BLACK);
        RadioButton radioBtnMonthlyWeekday = (RadioButton)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn
        );
        ViewUtils.applyFont(radioBtnMonthlyWeekday, activity);
        ViewUtils.applyBold(radioBtnMonthlyWeekday);
        radioBtnMonthlyWeekday.setTextColor(Color.BLACK);
        // final copies let the anonymous listeners below refer to the monthly radio buttons.
        final RadioButton radioBtnMonthlyDay1 = radioBtnMonthlyDay;
        final RadioButton radioBtnMonthlyWeekday1 = radioBtnMonthlyWeekday;
        // The variable is reused for the monthly pair. It keeps exactly one of day-of-month and
        // weekday-in-month checked, and any view other than the day button counts as the weekday
        // button.
        radioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                RadioButton checkedButton = view.equals(radioBtnMonthlyDay1)
                        ? radioBtnMonthlyDay1 : radioBtnMonthlyWeekday1;
                RadioButton otherButton = checkedButton.equals(radioBtnMonthlyDay1)
                        ? radioBtnMonthlyWeekday1 : radioBtnMonthlyDay1;
                checkedButton.setChecked(true);
                otherButton.setChecked(false);
            }
        };
        radioBtnMonthlyDay1.setOnClickListener(radioClickListener);
        radioBtnMonthlyWeekday1.setOnClickListener(radioClickListener);
        TextView textMonthlyEveryDayNumberStart = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption
        );
        ViewUtils.applyFont(textMonthlyEveryDayNumberStart, activity);
        ViewUtils.applyBold(textMonthlyEveryDayNumberStart);
        textMonthlyEveryDayNumberStart.setTextColor(Color.BLACK);
        TextView textMonthlyEveryDayNumberMiddle = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption
        );
        ViewUtils.applyFont(textMonthlyEveryDayNumberMiddle, activity);
        ViewUtils.applyBold(textMonthlyEveryDayNumberMiddle);
        textMonthlyEveryDayNumberMiddle.setTextColor(Color.BLACK);
        TextView textMonthlyEveryDayNumberEnd = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption
        );
        ViewUtils.applyFont(textMonthlyEveryDayNumberEnd, activity);
        ViewUtils.applyBold(textMonthlyEveryDayNumberEnd);
        textMonthlyEveryDayNumberEnd.setTextColor(Color.BLACK);
        // The day and month edit boxes are sized to five quarters of the periodic time field's
        // natural width. For example, a width of 80 pixels gives boxes 100 pixels wide.
        int width5 = editTextWidthPeriodic * 5;
        int daysEditWidth = width5 / 4;
        LinearLayout daysEditLayoutMonthlyDay = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout
        );
        int id4 = android.R.drawable.editbox_background_normal;
        daysEditLayoutMonthlyDay.setBackgroundResource(id4);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(daysEditWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        daysEditLayoutMonthlyDay.setLayoutParams(llp);
        // Day of the month for the monthly day rule, checked on OK to lie in 1 to 31.
        final EditText editTextMonthlyEveryDayNumberDayNumber = (EditText)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit
        );
        ViewUtils.applyFont(editTextMonthlyEveryDayNumberDayNumber, activity);
        ViewUtils.applyBold(editTextMonthlyEveryDayNumberDayNumber);
        editTextMonthlyEveryDayNumberDayNumber.setTextColor(Color.BLACK);
        editTextMonthlyEveryDayNumberDayNumber.setText("1");
        final RadioButton radioBtnMonthlyDay2 = radioBtnMonthlyDay;
        // Tapping or focusing the day or month-interval fields selects the monthly day-of-month
        // option.
        editTextMonthlyEveryDayNumberDayNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioBtnMonthlyDay2.performClick();
            }
        });
        editTextMonthlyEveryDayNumberDayNumber.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (view != null && view.equals(editTextMonthlyEveryDayNumberDayNumber) && b) {
                            radioBtnMonthlyDay2.performClick();
                        }
                    }
                }
        );
        LinearLayout daysEditLayoutMonthlyAlternativeMonth = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout
        );
        int id5 = android.R.drawable.editbox_background_normal;
        daysEditLayoutMonthlyAlternativeMonth.setBackgroundResource(id5);
        llp = new LinearLayout.LayoutParams(
                daysEditWidth, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        daysEditLayoutMonthlyAlternativeMonth.setLayoutParams(llp);
        // Month interval for the monthly day rule; it must be a positive whole number on OK.
        final EditText editTextMonthlyEveryDayNumberMonthNumber = (EditText)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit
        );
        ViewUtils.applyFont(editTextMonthlyEveryDayNumberMonthNumber, activity);
        ViewUtils.applyBold(editTextMonthlyEveryDayNumberMonthNumber);
        editTextMonthlyEveryDayNumberMonthNumber.setTextColor(Color.BLACK);
        editTextMonthlyEveryDayNumberMonthNumber.setText("1");
        final RadioButton radioBtnMonthlyDay3 = radioBtnMonthlyDay;
        editTextMonthlyEveryDayNumberMonthNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioBtnMonthlyDay3.performClick();
            }
        });
        editTextMonthlyEveryDayNumberMonthNumber.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (view != null && view.equals(editTextMonthlyEveryDayNumberMonthNumber) && b) {
                            radioBtnMonthlyDay3.performClick();
                        }
                    }
                }
        );
        TextView textviewEveryWeekdayStart = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption
        );
        ViewUtils.applyFont(textviewEveryWeekdayStart, activity);
        ViewUtils.applyBold(textviewEveryWeekdayStart);
        textviewEveryWeekdayStart.setTextColor(Color.BLACK);
        TextView textviewEveryWeekdayEnd = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption
        );
        ViewUtils.applyFont(textviewEveryWeekdayEnd, activity);
        ViewUtils.applyBold(textviewEveryWeekdayEnd);
        textviewEveryWeekdayEnd.setTextColor(Color.BLACK);
        LinearLayout daysEditLayoutMonthly = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout
        );
        int id6 = android.R.drawable.editbox_background_normal;
        daysEditLayoutMonthly.setBackgroundResource(id6);
        llp = new LinearLayout.LayoutParams(daysEditWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        daysEditLayoutMonthly.setLayoutParams(llp);
        FlowLayout flowLayout = (FlowLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout
        );
        // 10 dp between wrapped rows of the flow layout holding the weekday rule.
        flowLayout.setVerticalOffset(ViewUtils.dpToPx(10.0f, activity));
        // Month interval for the monthly weekday rule. Tapping or focusing it selects the weekday
        // option.
        final EditText editTextMonthlyEveryWeekdayNumberMonthNumber2 = (EditText)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit
        );
        ViewUtils.applyFont(editTextMonthlyEveryWeekdayNumberMonthNumber2, activity);
        ViewUtils.applyBold(editTextMonthlyEveryWeekdayNumberMonthNumber2);
        editTextMonthlyEveryWeekdayNumberMonthNumber2.setTextColor(Color.BLACK);
        editTextMonthlyEveryWeekdayNumberMonthNumber2.setText("1");
        final RadioButton radioBtnMonthlyWeekday2 = radioBtnMonthlyWeekday;
        editTextMonthlyEveryWeekdayNumberMonthNumber2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioBtnMonthlyWeekday2.performClick();
            }
        });
        editTextMonthlyEveryWeekdayNumberMonthNumber2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view != null && view.equals(editTextMonthlyEveryWeekdayNumberMonthNumber2) && b) {
                    radioBtnMonthlyWeekday2.performClick();
                }
            }
        });
        // One adapter feeds both occurrence spinners, monthly and yearly, with the five
        // repeatIndexLabels.
        ArrayList<String> repeatIndexList = new ArrayList<>();
        for (int i = 0; i < ReminderDialog.repeatIndexLabels.length; ++i) {
            repeatIndexList.add(ReminderDialog.repeatIndexLabels[i]);
        }
        ListSpinnerAdapter repeatIndexAdapter = new ListSpinnerAdapter(activity,
                repeatIndexList);
        final Spinner spinnerEveryWeekdayDayNumber = (Spinner)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner
        );
        spinnerEveryWeekdayDayNumber.setAdapter(repeatIndexAdapter);
        spinnerEveryWeekdayDayNumber.setSelection(0);
        // After the first, swallowed callback, any pick in this spinner selects the monthly
        // weekday option.
        spinnerEveryWeekdayDayNumber.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        if (ignoreDaySelection) {
                            ignoreDaySelection = false;
                            return;
                        }
                        radioBtnMonthlyWeekday1.performClick();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                }
        );
        ArrayList<String> weekdayList = new ArrayList<>();
        for (int i = 0; i < ReminderDialog.weekdayNames.length; ++i) {
            weekdayList.add(ReminderDialog.weekdayNames[i]);
        }
        // One adapter feeds both day-name spinners, monthly and yearly, in weekdayNames order.
        ListSpinnerAdapter weekdayAdapter = new ListSpinnerAdapter(activity, weekdayList);
        final Spinner spinnerEveryWeekdayDayName = (Spinner)layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner
        );
        spinnerEveryWeekdayDayName.setAdapter(weekdayAdapter);
        spinnerEveryWeekdayDayName.setSelection(0);
        // After the first, swallowed callback, any day-name pick selects the monthly weekday
        // option.
        spinnerEveryWeekdayDayName.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        if (ignoreDayNameSelection) {
                            ignoreDayNameSelection = false;
                            return;
                        }
                        radioBtnMonthlyWeekday1.performClick();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                }
        );
        View imageView10 = layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinnerImg
        );
        // The arrow images next to the spinners open the spinner's list through performClick.
        imageView10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerEveryWeekdayDayNumber.performClick();
            }
        });
        View imageView11 = layout.findViewById(
                R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinnerImg
        );
        imageView11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerEveryWeekdayDayName.performClick();
            }
        });
        // Monthly rules default to the day-of-month form.
        radioBtnMonthlyDay1.setChecked(true);
        radioBtnMonthlyWeekday1.setChecked(false);
        FlowLayout flowLayout2 = (FlowLayout)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyWeekdayFlowLayout
        );
        // Same 10 dp row gap for the yearly weekday flow layout.
        flowLayout2.setVerticalOffset(ViewUtils.dpToPx(10.0f, activity));
        final RadioButton radioBtnYearlyMonthDay =
                (RadioButton)layout.findViewById(
                        R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn
        );
        ViewUtils.applyFont(radioBtnYearlyMonthDay, activity);
        ViewUtils.applyBold(radioBtnYearlyMonthDay);
        radioBtnYearlyMonthDay.setTextColor(Color.BLACK);
        LinearLayout daysEditLayoutYearlyMonthDay =
                (LinearLayout)layout.findViewById(
                        R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout
        );
        int id7 = android.R.drawable.editbox_background_normal;
        daysEditLayoutYearlyMonthDay.setBackgroundResource(id7);
        llp = new LinearLayout.LayoutParams(
                daysEditWidth, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        daysEditLayoutYearlyMonthDay.setLayoutParams(llp);
        // Day of the month for the yearly rule. On OK it must not exceed
        // ReminderFormatter.maxDaysPerMonth for the chosen month.
        final EditText editTextYearlyMonthDay = (EditText)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit
        );
        ViewUtils.applyFont(editTextYearlyMonthDay, activity);
        ViewUtils.applyBold(editTextYearlyMonthDay);
        editTextYearlyMonthDay.setTextColor(Color.BLACK);
        editTextYearlyMonthDay.setText("1");
        editTextYearlyMonthDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioBtnYearlyMonthDay.performClick();
            }
        });
        editTextYearlyMonthDay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view != null && view.equals(editTextYearlyMonthDay) && b) {
                    radioBtnYearlyMonthDay.performClick();
                }
            }
        });
        TextView textYearlyMonthDayStart = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption
        );
        ViewUtils.applyFont(textYearlyMonthDayStart, activity);
        ViewUtils.applyBold(textYearlyMonthDayStart);
        textYearlyMonthDayStart.setTextColor(Color.BLACK);
        TextView textYearlyMonthDayMiddle = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption
        );
        ViewUtils.applyFont(textYearlyMonthDayMiddle, activity);
        ViewUtils.applyBold(textYearlyMonthDayMiddle);
        textYearlyMonthDayMiddle.setTextColor(Color.BLACK);
        ArrayList<String> monthNameList = new ArrayList<>();
        for (int i = 0; i < ReminderDialog.monthNames.length; ++i) {
            monthNameList.add(ReminderDialog.monthNames[i]);
        }
        ListSpinnerAdapter monthNameAdapter = new ListSpinnerAdapter(activity, monthNameList);
        Spinner spinnerYearlyMonthName = (Spinner)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner
        );
        spinnerYearlyMonthName.setAdapter(monthNameAdapter);
        spinnerYearlyMonthName.setSelection(0);
        final Spinner spinnerYearlyMonthName1 = spinnerYearlyMonthName;
        // After the first, swallowed callback, a month pick selects the yearly day-of-month
        // option.
        spinnerYearlyMonthName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (ignoreYearMonthSelection) {
                    ignoreYearMonthSelection = false;
                    return;
                }
                radioBtnYearlyMonthDay.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        View imageViewYearlyMonthName = layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinnerImg
        );
        imageViewYearlyMonthName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerYearlyMonthName1.performClick();
            }
        });
        final RadioButton radioBtnYearlyWeekday = (RadioButton)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn
        );
        ViewUtils.applyFont(radioBtnYearlyWeekday, activity);
        ViewUtils.applyBold(radioBtnYearlyWeekday);
        radioBtnYearlyWeekday.setTextColor(Color.BLACK);
        Spinner spinnerYearlyWeekdayNumber = (Spinner)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner
        );
        spinnerYearlyWeekdayNumber.setAdapter(repeatIndexAdapter);
        spinnerYearlyWeekdayNumber.setSelection(0);
        final Spinner spinnerYearlyWeekdayNumber1 = spinnerYearlyWeekdayNumber;
        // After the first, swallowed callback, an occurrence pick selects the yearly weekday
        // option.
        spinnerYearlyWeekdayNumber.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        if (ignoreYearIndexSelection) {
                            ignoreYearIndexSelection = false;
                            return;
                        }
                        radioBtnYearlyWeekday.performClick();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                }
        );
        Spinner spinnerYearlyWeekdayName = (Spinner)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner
        );
        spinnerYearlyWeekdayName.setAdapter(weekdayAdapter);
        spinnerYearlyWeekdayName.setSelection(0);
        final Spinner spinnerYearlyWeekdayName1 = spinnerYearlyWeekdayName;
        // After the first, swallowed callback, a day-name pick selects the yearly weekday option.
        spinnerYearlyWeekdayName.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        if (ignoreYearWeekdaySelection) {
                            ignoreYearWeekdaySelection = false;
                            return;
                        }
                        radioBtnYearlyWeekday.performClick();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                }
        );
        View imageViewYearlyWeekdayNumber = layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinnerImg
        );
        imageViewYearlyWeekdayNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerYearlyWeekdayNumber1.performClick();
            }
        });
        View imageViewYearlyWeekdayName = layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinnerImg
        );
        imageViewYearlyWeekdayName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerYearlyWeekdayName1.performClick();
            }
        });
        TextView textViewYearlyWeekdayNumberStart = (TextView)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption
        );
        ViewUtils.applyFont(textViewYearlyWeekdayNumberStart, activity);
        ViewUtils.applyBold(textViewYearlyWeekdayNumberStart);
        textViewYearlyWeekdayNumberStart.setTextColor(Color.BLACK);
        Spinner spinnerYearlyWeekdayMonthName = (Spinner)layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner
        );
        spinnerYearlyWeekdayMonthName.setAdapter(monthNameAdapter);
        spinnerYearlyWeekdayMonthName.setSelection(0);
        final Spinner spinnerYearlyWeekdayMonthName1 = spinnerYearlyWeekdayMonthName;
        // After the first, swallowed callback, a month pick selects the yearly weekday option.
        spinnerYearlyWeekdayMonthName.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        if (ignoreYearMonthNameSelection) {
                            ignoreYearMonthNameSelection = false;
                            return;
                        }
                        radioBtnYearlyWeekday.performClick();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                }
        );
        View imageViewYearlyWeekdayMonthName = layout.findViewById(
                R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinnerImg
        );
        imageViewYearlyWeekdayMonthName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerYearlyWeekdayMonthName1.performClick();
            }
        });
        final RadioButton radioBtnYearlyMonthDay1 = radioBtnYearlyMonthDay;
        final RadioButton radioBtnYearlyWeekday2 = radioBtnYearlyWeekday;
        // Keeps exactly one yearly option checked; any view other than the weekday button counts
        // as the day-of-month button.
        View.OnClickListener radioClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                RadioButton checkedButton = view.equals(radioBtnYearlyWeekday2)
                        ? radioBtnYearlyWeekday2 : radioBtnYearlyMonthDay1;
                RadioButton otherButton = checkedButton.equals(radioBtnYearlyWeekday2)
                        ? radioBtnYearlyMonthDay1 : radioBtnYearlyWeekday2;
                checkedButton.setChecked(true);
                otherButton.setChecked(false);
            }
        };
        // Yearly rules default to the day-of-month form, which the restore step pre-fills with
        // today's day and month.
        radioBtnYearlyWeekday2.setChecked(false);
        radioBtnYearlyMonthDay1.setChecked(true);
        radioBtnYearlyWeekday2.setOnClickListener(radioClickListener2);
        radioBtnYearlyMonthDay1.setOnClickListener(radioClickListener2);
        // The picker draws a calendar inside the layout. Each date change stores local midnight of
        // that day in selectedDateMillis, which computeRemindTimestamp prefers over the picker's
        // own value.
        final CalendarPicker calendarPicker = new CalendarPicker();
        LinearLayout layoutCalendar = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogCalendarLayout
        );
        calendarPicker.init(activity, layoutCalendar, new CalendarPicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                ReminderDialog.selectedDateMillis = calendar.getTimeInMillis();
            }
        });
        LinearLayout layout21 = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogTimeEditLayout
        );
        // Edit-style background for the one-time time field row.
        layout21.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        ViewUtils.applyFont(editText, activity);
        ViewUtils.applyBold(editText);
        Spinner spinner2 = (Spinner)layout.findViewById(
                R.id.markSetReminderDialogRemindSpinner
        );
        // Selecting position 0 first delivers a callback for the prompt item, which is ignored.
        // Picking a real choice reports the reminder at once and closes the dialog, without OK.
        spinner2.setAdapter(relativeLabelAdapter);
        spinner2.setSelection(0);
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int relativeOffsetIndex, long l) {
                // Position 0 is the prompt and maps to -1, which does nothing.
                int n = relativeOffsetIndex > 0 ? relativeOffsetIndex : -1;
                if (n >= 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Positions 1 to 11 map to relativeOffsets entries 0 to 10. For example,
                    // position 4 picks entry 3, sixty minutes: at 13:20:45 that gives 14:20:00
                    // after seconds are cleared.
                    Point point = relativeOffsetIndex <= relativeOffsets.length ?
                            ReminderDialog.relativeOffsets[relativeOffsetIndex - 1] : ((Point)null);
                    boolean addDefaultStartTime = false;
                    if (point != null) {
                        // A negative amount marks whole-day steps. For example, position 7 picks
                        // entry 6: one day is added, then the time becomes the preferred start
                        // time.
                        addDefaultStartTime = point.y < 0;
                        calendar.add(point.x, Math.abs(point.y));
                    }
                    if (addDefaultStartTime) {
                        calendar.set(Calendar.HOUR_OF_DAY, getDefaultStartHour());
                        calendar.set(Calendar.MINUTE, getDefaultStartMinute());
                    }
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // Epoch seconds of the target, truncated to the whole minute, passed in the
                    // callback's second argument.
                    int secondsElapsed = (int)(calendar.getTimeInMillis() / 1000);
                    if (callback != null) {
                        callback.onResult(0, secondsElapsed, null);
                    }
                    // Set before dismissing, so onDismiss does not also report a cancel.
                    resultSent[0] = true;
                    BaseActivity.hideKeyboard(activity, editText);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        LinearLayout layout22 = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogRemindDefaultValuesLayout
        );
        layout22.setVisibility(shouldShowDefaultValuesLayout ? View.VISIBLE : View.GONE);
        ImageButton imageButtonOk = (ImageButton)layout.findViewById(
                R.id.markSetReminderDialogBtnOk
        );
        // OK handler. It validates the active tab's input and shows a toast and returns on any
        // error, leaving the dialog open. On success it reports operation 0 and closes.
        imageButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                // remindSeconds stays -1 for periodic rules; periodicExpr stays null for one-time
                // reminders.
                int remindSeconds = -1;
                String periodicExpr = null;
                int idx = -1;
                // The periodic branch runs only when this call allows periodic rules and the
                // periodic tab is the one shown; otherwise the one-time branch runs.
                if (isPeriodic && periodicLayout.getVisibility() == View.VISIBLE) {
                    // idx is the rule type, 0 daily, 1 weekly, 2 monthly, 3 yearly, and is passed
                    // to buildExpression below.
                    idx = spinner1.getSelectedItemPosition();
                    switch (idx) {
                        case 0:
                        {
                            if (radioBtnDailyEveryNDay.isChecked()) {
                                // readIntOrDefault returns -1 for an empty or non-numeric field,
                                // so such input fails the n <= 0 test as well.
                                int n = ReminderDialog.readIntOrDefault(editTextDailyEveryNDay, -1);
                                if (n <= 0) {
                                    Toast.makeText(activity, "Значение дня повтора должно быть " +
                                            "целым положительным числом", Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                // "day" holds either the interval in days or the word workday.
                                params.put("day", String.valueOf(n));
                            } else {
                                params.put("day", "workday");
                            }
                        }
                        break;
                        case 1:
                        {
                            // Week interval, which must be a positive whole number.
                            int n = ReminderDialog.readIntOrDefault(editTextWeeklyEveryNWeek, -1);
                            if (n <= 0) {
                                Toast.makeText(activity, "Значение недели повтора должно " +
                                        "быть целым положительным числом",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            params.put("week_index", String.valueOf(n));
                            // Each ticked day adds its code and a semicolon, in Monday-to-Sunday
                            // order; for example, Monday and Friday give "m;f;".
                            StringBuilder sb = new StringBuilder();
                            int dayCount = 0;
                            if (checkBoxMon.isChecked()) {
                                sb.append("m;");
                                ++dayCount;
                            }
                            if (checkBoxTue.isChecked()) {
                                sb.append("tu;");
                                ++dayCount;
                            }
                            if (checkBoxWed.isChecked()) {
                                sb.append("w;");
                                ++dayCount;
                            }
                            if (checkBoxThu.isChecked()) {
                                sb.append("th;");
                                ++dayCount;
                            }
                            if (checkBoxFri.isChecked()) {
                                sb.append("f;");
                                ++dayCount;
                            }
                            if (checkBoxSat.isChecked()) {
                                sb.append("sa;");
                                ++dayCount;
                            }
                            if (checkBoxSun.isChecked()) {
                                sb.append("su;");
                                ++dayCount;
                            }
                            if (dayCount == 0) {
                                Toast.makeText(activity, "Выберите хотя бы один день недели",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            // All seven days collapse to the single code "all;".
                            if (dayCount == 7) {
                                sb.setLength(0);
                                sb.append("all;");
                            }
                            params.put("days", sb.toString());
                        }
                        break;
                        case 2:
                        {
                            if (radioBtnMonthlyDay.isChecked()) {
                                // The day must lie in 1 to 31 whatever the month, and the month
                                // interval must be positive.
                                int day = ReminderDialog.readIntOrDefault(editTextMonthlyEveryDayNumberDayNumber, -1);
                                if (day <= 0 || day > 31) {
                                    Toast.makeText(activity, "День месяца может быть от 1 до 31",
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                int month = ReminderDialog.readIntOrDefault(editTextMonthlyEveryDayNumberMonthNumber, -1);
                                if (month <= 0) {
                                    Toast.makeText(activity, "Месяц может быть только целым " +
                                            "положительным числом", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                params.put("month_day_index", String.valueOf(day));
                                params.put("month_index", String.valueOf(month));
                            } else {
                                int month = ReminderDialog.readIntOrDefault(editTextMonthlyEveryWeekdayNumberMonthNumber2, -1);
                                if (month <= 0) {
                                    Toast.makeText(activity, "Месяц может быть только целым " +
                                            "положительным числом", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                params.put("month_index", String.valueOf(month));
                                // weekday_index is the occurrence spinner position, 0 to 4, with 4
                                // meaning the last occurrence.
                                params.put("weekday_index", String.valueOf(spinnerEveryWeekdayDayNumber.getSelectedItemPosition()));
                                int idx1 = spinnerEveryWeekdayDayName.getSelectedItemPosition();
                                String dayName = "";
                                // Maps the weekdayNames position to its code. A position outside 0
                                // to 9 leaves the code empty.
                                switch (idx1) {
                                    case 0:
                                        dayName = "everyday";
                                        break;
                                    case 1:
                                        dayName = "workday";
                                        break;
                                    case 2:
                                        dayName = "weekend";
                                        break;
                                    case 3:
                                        dayName = "m";
                                        break;
                                    case 4:
                                        dayName = "tu";
                                        break;
                                    case 5:
                                        dayName = "w";
                                        break;
                                    case 6:
                                        dayName = "th";
                                        break;
                                    case 7:
                                        dayName = "f";
                                        break;
                                    case 8:
                                        dayName = "sa";
                                        break;
                                    case 9:
                                        dayName = "su";
                                        break;
                                }
                                params.put("weekday", dayName);
                            }
                        }
                        break;
                        case 3:
                        {
                            if (radioBtnYearlyMonthDay.isChecked()) {
                                int day = ReminderDialog.readIntOrDefault(editTextYearlyMonthDay, -1);
                                if (day <= 0) {
                                    Toast.makeText(activity, "Дата должна быть положительным " +
                                            "числом", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The month is the spinner position 0 to 11 and indexes
                                // maxDaysPerMonth. A day above the table value for that month,
                                // such as 31 where the table holds 30, is refused with the maximum
                                // shown in the toast.
                                int month = spinnerYearlyMonthName.getSelectedItemPosition();
                                int maxDays = ReminderFormatter.maxDaysPerMonth[month];
                                if (day > maxDays) {
                                    Toast.makeText(activity, String.format("В выбранном месяце" +
                                            " не бывает больше %d дней", maxDays), Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                // The yearly day form stores month_day and the 0-based
                                // month_index.
                                params.put("month_day", String.valueOf(day));
                                params.put("month_index", String.valueOf(month));
                            } else {
                                // The yearly weekday form stores the 0-based month, the occurrence
                                // position 0 to 4 and the day code.
                                params.put("month_index", String.valueOf(spinnerYearlyWeekdayMonthName1.getSelectedItemPosition()));
                                params.put("weekday_index", String.valueOf(spinnerYearlyWeekdayNumber1.getSelectedItemPosition()));
                                int idx1 = spinnerYearlyWeekdayName1.getSelectedItemPosition();
                                String dayName = "";
                                switch (idx1) {
                                    case 0:
                                        dayName = "everyday";
                                        break;
                                    case 1:
                                        dayName = "workday";
                                        break;
                                    case 2:
                                        dayName = "weekend";
                                        break;
                                    case 3:
                                        dayName = "m";
                                        break;
                                    case 4:
                                        dayName = "tu";
                                        break;
                                    case 5:
                                        dayName = "w";
                                        break;
                                    case 6:
                                        dayName = "th";
                                        break;
                                    case 7:
                                        dayName = "f";
                                        break;
                                    case 8:
                                        dayName = "sa";
                                        break;
                                    case 9:
                                        dayName = "su";
                                        break;
                                }
                                params.put("weekday", dayName);
                            }
                        }
                        break;
                    }
                } else {
                    // The one-time moment is the picked date at midnight plus the typed time in
                    // seconds. It must be strictly later than the current second, or the dialog
                    // stays open.
                    remindSeconds = ReminderDialog.computeRemindTimestamp(calendarPicker,
                            editText);
                    if ((int)(System.currentTimeMillis() / 1000) >= remindSeconds) {
                        Toast.makeText(activity, "Напоминание можно ставить " +
                                "только на будущее", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (isPeriodic && periodicLayout.getVisibility() == View.VISIBLE) {
                    String timeExpr = null;
                    try {
                        if (editTextPeriodic != null) {
                            timeExpr = editTextPeriodic.getText().toString();
                        }
                    } catch (Exception e) {
                    }
                    // parseTime sets both parts or neither, so an invalid or out-of-range time
                    // leaves x and y at -1.
                    Point time = ReminderDialog.parseTime(timeExpr);
                    if (time.x < 0) {
                        Toast.makeText(activity, "Ошибка в формате времени " +
                                "периодического напоминания", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (time.y < 0) {
                        Toast.makeText(activity, "Ошибка в формате времени " +
                                "периодического напоминания", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The time of day in milliseconds after midnight. For example, 08:30 gives
                    // (8·60 + 30)·60·1000 = 30,600,000.
                    long offsetInMillis = (time.x * 60 + time.y) * 60 * 1000L;
                    // The first possible moment is the start date's midnight plus that offset. If
                    // no start date was ever set, periodicStartMillis is 0 and the sum lies in the
                    // past, so the check below refuses it.
                    long startInMillis = periodicStartMillis + offsetInMillis;
                    if (startInMillis <= System.currentTimeMillis()) {
                        Toast.makeText(activity, "Момент начала периодических " +
                                "напоминаний должен быть в будущем", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // An end of 0 means open-ended. Only with the box ticked and an end date picked
                    // is the end moment checked against the start and against now.
                    long endInMillis = 0;
                    // The end moment uses the same time of day on the end date.
                    if (checkBox.isChecked() && periodicEndMillis > 0) {
                        endInMillis = periodicEndMillis + offsetInMillis;
                    }
                    if (endInMillis > 0) {
                        if (endInMillis < startInMillis) {
                            Toast.makeText(activity, "Момент окончания " +
                                    "периодических напоминаний не может быть " +
                                    "раньше момента их начала", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (endInMillis <= System.currentTimeMillis()) {
                            Toast.makeText(activity, "Момент окончания " +
                                    "периодических напоминаний должен быть в будущем " +
                                    "либо отсутствовать", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // date_begin and date_end hold the midnight values only; the time of day
                    // travels separately in hours_start and minutes_start.
                    params.put("date_begin", String.valueOf(periodicStartMillis));
                    if (checkBox.isChecked() && periodicEndMillis > 0) {
                        params.put("date_end", String.valueOf(periodicEndMillis));
                    }
                    params.put("hours_start", String.valueOf(time.x));
                    params.put("minutes_start", String.valueOf(time.y));
                    // ReminderFormatter turns the rule type and parameters into the expression
                    // string; null means it refused the input.
                    periodicExpr = ReminderFormatter.buildExpression(idx, params);
                    if (periodicExpr == null) {
                        Toast.makeText(activity, "Ошибка во входных данных", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (endInMillis > 0) {
                        // With an end date, the first actual occurrence is computed from the start
                        // date and must not fall after the end moment. A weekly rule, for example,
                        // may first fire several days after the start.
                        long s = ReminderFormatter.getFirstReminderMillis(periodicExpr, periodicStartMillis);
                        if (s > endInMillis) {
                            Toast.makeText(activity, "Момент завершения периодических " +
                                    "напоминаний не может быть раньше первого " +
                                    "напоминания", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // The periodic path reports -1 with the expression; the one-time path reports
                // epoch seconds with a null expression.
                if (callback != null) {
                    callback.onResult(0, remindSeconds, periodicExpr);
                }
                // Marked before dismissing so onDismiss does not add a cancel. The keyboard is
                // hidden from both time fields first.
                resultSent[0] = true;
                BaseActivity.hideKeyboard(activity, editText);
                BaseActivity.hideKeyboard(activity, editTextPeriodic);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });
        ImageButton imageButtonDelete = (ImageButton)layout.findViewById(
                R.id.markSetReminderDialogBtnDelete
        );
        // Reports operation 1 with no time or expression and closes. The button is visible only
        // when a reminder already exists, as decided near the end of this method.
        imageButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onResult(1, 0, null);
                }
                resultSent[0] = true;
                BaseActivity.hideKeyboard(activity, editText);
                BaseActivity.hideKeyboard(activity, editTextPeriodic);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });
        ImageButton imageButtonCancel = (ImageButton)layout.findViewById(
                R.id.markSetReminderDialogBtnCancel
        );
        // Shared by the bottom cancel button and the caption close button. Both report operation 2
        // and close.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onResult(2, 0, null);
                }
                resultSent[0] = true;
                BaseActivity.hideKeyboard(activity, editText);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        imageButtonCancel.setOnClickListener(listener);
        ImageButton imageButtonCancel2 = (ImageButton)layout.findViewById(
                R.id.markSetReminderDialogCaptionBtnClose
        );
        imageButtonCancel2.setOnClickListener(listener);
        // Pre-fills the one-time date and time from minutesElapsed read as epoch seconds, or five
        // minutes from now when it is not positive.
        ReminderDialog.setInitialTime(calendarPicker, editText, minutesElapsed);
        // Keeps the one-time field in a partial HH:mm shape while typing. beforeTextChanged saves
        // the text and selection, onTextChanged records the new text, and afterTextChanged puts
        // the saved text back whenever the new text breaks the rules.
        editText.addTextChangedListener(new TextWatcher() {
            // The old text is the last accepted text and the new text is the candidate. ignore
            // suppresses the nested callbacks caused by restoring text. The selection pair is
            // where the cursor goes after a revert.
            private String oldText = "";
            private String newText = "";
            private boolean ignore = false;
            private int oldSelectionStart = -1;
            private int oldSelectionEnd = -1;

            @Override
            public void afterTextChanged(Editable editable) {
                if (ignore) {
                    ignore = false;
                    return;
                }
                // The rules are: at most 5 characters, a colon at position 1 or 2, at most 2
                // characters after it, hours 0 to 23 and minutes 0 to 59. An empty part is allowed
                // while typing. For example, "9:" and "12:3" pass, while "123" (no colon) and
                // "12:345" are reverted. Because an empty text has no colon, the field can never
                // be cleared completely.
                int len = newText.length();
                // The tests run in order, and each one is skipped once an earlier one failed.
                boolean isWrong = len > 5;
                int colonPos = newText.indexOf(":");
                if (!isWrong) {
                    isWrong = colonPos <= 0;
                }
                if (!isWrong) {
                    // len - colonPos > 3 means more than two characters follow the colon. For
                    // example, "1:234" has len 5 and colon 1, and 5 − 1 = 4 fails.
                    isWrong = colonPos > 2 || len - colonPos > 3;
                }
                int hours = -1;
                String minutesExpr = "";
                if (!isWrong) {
                    String hoursExpr = newText.substring(0, colonPos);
                    minutesExpr = newText.substring(colonPos + 1, len);
                    if (hoursExpr.length() != 0) {
                        // parseIntOrDefault gives -1 for text it cannot read, which fails the
                        // 0..23 range like any other bad hour.
                        hours = StringUtils.parseIntOrDefault(hoursExpr, -1);
                        isWrong = hours < 0 || hours > 23;
                    }
                }
                if (!isWrong) {
                    if (minutesExpr.length() != 0) {
                        int minutes = StringUtils.parseIntOrDefault(minutesExpr, -1);
                        isWrong = minutes < 0 || minutes > 59;
                    }
                }
                if (isWrong) {
                    // setText runs this watcher again synchronously. With ignore true,
                    // beforeTextChanged keeps the saved state and afterTextChanged returns at
                    // once.
                    ignore = true;
                    editText.setText(oldText);
                    // The saved selection is applied only if both ends still fit in the restored
                    // text.
                    int n = oldText != null ? oldText.length() : -1;
                    if (oldSelectionStart >= 0 && oldSelectionStart <= n && oldSelectionEnd >= 0 && oldSelectionEnd <= n) {
                        editText.setSelection(oldSelectionStart, oldSelectionEnd);
                    }
                    ignore = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int after) {
                if (!ignore) {
                    oldText = charSequence.toString();
                    // The saved selection spans the replaced range, start to start + before.
                    oldSelectionStart = start;
                    oldSelectionEnd = start + before;
                    // After a rejected deletion, the cursor goes one past the start. For example,
                    // deleting the colon of "12:30" gives start 2; the revert restores "12:30"
                    // with the cursor at 3, right after the colon.
                    if (after == 0 && start != 0) {
                        oldSelectionStart = start + 1;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs even while ignore is set, so newText always mirrors the field.
                newText = charSequence.toString();
            }
        });

        // Stays null unless isPeriodic; it then holds whatever parseExpression returned for the
        // stored expression.
        HashMap<String, String> params = null;
        if (isPeriodic) {
            // The periodic fields first get defaults from today: weekday, weekday-in-month, day
            // and month.
            int dayOfPeriodic = calendar.get(Calendar.DAY_OF_WEEK);
            int weekIndex = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            // positions in weekdayNames: Monday is 3, Sunday is 9
            int dayNameIndex = dayOfPeriodic;
            switch (dayOfPeriodic) {
                case Calendar.SUNDAY: dayNameIndex = 9; break;
                case Calendar.MONDAY: dayNameIndex = 3; break;
                case Calendar.TUESDAY: dayNameIndex = 4; break;
                case Calendar.WEDNESDAY: dayNameIndex = 5; break;
                case Calendar.THURSDAY: dayNameIndex = 6; break;
                case Calendar.FRIDAY: dayNameIndex = 7; break;
                case Calendar.SATURDAY: dayNameIndex = 8; break;
            }
            // Today's day of month and 0-based month pre-fill the yearly day form and both yearly
            // month spinners.
            int dayResult = calendar.get(Calendar.DAY_OF_MONTH);
            int dayResultIndex = calendar.get(Calendar.MONTH);
            radioBtnYearlyMonthDay1.setChecked(true);
            radioBtnYearlyWeekday2.setChecked(false);
            String daynumberStr = String.valueOf(dayResult);
            editTextYearlyMonthDay.setText(daynumberStr);
            spinnerYearlyMonthName1.setSelection(dayResultIndex);
            // DAY_OF_WEEK_IN_MONTH is 1-based, while the spinner positions are 0-based.
            spinnerYearlyWeekdayNumber1.setSelection(weekIndex - 1);
            spinnerYearlyWeekdayName1.setSelection(dayNameIndex);
            spinnerYearlyWeekdayMonthName1.setSelection(dayResultIndex);

            // The periodic time defaults to the preferred start time, for example "08:00".
            String timeExpr = String.format("%02d:%02d",
                    ReminderDialog.getDefaultStartHour(),
                    ReminderDialog.getDefaultStartMinute());
            editTextPeriodic.setText(timeExpr);
            // The start date defaults to today at midnight and the end date to none, yet both date
            // labels show today's date.
            periodicStartMillis = baseMillis;
            periodicEndMillis = 0;
            SimpleDateFormat format = new SimpleDateFormat("EEE dd.MM.yyyy");
            String dateText = format.format(baseMillis);
            startDateValue.setText(dateText);
            endDateValue.setText(dateText);

            // Fields found in a stored expression override these defaults. If parsing yields
            // nothing, the defaults stand.
            params = ReminderFormatter.parseExpression(periodicExpr);
            if (params != null && params.size() > 0) {
                // The stored type uses the same numbers as spinner1 positions. Types that
                // isValidType rejects skip rule restoring, though the time and dates below are
                // still read.
                int rt = StringUtils.parseIntOrDefault(params.get("type"), -1);
                if (ReminderFormatter.isValidType(rt)) {
                    switch (rt) {
                        case 0:
                        {
                            String s = params.get("day");
                            if (s != null) {
                                // workday selects the working-day option. A positive number
                                // selects every-N-days and fills the count. Anything else leaves
                                // the daily defaults.
                                if (s.equals("workday")) {
                                    spinner1.setSelection(0);
                                    radioBtnDailyEveryNDay.setChecked(false);
                                    radioBtnDailyEveryWorkingDay.setChecked(true);
                                } else {
                                    int dayInterval = StringUtils.parseIntOrDefault(s, -1);
                                    if (dayInterval > 0) {
                                        spinner1.setSelection(0);
                                        radioBtnDailyEveryNDay.setChecked(true);
                                        radioBtnDailyEveryWorkingDay.setChecked(false);
                                        editTextDailyEveryNDay.setText(s);
                                    }
                                }
                            }
                        }
                        break;
                        case 1:
                        {
                            String s1 = params.get("week_index");
                            // Weekly rules are restored only with a positive week interval and a
                            // days entry.
                            if (s1 != null && StringUtils.parseIntOrDefault(s1, -1) > 0) {
                                String s2 = params.get("days");
                                if (s2 != null) {
                                    boolean mon = false;
                                    boolean tue = false;
                                    boolean wed = false;
                                    boolean thu = false;
                                    boolean fri = false;
                                    boolean sat = false;
                                    boolean sun = false;
                                    int dayCount = 0;
                                    // "all;" ticks all seven boxes; otherwise the
                                    // semicolon-separated codes are matched one by one, so "m;f;"
                                    // ticks Monday and Friday.
                                    if (s2.equals("all;")) {
                                        mon = tue = wed = thu = fri = sat = sun = true;
                                        dayCount = 7;
                                    } else {
                                        String[] t = s2.split(";");
                                        if (t != null && t.length > 0) {
                                            ArrayList<String> dayList = new ArrayList<>(Arrays.asList(t));
                                            mon = dayList.contains("m");
                                            dayCount += mon ? 1 : 0;
                                            tue = dayList.contains("tu");
                                            dayCount += tue ? 1 : 0;
                                            wed = dayList.contains("w");
                                            dayCount += wed ? 1 : 0;
                                            thu = dayList.contains("th");
                                            dayCount += thu ? 1 : 0;
                                            fri = dayList.contains("f");
                                            dayCount += fri ? 1 : 0;
                                            sat = dayList.contains("sa");
                                            dayCount += sat ? 1 : 0;
                                            sun = dayList.contains("su");
                                            dayCount += sun ? 1 : 0;
                                        }
                                    }
                                    // If no day code was recognised, the weekly defaults stay,
                                    // with today's weekday ticked.
                                    if (dayCount > 0) {
                                        spinner1.setSelection(1);
                                        editTextWeeklyEveryNWeek.setText(s1);
                                        checkBoxMon.setChecked(mon);
                                        checkBoxTue.setChecked(tue);
                                        checkBoxWed.setChecked(wed);
                                        checkBoxThu.setChecked(thu);
                                        checkBoxFri.setChecked(fri);
                                        checkBoxSat.setChecked(sat);
                                        checkBoxSun.setChecked(sun);
                                    }
                                }
                            }
                        }
                        break;
                        case 2:
                        {
                            // A positive month interval restores the monthly rule. A day of 1 to
                            // 31 picks the day form; otherwise a valid occurrence and day name
                            // pick the weekday form.
                            int m = StringUtils.parseIntOrDefault(params.get("month_index"), -1);
                            if (m > 0) {
                                spinner1.setSelection(2);
                                int dayNumber = StringUtils.parseIntOrDefault(params.get("month_day_index"), -1);
                                if (dayNumber > 0 && dayNumber <= 31) {
                                    radioBtnMonthlyDay.setChecked(true);
                                    radioBtnMonthlyWeekday.setChecked(false);
                                    editTextMonthlyEveryDayNumberDayNumber.setText(String.valueOf(dayNumber));
                                    editTextMonthlyEveryDayNumberMonthNumber.setText(String.valueOf(m));
                                } else {
                                    int weekdayIndex = StringUtils.parseIntOrDefault(params.get("weekday_index"), -1);
                                    if (weekdayIndex >= 0 && weekdayIndex <= 4) {
                                        // getWeekdayIndex turns the stored day code back into a
                                        // weekdayNames position; a negative result leaves the
                                        // weekday form untouched.
                                        int weekdayNameIndex = ReminderFormatter.getWeekdayIndex(params.get("weekday"));
                                        if (weekdayNameIndex >= 0) {
                                            radioBtnMonthlyDay.setChecked(false);
                                            radioBtnMonthlyWeekday.setChecked(true);
                                            editTextMonthlyEveryWeekdayNumberMonthNumber2.setText(String.valueOf(m));
                                            spinnerEveryWeekdayDayNumber.setSelection(weekdayIndex);
                                            spinnerEveryWeekdayDayName.setSelection(weekdayNameIndex);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        case 3:
                        {
                            // The yearly month must be a position from 0 to 11. A day of 1 to 31
                            // that fits the month picks the day form; otherwise a valid occurrence
                            // and day name pick the weekday form.
                            int m = StringUtils.parseIntOrDefault(params.get("month_index"), -1);
                            if (m >= 0 && m <= 11) {
                                spinner1.setSelection(3);
                                int monthDay = StringUtils.parseIntOrDefault(params.get("month_day"), -1);
                                if (monthDay >= 1 && monthDay <= 31) {
                                    // A stored day beyond the month's maximum leaves the yearly
                                    // day form at today's defaults.
                                    int maxDaysPerMonth = ReminderFormatter.maxDaysPerMonth[m];
                                    if (monthDay <= maxDaysPerMonth) {
                                        radioBtnYearlyMonthDay.setChecked(true);
                                        radioBtnYearlyWeekday.setChecked(false);
                                        editTextYearlyMonthDay.setText(String.valueOf(monthDay));
                                        spinnerYearlyMonthName.setSelection(m);
                                    }
                                } else {
                                    int weekdayIndex = StringUtils.parseIntOrDefault(params.get("weekday_index"), -1);
                                    if (weekdayIndex >= 0 && weekdayIndex <= 4) {
                                        int weekdayNameIndex = ReminderFormatter.getWeekdayIndex(params.get("weekday"));
                                        if (weekdayNameIndex >= 0) {
                                            radioBtnYearlyMonthDay.setChecked(false);
                                            radioBtnYearlyWeekday.setChecked(true);
                                            spinnerYearlyWeekdayNumber1.setSelection(weekdayIndex);
                                            spinnerYearlyWeekdayName1.setSelection(weekdayNameIndex);
                                            spinnerYearlyWeekdayMonthName1.setSelection(m);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                // An out-of-range stored hour or minute falls back to the preferred default; for
                // example, hours_start 25 becomes 8 when the preference is 8.
                int hoursStart = StringUtils.parseIntOrDefault(params.get("hours_start"), -1);
                int defaultStartHour = ReminderDialog.getDefaultStartHour();
                if (hoursStart < 0 || hoursStart >= 24) {
                    hoursStart = defaultStartHour;
                }
                int minutesStart = StringUtils.parseIntOrDefault(params.get("minutes_start"), -1);
                int defaultStartMinute = ReminderDialog.getDefaultStartMinute();
                if (minutesStart < 0 || minutesStart >= 60) {
                    minutesStart = defaultStartMinute;
                }
                timeExpr = String.format("%02d:%02d", hoursStart, minutesStart);
                editTextPeriodic.setText(timeExpr);
                // Stored begin and end dates replace the defaults only when positive, and update
                // the matching label as well as the static field.
                long dateBegin = StringUtils.parseLongOrDefault(params.get("date_begin"), 0);
                if (dateBegin > 0) {
                    periodicStartMillis = dateBegin;
                    dateText = format.format(dateBegin);
                    startDateValue.setText(dateText);
                }
                long dateEnd = StringUtils.parseLongOrDefault(params.get("date_end"), 0);
                if (dateEnd > 0) {
                    periodicEndMillis = dateEnd;
                    dateText = format.format(dateEnd);
                    endDateValue.setText(dateText);
                }
                // The end-date checkbox is ticked exactly when a positive end date was stored, and
                // the end-date controls follow it.
                checkBox.setChecked(dateEnd > 0);
                endDateValue.setEnabled(checkBox.isChecked());
                dateEndPopupImage.setEnabled(checkBox.isChecked());
            }
        }
        // Delete is offered when a one-time timestamp above 0 was passed in, or when
        // ReminderFormatter finds a reminder in the restored parameters.
        boolean showDelete = minutesElapsed > 0 || ReminderFormatter.hasReminder(params);
        imageButtonDelete.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        LinearLayout deleteDummyLayout = (LinearLayout)layout.findViewById(
                R.id.markSetReminderDialogBtnDeleteDummyLayout
        );
        if (deleteDummyLayout != null) {
            // The placeholder next to the delete button is shown and hidden together with it.
            deleteDummyLayout.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        }
        // When only a periodic reminder exists, the dialog opens on the periodic tab instead of
        // the one-time tab.
        if (showDelete && minutesElapsed <= 0) {
            tabLayout1.setBackgroundResource(R.drawable.reminder_tab_inactive_bg);
            tabLayout2.setBackgroundResource(R.drawable.reminder_tab_chosen_bg);
            oneTimeLayout.setVisibility(View.GONE);
            periodicLayout.setVisibility(View.VISIBLE);
        }
        // Any dismissal that reported nothing counts as a cancel. The static field is cleared only
        // if it still holds this dialog, because a later call may already have stored a newer one
        // there.
        final EditText timeEditText = editText;
        // Any dismissal that has not already reported a result, including a back press or
        // touching outside, is reported as cancel (operation 2).
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null && !resultSent[0]) {
                    callback.onResult(2, 0, null);
                }
                BaseActivity.hideKeyboard(activity, timeEditText);
                if (ReminderDialog.dialog == dialog)
                    ReminderDialog.dialog = null;
            }
        });
        // A transparent window background lets the nine-patch panels form the visible edge of the
        // dialog.
        Window window = dialog.getWindow();
        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        window.setBackgroundDrawable(d);
        dialog.show();
    }

    /**
     * Parses the whole field text as an int. A null field, empty text, non-digits or a value
     * beyond int range all return the default; for example, "12" gives 12 and "" gives the
     * default.
     */
    public static int readIntOrDefault(EditText editText, int defaultValue) {
        if (editText == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(editText.getText().toString());
        } catch (Exception e) {}
        return defaultValue;
    }

    /**
     * Inverse of the half-hour slot numbering: the hour is index / 2, and an odd index adds 30
     * minutes. For example, 29 gives (14, 30), while a negative index or one of 48 or more gives
     * (-1, -1).
     */
    public static Point indexToTime(int index) {
        Point point = new Point(-1, -1);
        if (index < 0) {
            return point;
        }
        int h = index / 2;
        if (h >= 24) {
            return point;
        }
        int m = 0;
        if (index % 2 != 0) {
            m = 30;
        }
        point.x = h;
        point.y = m;
        return point;
    }

    /**
     * Splits the text at the colon into hour and minute. The point is set only if the hour is 0 to
     * 23 and the minute 0 to 59, so a valid result has both parts set and an invalid one has both
     * at -1. For example, "9:05" gives (9, 5) and "24:00" gives (-1, -1).
     */
    public static Point parseTime(String timeExpression) {
        Point point = new Point(-1, -1);
        if (timeExpression == null || timeExpression.length() == 0) {
            return point;
        }
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(timeExpression);
        String h = tokenizer.nextToken(":");
        String m = tokenizer.nextToken(":");
        int hours = StringUtils.parseIntOrDefault(h.trim(), -1);
        int minutes = StringUtils.parseIntOrDefault(m.trim(), -1);
        if (hours >= 0 && hours < 24) {
            if (minutes >= 0 && minutes < 60) {
                point.x = hours;
                point.y = minutes;
            }
        }
        return point;
    }

    /**
     * Returns epoch seconds: the selected date's local midnight plus the typed time. A date picked
     * in the calendar since the dialog opened wins; otherwise the picker's own selection is used.
     * For example, "14:30" adds 52,200 seconds. Returns 0 when either argument is null.
     */
    public static int computeRemindTimestamp(CalendarPicker calendarPicker,
                                             EditText timeEdit) {
        long baseMillis = 0;
        if (calendarPicker == null || timeEdit == null) {
            return 0;
        }
        if (selectedDateMillis != 0) {
            baseMillis = selectedDateMillis;
        } else {
            baseMillis = calendarPicker.getSelectedMillis();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(baseMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int remindSeconds = (int)(calendar.getTimeInMillis() / 1000);
        remindSeconds += parseTimeToSeconds(timeEdit.getText().toString());
        return remindSeconds;
    }

    /**
     * Rounds down to a half-hour slot, but only minutes above 30 count as the second half. For
     * example, 14:00 and 14:30 give 28 while 14:31 gives 29. Out-of-range input gives -1.
     */
    public static int timeToSlotIndex(int hour, int minute) {
        if (hour < 0 || hour >= 24) {
            return -1;
        }
        if (minute < 0 || minute >= 60) {
            return -1;
        }
        int index = hour * 2;
        if (minute > 30) {
            ++index;
        }
        return index;
    }

    /**
     * Rounds up to the next half slot as soon as the minute is non-zero. For example, 14:00 gives
     * 28 and 14:10 gives 29; out-of-range input gives -1.
     */
    public static int timeToSlotIndexCeil(int hour, int minute) {
        if (hour < 0 || hour >= 24) {
            return -1;
        }
        if (minute < 0 || minute >= 60) {
            return -1;
        }
        int index = hour * 2;
        if (minute > 0) {
            ++index;
        }
        return index;
    }

    /**
     * The stored preference defaults to 8. A stored value outside 0 to 23 falls back to 9.
     */
    public static int getDefaultStartHour() {
        // Supplies the hour used by whole-day quick offsets and as the default and fallback
        // periodic start time.
        int hour = PreferencesUtils.getInt("App_Settings_Prefs_File",
                "reminder_start_hour", 8, true);
        hour = hour >= 0 && hour < 24 ? hour : 9;
        return hour;
    }

    public static int getDefaultStartMinute() {
        // The stored preference defaults to 0, and any value outside 0 to 59 also becomes 0.
        int minute = PreferencesUtils.getInt("App_Settings_Prefs_File",
                "reminder_start_minute", 0, true);
        minute = minute >= 0 && minute <= 59 ? minute : 0;
        return minute;
    }

    /**
     * Converts HH:mm text into seconds after midnight. A part that fails to parse counts as 0, and
     * no range check is made here. For example, "14:30" gives (14·60 + 30)·60 = 52,200, and null
     * or empty text gives 0.
     */
    public static int parseTimeToSeconds(String timeExpression) {
        if (timeExpression == null || timeExpression.length() <= 0) {
            return 0;
        }
        int seconds = 0;
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(timeExpression);
        String h = tokenizer.nextToken(":");
        String m = tokenizer.nextToken(":");
        int hours = StringUtils.parseIntOrDefault(h.trim(), 0);
        int minutes = StringUtils.parseIntOrDefault(m.trim(), 0);
        int timeSeconds = (hours * 60 + minutes) * 60;
        seconds += timeSeconds;
        return seconds;
    }

    /**
     * timestamp is epoch seconds. It is widened to long before multiplying by 1000 because, for
     * example, 1,700,000,000 × 1000 does not fit in an int. A value of 0 or less means five
     * minutes from now, so at 13:58 the field shows "14:03" and the picker shows today.
     */
    public static void setInitialTime(CalendarPicker calendarPicker, EditText timeEdit,
                                      int timestamp) {
        if (calendarPicker == null || timeEdit == null) {
            return;
        }
        // Clearing the picked date makes computeRemindTimestamp read the picker until the user
        // chooses another day.
        selectedDateMillis = 0;
        Calendar calendar = Calendar.getInstance();
        long millis = (long)timestamp * 1000;
        if (millis <= 0) {
            millis = System.currentTimeMillis() +
                    (long)5 * 60 * 1000;
        }
        calendar.setTimeInMillis(millis);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        String timeExpr = String.format("%02d:%02d", hours, minutes);
        calendarPicker.setSelectedMillis(calendar.getTimeInMillis());
        timeEdit.setText(timeExpr);
    }
}
