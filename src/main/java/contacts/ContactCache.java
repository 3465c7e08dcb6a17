package contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.animation.BaseAsyncTask;
import app.animation.MainThreadRunner;
import app.contacts.UserProfile;
import app.settings.DirectorySync;
import data.AppDataManager;
import elements.ElementFactory;
import logging.Logger;

/**
 * The account's groups of contacts as the contacts tab lists them: read from the app's database
 * (where Sync and the contact changes keep what the server says) in the account's order, hidden
 * and deleted groups left out, each group's users loaded from what the database keeps of them.
 * A new cache asks the server for the groups and their users once, on its first read (a
 * DirectorySync round); when they come the screens are told (message 63) and read them again.
 */
public class ContactCache {
    private final ArrayList<ContactItem> groups = new ArrayList<ContactItem>();
    private boolean asked = false;

    /**
     * Reads the groups anew; users the database has no name for are asked of the server, and
     * the screens told when they come (message 3).
     */
    public void invalidate(String reason) {
        Logger.debug("CONTACTS_CACHE", "invalidate>" + reason);
        if (!asked) {
            asked = true;
            fetchGroups();
        }
        ArrayList<ContactItem> kept = new ArrayList<ContactItem>();
        new ContactSource(-1).fillItems(kept);
        groups.clear();
        for (ContactItem item : kept) {
            if (item.isHidden() || item.isDeleted()) {
                continue;
            }
            ContactItem.ContactGroup group = (ContactItem.ContactGroup) item;
            if (group.getType() == 1) {
                group.setName("Прочие контакты");
            }
            for (int userId : group.members) {
                UserProfile user = (UserProfile) ElementFactory.createContactItem(userId, ContactItem.CATEGORY_USER);
                DirectorySync.load(user);
                if (user.getName().length() == 0) {
                    DirectorySync.fetchLater(ContactItem.CATEGORY_USER, userId);
                }
            }
            groups.add(group);
        }
        Collections.sort(groups, new Comparator<ContactItem>() {
            @Override
            public int compare(ContactItem a, ContactItem b) {
                return Integer.compare(((ContactItem.ContactGroup) a).position, ((ContactItem.ContactGroup) b).position);
            }
        });
    }

    private static void fetchGroups() {
        new BaseAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    DirectorySync.sync(AppDataManager.getDatabase());
                } catch (Exception e) {
                    // What the round kept before it failed (e.g. the groups) is still read anew.
                    Logger.recordException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                MainThreadRunner.post(DirectorySync.MSG_CONTACTS_CHANGED, 0, 0, null);
            }
        }.execute();
    }

    /**
     * The groups as last read, in the account's order.
     */
    public ArrayList<ContactItem> getGroups() {
        return groups;
    }
}
