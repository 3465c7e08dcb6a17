/*
 * Tests the blacklist screen against the server held by the ServerStandIn rule. Accounts are
 * registered, three of them are blacklisted through AppUtils, and the screen is reached by tapping
 * the settings entry. Then one user is unblocked from its row menu and the rest are cleared, with
 * each step checked both in the list's adapter and in the server's blacklist. A second test checks
 * that the adapter draws a non-user ContactItem without the user name view.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.shown;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.adapters.BlacklistAdapter;
import contacts.ContactItem;
import ru.talvovan.app_288000005791.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Registers the address with a fixed password and reads back the id the server assigned.
     * parseInt throws if the account has no "id".
     */
    private int registeredId(String email) throws Exception {
        ServerStandIn.registerAccount(standIn.server, email, "password1");
        return Integer.parseInt(standIn.server.getAccounts().find(email).get("id"));
    }

    /** Presses the confirm dialog's button with the result code. */
    private static void confirm(int result) {
        // Uses whichever dialog was shown last, so call it straight after the tap that opens the
        // confirmation. The argument is used as a view id inside that dialog; an id the dialog
        // lacks gives null and a NullPointerException on click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(result).performClick();
    }

    @Test
    public void blacklistListsTheBlockedUsersUnblocksOneAndClearsTheRest() throws Exception {
        registeredId("me@example.ru");
        int first = registeredId("first@example.ru");
        int second = registeredId("second@example.ru");
        int third = registeredId("third@example.ru");
        // Signing in as the first account has to come after registration and before the
        // blacklisting below, because the server's list is checked under this address.
        BaseActivity.storeCredentials(true, "me@example.ru", "password1", 0, "", "");
        for (int id : new int[]{first, second, third}) {
            AppUtils.setBlacklisted(id, true);
            // Each blacklisting is settled before the next one starts, so all three reach the
            // server before the screen loads.
            ServerStandIn.settle();
        }

        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        settings.findViewById(R.id.appSettingsBlackListLayout).performClick();
        // The settings screen only records the intent it starts. The blacklist screen is built
        // from that intent, so any extras it carries are kept.
        Intent started = shadowOf(settings).getNextStartedActivity();
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class, started).setup().get();
        assertEquals("Черный список", activity.getSupportActionBar().getTitle().toString());
        ListView list = activity.findViewById(R.id.activityBlacklistUsersListView);
        // The list fills asynchronously, so the test polls until the adapter holds all three
        // users.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // Passing null as convertView makes the adapter inflate a fresh row rather than reuse one.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Иванов Пётр", ((TextView) row.findViewById(R.id.blacklistUserNameText)).getText().toString());
        assertTrue(shown(activity, R.id.activityBlacklistMainClearListLayout));

        // The row's menu: "Убрать из черного списка", then "Да".
        row.findViewById(R.id.blacklistUserMenuImgBtn).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's first child is the unblock item, and that item's second child is its label.
        View unblock = ((ViewGroup) menu.getContentView()).getChildAt(0);
        assertEquals("Убрать из черного списка", ((TextView) ((ViewGroup) unblock).getChildAt(1)).getText().toString());
        unblock.performClick();
        confirm(2);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // The server keeps the other two in their original order, which shows that row 0 was the
        // first blacklisted id.
        assertEquals(Arrays.asList(second, third), standIn.server.getBlacklist().blacklistOf("me@example.ru"));

        // The clear caption opens the same confirmation dialog, confirmed with the same button id.
        activity.findViewById(R.id.activityBlacklistMainClearListCaptionText).performClick();
        confirm(2);
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertTrue(standIn.server.getBlacklist().blacklistOf("me@example.ru").isEmpty());
        // Once the list is empty, the "no users" pane shows and the main layout hides.
        assertTrue(shown(activity, R.id.activityBlacklistNoUsersTotalLayout));
        assertFalse(shown(activity, R.id.activityBlacklistMainLayout));
    }

    @Test
    public void aNonUserRowIsAnEmptyRow() {
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        // The listeners are null because nothing in the row is clicked. A ContactItem built from
        // two ints is not a user row, so the row it gets has no user name view.
        BlacklistAdapter adapter = new BlacklistAdapter(activity, Arrays.asList(new ContactItem(4, 3)), null, null, null);
        ListView list = activity.findViewById(R.id.activityBlacklistUsersListView);
        View row = adapter.getView(0, null, list);
        assertNull(row.findViewById(R.id.blacklistUserNameText));
    }
}
