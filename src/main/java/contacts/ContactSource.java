package contacts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import logging.Logger;

/**
 * The account's groups of contacts as the app keeps them, each with the users in it: all of them
 * (kind -1), or those of one kind (1 «Прочие контакты»).
 */
public class ContactSource {
    private final int kind;

    public ContactSource(int kind) {
        this.kind = kind;
    }

    /**
     * Adds the groups to the list, by name.
     */
    public void fillItems(ArrayList<ContactItem> items) {
        SQLiteDatabase db = AppDataManager.getDatabase();
        Cursor cursor = db.rawQuery(Queries.ContactGroups.SELECT_ALL, null);
        try {
            while (cursor.moveToNext()) {
                if (kind != -1 && cursor.getInt(2) != kind) {
                    continue;
                }
                Logger.ElementId linked = ContactItem.parseElementId(cursor.getString(5));
                ContactItem.ContactGroup group = new ContactItem.ContactGroup(cursor.getInt(0), cursor.getInt(2),
                        linked.id >= 0 ? ElementFactory.createContactItem(linked.id, linked.catNum) : null);
                group.setName(cursor.getString(1));
                group.setHidden(cursor.getInt(3) == 1);
                group.setDeleted(cursor.getInt(4) == 1);
                group.position = cursor.getInt(6);
                Cursor members = db.rawQuery(Queries.ContactGroups.SELECT_MEMBERS, new String[]{String.valueOf(group.getId())});
                try {
                    while (members.moveToNext()) {
                        group.members.add(members.getInt(0));
                    }
                } finally {
                    members.close();
                }
                items.add(group);
            }
        } finally {
            cursor.close();
        }
    }

    public void fillContacts(ArrayList<ContactItem> items) {
        fillItems(items);
    }

    /**
     * The account's group the user is in, or null when the user is in none.
     */
    public static ContactItem.ContactGroup groupOf(int userId) {
        ArrayList<ContactItem> groups = new ArrayList<ContactItem>();
        new ContactSource(-1).fillItems(groups);
        for (ContactItem group : groups) {
            if (((ContactItem.ContactGroup) group).hasMember(userId)) {
                return (ContactItem.ContactGroup) group;
            }
        }
        return null;
    }
}
