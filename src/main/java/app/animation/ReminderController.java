/*
 * Edits and stores one object's reminder time and text through optional views. A screen calls
 * bindViews first, then load with an object id, or showReminder for data read elsewhere. The
 * pickers and setDefault change the shared Calendar chosen and set timeChosen, and show() repaints
 * every bound view from chosen, timeChosen and kept. save writes the time and the escaped text to
 * the attachment settings store in one edit, and delete blanks both entries. kept records whether
 * a stored reminder exists for the current object.
 */
package app.animation;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.core.Attachments;
import app.settings.AttachmentSettings;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import styling.ViewStyler;
import util.StringUtils;

/**
 * One object's reminder: its time, picked by time and date or set to the default time of the
 * settings tomorrow, and its text. It is kept in the objects' reminders store (3:36) under the
 * object's id, its text under "xmsg" and the id.
 */
public class ReminderController {
    /**
     * This subtype goes into the store key built with Attachments.makeKey(3, ...), and
     * getReminderId returns it as well.
     */
    public static final int REMINDERS_SUBTYPE = 36;
    private final BaseActivity activity;
    /**
     * One store serves every object id; entries are told apart by the id key and by the "xmsg"
     * plus id key.
     */
    private final AttachmentSettings.AttachmentSettingsStore store = AttachmentSettings.getStore(Attachments.makeKey(3, REMINDERS_SUBTYPE));
    /**
     * Holds the edited moment in the device's time zone; the pickers change fields in place, so
     * picking a date keeps the chosen time of day and vice versa.
     */
    private final Calendar chosen = Calendar.getInstance();
    /**
     * timeChosen means chosen holds a real value; save refuses while it is false.
     */
    private boolean timeChosen = false;
    private boolean kept = false;
    private int objectId;
    private TextView captionView;
    private TextView timeView;
    private TextView dateView;
    private TextView defaultView;
    private EditText textEdit;

