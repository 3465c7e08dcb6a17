/*
 * Shows the contact list as an expandable list: group headers taken from a ContactCache, with
 * their contacts, through a LayoutHelper adapter, plus an alarm badge bar and an
 * important-notifications bar. initViews wires the adapter and its row listeners once for each
 * inflated view. Lifecycle callbacks refresh the list and save or restore in preferences which
 * groups are expanded. handleMessage refreshes rows, badges or the whole list on handler messages.
 * It also matches contact-change results against the operations kept in the static soft references
 * and shows a toast when one failed. showGroupMenu builds the popup for a group header.
 */
package app.messages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.LayoutHelper;
import app.adapters.TextBadgeHolder;

import contacts.ContactCache;
import contacts.ContactItem;
import contacts.ContactItem.ContactGroup;
import contacts.ContactOperations;
import elements.ElementFactory;
import app.contacts.UserProfile;

import core.ContactChangeEvent;
import core.ContactOperation;
import logging.Logger;

import app.settings.AccountSettings;
import data.AppDataManager;
import data.Queries;

import app.torvenor.AppSettings;
import app.torvenor.ElementTabController;

import text.NotificationText;
import util.StringUtils;

import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import utils.DialogFactory;
import utils.GroupDialogs;
import utils.ListPositions;
import app.animation.MainThreadRunner;
import utils.NotificationBadges;
import app.animation.PopupMenu;
import app.animation.PopupMenu.PopupMenuItem;
import app.animation.PreferencesUtils;
import app.animation.ResourceUtils;
import app.animation.ShareLinks;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.TalvovanNotificationsActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.UsersCatalogActivity;
import app.animation.ServiceLauncher;
import app.settings.Sync;
import app.animation.ImageLoader;
import app.settings.AttachmentSettings;
import app.settings.DirectorySync;

public class ContactListFragment extends BaseFragment implements OnClickListener {
    /**
     * Static, so they are shared by all instances. Each holds the last started contact move or
     * delete, compared in handleMessage with incoming ContactChangeEvent objects; once a reference
     * is cleared, results simply stop matching.
     */
    static SoftReference<ContactOperation> movedContactRef;
    static SoftReference<ContactOperation> deletedContactRef;
    /**
     * Created in initViews; until then refreshContacts and the message handlers skip their adapter
     * steps.
     */
    private LayoutHelper contactsAdapter;
    private ExpandableListView contactsListView;

    private String tabName;
    /**
     * Static holder of the one public-note dialog; showPublicNoteDialog closes any previous dialog
     * before opening a new one.
     */
    private static Dialog liveMessageDialog;

    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;

    /**
     * Returned by NotificationBadges.updateAlarmBadge and passed back on the next call, so badge
     * state carries over between updates.
     */
    private TextBadgeHolder alarmBlinkState;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;

    private LinearLayout notificationsLayout;
    private ImageView notificationsImage;
    private TextView notificationsCaption;

    /**
     * Created lazily by updateNotifications and refilled with the current views on each call.
     */
    private TextBadgeHolder notificationsBlinkState;
    private RelativeLayout notificationsAnimationLayout;
    private TextView notificationsCountText;

    /**
     * Guards initViews so each cached view is wired only once; onCreateView resets it to false when it
     * inflates a new view.
     */
    private boolean viewCreated = false;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;
    /**
     * Created on first use by invalidateContactsCache.
     */
    private ContactCache contactsCache;
    /**
     * This same list instance is handed to the adapter and refilled in place. showGroupMenu and
     * the group long-click handler index into it by position.
     */
    private ArrayList<ContactItem> groups = new ArrayList<ContactItem>();
    /**
     * Holders for the last started group move and group delete. deletedGroupRef is package-visible
     * because GroupDeleteConfirmListener sets it.
     */
    private static SoftReference<ContactOperation> movedGroupRef;
    static SoftReference<ContactOperation> deletedGroupRef;

