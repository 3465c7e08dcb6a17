/*
 * Builds the list rows for ReminderHistoryItem entries. getCount and getItem read the shared list
 * directly. getView inflates a row only when the list view has none to reuse, then fills in the
 * row's picture, time and description from the item at that position.
 */
package app.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.animation.AttachmentController;
import app.animation.ResourceUtils;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The history of an object's reminder and attention mark, one row each: the picture of what was
 * set (greyed when it was taken away), when and what. The list is kept by reference.
 */
public class ReminderHistoryAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<ReminderHistoryItem> items;

    public ReminderHistoryAdapter(Activity activity, List<ReminderHistoryItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot and not the item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A reused row still holds the previous item's values, so all three views are set again
        // below for every position.
        if (row == null) {
            row = BaseActivity.getInflater(activity).inflate(R.layout.reminder_history_item_layout, parent, false);
        }
        ReminderHistoryItem item = items.get(position);
        int picture;
        if (item.type == ReminderHistoryItem.TYPE_REMINDER) {
            picture = item.cancel ? R.drawable.vmg_alarm_inactive : R.drawable.vmg_alarm;
        } else {
            // A cancelled flag passes 0 instead of its markId, so the row does not show the
            // removed flag's kind.
            picture = AttachmentController.iconForMark(item.cancel ? 0 : item.markId);
        }
        ((ImageView) row.findViewById(R.id.reminderHistoryItemImg)).setImageDrawable(ResourceUtils.getDrawable(activity, picture));
        ((TextView) row.findViewById(R.id.reminderHistoryItemTime)).setText(item.time);
        ((TextView) row.findViewById(R.id.reminderHistoryItemText)).setText(item.desc);
        return row;
    }
}
