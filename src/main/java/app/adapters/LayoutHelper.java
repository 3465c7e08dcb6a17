package app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.animation.ViewUtils;
import app.torvenor.AppSettings;
import app.contacts.UserProfile;
import app.messages.BaseFragment;
import app.settings.DirectorySync;
import contacts.ContactItem;
import core.CurrentUser;
import elements.ElementFactory;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The contacts tab's list: the account's groups of contacts (the list given, read as it is each
 * time the list is drawn) with their users under them, by name. A group row carries its menu
 * button (tagged with the group); a user row opens the user's messages on a tap and its public
 * note on a long press (tagged with the user's id), the info from its picture, and its menu from
 * its menu button (tagged "userId;groupId"). With hideOffline only the users online are listed
 * (and the account's own entry).
 */
public class LayoutHelper extends BaseExpandableListAdapter {
    private final BaseActivity activity;
    private final ArrayList<ContactItem> groups;
    private final View.OnClickListener userMenuListener;
    private final View.OnClickListener groupMenuListener;
    private final View.OnLongClickListener noteListener;
    private final View.OnClickListener messagesListener;
    private final View.OnClickListener infoListener;
    private final boolean hideMenus;
    private final String filterText;
    private final Comparator<ContactItem> order;
    private final BaseFragment owner;
    private boolean hideOffline = false;

    /**
     * hideMenus leaves the menu buttons out; filterText (null for none) lists only the users whose
     * name has it, any letter case; order (null: by name) orders the users of a group; owner is
     * the fragment the list is on.
     */
    public LayoutHelper(BaseActivity activity, ArrayList<ContactItem> groups, View.OnClickListener userMenuListener,
                        View.OnClickListener groupMenuListener, View.OnLongClickListener noteListener, View.OnClickListener messagesListener,
                        View.OnClickListener infoListener, boolean hideMenus, String filterText, Comparator<ContactItem> order, BaseFragment owner) {
        this.activity = activity;
        this.groups = groups;
        this.userMenuListener = userMenuListener;
        this.groupMenuListener = groupMenuListener;
        this.noteListener = noteListener;
        this.messagesListener = messagesListener;
        this.infoListener = infoListener;
        this.hideMenus = hideMenus;
        this.filterText = filterText;
        this.order = order != null ? order : ContactItem.nameComparator();
        this.owner = owner;
    }

    public void setHideOffline(boolean hideOffline) {
        this.hideOffline = hideOffline;
        notifyDataSetChanged();
    }

    /**
     * Reads anew what is kept of the users given (a list of elements, or one), e.g. after their
     * status changed; other elements are left as they are.
     */
    public void updateUserStatus(Object changed) {
        if (owner != null && !owner.isAdded()) return;
        Collection<?> items = changed instanceof Collection ? (Collection<?>) changed : Collections.singletonList(changed);
        for (Object item : items) {
            if (item instanceof UserProfile) {
                DirectorySync.load((UserProfile) item);
            }
        }
    }

    /** The users of the group as listed. */
    private ArrayList<UserProfile> usersOf(int groupPosition) {
        ArrayList<UserProfile> users = new ArrayList<UserProfile>();
        if (groupPosition < 0 || groupPosition >= groups.size()) return users;
        ContactItem group = groups.get(groupPosition);
        if (!(group instanceof ContactItem.ContactGroup)) return users;
        for (int userId : ((ContactItem.ContactGroup) group).members) {
            UserProfile user = (UserProfile) ElementFactory.createContactItem(userId, ContactItem.CATEGORY_USER);
            if (hideOffline && !user.online && userId != CurrentUser.getId()) continue;
            if (filterText != null && !user.getName().toLowerCase(Locale.ROOT).contains(filterText.toLowerCase(Locale.ROOT))) continue;
            users.add(user);
        }
        Collections.sort(users, order);
        return users;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return usersOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return usersOf(groupPosition).get(childPosition);
    }

    /**
     * The group's id; the list asks for a group it has not (e.g. expands the first of none), and
     * gets -1 then.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition).getId() : -1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return usersOf(groupPosition).get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
        ContactItem group = groups.get(groupPosition);
        TextView name = v.findViewById(R.id.contactListGroupName);
        ViewUtils.applyTextFont(name, activity);
        ViewUtils.setTextSize(name, AppSettings.getContactGroupTextSize());
        name.setText(group.getName());
        TextView count = v.findViewById(R.id.contactListGroupCount);
        count.setText(String.valueOf(group.getUserCount()));
        View menu = v.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
        menu.setTag(group);
        menu.setOnClickListener(groupMenuListener);
        menu.setVisibility(hideMenus ? View.GONE : View.VISIBLE);
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_contact_layout, parent, false);
        ContactItem group = groups.get(groupPosition);
        UserProfile user = usersOf(groupPosition).get(childPosition);
        LinearLayout row = v.findViewById(R.id.contactListContactLayout);
        row.setTag(user.getId());
        row.setOnClickListener(messagesListener);
        row.setOnLongClickListener(noteListener);
        ImageView photo = v.findViewById(R.id.contactListContactPhoto);
        photo.setImageDrawable(ContactItem.getIconDrawable(user));
        photo.setTag(user.getId());
        photo.setOnClickListener(infoListener);
        TextView name = v.findViewById(R.id.contactListContactName);
        ViewUtils.applyTextFont(name, activity);
        ViewUtils.setTextSize(name, AppSettings.getContactNameTextSize());
        name.setText(user.getName());
        TextView status = v.findViewById(R.id.contactListContactStatus);
        ViewUtils.setTextSize(status, AppSettings.getContactOrgTextSize());
        String note = user.getChangeNote();
        status.setText(note.length() > 0 ? note : user.statusText.length() > 0 ? user.statusText : user.online ? "в сети" : "не в сети");
        adjustMargins((LinearLayout) v.findViewById(R.id.contactListContactInfoLayout), name, status);
        View menu = v.findViewById(R.id.contactListContactMenuImgBtnLayout);
        menu.setTag(user.getId() + ";" + group.getId());
        menu.setOnClickListener(userMenuListener);
        menu.setVisibility(hideMenus ? View.GONE : View.VISIBLE);
        return v;
    }

    /**
     * Spaces a contact row's name and the line under it: 2dp between them, the line shown only
     * when it has text. Rows laid out otherwise (no LinearLayout params) keep theirs.
     */
    public static void adjustMargins(LinearLayout infoLayout, TextView nameText, TextView companyText) {
        if (infoLayout == null || nameText == null || companyText == null
                || !(nameText.getLayoutParams() instanceof LinearLayout.LayoutParams)
                || !(companyText.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            return;
        }
        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) nameText.getLayoutParams();
        LinearLayout.LayoutParams companyParams = (LinearLayout.LayoutParams) companyText.getLayoutParams();
        boolean hasCompany = companyText.getText().length() > 0;
        nameParams.setMargins(0, 0, 0, 0);
        companyParams.setMargins(0, hasCompany ? ViewUtils.dpToPx(2.0f, infoLayout.getContext()) : 0, 0, 0);
        nameText.setLayoutParams(nameParams);
        companyText.setLayoutParams(companyParams);
        if (!hasCompany) {
            companyText.setVisibility(View.GONE);
        }
    }
}