    /**
     * Builds the popup for a group header and returns whether one was shown; false leaves a long
     * press unconsumed. Parent-group entries come first, then move, rename, add contact, delete
     * and new group, then the optional catalogue entry.
     */
    private boolean showGroupMenu(final ContactItem cil, View targetView) {
        if (targetView == null) return false;
        // The group with id -1000 never gets a menu; the same id is skipped when expanded groups
        // are saved and restored.
        if (cil.getId() == -1000) return false;
        // indexOf compares with equals, so a group no longer in the refreshed list gets no menu.
        final int pos = this.groups.indexOf(cil);
        if (pos < 0) return false;
        // Position 0 can never be moved, and position 1 cannot go to the top or one higher,
        // because both need pos > 1. For example, a group at position 1 can only get the lower and
        // bottom entries, if ListPositions allows them.
        boolean canMove = (pos != 0);
        boolean canMoveTop = (pos > 1);
        boolean canMoveHigher = (pos > 1);
        final boolean canMoveLower = ListPositions.canMoveDown(pos, this.groups.size());
        final boolean canMoveBottom = ListPositions.canMoveToEnd(pos, this.groups.size());
        // A movable group with no allowed direction loses the move submenu entirely.
        if (canMove) canMove = (canMoveTop || canMoveHigher || canMoveLower || canMoveBottom);
        ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
        String elTitle;
        // The parent is used only if it has a positive forum id or, failing that, a positive id;
        // otherwise no parent entries are added.
        final ContactItem parentGroupInfo = cil instanceof ContactGroup ? ((ContactGroup) cil).parent : null;
        final ContactItem parentGroup;
        if (parentGroupInfo == null)
            parentGroup = null;
        else {
            if (parentGroupInfo.getForumId() > 0) parentGroup = parentGroupInfo;
            else parentGroup = parentGroupInfo.getId() > 0 ? parentGroupInfo : null;
        }
        boolean haveParentGroupItem = parentGroup != null;
        if (haveParentGroupItem) {
            // One title is computed and reused in the labels of all four parent entries.
            elTitle = ElementTabController.getElementTitle(parentGroup);
            items.add(new PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_info", String.format("Информация о %s", elTitle), new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (parentGroup == null) return;
                    // Each parent entry casts the host to ContactsMainMenuActivity before opening
                    // the group info, channel, marks or files screen.
                    final ContactsMainMenuActivity act = (ContactsMainMenuActivity) ContactListFragment.this.getActivity();
                    BaseActivity.showGroupInfo(act, parentGroup);
                }
            }));
            items.add(new PopupMenuItem("@drawable;vmg_empty;vmg_forums_white", String.format("Канал %s", elTitle), new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (parentGroup == null) return;
                    final ContactsMainMenuActivity act = (ContactsMainMenuActivity) ContactListFragment.this.getActivity();
                    BaseActivity.showGroupChannel(act, parentGroup);
                }
            }));
            items.add(new PopupMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    String.format("Пометки к %s", elTitle),
                    new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (parentGroup == null) return;
                            final ContactsMainMenuActivity act = (ContactsMainMenuActivity) ContactListFragment.this.getActivity();
                            BaseActivity.showGroupMarks(act, parentGroup, false);
                        }
                    }));
            // The parent files entry exists only when files are enabled, and it starts a new
            // section.
            if (ShareLinks.isFilesEnabled()) {
                final PopupMenuItem filesItem = new PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                        String.format("Файлы %s", elTitle),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (parentGroup == null) return;
                                final ContactsMainMenuActivity act = (ContactsMainMenuActivity) ContactListFragment.this.getActivity();
                                BaseActivity.showFiles(act, parentGroup, 1, null, null);
                            }
                        });
                filesItem.startSection = true;
                filesItem.joinPrevious = false;
                items.add(filesItem);
            }

        }
        // canMoveText tells whether the next entry (move or rename) joins the previous section.
        // With parent entries above it, the next entry starts a new section; without them it
        // joins.
        boolean canMoveText = !haveParentGroupItem;
        if (canMove) {
            // Collected into a separate list that the "move group" entry later shows as a second
            // popup.
            ArrayList<PopupMenuItem> moveItems = new ArrayList<PopupMenuItem>();
            if (canMoveTop) {
                final boolean prm = canMoveTop;
                moveItems.add(new PopupMenuItem("@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_to_list_start),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (cil == null) return;
                                if (!prm) return;
                                // The two flags choose the move: true,true goes to the list start,
                                // true,false one higher, false,false one lower, and false,true to
                                // the list end, as the entry labels show.
                                ContactOperation op = ContactOperations.moveGroup(cil, true, true, getActivityHandler(), null);
                                // The returned operation is kept so handleMessage can recognise
                                // its result event; a null operation leaves the previous reference
                                // in place.
                                if (op != null) movedGroupRef = new SoftReference<>(op);
                            }
                        }));
            }
            if (canMoveHigher) {
                final boolean prm = canMoveHigher;
                moveItems.add(new PopupMenuItem("@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_in_list_higher),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (cil == null) return;
                                if (!prm) return;
                                ContactOperation op = ContactOperations.moveGroup(cil, true, false, getActivityHandler(), null);
                                if (op != null) movedGroupRef = new SoftReference<>(op);
                            }
                        }));
            }

            if (canMoveLower) {
                final boolean prm = canMoveLower;
                moveItems.add(new PopupMenuItem("@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_in_list_lower),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (cil == null) return;
                                if (!prm) return;
                                ContactOperation op = ContactOperations.moveGroup(cil, false, false, getActivityHandler(), null);
                                if (op != null) movedGroupRef = new SoftReference<>(op);
                            }
                        }));
            }
            if (canMoveBottom) {
                final boolean prm = canMoveBottom;
                moveItems.add(new PopupMenuItem("@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_to_list_end),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (cil == null) return;
                                if (!prm) return;
                                ContactOperation op = ContactOperations.moveGroup(cil, false, true, getActivityHandler(), null);
                                if (op != null) movedGroupRef = new SoftReference<>(op);
                            }
                        }));
            }
            final PopupMenuItem moveGroupItem = new PopupMenuItem("@drawable;vmg_empty",
                    StringUtils.getString(R.string.action_move_contacts_group_in_list),
                    false,
                    false,
                    true,
                    false,
                    false,
                    false,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cil == null) return;
                            if (v == null) return;
                            View clickedViewObj = v;
                            // If the click came from a child view rather than the entry's total
                            // layout, its parent is used as the anchor; either way the anchor is
                            // cast to LinearLayout.
                            LinearLayout baseLayout = (LinearLayout) (v.getId() != R.id.contextMenuItemLayoutTotalLayout ? v.getParent() : clickedViewObj);
                            BaseActivity act = ContactListFragment.this.getHostActivity();
                            Point p = act.getPopupOrigin();
                            // Opens the move entries as a second popup anchored to the clicked
                            // entry. Its last argument is true here, while every top-level menu
                            // passes false.
                            PopupMenu.show(moveItems, act, baseLayout, p.x, p.y, act.getPopupWidth(), act.getPopupHeight(), true);
                        }
                    });
            moveGroupItem.startSection = !canMoveText;
            moveGroupItem.joinPrevious = canMoveText;
            items.add(moveGroupItem);
            // After the move entry, rename always joins its section.
            canMoveText = true;
        }

        PopupMenuItem renameItem = new PopupMenuItem("@drawable;vmg_empty",
                StringUtils.getString(R.string.action_rename_contact_group_name),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cil == null) return;
                        BaseActivity act = ContactListFragment.this.getHostActivity();
                        GroupDialogs.showRenameDialog(act, cil, null);
                    }
                });
        // With no move entry, rename starts a new section only when parent entries precede it.
        renameItem.joinPrevious = canMoveText;
        renameItem.startSection = !canMoveText;
        items.add(renameItem);
        PopupMenuItem addContactToGroupItem = new PopupMenuItem("@drawable;vmg_empty",
                StringUtils.getString(R.string.action_add_user_contact_to_group_name),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cil == null) return;
                        BaseActivity act = ContactListFragment.this.getHostActivity();
                        // Adding a contact needs a live host that is a ContactsMainMenuActivity;
                        // otherwise the click does nothing.
                        if (BaseActivity.isAlive(act))
                            if (act instanceof ContactsMainMenuActivity)
                                ((ContactsMainMenuActivity) act).showAddContact(false, cil);
                    }
                });
        // Add contact, delete and new group always join the section opened by the move or rename
        // entry.
        addContactToGroupItem.joinPrevious = true;
        addContactToGroupItem.startSection = false;
        items.add(addContactToGroupItem);
        PopupMenuItem deleteItem = new PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_delete",
                StringUtils.getString(R.string.action_delete_contacts_group_name),
                new GroupDeleteClickListener(this, cil));
        deleteItem.joinPrevious = true;
        deleteItem.startSection = false;
        items.add(deleteItem);
        PopupMenuItem addGroupItem = new PopupMenuItem("@drawable;vmg_empty;vmg_plus_white", "Новая группа контактов",
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new-group dialog is not tied to cil; it is offered from any group
                        // menu.
                        GroupDialogs.showCreateDialog(ContactListFragment.this.getHostActivity(), null);
                    }
                });
        addGroupItem.joinPrevious = true;
        addGroupItem.startSection = false;
        items.add(addGroupItem);

        if (AccountSettings.isCatalogueAvailable()) {
            PopupMenuItem usersCatalogueItem = new PopupMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted",
                    "Справочник и добавление контактов",
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A locked catalogue makes the entry do nothing, although it is still
                            // shown.
                            if (AccountSettings.isCatalogueLocked()) return;
                            Intent usersCatalogIntent = new Intent((ContactsMainMenuActivity) getActivity(), UsersCatalogActivity.class);
                            BaseActivity.startActivityLogged((ContactsMainMenuActivity) getActivity(), usersCatalogIntent, "cmma:userCatalogueMenuItemClick>app_catalogue");
                        }
                    });
            usersCatalogueItem.joinPrevious = false;
            usersCatalogueItem.startSection = true;
            items.add(usersCatalogueItem);
        }


        BaseActivity act = this.getHostActivity();
        Point p = act.getPopupOrigin();
        PopupMenu.show(items, act, targetView, p.x, p.y, act.getPopupWidth(), act.getPopupHeight(), false);
        return true;
    }

    /**
     * Also returned by getTabName, so the tab is identified by this fixed tag, not by the tabName
     * argument.
     */
    public static String getScreenTag() {
        return "main:contacts";
    }

    /**
     * Reloads the group list and, if asked, restores the scroll position. The first visible
     * position and its child's offset below the top padding are read first. After the data change,
     * a UI post restores them, together with expanded groups. For example, first visible 12, child
     * top 40 px and padding 8 px give setSelectionFromTop(12, 32).
     */
    private void refreshContacts(boolean restoreScroll, String reason) {
        int firstIndex = -1;
        int top = 0;
        View v;
        // With no list or no visible child, firstIndex stays -1 and the posted step does not
        // scroll.
        if ((this.contactsListView != null) && ((v = this.contactsListView.getChildAt(0)) != null)) {
            firstIndex = this.contactsListView.getFirstVisiblePosition();
            top = v.getTop() - this.contactsListView.getPaddingTop();
        }

        // The cache is refreshed only when an adapter exists. On first creation initViews calls
        // this before building the adapter, and then calls invalidateContactsCache itself.
        if (this.contactsAdapter != null) {
            this.invalidateContactsCache("CLA.initCatalogs>" + StringUtils.nvl(reason, "(null)"));
            contactsAdapter.notifyDataSetChanged();
        }
        if (restoreScroll) {

            final int savedPosition = firstIndex;
            final int savedTop = top;

            // Deferred to the UI thread, so the second notify, the expand restore and the scroll
            // run after the list has taken the first change.
            BaseActivity.postToUi(this, new Runnable() {
                public void run() {
                    if (ContactListFragment.this.contactsAdapter != null) {
                        ContactListFragment.this.contactsAdapter.notifyDataSetChanged();
                        restoreExpandedGroups();
                    }

                    if ((savedPosition >= 0) && (ContactListFragment.this.contactsListView != null)) {
                        ContactListFragment.this.contactsListView.setSelectionFromTop(savedPosition, savedTop);
                    }
                }
            });
        }
    }

    /**
     * Creates the cache on first use, invalidates it and refills groups in place. Callers must
     * still notify the adapter for the list to redraw.
     */
    private void invalidateContactsCache(String reason) {
        Logger.debug("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", StringUtils.nvl(reason, "(null)")));
        if (this.contactsCache == null)
            this.contactsCache = new ContactCache();
        this.contactsCache.invalidate("CLA.invalidateContactsCache>" + StringUtils.nvl(reason, "(null)"));
        this.groups.clear();
        this.groups.addAll(this.contactsCache.getGroups());
    }

    public static ContactListFragment newInstance(String tabName) {
        Bundle args = new Bundle();
        // Read back under the same key in initViews and restored by applyPendingState.
        args.putString("tab_name", tabName);
        ContactListFragment f = new ContactListFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Posts a redraw to the UI thread. If searchForItem is false, the adapter is always notified.
     * If it is true, it is notified only when item matches a visible row through
     * ContactItem.isSame; a null item never matches.
     */
    private void refreshItemsFor(final boolean searchForItem, final Object item) {
        BaseActivity.postToUi(ContactListFragment.this, new Runnable() {
            @Override
            public void run() {
                if (contactsListView != null) {
                    int startPos = ContactListFragment.this.contactsListView.getFirstVisiblePosition();
                    int endPos = contactsListView.getLastVisiblePosition();
                    boolean needRefresh = !searchForItem;
                    if (searchForItem) {
                        // Only visible positions are checked, so a change to an off-screen row
                        // causes no redraw.
                        for (int pos = startPos; pos <= endPos; pos++) {
                            ContactItem cii = (ContactItem) contactsListView.getItemAtPosition(pos);
                            needRefresh = (item != null) && ContactItem.isSame(item, cii);
                            // The loop stops at the first match; otherwise needRefresh keeps the
                            // result for the last visible row.
                            if (needRefresh) break;
                        }
                    }

                    if (needRefresh && (contactsAdapter != null)) {
                        contactsAdapter.notifyDataSetChanged();
                    }
                }

            }
        });
    }

    /**
     * Reads the stored "|id=bool|" string and expands or collapses each group. Group 0 is expanded
     * first, and saveExpandedGroups never stores group 0, so it stays expanded. For example,
     * "|12=false||15=true|" collapses group 12 and expands 15 and any unlisted group; an empty
     * string expands all.
     */
    private void restoreExpandedGroups() {
        String expandedGroups = PreferencesUtils.getString("ini_section_contacts", "ini_expanded_groups_value", "", true);
        Logger.debug("CLA", "restore:expand>" + expandedGroups);
        // Before initViews the list and adapter are missing, and the call only logs.
        if ((contactsListView != null) && (contactsAdapter != null)) {
            contactsListView.expandGroup(0);
            int cnt = contactsAdapter.getGroupCount();
            Logger.debug("CLA", "restore:expand>count=" + cnt);
            for (int i = 0; i < cnt; i++) {
                ContactItem gii = (ContactItem) contactsAdapter.getGroup(i);
                if (gii != null) {
                    int groupId = gii.getId();
                    if (groupId == -1000) continue;
                    // only groups stored as collapsed stay collapsed
                    boolean expandGroup = (expandedGroups.length() <= 0) || !expandedGroups.contains(String.format("|%d=%s|", groupId, String.valueOf(false)));

                    if (expandGroup) {
                        Logger.debug("CLA", "restore:expand>group_" + i);
                        contactsListView.expandGroup(i);
                    } else {
                        Logger.debug("CLA", "restore:collapse>group_" + i);
                        contactsListView.collapseGroup(i);

                    }
                }
            }
        } else {
            Logger.debug("CLA", "restore:!!!no lv or adapter");
        }
    }

    /**
     * Shows a contact's public note; userId comes from the row tag. Returns false, leaving
     * the long press unconsumed, when there is no id, no profile, or no note.
     */
    private boolean showPublicNoteDialog(int userId) {
        // Any earlier note dialog is closed first, so at most one is open even when this call then
        // returns false.
        BaseActivity.closeDialog(liveMessageDialog);
        liveMessageDialog = null;
        if (userId <= 0) return false;
        // The user element is cast to UserProfile to reach its public note.
        final UserProfile ui = (UserProfile) ElementFactory.getElement(userId, ContactItem.CATEGORY_USER);
        if (ui == null) return false;
        if (!ui.hasPublicNote()) return false;
        UserProfile.PublicNote noteInfo = ui.publicNote;
        String noteStr = noteInfo.text;
        String dateStr = StringUtils.formatDateTime(noteInfo.time);
        // An empty text or an empty formatted date shows no dialog.
        if ((noteStr == null) || (noteStr.length() <= 0) || (dateStr.length() <= 0))
            return false;
        final BaseActivity act = this.getHostActivity();
        LayoutInflater inflater = BaseActivity.inflaterOf(act);
        // Inflated without a parent; the dialog factory then takes the layout as its content view.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.livemsg_toast_layout, null);
        liveMessageDialog = DialogFactory.createDialog(act, ((View) layout));
        // No title bar and a transparent window, so only the nine-patch backgrounds below give the
        // dialog its shape.
        liveMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        liveMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout toastTop0Layout = ((LinearLayout) layout.findViewById(R.id.liveMsgToastTopLayout));

        NinePatchDrawable background0;
        background0 = (NinePatchDrawable) ResourceUtils.loadDrawable(act, R.mipmap.login_top);
        BackgroundUtils.setBackground(toastTop0Layout, background0);

        // 15 dp of bottom padding under the caption and 10 dp on the sides and bottom of the
        // middle part, converted to pixels for this activity.
        int pB2 = ViewUtils.dpToPx(15.0f, act);
        LinearLayout toastTopCaptionLayout = ((LinearLayout) layout.findViewById(R.id.liveMsgToastTopCaptionLayout));
        BackgroundUtils.setBackground(toastTopCaptionLayout, (NinePatchDrawable) ResourceUtils.loadDrawable(act, R.mipmap.login_top_content));
        toastTopCaptionLayout.setPadding(0, 0, 0, pB2);

        int pW = ViewUtils.dpToPx(10.0f, act);
        LinearLayout toastMiddleLayout = ((LinearLayout) layout.findViewById(R.id.liveMsgToastMiddlePartLayout));
        BackgroundUtils.setBackground(toastMiddleLayout, (NinePatchDrawable) ResourceUtils.loadDrawable(act, R.mipmap.login_bottom_content));
        toastMiddleLayout.setPadding(pW, 0, pW, pW);
        LinearLayout toastPartLayout = ((LinearLayout) layout.findViewById(R.id.liveMsgToastBottomLayout));
        BackgroundUtils.setBackground(toastPartLayout, (NinePatchDrawable) ResourceUtils.loadDrawable(act, R.mipmap.login_bottom));

        TextView titleTxt = ((TextView) layout.findViewById(R.id.liveMsgToastCaptionText));
        ViewUtils.applyTextFont(titleTxt, act);
        titleTxt.setText("Публичная заметка");
        TextView dateTxt = ((TextView) layout.findViewById(R.id.liveMsgToastDateText));
        ViewUtils.applyTextFont(dateTxt, act);
        dateTxt.setText(dateStr);
        ImageView ivLive = ((ImageView) layout.findViewById(R.id.liveMsgToastImg));
        // newDrawable().mutate() gives this ImageView its own drawable, so changes to it do not
        // reach other users of the same resource state.
        ivLive.setImageDrawable(ResourceUtils.drawableFor("@drawable;vmg_live").getConstantState().newDrawable().mutate());
        TextView liveTxt = ((TextView) layout.findViewById(R.id.liveMsgToastText));
        ViewUtils.applyTextFont(liveTxt, act);
        liveTxt.setText(noteStr);
        // Lets a long note scroll inside its TextView.
        liveTxt.setMovementMethod(new ScrollingMovementMethod());

        // Shared by the OK and caption close buttons; both close the dialog and clear the static.
        OnClickListener closeListener = new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BaseActivity.closeDialog(liveMessageDialog);
                liveMessageDialog = null;
            }
        };
        ImageButton btnOk = ((ImageButton) layout.findViewById(R.id.liveMsgToastBtnOk));
        btnOk.setOnClickListener(closeListener);
        ImageButton topBtnClose = (ImageButton) layout.findViewById(R.id.liveMsgToastCaptionBtnClose);
        topBtnClose.setOnClickListener(closeListener);
        LinearLayout btnsLayout = ((LinearLayout) layout.findViewById(R.id.liveMsgToastBtnsLayout));
        // The button row layout is hidden once its listeners are set.
        btnsLayout.setVisibility(View.GONE);
        // Every way of closing the dialog clears the static while it still holds this dialog, so
        // the next call does not close a stale dialog and a late dismissal leaves a newer one.
        liveMessageDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (liveMessageDialog == arg0) {
                    BaseActivity.closeDialog(liveMessageDialog);
                    liveMessageDialog = null;
                }
            }
        });
        liveMessageDialog.show();
        // Returning true consumes the long press.
        return true;
    }

    /**
     * Writes one token per group from position 1 up. Group 0 and id -1000 are skipped. For
     * example, groups 12 (collapsed) and 15 (expanded) give "|12=false||15=true|". Without a list
     * or adapter an empty string is stored, and the next restore then expands every group.
     */
    private void saveExpandedGroups() {
        StringBuilder sb = new StringBuilder();
        if ((contactsListView != null) && (contactsAdapter != null)) {
            int cnt = contactsAdapter.getGroupCount();
            for (int i = 1; i < cnt; i++) {
                ContactItem gii = (ContactItem) contactsAdapter.getGroup(i);
                if (gii == null) continue;
                int groupId = gii.getId();
                if (groupId == -1000) continue;
                // stored as "|groupId=expanded|" tokens
                sb.append(String.format("|%d=%s|", groupId, String.valueOf(contactsListView.isGroupExpanded(i))));
            }
        }
        String expandedGroups = sb.toString();
        Logger.debug("CLA", "store:expand>" + expandedGroups);
        PreferencesUtils.putString("ini_section_contacts", "ini_expanded_groups_value", expandedGroups, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the hide-offline item is handled here; other items go to the superclass.
        if (item.getItemId() != R.id.action_hide_offline)
            return super.onOptionsItemSelected(item);
        // isChecked still holds the old state, so the new value is its negation, used for the
        // adapter, the preference and the check mark.
        boolean hideOffline = item.isChecked();
        if (contactsAdapter != null) {
            contactsAdapter.setHideOffline(!hideOffline);
            PreferencesUtils.putBoolean("contact_list_settings", "hide_offline_contacts", !hideOffline, true);
        }
        // The check mark flips even without an adapter, though the preference is written only when
        // one exists.
        item.setChecked(!hideOffline);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Storing on pause as well as on stop keeps the expanded state even when the fragment goes
        // no further than pause.
        saveExpandedGroups();
    }

    /**
     * Builds the caption for the notifications bar from the important-notifications query. cnt
     * counts rows but stops at 2: it returns "" for none, the first row's column 1 with markup
     * stripped for one row (a placeholder if that gives null), and a fixed summary for two or
     * more.
     */
    public String getLastNotificationText() {
        Cursor cls = null;
        String text = null;
        int cnt = 0;
        try {
            cls =
                    AppDataManager.query
                            (
                                    Queries.ImportantNotifications.selectSql()
                            );
            if (
                    (cls != null) &&
                            (cls.getCount() > 0) &&
                            (cls.moveToFirst())
                    ) {
                do {
                    if (cnt == 0) {
                        text = cls.getString(1);
                        // cnt++ yields 0 on the first row, so there is no break here and cnt
                        // becomes 1; a second row takes the else branch, makes cnt 2 and stops.
                        if (cnt++ != 0) break;
                    } else {
                        cnt++;
                        break;
                    }
                } while (cls.moveToNext());
            }
        } finally {
            // The cursor is closed in finally even if reading throws.
            if (cls != null) {
                cls.close();
            }
        }

        return cnt > 0 ?
                (cnt == 1 ?
                        StringUtils.nvl(NotificationText.stripMarkup(text), "<без текста>") :
                        "Есть важные уведомления") :
                "";
    }

    /**
     * Wires one inflated view: tab name, group data, adapter, list view, preloader, then both
     * badge bars. viewCreated makes repeat calls return at once. onCreateView resets it for each
     * new inflation.
     */
    public void initViews(View v, Bundle savedState) {
        if (viewCreated) return;
        if (v == null) return;
        Bundle args = resolveArguments(savedState);
        if (args != null)
            this.tabName = BundleUtils.getString(args, "tab_name", "");

        // On first creation the list and adapter are still null, so this call neither reads scroll
        // state nor touches the cache; the next line fills groups before the adapter gets them.
        this.refreshContacts(false, "CLA.onCreateView");
        this.invalidateContactsCache("CLA.onCreateView");
        // The row listeners read the clicked view's tag: a ContactItem for the group menu, and an
        // integer user id for the note, messages and user-info handlers, which ignore ids of 0 or
        // less.
        this.contactsAdapter = new LayoutHelper((BaseActivity) this.getActivity(),
                this.groups,
                new ContactItemMenuClickListener(this),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        Object tagObj = v.getTag();
                        if (tagObj == null) return;
                        if (!(tagObj instanceof ContactItem)) return;
                        ContactItem cil = (ContactItem) tagObj;
                        showGroupMenu(cil, v);
                    }
                },
                new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int userId = StringUtils.getIntTag(v, -1);
                        return showPublicNoteDialog(userId);
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        int userId = StringUtils.getIntTag(v, -1);
                        if (userId > 0)
                            ((ContactsMainMenuActivity) getActivity()).openMessages(userId, true);
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int userId = StringUtils.getIntTag(v, -1);
                        if (userId > 0)
                            ((ContactsMainMenuActivity) getActivity()).openUserInfo(userId, true);
                    }
                },
                false, null, null, this);
        // Hide-offline starts from the stored preference, default false, which
        // onOptionsItemSelected later writes.
        contactsAdapter.setHideOffline(PreferencesUtils.getBoolean(
                "contact_list_settings",
                "hide_offline_contacts", false, true));
        this.contactsListView = ((ExpandableListView) v
                .findViewById(R.id.contactsListView));
        // No default group arrow, single-choice selection and no dividers between rows.
        this.contactsListView.setGroupIndicator(null);
        this.contactsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.contactsListView.setAdapter(this.contactsAdapter);
        this.contactsListView.setDividerHeight(0);
        this.contactsListView
                .setOnItemLongClickListener(new OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                                                   View arg1, int arg2, long arg3) {

                        // The flat position is converted to a packed expandable position. Only
                        // group headers whose index lies within groups open the menu; child rows
                        // return false and the press is not consumed.
                        long packedPosition = contactsListView
                                .getExpandableListPosition(arg2);
                        int itemType = ExpandableListView.getPackedPositionType(packedPosition);
                        int itemPos = ExpandableListView.getPackedPositionGroup(packedPosition);

                        if ((itemType != ExpandableListView.PACKED_POSITION_TYPE_GROUP) ||
                                (itemPos < 0) || (itemPos >= groups.size())) return false;
                        ContactItem cii = groups.get(itemPos);
                        if (cii == null) return false;
                        // Anchored to the header's menu button layout, so the popup opens where a
                        // tap on that button would open it.
                        return showGroupMenu(cii,
                                arg1.findViewById(
                                        R.id.contactListGroupLayoutMenuImgBtnLayout
                                ));
                    }
                });
        preloaderLayout = (LinearLayout) v
                .findViewById(R.id.contactListActivityPreloaderLayout);
        preloaderImage = (ImageView) v
                .findViewById(R.id.contactListActivityPreloaderImageView);
        // The preloader stays hidden until onTabActiveChanged reports the tab active.
        preloaderLayout.setVisibility(View.GONE);
        BaseActivity.initPreloader(preloaderImage);
        this.alarmsLayout = (LinearLayout) v.findViewById(R.id.contactlistAlarmsLayout);
        this.alarmImage = (ImageView) v.findViewById(R.id.contactlistAlarmImage);
        this.alarmCaption = (TextView) v.findViewById(R.id.contactlistAlarmCaption);

        this.alarmAnimationLayout = (RelativeLayout) v.findViewById(R.id.contactlistAlarmAnimationLayout);
        this.alarmCountText = (TextView) v.findViewById(R.id.contactlistAlarmAnimationCountText);
        ViewUtils.applyCaptionFont(this.alarmCaption, this.getHostActivity());
        this.alarmCaption.setIncludeFontPadding(false);
        // Captions and counters are sized from the app font settings. The alarm caption uses the
        // full font size, the notifications caption 0.75 of it, and both counters 5/6 of the
        // counter size; for example, a counter size of 12 gives 10.
        ViewUtils.setTextSize(this.alarmCaption, AppSettings.getFontSize() * 1.0f);
        ViewUtils.applyCaptionFont(this.alarmCountText, this.getHostActivity());
        this.alarmCountText.setIncludeFontPadding(false);
        ViewUtils.setTextSize(this.alarmCountText, AppSettings.getCounterFontSize() * 5.0f / 6.0f);
        ViewUtils.applyCounterFont(this.alarmCountText, this.getHostActivity());
        this.alarmCountText.setText("0");

        // The alarm bar stays hidden until updateAlarms decides what to show.
        this.alarmsLayout.setVisibility(View.GONE);

        this.notificationsLayout = (LinearLayout) v.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        this.notificationsImage = (ImageView) v.findViewById(R.id.contactlistTalvovanNotificationsImage);
        this.notificationsCaption = (TextView) v.findViewById(R.id.contactlistTalvovanNotificationsCaption);

        this.notificationsAnimationLayout = (RelativeLayout) v.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
        this.notificationsCountText = (TextView) v.findViewById(R.id.contactlistTalvovanNotificationsCountText);

        ViewUtils.applyCaptionFont(this.notificationsCaption, this.getHostActivity());
        this.notificationsCaption.setIncludeFontPadding(false);
        ViewUtils.setTextSize(this.notificationsCaption, AppSettings.getFontSize() * 0.75f);
        ViewUtils.applyCaptionFont(this.notificationsCountText, this.getHostActivity());
        this.notificationsCountText.setIncludeFontPadding(false);
        ViewUtils.setTextSize(this.notificationsCountText, AppSettings.getCounterFontSize() * 5.0f / 6.0f);
        ViewUtils.applyCounterFont(this.notificationsCountText, this.getHostActivity());
        this.notificationsCountText.setText("0");
        this.notificationsLayout.setVisibility(View.GONE);
        // The test button is optional in the layout; when present, its clicks reach this
        // fragment's onClick.
        Button btnTest = (Button) v.findViewById(R.id.contactlistButtonTest);
        if (btnTest != null) {
            btnTest.setOnClickListener(this);
        }
        ((ContactsMainMenuActivity) this.getActivity()).onTabShown(this.tabName, "contactListActivity_create");
        // Set only after all wiring is done, so a later onCreateView with the same cached view
        // skips it.
        this.viewCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scroll position is restored later in a UI post; the expand restore on the next line
        // runs at once and runs again inside that post.
        refreshContacts(true, "CLA.onResume");
        ((ContactsMainMenuActivity) this.getActivity()).onTabShown(this.tabName, "contactListActivity_resume");
        restoreExpandedGroups();
        refreshItemsFor(false, null);
        updateAlarms();
        updateNotifications();
    }

    /**
     * Delegates to NotificationBadges, which gets the alarm views, the previous blink state and a
     * listener that opens alarms, and returns the state kept for the next call.
     */
    public void updateAlarms() {
        alarmBlinkState = NotificationBadges.updateAlarmBadge(this,
                null,
                alarmsLayout,
                alarmImage,
                alarmCaption,
                alarmBlinkState,
                alarmAnimationLayout,
                alarmCountText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationBadges.openAlarms(ContactListFragment.this);
                    }
                });
    }

    public void updateNotifications() {
        this.getHostActivity();
        // The count is read before the view checks below, which return early if initViews has not
        // run yet.
        int notifCount = BaseActivity.getImportantNotificationCount();
        boolean canBlink;

        if (this.notificationsLayout == null) return;
        if (this.notificationsImage == null) return;
        if (this.notificationsCaption == null) return;
        if (this.notificationsAnimationLayout == null) return;
        if (this.notificationsCountText == null) return;
        // The holder is refilled on every call with the current views, tag and owner before being
        // handed to ViewAnimators.
        if (this.notificationsBlinkState == null)
            this.notificationsBlinkState = new TextBadgeHolder();

        notificationsBlinkState.badgeView = this.notificationsAnimationLayout;
        notificationsBlinkState.textView = this.notificationsCountText;
        notificationsBlinkState.tag = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
        notificationsBlinkState.owner = this.getHostActivity();

        canBlink = notifCount > 0;
        String notifCountStr;

        // Blinking starts only for a positive count that formats to non-empty text; otherwise the
        // blink is stopped and the count badge hidden.
        if (canBlink) {
            notifCountStr = StringUtils.formatCount(notifCount);

            this.notificationsCountText.setText(notifCountStr);

            if (notifCountStr.length() != 0) {
                ViewAnimators.updateTarget(333, notificationsBlinkState, true, "talvovanNotifCountBlinnk", this);
            } else {
                ViewAnimators.updateTarget(333, notificationsBlinkState, false, "talvovanNotifCountBlinnk", this);
                notificationsAnimationLayout.setVisibility(View.GONE);
            }
        } else {
            ViewAnimators.updateTarget(333, notificationsBlinkState, false, "talvovanNotifCountBlinnk", this);
            notificationsAnimationLayout.setVisibility(View.GONE);
        }

        // The caption text comes from a separate database query, so it follows the stored rows
        // rather than the count above.
        this.notificationsCaption.setText(getLastNotificationText());

        Drawable warningIcon = ResourceUtils.drawableFor("@drawable;vmg_menu_warning_yellow");
        this.notificationsImage.setImageDrawable(warningIcon);
        // The whole bar shows only when the count is positive.
        this.notificationsLayout.setVisibility(!canBlink ? View.GONE : View.VISIBLE);
        OnClickListener openListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactListFragment.this.openImportantNotifications();
            }
        };
        // All five views open the same notifications screen, so a tap anywhere on the bar works.
        notificationsLayout.setOnClickListener(openListener);
        notificationsImage.setOnClickListener(openListener);
        notificationsCaption.setOnClickListener(openListener);
        notificationsAnimationLayout.setOnClickListener(openListener);
        notificationsCountText.setOnClickListener(openListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) this.getActivity()).onTabShown(this.tabName, "contactListActivity_start");
        // Restoring on start as well covers returning to a stopped fragment, since onStop saved
        // the state.
        restoreExpandedGroups();
    }

    /**
     * Stores the expanded groups after super runs, as onPause does.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveExpandedGroups();
    }

    /**
     * Opens the important-notifications screen only if the query returns a row. With exactly one
     * row its id is added to the intent. With two or more, notifId is reset to -1 and left out, so
     * the screen opens without a specific id. With no rows nothing is started.
     */
    public void openImportantNotifications() {
        int notifId = -1;
        boolean found = false;
        boolean multiple = false;
        Cursor cls = null;
        try {
            cls =
                    AppDataManager.query
                            (
                                    Queries.ImportantNotifications.selectSql()
                            );
            if (
                    (cls != null) &&
                            (cls.getCount() > 0) &&
                            (cls.moveToFirst())
                    ) {
                do {
                    // Reaching a second row marks the result as multiple and stops reading.
                    if (found) {
                        notifId = -1;
                        multiple = true;
                        break;
                    }
                    notifId =
                            cls.getInt
                                    (0);
                    found = true;
                } while (cls.moveToNext());
            }
        } finally {
            if (cls != null) {
                cls.close();
            }
        }
        Intent intent = null;
        if (found) {
            intent = new Intent(getHostActivity(), TalvovanNotificationsActivity.class);
            BundleUtils.putStringExtra(intent, "talvovan_notification_type", "Важные");
            if (!multiple && (notifId >= 0)) {
                BundleUtils.putIntExtra(intent, "talvovan_notification_id", notifId);
            }
        }

        if (intent != null) {
            BaseActivity.startActivityFromFragment(this, intent, "cla:acme_notifications id=" + notifId);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // A null bundle is skipped; a null tab name is stored as "", and any exception from the
        // put is ignored.
        if (outState == null) return;
        try {
            BundleUtils.putString(outState, "tab_name", StringUtils.nvl(this.tabName, ""));
        } catch (Exception e) {

        }
    }

    @Override
    protected void applyPendingState(Bundle args) {
        super.applyPendingState(args);
        if (args != null) {
            BundleUtils.BundleValue stringProp = BundleUtils.findString(args, "tab_name", this.tabName);
            // The tab name changes only when the key was actually found, so an absent key keeps
            // the current value.
            if ((stringProp != null) && stringProp.found) this.tabName = stringProp.stringValue;
        }
    }

    @Override
    public String getTabName() {
        return getScreenTag();
    }

    @Override
    public String getLogName() {
        return "ContactListActivity";
    }

    @Override
    public String getFragmentId() {
        return "Актуализация данных";
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The superclass gets the message first; a true from it ends handling here.
        if (super.handleMessage(msg)) return true;
        switch (msg.what) {
            case 9:
                System.out.println("RM_USER_STATUS_CHANGED");
                Logger.log("STATUSES", "RM_USER_STATUS_CHANGED");
                // For message 9 only the rows are refreshed, and only if the changed item is
                // visible; then the adapter updates the status and is notified whether or not a
                // row matched.
                refreshItemsFor(true, msg.obj);
                if (this.contactsAdapter != null) {
                    contactsAdapter.updateUserStatus(msg.obj);
                    contactsAdapter.notifyDataSetChanged();
                }
                break;
            case 60:
                updateAlarms();
                break;
            case ServiceLauncher.MSG_NOTIFICATIONS_CHANGED:
                updateNotifications();
                break;
            case 65:
                refreshItemsFor(false, null);
                updateAlarms();
                break;
            case 56:
            case Sync.MSG_MARK_CHANGED:
            // These codes refresh rows; only MSG_MARK_CHANGED also updates the alarm bar.
            case 67:
                this.refreshItemsFor(false, null);
                if (msg.what == Sync.MSG_MARK_CHANGED) {
                    updateAlarms();
                }
                break;
            case 3:
            case ImageLoader.MSG_IMAGE_LOADED:
                // msg.obj is passed, but with searchForItem false the adapter is always notified.
                this.refreshItemsFor(false, msg.obj);
                break;
            case AttachmentSettings.MSG_ATTACHMENTS_CHANGED:
                // Attachment changes refresh the rows only when arg1 is 36 or 37.
                if (msg.arg1 != 36 && msg.arg1 != 37) {
                    break;
                }
                this.refreshItemsFor(false, null);
                break;
            case DirectorySync.MSG_CONTACTS_CHANGED:
                System.out.println("contactlist changed");
                String str = "CLA.RM_CONTACTLIST_CHANGED";

                // A contact-list change reloads the groups and keeps the scroll position.
                refreshContacts(true, str);
                break;
            case 1:
                int[] changedStorages = null;
                // Only an int[] payload is examined; one -1 among its entries triggers a single
                // full reload.
                if (msg.obj != null && (msg.obj instanceof int[])) {
                    changedStorages = (int[]) msg.obj;
                } else {
                    break;
                }

                for (int cl : changedStorages) {
                    if (cl == -1) {
                        str = "CLA.RM_CATALOGS_LOADED";
                        refreshContacts(true, str);
                        break;
                    }
                }
                break;
            case ContactOperations.MSG_CONTACT_CHANGED:
                // Only results whose handler is this fragment's activity handler are considered.
                // They are compared in order with the last moved contact, deleted contact, moved
                // group and deleted group.
                if ((msg.obj != null) && (msg.obj instanceof ContactChangeEvent)
                        && ((ContactChangeEvent) msg.obj).getHandler() == getActivityHandler()) {
                    ContactChangeEvent cce = (ContactChangeEvent) msg.obj;
                    boolean succ = cce.result == ContactChangeEvent.RESULT_DONE;

                    if ((movedContactRef != null) && (movedContactRef.get() != null) && movedContactRef.get().equals(cce)) {
                        // A toast appears only on failure; on success the matched result is
                        // consumed silently.
                        if (!succ) {
                            String mov = succ ? "перемещен" : "не перемещен";
                            String failText = String.format("Контакт %s", mov);
                            Toast.makeText(this.getActivity(), failText, Toast.LENGTH_SHORT).show();
                        }
                        // Returning true marks the message handled; unmatched results fall through
                        // to false.
                        return true;
                    } else if ((deletedContactRef != null) && (deletedContactRef.get() != null) && deletedContactRef.get().equals(cce)) {
                        if (!succ) {
                            String del = succ ? "удален" : "не удален";
                            String failText = String.format("Контакт %s", del);
                            Toast.makeText(this.getActivity(), failText, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } else if ((movedGroupRef != null) && (movedGroupRef.get() != null) && movedGroupRef.get().equals(cce)) {
                        if (!succ) {
                            String mov = succ ? "перемещена" : "не перемещена";
                            String failText = String.format("Группа %s", mov);
                            Toast.makeText(this.getActivity(), failText, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } else if ((deletedGroupRef != null) && (deletedGroupRef.get() != null) && deletedGroupRef.get().equals(cce)) {
                        if (!succ) {
                            String del = succ ? "удалена" : "не удалена";
                            String failText = String.format("Группа %s", del);
                            Toast.makeText(this.getActivity(), failText, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.trace("CLA.onActivityCreated<", Logger.trace("CLA.onActivityCreated>", 0L));
    }

    @Override
    public void onClick(View v) {
        // For the optional test button it marks element 0 of category -1 and element 7 of category
        // 2 with change notes. It then sends both through MainThreadRunner as message 9, the code
        // handleMessage treats as a status change.
        if (v.getId() == R.id.contactlistButtonTest) {
            List changed = new ArrayList<>();
            ContactItem group = ElementFactory.getElement(0, -1);
            group.setChangeNote("gr 0 changed", "", 0);
            ContactItem user = ElementFactory.getElement(7, 2);
            user.setChangeNote("user 7 changed", "", 0);
            changed.add(group);
            changed.add(user);
            MainThreadRunner.sendMessage(9, 0, 2, changed);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive menu selections, among them the hide-offline toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public void onTabActiveChanged(boolean active) {
        // Shows the preloader and runs its animation while the tab is active, and stops and hides
        // it otherwise; before initViews nothing happens.
        if ((preloaderLayout != null) && (preloaderImage != null)) {
            if (active) {
                ViewAnimators.updateTarget(444, preloaderImage, true, "cla.load->show", this);
            } else {
                ViewAnimators.updateTarget(444, preloaderImage, false, "cla.load->hide", this);
            }
            preloaderLayout.setVisibility(!active ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // The view is inflated once and then cached. A new inflation resets viewCreated so
        // initViews wires it. A cached view is detached through detachCachedView and returned as
        // it is, without a new initViews.
        if (this.getCachedView() == null) {
            View v = inflater.inflate(R.layout.activity_contactlist, container, false);
            this.viewCreated = false;
            this.setCachedView(v);
            this.initViews(v, savedInstanceState);
        } else {
            this.detachCachedView();
        }
        return this.getCachedView();
    }

}