    public ReminderController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The views of the reminder; any may be null where a screen only shows the reminder.
     */
    public void bindViews(TextView captionView, TextView timeView, ImageButton setTimeButton, TextView dateView, ImageButton setDateButton,
                          TextView defaultView, ImageButton setDefaultButton, EditText textEdit) {
        this.captionView = captionView;
        this.timeView = timeView;
        this.dateView = dateView;
        this.defaultView = defaultView;
        this.textEdit = textEdit;
        // EditText extends TextView, so the text field gets the same text style as the labels.
        for (TextView text : new TextView[]{captionView, timeView, dateView, defaultView, textEdit}) {
            if (text != null) {
                ViewStyler.applyTextStyle(text, activity);
            }
        }
        if (setTimeButton != null) {
            setTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker picker, int hour, int minute) {
                            // Seconds are zeroed so the reminder lands on the minute; leftover
                            // milliseconds vanish in save's division by 1000.
                            chosen.set(Calendar.HOUR_OF_DAY, hour);
                            chosen.set(Calendar.MINUTE, minute);
                            chosen.set(Calendar.SECOND, 0);
                            timeChosen = true;
                            show();
                        }
                    }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true).show();
                }
            });
        }
        if (setDateButton != null) {
            setDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker picker, int year, int month, int day) {
                            // Calendar months are 0-based like the picker's month argument, so no
                            // conversion is needed; the hour and minute stay as they were.
                            chosen.set(year, month, day);
                            timeChosen = true;
                            show();
                        }
                    }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
        }
        if (setDefaultButton != null) {
            setDefaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDefault();
                }
            });
        }
    }

    public void setupControls(TextView captionView, TextView timeView, ImageButton setTimeButton, TextView dateView, ImageButton setDateButton,
                              TextView defaultView, ImageButton setDefaultButton, EditText textEdit) {
        bindViews(captionView, timeView, setTimeButton, dateView, setDateButton, defaultView, setDefaultButton, textEdit);
    }

    /**
     * The default reminder time of the settings, tomorrow.
     */
    public void setDefault() {
        // Starts from now. For example, at 23:30 on the 5th with a default of 09:00, the result is
        // 09:00 on the 6th; adding a day rolls over month and year ends.
        chosen.setTimeInMillis(System.currentTimeMillis());
        chosen.add(Calendar.DAY_OF_MONTH, 1);
        chosen.set(Calendar.HOUR_OF_DAY, ReminderDialog.getDefaultStartHour());
        chosen.set(Calendar.MINUTE, ReminderDialog.getDefaultStartMinute());
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        timeChosen = true;
        show();
    }

    public void load(int objectId, int categoryId) {
        this.objectId = objectId;
        // A missing, empty or unparsable entry gives 0, which means no reminder.
        long stored = StringUtils.parseLongOrDefault(store.getString(String.valueOf(objectId), ""), 0);
        kept = stored > 0;
        // With nothing stored, chosen keeps its previous value, but show() prints the not-set
        // texts.
        timeChosen = kept;
        if (kept) {
            // The store holds Logger's stored form of the time; it is converted back to Unix
            // seconds before the multiplication to milliseconds.
            chosen.setTimeInMillis(Logger.fromStoredTime((int) stored) * 1000);
        }
        if (textEdit != null) {
            // The text is kept escaped under "xmsg" plus the id, e.g. "xmsg42".
            textEdit.setText(StringUtils.unescape(store.getString("xmsg" + objectId, "")));
        }
        show();
    }

    public void setTarget(int objectId, int categoryId) {
        load(objectId, categoryId);
    }

    /**
     * Shows a reminder read elsewhere: its time in Unix seconds (0 or less: none) and its text.
     */
    public void showReminder(long unixSeconds, String text) {
        // A time of 0 or less clears kept and timeChosen but leaves chosen untouched.
        kept = unixSeconds > 0;
        timeChosen = kept;
        if (kept) {
            chosen.setTimeInMillis(unixSeconds * 1000);
        }
        if (textEdit != null) {
            textEdit.setText(text);
        }
        show();
    }

    /**
     * Any view may be null. The dates are formatted with Locale.ROOT so the digits stay plain, and
     * they use the device's time zone through chosen.
     */
    private void show() {
        if (captionView != null) {
            captionView.setText(kept ? "Напоминание установлено" : "Напоминание не установлено");
        }
        if (timeView != null) {
            timeView.setText(timeChosen ? new SimpleDateFormat("HH:mm", Locale.ROOT).format(chosen.getTime()) : "Время не задано");
        }
        if (dateView != null) {
            dateView.setText(timeChosen ? new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(chosen.getTime()) : "Дата не задана");
        }
        if (defaultView != null) {
            // Reads the default hour and minute each time, so the line follows settings changed
            // since the last call.
            defaultView.setText(String.format(Locale.ROOT, "По умолчанию: завтра в %02d:%02d", ReminderDialog.getDefaultStartHour(), ReminderDialog.getDefaultStartMinute()));
        }
    }

    public boolean hasReminder() {
        return kept;
    }

    /**
     * The subtype of the store the reminders are kept in: message 66 with it says they changed.
     */
    public int getReminderId() {
        return REMINDERS_SUBTYPE;
    }

    /**
     * Keeps the reminder; a time not chosen or not in the future is refused with a toast.
     */
    public boolean save() {
        if (!timeChosen) {
            Toast.makeText(activity, "Не задано время напоминания", Toast.LENGTH_LONG).show();
            return false;
        }
        // Comparing whole seconds means a time inside the current second already counts as past.
        int unixSeconds = (int) (chosen.getTimeInMillis() / 1000);
        if (unixSeconds <= System.currentTimeMillis() / 1000) {
            Toast.makeText(activity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG).show();
            return false;
        }
        // The time entry and the text entry are written inside one beginEdit/commitEdit pair.
        store.beginEdit();
        store.putString(String.valueOf(objectId), String.valueOf(Logger.toStoredTime(unixSeconds)));
        // Without a bound text field, the stored text is read back and written again rather than
        // cleared.
        store.putString("xmsg" + objectId, StringUtils.escape(textEdit != null ? textEdit.getText().toString()
                : StringUtils.unescape(store.getString("xmsg" + objectId, ""))));
        store.commitEdit();
        // kept is set only after the commit succeeds in reaching this line; timeChosen stays true.
        kept = true;
        return true;
    }

    public boolean saveReminder() {
        return save();
    }

    public void delete() {
        store.beginEdit();
        // Entries are blanked, not removed; load parses an empty entry to 0 and treats it as no
        // reminder.
        store.putString(String.valueOf(objectId), "");
        store.putString("xmsg" + objectId, "");
        store.commitEdit();
        // Only kept changes, so chosen and timeChosen keep the last time and save can store it
        // again.
        kept = false;
    }

    public void deleteReminder() {
        delete();
    }
}
