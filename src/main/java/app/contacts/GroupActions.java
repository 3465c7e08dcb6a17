package app.contacts;

import android.widget.Toast;

import app.animation.BaseAsyncTask;
import app.animation.MainThreadRunner;
import app.settings.DirectorySync;
import contacts.ContactItem;
import contacts.ContactOperations;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import util.StringUtils;

/**
 * Changes which of the account's contact groups a user is in, on the server: adds the user to a
 * group (a listed one or a new one by name), moves the user to another or removes the user from
 * the contacts. The groups the server answers with are kept in the app's database and the screens
 * are told (message 63); a refusal is shown on the screen that asked.
 */
public class GroupActions {

    public static void addToGroup(ContactItem user, ContactItem.ContactGroup group, BaseActivity host, Runnable onDone) {
        send("/contacts/add", "user_id=" + user.getId() + "&group_id=" + group.getId(), host, onDone);
    }

    /**
     * Adds the user to the account's group of this name, which the server makes when there is none.
     */
    public static void addToNewGroup(ContactItem user, String groupName, BaseActivity host, Runnable onDone) {
        send("/contacts/add", "user_id=" + user.getId() + "&group_name=" + StringUtils.urlEncode(groupName), host, onDone);
    }

    /**
     * Moves the user out of the group it is in (from; the server knows it) into the group.
     */
    public static void moveToGroup(ContactItem user, ContactItem.ContactGroup from, ContactItem.ContactGroup group, BaseActivity host, Runnable onDone) {
        send("/contacts/move", "user_id=" + user.getId() + "&group_id=" + group.getId(), host, onDone);
    }

    public static void moveToNewGroup(ContactItem user, ContactItem.ContactGroup from, String groupName, BaseActivity host, Runnable onDone) {
        send("/contacts/move", "user_id=" + user.getId() + "&group_name=" + StringUtils.urlEncode(groupName), host, onDone);
    }

    /**
     * Takes the user out of the account's contacts, whichever group it is in (groups).
     */
    public static void removeFromGroups(ContactItem user, ContactItem.ContactGroup groups, BaseActivity host, Runnable onDone) {
        send(ContactOperations.REMOVE_USER_PATH, ContactOperations.removeUserForm(user), host, onDone);
    }

    private static void send(final String path, final String form, final BaseActivity host, final Runnable onDone) {
        new BaseAsyncTask() {
            private String error = null;

            @Override
            public boolean isActivityValid() {
                return BaseActivity.isAlive(host);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ContactOperations.apply(path, form);
                } catch (Exception e) {
                    Logger.recordException(e);
                    error = String.valueOf(e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (error != null) {
                    if (isActivityValid()) {
                        Toast.makeText(host, "Не удалось изменить контакты: " + error, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                MainThreadRunner.post(DirectorySync.MSG_CONTACTS_CHANGED, 0, 0, null);
                if (onDone != null) {
                    onDone.run();
                }
            }
        }.execute();
    }
}
