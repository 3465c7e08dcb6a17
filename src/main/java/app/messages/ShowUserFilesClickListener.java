/*
 * Opens a contact's files by calling BaseActivity.showFiles with mode 3 for the resolved contact.
 */
package app.messages;

import android.view.View;
import android.view.View.OnClickListener;

import contacts.ContactItem;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;

class ShowUserFilesClickListener implements OnClickListener {

    final ContactItemMenuClickListener listener;
    final ContactItem cli;

    ShowUserFilesClickListener(ContactItemMenuClickListener owner, ContactItem cli) {
        this.listener = owner;
        this.cli = cli;
    }

    @Override
    public void onClick(View v) {
        // Without a resolved contact nothing opens; the entry is added only for other users' rows.
        if (cli == null) return;
        BaseActivity.showFiles((ContactsMainMenuActivity) listener.fragment.getActivity(), cli, 3, null, null);
    }
}
