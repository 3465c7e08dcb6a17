/*
 * Opens a contact's forum through the host activity, passing the contact's id and its forum id.
 */
package app.messages;

import android.view.View;
import android.view.View.OnClickListener;

import contacts.ContactItem;

import ru.talvovan.app_288000005791.ContactsMainMenuActivity;

class ShowUserForumClickListener implements OnClickListener {

    final ContactItemMenuClickListener listener;
    final ContactItem cli;

    ShowUserForumClickListener(ContactItemMenuClickListener owner, ContactItem cli) {
        this.listener = owner;
        this.cli = cli;
    }

    @Override
    public void onClick(View v) {
        // The menu adds this entry only when the contact has a forum, and the null check covers a
        // missing contact.
        if (cli == null) return;
        ((ContactsMainMenuActivity) listener.fragment.getActivity()).openUserForum(cli.getId(), cli.getForumId(), true);
    }
}
