/*
 * Opens the user info screen for the id parsed from the row tag, through the host
 * ContactsMainMenuActivity.
 */
package app.messages;

import android.view.View;
import android.view.View.OnClickListener;

import contacts.ContactItem;

import ru.talvovan.app_288000005791.ContactsMainMenuActivity;

class ShowUserInfoClickListener implements OnClickListener {

    final ContactItemMenuClickListener listener;
    final ContactItem cli;
    final int userId;

    ShowUserInfoClickListener(ContactItemMenuClickListener owner, ContactItem cli, int userId) {
        this.listener = owner;
        this.cli = cli;
        this.userId = userId;
    }

    @Override
    public void onClick(View v) {
        // cli serves only as a presence check; the screen opens for the stored userId, not
        // cli.getId().
        if (cli == null) return;
        ((ContactsMainMenuActivity) listener.fragment.getActivity()).openUserInfo(userId, true);
    }
}
