/*
 * Opens the current user's own files by calling BaseActivity.showFiles with mode 7 for the
 * resolved contact.
 */
package app.messages;

import android.view.View;
import android.view.View.OnClickListener;

import contacts.ContactItem;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;

class ShowOwnFilesClickListener implements OnClickListener {

    final ContactItemMenuClickListener listener;
    final ContactItem cli;

    ShowOwnFilesClickListener(ContactItemMenuClickListener owner, ContactItem cli) {
        this.listener = owner;
        this.cli = cli;
    }

    @Override
    public void onClick(View v) {
        // Without a resolved contact nothing opens; ContactItemMenuClickListener adds this entry
        // only for the current user's row.
        if (cli == null) return;
        BaseActivity.showFiles((ContactsMainMenuActivity) listener.fragment.getActivity(), cli, 7, null, null);
    }
}
