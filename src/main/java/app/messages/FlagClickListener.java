/*
 * Builds, on each tap, a popup with one item per name in FormatUtils.MARK_COLOR_NAMES, anchored at
 * the given view or at the tapped view when none is given. A pick stores the colour's index for
 * the marked message, by its ser and num, through MessageActions.setMarkFlag.
 */
package app.messages;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import app.alarms.AlarmHandler;
import app.alarms.MessageActions;
import app.torvenor.FormatUtils;

/**
 * "Установить флажок" of a favourite message's menu, and the flag of a message's row: picks the
 * mark's colour from a menu at the view.
 */
class FlagClickListener implements View.OnClickListener {
    final MessageMenuClickListener parent;
    final AlarmHandler.MessageMark mark;
    final View anchor;

    FlagClickListener(final MessageMenuClickListener _parent, final AlarmHandler.MessageMark _mark, final View _anchor) {
        parent = _parent;
        mark = _mark;
        anchor = _anchor;
    }

    public void onClick(final View v) {
        // No menu without a mark, its message, or the parent's activity to host the popup.
        if (mark == null || mark.element == null || parent.activity == null) {
            return;
        }
        PopupMenu menu = new PopupMenu(parent.activity, anchor != null ? anchor : v);
        for (int i = 0; i < FormatUtils.MARK_COLOR_NAMES.length; i++) {
            // Each item's id and order are its colour's index; for example, the third name gets id
            // 2, and that id is the flag stored.
            menu.getMenu().add(Menu.NONE, i, i, FormatUtils.MARK_COLOR_NAMES[i]);
        }
        menu.setOnMenuItemClickListener(item -> {
            MessageActions.setMarkFlag(mark.element.ser, mark.element.num, item.getItemId());
            return true;
        });
        menu.show();
    }
}
