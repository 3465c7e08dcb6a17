/*
 * Opens the files shared with a contact by calling BaseActivity.showFiles with mode 2 for the
 * resolved contact.
 */
package app.messages;

import android.view.View;
import android.view.View.OnClickListener;

import contacts.ContactItem;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;

class ShowCommonFilesClickListener implements OnClickListener {

    final ContactItemMenuClickListener listener;
    final ContactItem cli;

    ShowCommonFilesClickListener(ContactItemMenuClickListener owner, ContactItem cli) {
        this.listener = owner;
        this.cli = cli;
    }

    @Override
    public void onClick(View v) {
        if (cli == null) return;
        // The user-files and own-files entries pass 3 and 7 here; the host must be a
        // ContactsMainMenuActivity for the cast.
        BaseActivity.showFiles((ContactsMainMenuActivity) listener.fragment.getActivity(), cli, 2, null, null);
    }
}
