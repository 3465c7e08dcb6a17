/*
 * Exercises contact-group changes beneath the contacts tab: the add and move dialogs,
 * GroupActions, the Sync round, ElementStore refresh and LinkOpener, against the server of the
 * ServerStandIn rule. The tests rely on the three registered accounts getting ids 1, 2 and 3 in
 * order, and sign in as the first. They open the dialogs with the arguments the user screen's menu
 * uses, record every result a dialog reports, and make the group change themselves inside the
 * listener. Outcomes are read from the server, from the UserProfile objects and, through kept,
 * from the app's SQLite database, after waiting for each asynchronous step.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.animation.AddToContactsDialog;
import app.animation.LinkOpener;
import app.animation.MoveFromContactsDialog;
import app.contacts.GroupActions;
import app.contacts.UserProfile;
import app.settings.Sync;
import app.user.ElementStore;
import contacts.ContactItem;
import contacts.ContactSource;
import core.CurrentUser;
import data.AppDataManager;
import elements.ElementFactory;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Hosts the dialogs and opens links for the tests.
     */
    private ContactsMainMenuActivity main;
    /**
     * The profile of user 2, whose groups the tests watch change as the actions run.
     */
    private UserProfile boris;
    /** What the dialogs told their listener, in order. */
    private final List<Integer> results = new ArrayList<Integer>();

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        ServerStandIn.registerAccount(standIn.server, "boris@example.ru", "password2");
        ServerStandIn.registerAccount(standIn.server, "vera@example.ru", "password3");
        // Id 1 is the first registered account.
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", 1, "", "");
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        boris = (UserProfile) ElementFactory.createContactItem(2, ContactItem.CATEGORY_USER);
    }

    /** The account's groups as the app keeps them, brought from the server by a Sync round, to its end. */
    private static void syncContacts() {
        Sync.start();
        // The round is under way once the account's own user is kept.
        waitUntil(() -> kept("SELECT name FROM users WHERE id = 1") != null);
        settle();
    }

    /** The add dialog as the user screen's menu shows it (ElementTabController, action 10007), the screen having refreshed the user. */
    private void showAddDialog(final UserProfile user) {
        ElementStore.refresh(user);
        // The dialog is opened only once the user's row is stored, as the user screen does after
        // its refresh.
        waitUntil(() -> kept("SELECT id FROM users WHERE id = " + user.getId()) != null);
        // The listener records every result, then acts only on result 0 while signed in: a group
        // picked from the list wins over a typed name, and an empty name changes nothing.
        AddToContactsDialog.showAddToContactsDialog(main, user.getId(), user.group, null, new AddToContactsDialog.GroupChoiceListener() {
            @Override
            public void onGroupChosen(int result, ContactItem.ContactGroup group, String groupName) {
                results.add(result);
                if (result != 0 || !CurrentUser.isAuthorized()) {
                    return;
                }
                if (group != null) {
                    GroupActions.addToGroup(user, group, main.getActivityHost(), null);
                } else if (groupName != null && groupName.length() > 0) {
                    GroupActions.addToNewGroup(user, groupName, main.getActivityHost(), null);
                }
            }
        }, 0);
        // Runs the posted work so the dialog is showing before getLatestDialog is called.
        ShadowLooper.idleMainLooper();
    }

    /** The move dialog as the user screen's menu shows it for a contact (ElementTabController, action 10007). */
    private void showMoveDialog(final UserProfile user) {
        ElementStore.refresh(user);
        waitUntil(() -> kept("SELECT id FROM users WHERE id = " + user.getId()) != null);
        // Result 0 removes the user from their groups, and result 1 moves them to the picked group
        // or to a new one by name; any other result is only recorded.
        MoveFromContactsDialog.show(main, user.getId(), user.group, user.getGroups(), new MoveFromContactsDialog.GroupChoiceListener() {
            @Override
            public void onGroupChosen(int result, ContactItem.ContactGroup group, String groupName) {
                results.add(result);
                if (result == 0) {
                    GroupActions.removeFromGroups(user, user.getGroups(), main.getActivityHost(), null);
                } else if (result == 1) {
                    if (group != null) {
                        GroupActions.moveToGroup(user, user.getGroups(), group, main.getActivityHost(), null);
                    } else if (groupName != null && groupName.length() > 0) {
                        GroupActions.moveToNewGroup(user, null, groupName, main.getActivityHost(), null);
                    }
                }
            }
        });
        ShadowLooper.idleMainLooper();
    }

    private static void pick(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by equals against the name, so the spinner's items are compared as
            // strings.
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Lets the spinner's selection listener run, which in the add dialog also switches
                // to the from-list choice.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing group fails the test with the group's name.
        throw new AssertionError(name + " not in the list");
    }

    /** The name of the account's group the user is in on the server, or null. */
    private String serverGroupOf(int userId) {
        for (Map<String, Object> group : standIn.server.getContacts().groupsOf("anna@example.ru")) {
            // The first group holding the user wins.
            if (((List<?>) group.get("members")).contains(userId)) {
                return (String) group.get("name");
            }
        }
        return null;
    }

    @Test
    public void addToContactsPutsTheUserInTheChosenGroup() {
        // Putting user 3 into a group means the account has a group to pick while boris is still
        // outside the contacts.
        standIn.server.getContacts().add("anna@example.ru", 3, "Работа");
        syncContacts();
        showAddDialog(boris);
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick((Spinner) dialog.findViewById(R.id.addToContactsDialogGroupSpinner), "Работа");
        assertTrue(((RadioButton) dialog.findViewById(R.id.addToContactsDialogRbFromList)).isChecked());
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        // The profile gets its group once the server's answer has been handled.
        waitUntil(() -> boris.getGroups() != null);

        assertEquals("Работа", serverGroupOf(2));
        assertEquals("Работа", boris.getGroups().getName());
        // The change also reaches the contact groups held by ContactSource.
        assertTrue(ContactSource.groupOf(2).hasMember(2));
        // OK is told once; the dialog's closing adds nothing.
        assertEquals(List.of(0), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addToContactsWithNoGroupsMakesANewGroupByName() {
        syncContacts();
        showAddDialog(boris);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No group to pick from: only a new name is offered.
        assertFalse(dialog.findViewById(R.id.addToContactsDialogRbFromList).isEnabled());
        assertTrue(((RadioButton) dialog.findViewById(R.id.addToContactsDialogRbOther)).isChecked());
        EditText name = dialog.findViewById(R.id.addToContactsDialogGroupNameEdit);
        // The name field is filled with a suggested name, which the test replaces.
        assertEquals("Мои контакты", name.getText().toString());
        name.setText("Друзья");
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        waitUntil(() -> boris.getGroups() != null);

        assertEquals("Друзья", serverGroupOf(2));
        assertEquals("Друзья", boris.getGroups().getName());
    }

    @Test
    public void moveFromContactsMovesToAnotherGroupThenRemoves() {
        standIn.server.getContacts().add("anna@example.ru", 2, "Работа");
        // A second group with another member gives boris somewhere to move to.
        standIn.server.getContacts().add("anna@example.ru", 3, "Семья");
        syncContacts();
        showMoveDialog(boris);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        pick((Spinner) dialog.findViewById(R.id.moveFromContactsDialogGroupSpinner), "Семья");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        // getGroups is already set before the move, so the wait watches the group's name instead.
        waitUntil(() -> "Семья".equals(boris.getGroups().getName()));
        assertEquals("Семья", serverGroupOf(2));
        assertEquals("Семья", boris.getGroups().getName());

        showMoveDialog(boris);
        dialog = ShadowDialog.getLatestDialog();
        // The delete choice is preselected in the second dialog.
        assertTrue(((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogActionDeleteRb)).isChecked());
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        waitUntil(() -> boris.getGroups() == null);
        assertFalse(dialog.isShowing());
        assertNull(serverGroupOf(2));
        assertNull(boris.getGroups());
        assertFalse(boris.isInContacts());
        // The move reported 1 and the removal reported 0.
        assertEquals(List.of(1, 0), results);
    }

    @Test
    public void aRefusedChangeIsShownAndKeepsTheGroups() {
        syncContacts();
        // Another client of the account adds the user meanwhile.
        standIn.server.getContacts().add("anna@example.ru", 2, "Работа");
        // The app synced before the server change, so it still offers to add the user; the server
        // refuses, and the toast adds the server's reason.
        showAddDialog(boris);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалось изменить контакты: already in contacts", ShadowToast.getTextOfLatestToast());
        assertEquals("Работа", serverGroupOf(2));
        // The refused change leaves the profile with no group.
        assertNull(boris.getGroups());
    }

    @Test
    public void aSyncRoundBringsTheContactsTheirUsersAndOrganizations() throws Exception {
        // Gives user 2's account an organization, which the round should bring along with the
        // contact.
        ServerStandIn.registerCompany(standIn.server, "boris@example.ru", "password2", "Ромашка", "7701234567", "");
        standIn.server.getContacts().add("anna@example.ru", 2, "Работа");
        syncContacts();

        assertEquals("Иванов Пётр", boris.getName());
        assertEquals("Работа", boris.getGroups().getName());
        assertEquals("Ромашка", boris.group.getName());
        assertEquals(ContactItem.CATEGORY_ORGANIZATION, boris.group.getCategoryId());
        // The users row joins name and organization, the organization being kept as "1:" plus its
        // id.
        assertEquals("Иванов Пётр|1:1", kept("SELECT name, organization FROM users WHERE id = 2"));
        // The organization is kept in the elements table under category 1 and its id.
        assertEquals("Ромашка", kept("SELECT name FROM elements WHERE category = 1 AND id = 1"));
    }

    @Test
    public void aScreensRefreshBringsAUserOutsideTheContacts() {
        standIn.server.getDirectory().updateProfile("vera@example.ru", "status", "В отпуске");
        UserProfile vera = (UserProfile) ElementFactory.createContactItem(3, ContactItem.CATEGORY_USER);
        // A refresh alone, with no Sync round, fetches a user who is in no group.
        ElementStore.refresh(vera);
        waitUntil(() -> "В отпуске".equals(vera.getStatus().text));
        assertEquals("Иванов Пётр", vera.getName());
        assertEquals("В отпуске", kept("SELECT status FROM users WHERE id = 3"));
    }

    @Test
    public void aServerLinkOpensTheElementItNames() {
        // A link in a message to a user's page on the server, tapped.
        LinkOpener.open(standIn.server.getBaseUrl() + "/link/boris", main, null, -1, -1, false);
        // Opening resolves the link through the server, so the test waits until a screen has been
        // started.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getPackageName() + ".OtherUserActivity", opened.getComponent().getClassName());
        // The started screen gets the element key of user 2.
        assertEquals("2:2", opened.getStringExtra("bundle_param_element"));
    }

    @Test
    public void anUnknownLinkIsReported() {
        LinkOpener.open(standIn.server.getBaseUrl() + "/link/nobody", main, null, -1, -1, false);
        // An unknown link starts nothing; the only signal is the toast.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Не удалось определить элемент", ShadowToast.getTextOfLatestToast());
    }

    /** The row the query finds, its columns joined with "|"; null for none. */
    private static String kept(String sql) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(sql, null);
        try {
            // A query that finds no row yields null, which waitUntil callers treat as not yet
            // stored.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Only the first row is read; its first column starts the string, and any further
            // columns follow after a pipe.
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.append('|').append(cursor.getString(i));
            }
            return row.toString();
        } finally {
            // Closed in finally so the early return also frees the cursor.
            cursor.close();
        }
    }
}
