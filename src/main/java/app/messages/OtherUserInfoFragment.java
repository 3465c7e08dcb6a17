/*
 * Shows another user's card and acts on taps on it. onCreate resolves the user from the
 * "bundle_param_element" argument. onCreateView finds the views, adds the reminders child fragment
 * once, draws through bind and then asks for fresh data. bind is the one place that turns the
 * user's current state into texts and visibilities, and handleMessage and the channel action call
 * it again when that state changes. onClick hands each tap to a dialog or an action on the user,
 * and changeContacts chooses between the add dialog and the move dialog. When the argument names
 * no user, user stays null and the card stays empty and does nothing.
 */
package app.messages;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.animation.AddToContactsDialog;
import app.animation.BundleUtils;
import app.animation.DescriptionBuilder;
import app.animation.MoveFromContactsDialog;
import app.animation.SubscriptionHelper;
import app.contacts.GroupActions;
import app.contacts.UserProfile;
import app.models.ForumFlags;
import app.settings.ChannelsSync;
import app.user.ElementStore;
import contacts.ContactItem;
import core.CurrentUser;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.DialogActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.AppUtils;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;
import app.settings.DirectorySync;

/**
 * The user's card, the info_tab of a user's screen: avatar, name, status or when last seen,
 * verified and on-the-air badges, department or organization (a tap opens it), public note and
 * the account's contact group the user is in; with the menu's actions on the user: add to
 * contacts or move between groups, subscribe to the user's channel, the blacklist and a complaint.
 * Below them the reminders and attention marks set on the user (OtherUserMessagesFragment), which
 * no tab of its own shows.
 */
