/*
 * Handles the answer to the remove-from-favorites confirmation that FavoriteRemoveClickListener
 * opens, and acts only on button 2. When the owner's mark has an element with a positive type or
 * id, it removes that mark through AlarmHandler.uiRemoveMark for the fragment's user and logs any
 * exception. Otherwise, when a key exists, it sends the favorite command with value 0 and drops
 * the local mark under "msgs_with_user".
 */
package app.messages;

import app.alarms.AlarmHandler;
import app.alarms.MessageActions;
import contacts.ContactItem;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;

class FavoriteRemoveCallback implements ConfirmDialog.Listener {
    final FavoriteRemoveClickListener owner;

    FavoriteRemoveCallback(final FavoriteRemoveClickListener _owner) {
        owner = _owner;
    }

    public void onDialogResult(final ConfirmDialog dialog, final int button) {
        if (button == 2) {
            // This is the same element test MessageMenuClickListener uses for hasMark. A mark
            // whose element has type and id both zero or below takes the key branch.
            if ((owner.mark != null) && (owner.mark.element != null) && ((owner.mark.element.type > 0) || (owner.mark.element.id > 0))) {
                try {
                    final ContactItem own = ElementFactory.getElement(owner.parent.fragment.userId, ContactItem.CATEGORY_USER);
                    AlarmHandler.uiRemoveMark(own, owner.mark.element.type, owner.mark.element.id, owner.key.type, owner.key.id, "msgs_with_user");
                } catch (final Exception e) {
                    Logger.logError(e);
                    Logger.logWarning("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
                }
            } else if (owner.key != null) {
                MessageActions.sendCommand(MessageActions.COMMAND_FAVORITE, owner.key.type, owner.key.id, 0);
                AlarmHandler.removeMark(owner.key.type, owner.key.id, "msgs_with_user");
            }
        }

    }
}
