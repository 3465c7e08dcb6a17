/*
 * Builds and shows the popup menu for one contact row when that row's menu control is clicked. The
 * clicked view's tag carries a user id and a group id separated by ";". onClick resolves both to
 * ContactItem instances through ElementFactory and creates one entry listener per action; each
 * listener keeps this object, and through its fragment field reaches the host activity and its
 * handler. Which entries appear depends on whether the id is the current user's, on whether files
 * are enabled and on catalogue availability. The menu is anchored to the clicked view at the host
 * activity's popup origin and size.
 */
package app.messages;

import android.graphics.Point;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;

import contacts.ContactItem;
import elements.ElementFactory;

import core.CurrentUser;

import app.settings.AccountSettings;

import util.StringUtils;

import app.animation.PopupMenu;
import app.animation.PopupMenu.PopupMenuItem;
import app.animation.ShareLinks;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

class ContactItemMenuClickListener implements OnClickListener {

    /**
     * Read by every entry listener as listener.fragment, to reach the host activity and the
     * activity handler that receives operation results.
     */
    final ContactListFragment fragment;

    ContactItemMenuClickListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A view without a tag has no ids to parse, so the click is ignored.
        if (v == null) return;
        if (v.getTag() == null) return;
        String tag0 = v.getTag().toString();

        // tag holds "userId;groupId"
        StringUtils.Tokenizer tok = new StringUtils.Tokenizer(tag0);
        // -1 is the fallback passed to nextInt. With a tag such as "57" the group part is missing
        // and groupId becomes -1.
        int userId = tok.nextInt(";", -1);
        int groupId = tok.nextInt(";", -1);
        // Only a negative user id stops the menu; a negative group id still goes through, and its
        // lookup result is handed to the move and remove entries.
        if (userId < 0) return;
        // Either lookup may return null. The entries are still added, and each entry listener
        // checks cli itself before acting.
        final ContactItem cli = ElementFactory.getElement(userId, ContactItem.CATEGORY_USER);
        final ContactItem group = ElementFactory.getElement(groupId, ContactItem.CATEGORY_CONTACT_GROUP);
        // For the current user's own row, meItem switches the first four labels to their "my"
        // variants.
        boolean meItem = userId == CurrentUser.getId();
        ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();

        items.add(new PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(meItem ? R.string.action_show_my_user_info : R.string.action_show_user_info),
                new ShowUserInfoClickListener(this, cli, userId)));
        items.add(new PopupMenuItem("@drawable;vmg_empty;vmg_new_messages", StringUtils.getString(meItem ? R.string.action_my_messages_name : R.string.action_messages_name),
                new ShowUserMessagesClickListener(this, cli)));

        // The forum entry needs a resolved contact that reports a forum; a null cli skips it
        // instead of throwing.
        if (cli != null ? cli.hasForum() : false)
            items.add(new PopupMenuItem("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(meItem ? R.string.action_show_my_user_forum : R.string.action_show_user_forum),
                    new ShowUserForumClickListener(this, cli)
            ));
        items.add(new PopupMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(meItem ? R.string.action_show_my_user_marks : R.string.action_show_user_marks),
                new ShowUserMarksClickListener(this, cli, userId)
        ));
        boolean filesEnabled = ShareLinks.isFilesEnabled();
        // The common-files and user-files pair appears only for other users, and only when files
        // are enabled.
        boolean fil = (filesEnabled && (userId != CurrentUser.getId()));
        if (fil) {
            PopupMenuItem markFilesItem = new PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", "Общие файлы с пользователем",
                    new ShowCommonFilesClickListener(this, cli)
            );
            // The common-files entry opens a new menu section, and the user-files entry added next
            // joins it with the default flags.
            markFilesItem.joinPrevious = false;
            markFilesItem.startSection = true;
            items.add(markFilesItem);
            items.add(new PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Файлы пользователя",
                    new ShowUserFilesClickListener(this, cli)
            ));
        }

        // fio is the own-row counterpart of fil, so the "my files" entry and the pair above are
        // never shown together.
        boolean fio = (filesEnabled && (userId == CurrentUser.getId()));

        if (fio) {
            PopupMenuItem originMarkFilesItem = new PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Мои файлы",
                    new ShowOwnFilesClickListener(this, cli)
            );
            originMarkFilesItem.joinPrevious = false;
            originMarkFilesItem.startSection = true;
            items.add(originMarkFilesItem);
        }
        // Moving and removing are offered only for other users; the own row never gets these
        // entries.
        boolean canMove = userId != CurrentUser.getId();
        if (canMove) {
            PopupMenuItem moveSubMenuItem = new PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from",
                    StringUtils.getString(R.string.action_move_user_to_group_name),
                    new MoveUserToGroupClickListener(this, cli, group));
            moveSubMenuItem.joinPrevious = false;
            moveSubMenuItem.startSection = true;
            items.add(moveSubMenuItem);
        }

        if (userId != CurrentUser.getId()) {
            PopupMenuItem deleteUserItem = new PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_delete",
                    StringUtils.getString(R.string.action_remove_user_from_contacts),
                    new RemoveUserClickListener(this, cli, group));
            // Both branches test the same condition, so canMove is always true here and the delete
            // entry always joins the move entry's section.
            deleteUserItem.joinPrevious = canMove;
            deleteUserItem.startSection = !canMove;
            items.add(deleteUserItem);
        }

        // The catalogue entry is appended last in its own section, whichever row was clicked.
        if (AccountSettings.isCatalogueAvailable()) {
            PopupMenuItem usersCatalogueItem = new PopupMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted",
                    "Справочник и добавление контактов",
                    new OpenCatalogClickListener(this));
            usersCatalogueItem.joinPrevious = false;
            usersCatalogueItem.startSection = true;
            items.add(usersCatalogueItem);
        }

        BaseActivity act = ContactItemMenuClickListener.this.fragment.getHostActivity();
        // Position and size come from the host activity, so every contact and group popup on this
        // screen opens at the same origin.
        Point p = act.getPopupOrigin();
        PopupMenu.show(items, act, v, p.x, p.y, act.getPopupWidth(), act.getPopupHeight(), false);
    }

}
