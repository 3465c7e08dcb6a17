/*
 * Menu action that asks before removing a message from favorites. onClick shows a ConfirmDialog on
 * the fragment's host activity, with a FavoriteRemoveCallback bound to this listener that later
 * reads parent, mark and key.
 */
package app.messages;

import android.view.View;

import app.alarms.AlarmHandler;
import app.core.Common;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.DialogActivity;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;

class FavoriteRemoveClickListener implements View.OnClickListener {
    final MessageMenuClickListener parent;
    /**
     * May be null when no mark was found; the callback checks for that.
     */
    final AlarmHandler.MessageMark mark;
    final Common.MessageTag key;

    FavoriteRemoveClickListener(final MessageMenuClickListener _parent, final AlarmHandler.MessageMark _mark, final Common.MessageTag _key) {
        parent = _parent;
        mark = _mark;
        key = _key;
    }

    public void onClick(final View v) {
        final BaseActivity currentActivity = parent.fragment.getHostActivity();
        final ConfirmDialog dialog = new ConfirmDialog("Переписка", "Убрать из избранного?", 2, -1);
        final FavoriteRemoveCallback caller = new FavoriteRemoveCallback(this);
        DialogActivity.showDialog(currentActivity, dialog, caller, false);
    }
}
