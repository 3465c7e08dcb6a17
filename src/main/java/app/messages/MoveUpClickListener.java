/*
 * Handles a tap on a favourite message's menu item by asking the parent's fragment to move that
 * favourite by -1, the opposite of the move-down step.
 */
package app.messages;

import android.view.View;

import app.core.Common;

/**
 * "Подвинуть выше" of a favourite message's menu.
 */
class MoveUpClickListener implements View.OnClickListener {
    final MessageMenuClickListener parent;
    final Common.MessageTag key;

    MoveUpClickListener(final MessageMenuClickListener _parent, final Common.MessageTag _key) {
        parent = _parent;
        key = _key;
    }

    public void onClick(final View v) {
        parent.fragment.moveFavorite(key.type, key.id, -1);
    }
}
