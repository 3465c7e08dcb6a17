/*
 * Handles the group menu's delete entry by opening a confirmation dialog on the host activity. The
 * question names only the group when it has no users, or the group together with its users
 * otherwise. A GroupDeleteConfirmListener holding this instance receives the answer and uses this
 * object's group and fragment.
 */
package app.messages;

import android.view.View;
import android.view.View.OnClickListener;

import contacts.ContactItem;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.DialogActivity;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;

class GroupDeleteClickListener implements OnClickListener {
    final ContactItem group;
    final ContactListFragment fragment;

    GroupDeleteClickListener(ContactListFragment fragment, ContactItem group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        // Without a group there is nothing to delete, and no dialog opens.
        if (group == null) return;
        String title = "Контакты";

        String text = group.getUserCount() == 0 ? "Удалить группу из контактов?" :
                "Удалить группу вместе с пользователями из контактов?";
        ConfirmDialog cdlg = new ConfirmDialog(title, text,
                2, -1);

        DialogActivity.showDialog((BaseActivity) fragment.getActivity(), cdlg, new GroupDeleteConfirmListener(this), false);

    }

}
