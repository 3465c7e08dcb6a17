package contacts;

import android.os.Handler;

import org.json.JSONArray;

import app.animation.BaseAsyncTask;
import app.animation.MainThreadRunner;
import app.settings.DirectorySync;
import app.settings.Sync;
import core.ContactChangeEvent;
import core.ContactOperation;
import data.AppDataManager;
import logging.Logger;
import util.StringUtils;

/**
 * Changes the account's groups of contacts on the server: moves a group in the list, renames,
 * makes or deletes one, takes a user out of the contacts. The groups the server answers with are
 * kept in the app's database and the screens are told (message 63); the handler given gets message
 * 15 with a ContactChangeEvent for the returned operation.
 */
public class ContactOperations {
    public static final int MSG_CONTACT_CHANGED = 15;
    public static final String REMOVE_USER_PATH = "/contacts/remove";

    /**
     * Moves the group: up and toEnd to the top, up alone one higher, neither one lower, toEnd
     * alone to the bottom.
     */
    public static ContactOperation moveGroup(ContactItem group, boolean up, boolean toEnd, Handler handler, Object tag) {
        if (group == null) return null;
        String to = up ? (toEnd ? "top" : "up") : (toEnd ? "bottom" : "down");
        return send("move group " + group.getId() + " " + to, "/contacts/group/move", "group_id=" + group.getId() + "&to=" + to, handler, tag);
    }

    public static ContactOperation renameGroup(ContactItem group, String name, Handler handler, Object tag) {
        if (group == null) return null;
        return send("rename group " + group.getId(), "/contacts/group/rename",
                "group_id=" + group.getId() + "&name=" + StringUtils.urlEncode(name), handler, tag);
    }

    public static ContactOperation createGroup(String name, Handler handler, Object tag) {
        return send("create group", "/contacts/group/create", "name=" + StringUtils.urlEncode(name), handler, tag);
    }

    /**
     * Deletes the group and takes its users out of the contacts.
     */
    public static ContactOperation deleteGroup(ContactItem group, Handler handler, Object tag) {
        if (group == null) return null;
        return send("delete group " + group.getId(), "/contacts/group/delete", "group_id=" + group.getId(), handler, tag);
    }

    /**
     * Takes the user out of the account's contacts, out of whichever group it is in (the server
     * knows it; group is the one the list showed it in).
     */
    public static ContactOperation removeUser(ContactItem user, ContactItem group, Handler handler, Object tag) {
        if (user == null) return null;
        return send("remove user " + user.getId(), REMOVE_USER_PATH, removeUserForm(user), handler, tag);
    }

    /** The form of the request that takes the user out of the contacts. */
    public static String removeUserForm(ContactItem user) {
        return "user_id=" + user.getId();
    }

    /**
     * Posts the change to the server and keeps the groups it answers with.
     *
     * @throws Exception the server's refusal (e.g. "group name taken") or a failure to reach it
     */
    public static void apply(String path, String form) throws Exception {
        JSONArray groups = Sync.request("POST", path, form).optJSONArray("groups");
        if (groups == null) {
            throw new IllegalStateException("нет списка контактов");
        }
        DirectorySync.keepGroups(AppDataManager.getDatabase(), groups);
    }

    private static ContactOperation send(String description, final String path, final String form, final Handler handler, Object tag) {
        final ContactOperation operation = new ContactOperation(description, tag);
        new BaseAsyncTask() {
            private String error = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    apply(path, form);
                } catch (Exception e) {
                    Logger.recordException(e);
                    error = String.valueOf(e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (error == null) {
                    MainThreadRunner.post(DirectorySync.MSG_CONTACTS_CHANGED, 0, 0, null);
                }
                if (handler != null) {
                    handler.obtainMessage(MSG_CONTACT_CHANGED, new ContactChangeEvent(handler, operation,
                            error == null ? ContactChangeEvent.RESULT_DONE : ContactChangeEvent.RESULT_FAILED, error)).sendToTarget();
                }
            }
        }.execute();
        return operation;
    }
}
