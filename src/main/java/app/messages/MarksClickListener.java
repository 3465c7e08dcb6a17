/*
 * Wires the menu entry that opens the marks for the conversation's user. It takes the parent menu
 * listener and the mark chosen there, and the click builds the user from the parent fragment's
 * userId and hands it to the activity.
 */
package app.messages;

import android.view.View;

import app.alarms.AlarmHandler;
import contacts.ContactItem;
import elements.ElementFactory;

/**
 * "К пометке" of a favourite message's menu: opens the conversation's user on the marks.
 */
class MarksClickListener implements View.OnClickListener {
    final MessageMenuClickListener parent;
    final AlarmHandler.MessageMark mark;

    MarksClickListener(final MessageMenuClickListener _parent, final AlarmHandler.MessageMark _mark) {
        parent = _parent;
        mark = _mark;
    }

    public void onClick(final View v) {
        // Without an activity or a chosen mark, the click does nothing.
        if (parent.activity != null && mark != null) {
            ContactItem user = ElementFactory.createContactItem(parent.fragment.userId, ContactItem.CATEGORY_USER);
            parent.activity.openMark(user, parent.activity.getPageType());
        }
    }
}
