/*
 * Receives the answer to the remove-contact confirmation. On result 2 it removes the contact from
 * the stored group through ContactOperations. It records the operation so
 * ContactListFragment.handleMessage can match its result and toast if the removal failed.
 */
package app.messages;

import java.lang.ref.SoftReference;

import contacts.ContactOperations;
import core.ContactOperation;

import ru.talvovan.app_288000005791.utils.ConfirmDialog;

class RemoveUserConfirmListener implements ConfirmDialog.ConfirmDialogListener {


    final RemoveUserClickListener owner;

    RemoveUserConfirmListener(RemoveUserClickListener owner) {
        this.owner = owner;

    }

    @Override
    public void onResult(ConfirmDialog dialog, int mb) {
        if (mb == 2) {

            ContactOperation cop = ContactOperations.removeUser(this.owner.cli, this.owner.group, this.owner.listener.fragment.getActivityHandler(), null);
            // The operation is recorded only when one was started; otherwise the earlier reference
            // stays.
            if (cop != null)
                ContactListFragment.deletedContactRef = new SoftReference<>(cop);
        }
    }
}
