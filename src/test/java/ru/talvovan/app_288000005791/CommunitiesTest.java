/*
 * Tests creating and managing communities against the server of the ServerStandIn rule, signed in
 * as anna. createCommunity walks from the main menu through the create screen and its form,
 * optionally with a logo, to the done pane. The tests then check the stored fields and logo bytes,
 * and renaming through ChangeTalvovanCommunityNameActivity with its result handed back. They also
 * check that a taken name is refused, that invitations get a status for each user, and the join
 * and leave dialog on OneElementActivity. Native graphics mode runs Android graphics natively, so
 * the bitmap work of the logo step has real pixels.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.shown;
import static ru.talvovan.app_288000005791.FormInput.type;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Communities;
import standin.Companies;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunitiesTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * anna registers first and boris second; the tests rely on their ids being 1 and 2, the ids
     * they pass to storeCredentials.
     */
    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        ServerStandIn.registerAccount(standIn.server, "boris@example.ru", "password2");
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", 1, "", "");
    }

    /** Creates a new community named "Огород" from the main screen's menu; its done pane shows. */
    private CreateTalvovanCommunityActivity createCommunity(boolean withLogo) throws Exception {
        // The default type button is the one for a new, standalone community.
        return createCommunity(withLogo, R.id.talvovanCreateCommnunityNewTypeText);
    }

    /** The same, of the type chosen with the type's button. */
    private CreateTalvovanCommunityActivity createCommunity(boolean withLogo, int typeButton) throws Exception {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        // RoboMenu provides a menu without a toolbar. onCreateOptionsMenu must run before
        // findItem, which finds nothing in an empty menu.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Создать сообщество", menu.findItem(ContactsMainMenuActivity.OPTION_CREATE_COMMUNITY).getTitle().toString());
        main.onOptionsItemSelected(menu.findItem(ContactsMainMenuActivity.OPTION_CREATE_COMMUNITY));
        // The main screen only records the create intent, so the create screen is built from that
        // recorded intent.
        CreateTalvovanCommunityActivity activity = Robolectric.buildActivity(CreateTalvovanCommunityActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("Создать новый канал", activity.getSupportActionBar().getTitle().toString());
        // The form's scroll view appears only after a type has been chosen.
        activity.findViewById(typeButton).performClick();
        assertTrue(shown(activity, R.id.talvovanCreateCommunityScrollView));
        type(activity, R.id.talvovanCreateCommunityNameEditText, "Огород");
        type(activity, R.id.talvovanCreateCommunityDescriptionEditText, "Соседи по даче");
        if (withLogo) {
            // The storage permission is granted before the logo tap, so the tap goes straight to
            // choosing an image without a permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            activity.findViewById(R.id.talvovanCreateCommunityLogoLoadText).performClick();
            RegisterCompanyActivityTest.pickLogoFromGallery(activity, 50);
            assertTrue(shown(activity, R.id.talvovanCreateCommunityLogoPreviewLayout));
        }
        activity.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        // The done pane shows only after the server has answered the create request, so the helper
        // polls for it.
        waitUntil(() -> shown(activity, R.id.bizonbizonCreateCommunityDoneScrollView));
        return activity;
    }

    @Test
    public void aCommunityWithALogoIsCreatedRenamedAndOpened() throws Exception {
        CreateTalvovanCommunityActivity activity = createCommunity(true);
        Companies.Company community = standIn.server.getCompanies().list().get(0);
        assertEquals("Огород", community.fields.get("title"));
        assertEquals("Соседи по даче", community.fields.get("description"));
        // The flags are stored as strings: a community of the new type has is_company "0" and
        // free_access "1".
        assertEquals("0", community.fields.get("is_company"));
        assertEquals("1", community.fields.get("free_access"));
        assertEquals("avatar.png", community.logoName);
        // The uploaded logo is named avatar.png, and its bytes start with the PNG signature, so
        // the picked image was encoded as PNG.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(community.logo, 4));
        TextView url = activity.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        // Before any rename, the address ends in "community" followed by the id.
        assertTrue(url.getText().toString().endsWith("communities.example/community1"));

        activity.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        // The rename screen is started for a result, and its extra carries the current name.
        ShadowActivity.IntentForResult rename = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("community1", rename.intent.getStringExtra("community_initial_name"));
        ChangeTalvovanCommunityNameActivity change = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, rename.intent).setup().get();
        type(change, R.id.changeCommunityNameEdit, "ogorod");
        change.findViewById(R.id.changeCommunityNameBtnSave).performClick();
        // The rename screen finishes only after the server accepts the new name, so the test waits
        // for isFinishing.
        waitUntil(change::isFinishing);
        assertEquals("ogorod", standIn.server.getCommunities().nameOf(community.id));
        // Robolectric does not pass results between activities built apart, so the result of the
        // rename screen is handed to the done pane by hand; the done pane then shows the new
        // address.
        shadowOf(activity).receiveResult(rename.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertTrue(url.getText().toString().endsWith("communities.example/ogorod"));

        activity.findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd).performClick();
        // The end button opens the new community as element "1:" plus its id, and finishes the
        // create screen.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1:" + community.id, open.getStringExtra("bundle_param_element"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTakenNameIsRefusedAndKept() throws Exception {
        // The first community is created and closed so that id 1 and the name community1 are taken
        // before the second is made.
        createCommunity(false).finish();
        // Inside a community: the form offers the communities the server lists as the parent.
        CreateTalvovanCommunityActivity second = createCommunity(false, R.id.talvovanCreateCommnunityInCommunityTypeText);
        // Choosing the in-community type stores the existing community 1 as the parent of
        // community 2.
        assertEquals("1", standIn.server.getCompanies().byId(2).fields.get("parent_id"));
        second.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        ChangeTalvovanCommunityNameActivity change = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class,
                shadowOf(second).getNextStartedActivityForResult().intent).setup().get();
        // Saving a name that is taken shows a toast and keeps the screen open, and the server
        // keeps the old name.
        type(change, R.id.changeCommunityNameEdit, "community1");
        change.findViewById(R.id.changeCommunityNameBtnSave).performClick();
        settle();
        assertEquals("Это имя уже занято", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        assertEquals("community2", standIn.server.getCommunities().nameOf(2));
    }

    @Test
    public void invitationsReportEachUsersResultAndAnEmptyListIsRefused() throws Exception {
        CreateTalvovanCommunityActivity created = createCommunity(false);
        created.findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite).performClick();
        Intent started = shadowOf(created).getNextStartedActivity();
        InviteUsersToTalvovanCommunityActivity invite = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, started).setup().get();
        assertEquals("Пригласить в сообщество", invite.getSupportActionBar().getTitle().toString());

        // With no users in the list, sending is refused at once with a toast.
        invite.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        assertEquals("Не хватает параметров", ShadowToast.getTextOfLatestToast());

        // Three entries are added: a registered address, an unknown address and the string "1".
        // The last is removed below, so only two are sent.
        for (String user : new String[]{"boris@example.ru", "nobody@example.ru", "1"}) {
            type(invite, R.id.talvovanInviteUsersUserInfo, user);
            invite.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
            settle();
        }
        ListView list = invite.findViewById(R.id.talvovanInviteUsersListView);
        assertEquals(3, list.getAdapter().getCount());
        // The last one is taken off the list again with its remove button.
        ((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(2).performClick();
        settle();
        assertEquals(2, list.getAdapter().getCount());

        invite.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        // One invitation is recorded for each listed user. The registered address is marked
        // invited and the unknown one not invited.
        waitUntil(() -> standIn.server.getCommunities().invitations().size() == 2);
        settle();
        assertEquals("приглашён", status(list, 0));
        assertEquals("не приглашён", status(list, 1));
        Communities.Invitation sent = standIn.server.getCommunities().invitations().get(0);
        // The invitation names community 1 and anna's id 1 as the sender.
        assertEquals(1, sent.communityId());
        assertEquals(1, sent.fromUserId());
        assertEquals("boris@example.ru", sent.user());
    }

    @Test
    public void joiningACommunityAsksThroughTheJoinDialogAndSubscribesAsChecked() throws Exception {
        createCommunity(false).finish();
        // The account is switched to boris, id 2, after anna has created community 1, so he joins
        // as a member who is not its creator.
        BaseActivity.storeCredentials(true, "boris@example.ru", "password2", 2, "", "");
        Intent open = BaseActivity.createCommunityIntent(RuntimeEnvironment.getApplication(), 1, 4, false, "Информация");
        OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class, open).setup().get();
        settle();
        TextView subscribe = screen.findViewById(R.id.elementInfoSubscribeBtn);
        assertEquals("Подписаться на канал", subscribe.getText().toString());
        subscribe.performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's caption says it is for joining, and its second caption names the community
        // type and title.
        assertEquals("Вступить", ((TextView) dialog.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText)).getText().toString());
        assertEquals("Сообщество «Огород»", ((TextView) dialog.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText)).getText().toString());
        CheckBox channel = dialog.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
        assertTrue(channel.isShown());
        assertEquals("Подписаться на канал", channel.getText().toString());
        // Ticking the box makes joining also subscribe to channel "1:1". The test waits on that
        // subscription and then checks membership.
        channel.setChecked(true);
        dialog.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        waitUntil(() -> standIn.server.getChannels().isSubscribed("boris@example.ru", "1:1"));
        assertTrue(standIn.server.getCommunities().isMember(1, "boris@example.ru"));
        // The dialog closes once the join has gone through.
        assertFalse(dialog.isShowing());

        // Leaving asks again; cancel leaves everything as it is.
        settle();
        // After joining, the same button opens the dialog with a leave caption. Cancel keeps the
        // membership.
        subscribe.performClick();
        settle();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Покинуть", ((TextView) dialog.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText)).getText().toString());
        dialog.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel).performClick();
        settle();
        assertTrue(standIn.server.getCommunities().isMember(1, "boris@example.ru"));
    }

    /**
     * Reads the status text, the second child of the invite row at that position, from a freshly
     * built view.
     */
    private static String status(ListView list, int position) {
        return ((TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(1)).getText().toString();
    }

}
