/*
 * Shows the current user blacklist as a list with a clear-all action. bindViews stores the views
 * and runs setupViews, which fills items synchronously, creates the adapter with three click
 * handlers and styles the list, the clear-all button, the title and the footer. loadItems rebuilds
 * items from a snapshot of AppUtils.blacklist, and updateVisibility switches between the empty
 * view and the list. Removal and clear-all call AppUtils after confirmation rather than editing
 * items; the list is rebuilt when handleMessage receives MSG_BLACKLIST_CHANGED, or when refresh is
 * called.
 */
package app.torvenor;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import core.CurrentUser;
import app.adapters.BlacklistAdapter;
import app.animation.BackgroundUtils;
import app.animation.ListViewHelper;
import app.animation.PopupMenu;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import util.StringUtils;
import contacts.ContactItem;
import elements.ElementFactory;
import app.contacts.UserProfile;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.DialogActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.AppUtils;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;
import app.animation.ImageLoader;

public class UserListController {
    private BaseActivity activity;

    private LinearLayout listContainer;
    private LinearLayout clearAllContainer;
    private TextView clearAllButton;
    private ListView listView;
    private LinearLayout emptyView;
    private LinearLayout footer;
    private TextView titleView;

    private BlacklistAdapter adapter;
    /**
     * Given to the adapter; loadItems clears and refills this same instance rather than
     * reassigning the field, then notifies the adapter.
     */
    private ArrayList<ContactItem> items = new ArrayList<ContactItem>();
    public UserListController(BaseActivity act) {
        activity = act;
    }
    /**
     * loadItems(false) runs before the adapter is created, so items are filled on the calling
     * thread and no notify is needed yet.
     */
    private void setupViews()
    {
        loadItems(false);
        // First handler: opens user info for a ContactItem tag, and only when canModerate allows
        // it.
        adapter = new BlacklistAdapter(activity, items,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view == null) return;
                Object tag = view.getTag();
                if(tag != null && tag instanceof ContactItem)
                {
                    if(BaseActivity.canModerate(activity))
                    {
                        BaseActivity.showUserInfo(activity, (ContactItem)tag);
                    }
                }
            }
        },new View.OnClickListener() {
            // Second handler: opens messages with the user of a UserProfile tag, again only when
            // canModerate allows it.
            @Override
            public void onClick(View view) {
                if(view == null) return;
                Object tag = view.getTag();
                if(tag != null && tag instanceof UserProfile) {
                    if(BaseActivity.canModerate(activity))
                    {
                        BaseActivity.openMessages(activity, ((UserProfile) tag).getId());
                    }
                }
            }
        },new View.OnClickListener() {
            // Third handler: builds a per-user popup menu. Some entries depend on the user's state
            // at the moment the menu opens.
            @Override
            public void onClick(View view) {
                if(view == null) return;
                Object tag = view.getTag();
                if(tag != null && tag instanceof UserProfile)
                {
                    final UserProfile user = (UserProfile)tag;
                    final int userId = user.getId();
                    ArrayList<PopupMenu.PopupMenuItem> menuItems = new ArrayList<PopupMenu.PopupMenuItem>();
                    // The remove entry appears only while the user is counted in the blacklist.
                    // The check is repeated on click, so a user removed in the meantime gets no
                    // dialog.
                    if(AppUtils.blacklistCount(user.getId()) > 0)
                    {
                        menuItems.add(new PopupMenu.PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_black_list", "Убрать из черного списка", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                        if (AppUtils.blacklistCount(user.getId()) > 0) {
                                            DialogActivity.showDialog(activity, new ConfirmDialog("\"Черный список\"", "Убрать пользователя из черного списка?", 2, -3), new ConfirmDialog.ConfirmDialogListener() {
                                                @Override
                                                public void onResult(ConfirmDialog dialog, int dialogResult) {
                                                    // Only result 2, the same code passed to the dialog
                                                    // constructor, removes the user; the list itself
                                                    // updates through the change message.
                                                    if (dialogResult == 2) {
                                                        AppUtils.setBlacklisted(user.getId(), false);
                                                    }
                                                }
                                            }, false);
                                        }
                            }
                        }));
                    }
                    menuItems.add(new PopupMenu.PopupMenuItem("@drawable;vmg_empty;vmg_new_messages", StringUtils.getString(R.string.action_messages_name), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BaseActivity.openMessages(activity, user.getId());
                        }
                    }));

                    if(user.hasForum())
                    {
                        menuItems.add(new PopupMenu.PopupMenuItem("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(R.string.action_show_user_forum), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                BaseActivity.openForum(activity, user);
                            }
                        }));
                    }

                    menuItems.add(new PopupMenu.PopupMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(R.string.action_show_user_marks), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BaseActivity.showMarks(activity, user, false);
                        }
                    }));

                    menuItems.add(new PopupMenu.PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_show_user_info), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BaseActivity.showUserInfo(activity, user);
                        }
                    }));

                    // Complaints are offered only for positive ids that are not the current user,
                    // and the same test is repeated when the entry is clicked.
                    boolean canComplain = (userId > 0) && (userId != CurrentUser.getId());
                    if(canComplain)
                    {
                        menuItems.add(new PopupMenu.PopupMenuItem("@drawable;vmg_empty;vmg_context_menu_complaint", StringUtils.getString(R.string.action_user_complain), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(userId>0 && userId != CurrentUser.getId())
                                {
                                    AppUtils.openComplaint(activity, user, true, null, "ms_user");
                                }
                            }
                        }));
                    }

                    Point winSize = activity.getWindowSize();
                    int windowSizeX = winSize.x;
                    int windowSizeY = winSize.y;

                    // Passes the window size and the content size along with the anchor view, in
                    // the order PopupMenu.show expects.
                    PopupMenu.show(menuItems, activity, view, windowSizeX, windowSizeY, activity.getContentWidth(), activity.getContentHeight(), false);
                }
            }
        });
        if(listView != null)
        {
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            listView.setScrollbarFadingEnabled(false);
            listView.setDivider(null);
            ListViewHelper.apply(listView, activity, true);
            listView.setAdapter(adapter);
        }

        if(clearAllButton != null)
        {
            Drawable drawable = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (drawable != null) {
                // The resource drawable is copied and mutated so that styling this button does not
                // alter other users of the same resource.
                Drawable temp = drawable.getConstantState().newDrawable().mutate();
                BackgroundUtils.setBackground(clearAllButton, temp);
                // The background is copied again and cast to GradientDrawable, so the resource
                // must be a gradient shape; the copy is then tinted with the navigation colour.
                temp = clearAllButton.getBackground().getConstantState().newDrawable().mutate();
                GradientDrawable gd = ((GradientDrawable) temp);
                gd.setColor(ResourceUtils.getColor(activity, R.color.talvovanNavigationColor));
                BackgroundUtils.setBackground(clearAllButton, temp);
            }
            ViewUtils.applyTheme(clearAllButton, activity);
            clearAllButton.setTextColor(Color.parseColor("#FFFFFF"));
            ViewUtils.setTextSize(clearAllButton, AppSettings.getTextScale());
            clearAllButton.setTypeface(clearAllButton.getTypeface(), android.graphics.Typeface.BOLD);
            // The same listener goes on the button and its container, so a tap on either asks for
            // confirmation, and only result 2 clears the list.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogActivity.showDialog(activity, new ConfirmDialog("\"Черный список\"", "Убрать всех пользователей из черного списка?", 2, -3), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog dialog, int dialogResult) {
                            if (dialogResult == 2) {
                                AppUtils.clearBlacklist();
                            }
                        }
                    }, false);
                }
            };
            clearAllButton.setOnClickListener(listener);
            if(clearAllContainer != null)
            {
                clearAllContainer.setOnClickListener(listener);
            }
            // Gives 5dp of vertical padding and 20dp of horizontal padding.
            int padding = ViewUtils.dpToPx(5.0F, activity);
            clearAllButton.setPadding(padding *4, padding, padding *4, padding);
        }
        // The footer padding equals the title's text size in pixels, or 0 when there is no title
        // view.
        int padding = 0;
        if(titleView != null)
        {
            ViewUtils.applyTheme(titleView, activity);
            float tm = AppSettings.getTextScale();
            ViewUtils.setTextSize(titleView, tm);
            titleView.setIncludeFontPadding(false);
            ViewUtils.applyFont(titleView, activity);
            float nameSize = titleView.getTextSize();
            padding = (int)nameSize;
        }
        if(footer != null)
        {
            footer.setPadding(padding, padding, padding, padding);
            footer.setBackground(null);
        }
        updateVisibility();
    }

    /**
     * The empty view shows only with zero items. Clear-all needs at least two items, so it is
     * hidden with exactly one. The list container shows with one or more.
     */
    private void updateVisibility()
    {
        boolean hasItems = (items.size() > 0);
        boolean hasMoreThanOneItem = (items.size() > 1);
        if(emptyView != null)
        {
            emptyView.setVisibility(hasItems?View.GONE:View.VISIBLE);
        }
        if(clearAllContainer != null)
        {
            clearAllContainer.setVisibility(hasMoreThanOneItem?View.VISIBLE:View.GONE);
        }
        if(listContainer != null)
        {
            listContainer.setVisibility(hasItems?View.VISIBLE: View.GONE);
        }
    }
    /**
     * Copies the shared blacklist first so the loop runs over a snapshot; null ids are skipped,
     * and duplicate ids produce duplicate rows.
     */
    private void loadItems(boolean isUI)
    {
        final ArrayList<ContactItem> tmp = new ArrayList<ContactItem>();
        ArrayList<Integer> blacklist = new ArrayList<Integer>();

        if(AppUtils.blacklist != null)
        {
            blacklist.addAll(AppUtils.blacklist);
        }

        if(blacklist.size() > 0)
        {
            for(Integer id : blacklist)
            {
                if(id != null)
                {
                    ContactItem item = ElementFactory.createContactItem(id, ContactItem.CATEGORY_USER);
                    tmp.add(item);
                }
            }
        }

        // With isUI the swap into items and the adapter notify are posted to the UI thread;
        // otherwise they run directly, as during setup.
        if(isUI) {
            BaseActivity.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    items.clear();
                    items.addAll(tmp);
                    if(adapter != null) adapter.notifyDataSetChanged();
                    updateVisibility();
                }
            });
        }
        else
        {
            items.clear();
            items.addAll(tmp);
            updateVisibility();
        }
    }
    /**
     * Always returns false. Message 3 and image loads only redraw rows, while a blacklist change
     * rebuilds items.
     */
    public boolean handleMessage(Message msg) {
        switch(msg.what)
        {
            case 3:
            case ImageLoader.MSG_IMAGE_LOADED:
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case AppUtils.MSG_BLACKLIST_CHANGED:
                loadItems(true);
                break;
        }
        return false;
    }
    /**
     * Lifecycle hooks; onPause, onResume and onDestroy do nothing.
     */
    public void onPause() {

    }

    /**
     * Rebuilds from the in-memory blacklist right away, then calls AppUtils.loadBlacklist.
     */
    public void refresh() {
        loadItems(true);
        AppUtils.loadBlacklist();
    }

    public void onResume() {

    }

    public void onDestroy() {

    }

    /**
     * Any of these views may be null, since every use checks for null. Each call runs setupViews
     * again and creates a new adapter.
     */
    public void bindViews(LinearLayout listContainer, LinearLayout clearAllContainer, TextView clearAllButton, ListView listView, LinearLayout emptyView, LinearLayout footer, TextView titleView) {
        this.listContainer = listContainer;
        this.clearAllContainer = clearAllContainer;
        this.clearAllButton = clearAllButton;
        this.listView = listView;
        this.emptyView = emptyView;
        this.footer = footer;
        this.titleView = titleView;
        setupViews();
    }
}
