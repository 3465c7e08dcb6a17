package app.messages;

import android.view.View;
import android.view.View.OnClickListener;

import app.animation.MoveFromContactsDialog;
import app.contacts.GroupActions;
import app.contacts.UserProfile;
import contacts.ContactItem;
import contacts.ContactSource;
import ru.talvovan.app_288000005791.BaseActivity;

/**
 * The contact menu's "move to group": the move dialog for the user in the group the list shows
 * it in; the choice goes to the server (another group, a new one by name, or out of the contacts).
 */
class MoveUserToGroupClickListener implements OnClickListener {
    final ContactItemMenuClickListener listener;
    final ContactItem cli;
    final ContactItem group;

    MoveUserToGroupClickListener(ContactItemMenuClickListener listener, ContactItem cli, ContactItem group) {
        this.listener = listener;
        this.cli = cli;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        final BaseActivity activity = listener.fragment.getHostActivity();
        if (cli == null || activity == null) return;
        // The dialog finds the current group by its name, which the group the app keeps has.
        ContactItem current = ContactSource.groupOf(cli.getId());
        MoveFromContactsDialog.show(activity, cli.getId(), cli instanceof UserProfile ? ((UserProfile) cli).group : null,
                current != null ? current : group, new MoveFromContactsDialog.GroupChoiceListener() {
            @Override
            public void onGroupChosen(int result, ContactItem.ContactGroup chosen, String groupName) {
                if (result == 0) {
                    GroupActions.removeFromGroups(cli, chosen, activity, null);
                } else if (result == 1 && chosen != null) {
                    GroupActions.moveToGroup(cli, null, chosen, activity, null);
                } else if (result == 1 && groupName != null && groupName.length() > 0) {
                    GroupActions.moveToNewGroup(cli, null, groupName, activity, null);
                }
            }
        });
    }
}