public class OtherUserInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Null when the argument names no element or an element that is not a UserProfile; bind,
     * onClick and the refresh in onCreateView all check it before use.
     */
    private UserProfile user;
    private ImageView avatar;
    private TextView name;
    private TextView status;
    private TextView verified;
    private TextView live;
    private TextView group;
    private TextView note;
    /**
     * The account's contact group holding the user, unlike group, which shows the user's
     * department or organization.
     */
    private TextView contactGroup;
    private Button contactsButton;
    private Button channelButton;
    private Button blacklistButton;
    private Button complaintButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // resolveArguments supplies the saved state or the arguments; the element id string is
        // looked up, and only a UserProfile is kept.
        ContactItem item = ChannelsSync.elementOf(BundleUtils.getString(resolveArguments(savedInstanceState), "bundle_param_element", ""));
        user = item instanceof UserProfile ? (UserProfile) item : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.other_user_info_fragment_layout, container, false);
        avatar = view.findViewById(R.id.otherUserInfoAvatar);
        name = view.findViewById(R.id.otherUserInfoName);
        status = view.findViewById(R.id.otherUserInfoStatus);
        verified = view.findViewById(R.id.otherUserInfoVerified);
        live = view.findViewById(R.id.otherUserInfoLive);
        group = view.findViewById(R.id.otherUserInfoGroup);
        note = view.findViewById(R.id.otherUserInfoNote);
        contactGroup = view.findViewById(R.id.otherUserInfoContactGroup);
        contactsButton = view.findViewById(R.id.otherUserInfoContactsBtn);
        channelButton = view.findViewById(R.id.otherUserInfoChannelBtn);
        blacklistButton = view.findViewById(R.id.otherUserInfoBlacklistBtn);
        complaintButton = view.findViewById(R.id.otherUserInfoComplaintBtn);
        // The department line is tappable too; onClick ignores the tap when the user has no
        // department.
        group.setOnClickListener(this);
        contactsButton.setOnClickListener(this);
        channelButton.setOnClickListener(this);
        blacklistButton.setOnClickListener(this);
        complaintButton.setOnClickListener(this);
        // Added only on a fresh start: after recreation the child fragment manager restores the
        // reminders fragment itself, and adding it again would put a second copy in the container.
        if (user != null && savedInstanceState == null) {
            Bundle args = new Bundle();
            // The child gets the element id rebuilt from the user's category and id, under the
            // same key this fragment reads.
            BundleUtils.putString(args, "bundle_param_element", ContactItem.formatElementId(ContactItem.CATEGORY_USER, user.getId()));
            // The user's reminder and attention mark (the reminders tab) show on the card.
            OtherUserMessagesFragment reminders = new OtherUserMessagesFragment();
            reminders.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.id.otherUserInfoRemindersContainer, reminders).commit();
        }
        // Draws with what is known now; the refresh and background load below may bring newer
        // data, and handleMessage redraws when its messages arrive.
        bind();
        if (user != null) {
            ElementStore.refresh(user);
            ChannelsSync.loadInBackground(ContactItem.formatElementId(ContactItem.CATEGORY_USER, user.getId()));
        }
        return view;
    }

    /**
     * Shows the user as now known; the actions follow the user's state.
     */
    private void bind() {
        // name is null until onCreateView has run, so a message that arrives earlier draws
        // nothing; all views are found together, so checking one is enough.
        if (user == null || name == null) {
            return;
        }
        // On the account's own card the contacts, channel, blacklist and complaint buttons are
        // hidden.
        boolean self = user.getId() == CurrentUser.getUserId();
        avatar.setImageDrawable(ContactItem.getIconDrawable(user));
        name.setText(DescriptionBuilder.getDisplayName(user));
        UserProfile.StatusInfo info = user.getStatus();
        status.setText(info != null ? info.text : "");
        verified.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
        live.setVisibility(user.isLive() ? View.VISIBLE : View.GONE);
        ContactItem department = user.group;
        group.setVisibility(department != null ? View.VISIBLE : View.GONE);
        group.setText(department != null ? DescriptionBuilder.getDisplayName(department) : "");
        // A missing note gives the empty default, which hides the line.
        String publicNote = user.getString("note", "");
        note.setVisibility(publicNote.length() > 0 ? View.VISIBLE : View.GONE);
        note.setText(publicNote);
        ContactItem.ContactGroup contacts = user.getGroups();
        contactGroup.setVisibility(contacts != null ? View.VISIBLE : View.GONE);
        contactGroup.setText(contacts != null ? String.format("В контактах: %s", DescriptionBuilder.getDisplayName(contacts)) : "");
        contactsButton.setVisibility(self ? View.GONE : View.VISIBLE);
        contactsButton.setText(user.isInContacts() ? "Удалить из контактов" : "Добавить в контакты");
        // The channel button needs both another user and an activated forum; its text follows the
        // subscription state ForumFlags last knows.
        channelButton.setVisibility(!self && user.isForumActivated() ? View.VISIBLE : View.GONE);
        channelButton.setText(ForumFlags.isSubscribed(user) ? "Отписаться от канала" : "Подписаться на канал");
        blacklistButton.setVisibility(self ? View.GONE : View.VISIBLE);
        blacklistButton.setText(AppUtils.isBlacklisted(user.getId()) ? "Убрать из черного списка" : "Добавить в черный список");
        complaintButton.setVisibility(self ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The user's data (3, 9, 63), the channel, or the blacklist (153) changed.
        boolean aboutUser = msg.obj instanceof ContactItem && ContactItem.isSameObject(msg.obj, user);
        // && binds tighter than ||, so only the channel message and message 9 must concern this
        // user; contact and blacklist changes redraw the card whoever they concern.
        if ((msg.what == ChannelsSync.MSG_CHANNEL_CHANGED || msg.what == 9) && aboutUser || msg.what == DirectorySync.MSG_CONTACTS_CHANGED
                || msg.what == AppUtils.MSG_BLACKLIST_CHANGED) {
            bind();
            // Returns false here without passing the message to the base class.
            return false;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        final BaseActivity activity = getHostActivity();
        // Taps are dropped when there is no user or the host activity is gone, because every
        // action needs a live activity for its dialog or screen.
        if (user == null || !BaseActivity.isAlive(activity)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.otherUserInfoGroup && user.group != null) {
            activity.openContact(user.group, R.string.action_element_info);
        } else if (id == R.id.otherUserInfoContactsBtn) {
            changeContacts(activity);
        } else if (id == R.id.otherUserInfoChannelBtn) {
            // Passes the subscription state at the time of the tap and a runnable that rebinds the
            // card, so the button's text follows the outcome.
            SubscriptionHelper.confirmFollow(user, activity, new Runnable() {
                @Override
                public void run() {
                    bind();
                }
            }, ForumFlags.isSubscribed(user), "Оформление подписки", null, false);
        } else if (id == R.id.otherUserInfoBlacklistBtn) {
            // block is fixed at tap time, so the dialog asks for and applies the opposite of the
            // state shown then. No bind follows here; the button's text changes when handleMessage
            // gets MSG_BLACKLIST_CHANGED.
            final boolean block = !AppUtils.isBlacklisted(user.getId());
            DialogActivity.showDialog(activity, new ConfirmDialog("Пользователь", block ? "Добавить пользователя в черный список?"
                    : "Убрать пользователя из черного списка?", 2, -3), new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onResult(ConfirmDialog dialog, int button) {
                    // Only result 2 applies the change; any other result leaves the list as it is.
                    if (button == 2) {
                        AppUtils.setBlacklistState(user.getId(), block);
                    }
                }
            }, false);
        } else if (id == R.id.otherUserInfoComplaintBtn) {
            AppUtils.showComplaint(activity, user, true, null, "ms_user");
        }
    }

    /**
     * A user not in the account's contacts is added to a group (chosen or new); one in them is
     * moved to another group or removed.
     */
    private void changeContacts(final BaseActivity activity) {
        // The two dialogs code their results differently: in this move dialog 0 removes and 1
        // moves, while in the add dialog below 0 means add.
        if (user.isInContacts()) {
            MoveFromContactsDialog.show(activity, user.getId(), user.group, user.getGroups(), new MoveFromContactsDialog.GroupChoiceListener() {
                @Override
                public void onGroupChosen(int result, ContactItem.ContactGroup chosen, String groupName) {
                    if (result == 0) {
                        GroupActions.removeFromGroups(user, user.getGroups(), activity.getActivityHost(), null);
                    } else if (result == 1 && chosen != null) {
                        GroupActions.moveToGroup(user, user.getGroups(), chosen, activity.getActivityHost(), null);
                    } else if (result == 1 && groupName != null && groupName.length() > 0) {
                        GroupActions.moveToNewGroup(user, user.getGroups(), groupName, activity.getActivityHost(), null);
                    }
                }
            });
            return;
        }
        AddToContactsDialog.showAddToContactsDialog(activity, user.getId(), user.group, null, new AddToContactsDialog.GroupChoiceListener() {
            @Override
            public void onGroupChosen(int result, ContactItem.ContactGroup chosen, String groupName) {
                // Any result other than 0 does nothing. Otherwise a chosen group is used, else a
                // non-empty typed name makes a new group, else nothing happens.
                if (result != 0) {
                    return;
                }
                if (chosen != null) {
                    GroupActions.addToGroup(user, chosen, activity.getActivityHost(), null);
                } else if (groupName != null && groupName.length() > 0) {
                    GroupActions.addToNewGroup(user, groupName, activity.getActivityHost(), null);
                }
            }
        }, 0);
    }
}
