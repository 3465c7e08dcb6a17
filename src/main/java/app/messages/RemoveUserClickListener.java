/*
 * Handles the contact menu's remove entry. It needs a resolved contact and contact-editing rights,
 * then asks for confirmation on the host activity. A RemoveUserConfirmListener holding this
 * instance receives the answer and uses the contact, the group and the owning menu listener stored
 * here.
 */
package app.messages;

import android.view.View;
import android.view.View.OnClickListener;

import contacts.ContactItem;

import core.CurrentUser;

import ru.talvovan.app_288000005791.DialogActivity;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;

class RemoveUserClickListener implements OnClickListener {
    final ContactItemMenuClickListener listener;
    final ContactItem cli, group;

    RemoveUserClickListener(ContactItemMenuClickListener owner, ContactItem cli, ContactItem group) {
        this.listener = owner;
        this.cli = cli;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        if (cli == null) return;
        // Without editing rights the click is ignored; no dialog and no message appear.
        if (!CurrentUser.canEditContacts()) return;
        String title = "Контакты";

        String text = "Удалить пользователя из группы контактов?";
        ConfirmDialog cdlg = new ConfirmDialog(title, text,
                2, -1);

        DialogActivity.showDialog((BaseActivity) listener.fragment.getActivity(), cdlg, new RemoveUserConfirmListener(this), false);

    }

}
