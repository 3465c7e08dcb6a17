/*
 * Builds and shows the popup menu for a message row when its menu view is clicked. The view's tag
 * must be a Common.MessageTag. Its type and id are used to look up a mark under "msgs_with_user"
 * and to find the row's position in the fragment's message list. Mark, flag and reminder items
 * appear only for an active favorite mark whose element has a positive type or id, and move items
 * appear only where the row can move. The remove-from-favorites item is always added. Each item's
 * listener holds this object, so it reaches fragment through it.
 */
package app.messages;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.alarms.AlarmHandler;
import app.animation.PopupMenu;
import app.core.Common;
import app.torvenor.FormatUtils;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;

class MessageMenuClickListener implements View.OnClickListener {
    final MessagesFragment fragment;
    final BaseActivity activity;

    MessageMenuClickListener(final MessagesFragment _fragment, final BaseActivity _activity) {
        fragment = _fragment;
        activity = _activity;
    }

    public void onClick(final View v) {
        if (v != null) {
            final Object tag = v.getTag();
            if ((tag != null) && (tag instanceof Common.MessageTag)) {
                final Common.MessageTag key = ((Common.MessageTag) tag);
                boolean hasMark = false;
                // The mark key pairs the message's type and id with the same "msgs_with_user" name
                // that the remove actions use.
                final AlarmHandler.MessageMark mark = AlarmHandler.findMark(new AlarmHandler.MarkKey(new Logger.ElementId(key.type, key.id), "msgs_with_user"));
                if (mark != null) {
                    if (mark.active && mark.favorite) {
                        if ((mark.element != null) && ((mark.element.type > 0) || (mark.element.id > 0))) {
                            hasMark = true;
                        }
                    }
                }

                // A negative index disables both move items, because moveUpActive needs index > 0
                // and moveDownActive needs index >= 0.
                final int index = fragment.indexOf(key.type, key.id);
                final int size = fragment.messages.size();
                final boolean moveUpActive = (index > 0);
                // Example: with 5 messages, index 0 offers only down, index 4 only up, and index 2
                // both.
                final boolean moveDownActive = ((index >= 0) && (index < (size - 1)));

                final ArrayList<PopupMenu.Item> items = new ArrayList<>();
                if (hasMark) {
                    // These three items are only built when hasMark is true, so mark and
                    // mark.element are non-null here.
                    final PopupMenu.Item itemMarks = new PopupMenu.Item("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "К пометке", new MarksClickListener(this, mark));
                    final PopupMenu.Item itemFlag = new PopupMenu.Item(String.format("@drawable;vmg_empty;%s", FormatUtils.getColorName(AlarmHandler.getFlagColor(mark.element), false)), "Установить флажок", new FlagClickListener(this, mark, v));
                    final PopupMenu.Item itemReminder = new PopupMenu.Item(String.format("@drawable;vmg_empty;%s", (AlarmHandler.hasReminder(mark.element) ? "vmg_clock_color" : "vmg_clock_empty")), "Установить напоминание", new ReminderClickListener(this, mark));

                    items.add(itemMarks);
                    items.add(itemFlag);
                    items.add(itemReminder);
                }
                if (moveUpActive) {
                    items.add(new PopupMenu.Item("@drawable;vmg_empty;vmg_more_btn_up", "Подвинуть выше", new MoveUpClickListener(this, key)));
                }
                if (moveDownActive) {
                    items.add(new PopupMenu.Item("@drawable;vmg_empty;vmg_more_btn_down", "Подвинуть ниже", new MoveDownClickListener(this, key)));
                }
                // mark may be null or not a favorite here; FavoriteRemoveCallback then falls back
                // to the key alone.
                items.add(new PopupMenu.Item("@drawable;vmg_empty;vmg_favorites_star_standard", "Удалить из избранного", new FavoriteRemoveClickListener(this, mark, key)));

                final BaseActivity currentActivity = fragment.getHostActivity();
                // The display size, orientation and tablet flag are handed to PopupMenu so it can
                // place the menu relative to v.
                final Point point = currentActivity.getDisplaySize();
                PopupMenu.show(items, currentActivity, v, point.x, point.y, currentActivity.isLandscape(), currentActivity.isTablet(), false);
            }
        }
    }
}
