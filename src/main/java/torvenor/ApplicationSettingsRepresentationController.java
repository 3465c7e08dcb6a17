/*
 * Owned by a BaseActivity: bind runs once with the screen's views to style them, fill the three
 * spinners and attach click handlers, then onResume loads the stored settings into those views and
 * onPause writes the views back. The silent hours are the one setting kept in fields between those
 * calls: the time pickers change silentStart and silentEnd and redraw them, and only onPause
 * stores them. Clicks on the notifications, tech and About rows go to the three listeners given to
 * the constructor, while the blacklist and font links start screens directly. bind must run before
 * onResume or onPause, since both read the views it keeps.
 */
package torvenor;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Locale;

import app.animation.LoginState;
import app.animation.PreferencesUtils;
import common.ScreenKeys;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.BlacklistActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;
import ru.talvovan.app_288000005791.FontAdjustmentActivity;
import ru.talvovan.app_288000005791.R;
import styling.ViewStyler;

/**
 * The settings screen. Each setting is shown as kept and kept again when the screen leaves the
 * front: the main screen's start tab (ScreenKeys), the home page and its kind (LoginState),
 * silent mode with its hours, the reminders' default time and the "show report dialog" choice
 * (App_Settings_Prefs_File). The links open the notifications, tech info, About and the
 * blacklist.
 */
public class ApplicationSettingsRepresentationController {
    /**
     * Every key below is read and written in this one preferences file through PreferencesUtils.
     */
    public static final String PREFS = "App_Settings_Prefs_File";
    public static final String SILENT_MODE = "silent_mode";
    public static final String SILENT_MODE_START = "silent_mode_start";
    public static final String SILENT_MODE_END = "silent_mode_end";
    public static final String SHOW_REPORT_DIALOG = "show_report_dialog";
    /**
     * Holds the reminder spinner's position, which is the hour itself because the spinner lists
     * the hours 0 to 23 in order.
     */
    public static final String REMINDER_START_HOUR = "reminder_start_hour";
    /**
     * onPause always writes 0 here, as the spinner offers whole hours only.
     */
    public static final String REMINDER_START_MINUTE = "reminder_start_minute";
    /** Silent mode's default hours, in minutes of the day: 22:00 to 08:00. */
    public static final int DEFAULT_SILENT_START = 22 * 60;
    public static final int DEFAULT_SILENT_END = 8 * 60;

    private final BaseActivity activity;
    private final AboutListener aboutListener;
    private final TechInfoListener techInfoListener;
    private final NotificationsListener notificationsListener;

    private Spinner startPageSpinner;
    private CheckBox homePageCheckBox;
    private Spinner homePageSpinner;
    private LinearLayout homePageSpinnerLayout;
    private CheckBox silentModeCheckBox;
    private TextView silentModeStart;
    private TextView silentModeEnd;
    private Spinner startTimeSpinner;
    private CheckBox showReportDialogCheckBox;
    /**
     * Minutes of the day, 0 to 1439 once set from the picker, e.g. 1320 for 22:00; the working
     * copy between onResume and onPause.
     */
    private int silentStart = DEFAULT_SILENT_START;
    private int silentEnd = DEFAULT_SILENT_END;

    public interface AboutListener {
        void onAboutClick();
    }

    public interface TechInfoListener {
        void onTechInfoClick();
    }

    public interface NotificationsListener {
        void onNotificationsClick();
    }

    /**
     * Each listener must be non-null by the time its row can be clicked, as bind's handlers call
     * it directly.
     */
    public ApplicationSettingsRepresentationController(BaseActivity activity, AboutListener aboutListener, TechInfoListener techInfoListener,
                                                        NotificationsListener notificationsListener) {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techInfoListener = techInfoListener;
        this.notificationsListener = notificationsListener;
    }

