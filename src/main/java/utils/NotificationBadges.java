package utils;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.ReminderFormat;
import app.adapters.TextBadgeHolder;
import app.alarms.AlarmHandler;
import app.animation.ResourceUtils;
import app.animation.ViewAnimators;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;
import util.StringUtils;

/**
 * The strip of a screen that tells how many of the account's reminders are due: shown with a
 * blinking count while any is, a tap opens them (openAlarms).
 */
public class NotificationBadges {

    /**
     * Shows the strip for the element's due reminders (all the account's for a null element),
     * hides it when none is due; returns the count's badge, made on the first call.
     */
    public static TextBadgeHolder updateAlarmBadge(Fragment fragment, ContactItem element, LinearLayout layout, ImageView image, TextView caption,
                                                   TextBadgeHolder badge, RelativeLayout countLayout, TextView countText, View.OnClickListener onClick) {
        if (layout == null || countText == null) return badge;
        if (badge == null) badge = new TextBadgeHolder();
        badge.badgeView = countLayout;
        badge.textView = countText;
        badge.tag = "CLA.ALARMS_COUNT_TAG";
        badge.owner = fragment.getActivity();
        int due = element != null ? AlarmHandler.countDueReminders(element.getCategoryId(), element.getId()) : countDue();
        countText.setText(StringUtils.formatCount(due));
        image.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_alarm"));
        caption.setText(due == 1 ? "Сработало напоминание" : "Сработали напоминания");
        ViewAnimators.updateTarget(ViewAnimators.BLINK_VERY_SLOW, badge, due > 0, "alarmsCountBlink", fragment);
        layout.setVisibility(due > 0 ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(onClick);
        image.setOnClickListener(onClick);
        caption.setOnClickListener(onClick);
        return badge;
    }

    /**
     * Opens the marks tab with the due reminders.
     */
    public static void openAlarms(Fragment fragment) {
        if (fragment.getActivity() == null) return;
        Intent intent = new Intent(fragment.getActivity(), ContactsMainMenuActivity.class)
                .putExtra(ContactsMainMenuActivity.START_TAB_EXTRA, "all_marks_fragment_code")
                .putExtra("NEED_TO_SHOW_ACTIVE_REMINDERS", "true")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        BaseActivity.startFromFragment(fragment, intent, "cla:alarms");
    }

    /** The account's marks whose reminder is due. */
    private static int countDue() {
        int due = 0;
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.SELECT_ALL, null);
        try {
            while (cursor.moveToNext()) {
                due += ReminderFormat.mark(cursor).isDue() ? 1 : 0;
            }
        } finally {
            cursor.close();
        }
        return due;
    }
}
