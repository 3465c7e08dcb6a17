/*
 * Opens the message screen for the resolved contact through the host ContactsMainMenuActivity.
 */
package app.messages;

import android.view.View;
import android.view.View.OnClickListener;

import contacts.ContactItem;

import ru.talvovan.app_288000005791.ContactsMainMenuActivity;

class ShowUserMessagesClickListener implements OnClickListener {

    final ContactItemMenuClickListener listener;
    final ContactItem cli;

    ShowUserMessagesClickListener(ContactItemMenuClickListener owner, ContactItem cli) {
        this.listener = owner;
        this.cli = cli;
    }

    @Override
    public void onClick(View v) {
        // The id comes from the resolved contact rather than the row tag, so an unresolved contact
        // opens nothing.
        if (cli == null) return;
        ((ContactsMainMenuActivity) listener.fragment.getActivity()).openMessages(cli.getId(), true);

    }
}