    /**
     * Only the views that onResume, onPause and the time picker read are kept in fields; the
     * others are styled or given handlers here and not kept.
     */
    public void bind(LinearLayout totalLayout, TextView myInformationCaption, TextView appElementSettingsLinkCaption, Spinner startPageSpinner,
                     TextView startPageCaption, LinearLayout homePageTotalLayout, CheckBox homePageCheckBox, TextView homePageCaption,
                     CheckBox silentModeCheckBox, TextView silentModeCaption, TextView silentModeTextAbout, TextView silentModeTextBefore,
                     TextView silentModeStart, TextView silentModeTextBetween, TextView silentModeEnd, TextView startTimeText,
                     Spinner startTimeSpinner, ImageView startTimeSpinnerImg, LinearLayout accountLayout, LinearLayout techLayout, ImageView accountImg,
                     ImageView techImg, ImageView aboutImg, TextView accountText, TextView techText, TextView aboutText, ImageView startPageSpinnerImg,
                     LinearLayout startPageSpinnerLayout, CheckBox showReportDialogCheckBox, TextView showReportDialogText, ScrollView scrollView,
                     Spinner homePageSpinner, ImageView homePageSpinnerImg, LinearLayout homePageSpinnerLayout, LinearLayout blackListLayout,
                     ImageView blackListImg, TextView blackListText) {
        this.startPageSpinner = startPageSpinner;
        this.homePageCheckBox = homePageCheckBox;
        this.homePageSpinner = homePageSpinner;
        this.homePageSpinnerLayout = homePageSpinnerLayout;
        this.silentModeCheckBox = silentModeCheckBox;
        this.silentModeStart = silentModeStart;
        this.silentModeEnd = silentModeEnd;
        this.startTimeSpinner = startTimeSpinner;
        this.showReportDialogCheckBox = showReportDialogCheckBox;

        for (TextView text : new TextView[]{myInformationCaption, appElementSettingsLinkCaption, startPageCaption, homePageCaption, silentModeCaption,
                silentModeTextAbout, silentModeTextBefore, silentModeTextBetween, startTimeText, accountText, techText, aboutText,
                showReportDialogText, blackListText}) {
            ViewStyler.applyTextStyle(text, activity);
        }

        // A position here is mapped to TAB_CODES by the same index in onResume and onPause, so
        // TAB_TITLES and TAB_CODES must list the tabs in the same order.
        ArrayList<String> tabs = new ArrayList<String>();
        for (int title : ContactsMainMenuActivity.TAB_TITLES) {
            tabs.add(activity.getString(title));
        }
        startPageSpinner.setAdapter(listAdapter(tabs));
        // Position 0 is the links page and 1 the web page; onResume and onPause rely on this
        // order.
        ArrayList<String> homePages = new ArrayList<String>();
        homePages.add(activity.getString(R.string.settings_home_page_links));
        homePages.add(activity.getString(R.string.settings_home_page_web));
        homePageSpinner.setAdapter(listAdapter(homePages));
        ArrayList<String> hours = new ArrayList<String>();
        // 24 entries, "00:00" to "23:00", so the position equals the hour; e.g. position 8 shows
        // "08:00", onResume's default.
        for (int hour = 0; hour < 24; hour++) {
            hours.add(formatTime(hour * 60));
        }
        startTimeSpinner.setAdapter(listAdapter(hours));

        // This listener runs only when the checked state changes, so onResume also sets the
        // visibility itself after setChecked.
        homePageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                homePageSpinnerLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });
        // Each silent-mode time opens the picker on that end's current value.
        silentModeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(true);
            }
        });
        silentModeEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(false);
            }
        });
        // One handler object is shared by every view that leads to the same place.
        View.OnClickListener notifications = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notificationsListener.onNotificationsClick();
            }
        };
        accountLayout.setOnClickListener(notifications);
        View.OnClickListener tech = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                techInfoListener.onTechInfoClick();
            }
        };
        techLayout.setOnClickListener(tech);
        View.OnClickListener about = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aboutListener.onAboutClick();
            }
        };
        aboutImg.setOnClickListener(about);
        aboutText.setOnClickListener(about);
        blackListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.startScreen(activity, new Intent(activity, BlacklistActivity.class), "asrc:blacklist");
            }
        });
        // The text sizes of the contacts (0), messages (1) and marks (2).
        int[] fontLinks = {R.id.appSettingsFontContactsText, R.id.appSettingsFontMessagesText, R.id.appSettingsFontMarksText};
        for (int i = 0; i < fontLinks.length; i++) {
            // A final copy of the index is needed for the anonymous listener; its value, 0 to 2,
            // is sent as "font_adjustment_type".
            final int fontType = i;
            // These views are looked up in the activity's layout, not passed to bind, so they must
            // exist there.
            TextView fontLink = activity.findViewById(fontLinks[i]);
            ViewStyler.applyTextStyle(fontLink, activity);
            fontLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.startScreen(activity, new Intent(activity, FontAdjustmentActivity.class).putExtra("font_adjustment_type", fontType), "asrc:fonts");
                }
            });
        }
    }

    private ArrayAdapter<String> listAdapter(ArrayList<String> items) {
        // Each spinner uses the platform's simple layouts for its closed view and its drop-down.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * "07:30" for 450 minutes of the day.
     */
    public static String formatTime(int minutes) {
        // Locale.ROOT keeps ASCII digits on any device; e.g. 1320 gives 1320 / 60 = 22 and 1320 %
        // 60 = 0, so "22:00".
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private void pickTime(final boolean start) {
        int minutes = start ? silentStart : silentEnd;
        // Opens in 24-hour mode at the current value, e.g. silentEnd 480 opens at 8:00; cancelling
        // leaves the field as it was.
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                if (start) {
                    // E.g. 23:15 gives 23 * 60 + 15 = 1395; only the field and its text change,
                    // and nothing is stored until onPause.
                    silentStart = hour * 60 + minute;
                } else {
                    silentEnd = hour * 60 + minute;
                }
                showSilentHours();
            }
        }, minutes / 60, minutes % 60, true).show();
    }

    private void showSilentHours() {
        silentModeStart.setText(formatTime(silentStart));
        silentModeEnd.setText(formatTime(silentEnd));
    }

    /**
     * Shows the settings as kept.
     */
    public void onResume() {
        int tab = 0;
        // The last code equal to the stored default wins; when none matches, tab 0 stays selected.
        for (int i = 0; i < ContactsMainMenuActivity.TAB_CODES.length; i++) {
            if (ContactsMainMenuActivity.TAB_CODES[i].equals(ScreenKeys.getDefault())) {
                tab = i;
            }
        }
        startPageSpinner.setSelection(tab);
        // Either mode turns the home page on; the spinner shows 1 only for the app URL mode and 0
        // otherwise, even with the checkbox off, so it always holds a valid choice.
        boolean homePage = LoginState.isLinksMode() || LoginState.isAppUrlMode();
        homePageCheckBox.setChecked(homePage);
        homePageSpinner.setSelection(LoginState.isAppUrlMode() ? 1 : 0);
        homePageSpinnerLayout.setVisibility(homePage ? View.VISIBLE : View.GONE);
        silentModeCheckBox.setChecked(PreferencesUtils.getBoolean(PREFS, SILENT_MODE, false, true));
        // Loaded into the fields before showSilentHours so the texts show the stored hours and the
        // pickers open on them.
        silentStart = PreferencesUtils.getInt(PREFS, SILENT_MODE_START, DEFAULT_SILENT_START, true);
        silentEnd = PreferencesUtils.getInt(PREFS, SILENT_MODE_END, DEFAULT_SILENT_END, true);
        showSilentHours();
        // The stored hour is used directly as the spinner position, 8 ("08:00") by default.
        startTimeSpinner.setSelection(PreferencesUtils.getInt(PREFS, REMINDER_START_HOUR, 8, true));
        showReportDialogCheckBox.setChecked(PreferencesUtils.getBoolean(PREFS, SHOW_REPORT_DIALOG, true, true));
    }

    /**
     * Keeps the settings as shown.
     */
    public void onPause() {
        // getSelectedItemPosition gives -1 when nothing is selected; Math.max turns that into tab
        // 0 so the array index stays in range.
        ScreenKeys.setDefault(ContactsMainMenuActivity.TAB_CODES[Math.max(startPageSpinner.getSelectedItemPosition(), 0)]);
        // The web-page choice is passed even while the checkbox is off, so it is kept for when the
        // home page is turned on again.
        LoginState.setHomePage(homePageCheckBox.isChecked(), homePageSpinner.getSelectedItemPosition() == 1);
        PreferencesUtils.setBoolean(PREFS, SILENT_MODE, silentModeCheckBox.isChecked(), true);
        PreferencesUtils.putInt(PREFS, SILENT_MODE_START, silentStart, true);
        PreferencesUtils.putInt(PREFS, SILENT_MODE_END, silentEnd, true);
        // Clamped as the tab above, so no selection stores hour 0.
        PreferencesUtils.putInt(PREFS, REMINDER_START_HOUR, Math.max(startTimeSpinner.getSelectedItemPosition(), 0), true);
        PreferencesUtils.putInt(PREFS, REMINDER_START_MINUTE, 0, true);
        PreferencesUtils.setBoolean(PREFS, SHOW_REPORT_DIALOG, showReportDialogCheckBox.isChecked(), true);
    }

    public boolean handleMessage(Message msg) {
        // Returns false for every message, so the caller treats none as handled here.
        return false;
    }

    /**
     * The settings screen starts no screen for a result; what another screen changed meanwhile
     * is shown on resume.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
