/*
 * Receives the answer to the group delete confirmation. On result 2 it starts the delete through
 * ContactOperations with the fragment's activity handler. It records the operation so
 * ContactListFragment.handleMessage can match the result and toast on failure.
 */
package app.messages;

import java.lang.ref.SoftReference;

import contacts.ContactOperations;
import core.ContactOperation;

import ru.talvovan.app_288000005791.utils.ConfirmDialog;

class GroupDeleteConfirmListener implements ConfirmDialog.ConfirmDialogListener {


    final GroupDeleteClickListener owner;

    GroupDeleteConfirmListener(GroupDeleteClickListener owner) {
        this.owner = owner;

    }

    @Override
    public void onResult(ConfirmDialog dialog, int mb) {
        if (mb == 2) {

            ContactOperation contactOp = ContactOperations.deleteGroup(this.owner.group, this.owner.fragment.getActivityHandler(), null);
            if (contactOp != null) {
                // A null operation leaves the previous reference unchanged.
                ContactListFragment.deletedGroupRef = new SoftReference<>(contactOp);
            }
        }
    }
}
