package app.messages;

import android.view.View;

import app.alarms.AlarmHandler;
import app.alarms.MessageActions;
import app.animation.ReminderDialog;

/**
 * "Установить напоминание" of a favourite message's menu, and the reminder of a message's row:
 * the reminder dialog on the mark's reminder; a set or deleted reminder is kept and sent.
 */
class ReminderClickListener implements View.OnClickListener {
    final MessageMenuClickListener parent;
    final AlarmHandler.MessageMark mark;

    ReminderClickListener(final MessageMenuClickListener _parent, final AlarmHandler.MessageMark _mark) {
        parent = _parent;
        mark = _mark;
    }

    public void onClick(final View v) {
        if (mark == null || mark.element == null || parent.activity == null) {
            return;
        }
        final int markSer = mark.element.ser;
        final int markNum = mark.element.num;
        Integer reminder = AlarmHandler.getMarkValue(mark.element, false);
        ReminderDialog.showDefaultReminderDialog(parent.activity, reminder != null ? reminder : 0, null, false, (operation, seconds, rule) -> {
            if (operation == 0 || operation == 1) {
                MessageActions.setMarkReminder(markSer, markNum, operation == 0 ? seconds : 0);
            }
        });
    }
}
