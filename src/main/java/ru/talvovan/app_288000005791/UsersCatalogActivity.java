/*
 * Hosts a contacts catalog screen driven by a UsersCatalogController. onCreate reads three
 * optional intent extras: a default group element, an element to scroll to first, and a number of
 * groups to show on start. It turns the first two into ContactItem objects and passes all three,
 * together with the search, list, filter and preloader views, to the controller. After that, the
 * activity passes lifecycle callbacks, preloader visibility and unhandled messages on to the
 * controller, and logs when the controller is missing. When state is saved, only the default group
 * element is written back, under the same extra name that onCreate reads.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import app.torvenor.UsersCatalogController;

import logging.Logger;

import contacts.ContactItem;
import elements.ElementFactory;

import java.util.HashMap;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener {
    @Override // ru.talvovan.app_288000005791.BaseActivity
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Справочник");
        updateActionBar();
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public void setPreloaderVisible(boolean z) {
        UsersCatalogController controller = this.catalogController;
        if (controller != null) {
            controller.setPreloaderVisible(z);
        }
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public boolean handleMessage(Message message) {
        // The base class sees each message first. The controller gets only what the base class
        // leaves unhandled, and false is returned when there is no controller.
        if (super.handleMessage(message)) {
            return true;
        }
        UsersCatalogController controller = this.catalogController;
        if (controller != null) {
            return controller.handleMessage(message);
        }
        Logger.logMissing("userCatalogRepresentationController", "handleMessage");
        return false;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View inflate = getInflater(this).inflate(ru.talvovan.app_288000005791.R.layout.activity_users_catalog, (ViewGroup) null);
        setContentView(inflate);
        Intent intent = getIntent();
        // Reset to their "none" values, so a missing intent or extra leaves both elements null and
        // the group count at -1.
        this.defaultGroupElement = null;
        this.initialScrollElement = null;
        this.groupsToShowOnStart = -1;
        HashMap hashMap = new HashMap();
        if (intent != null) {
            // A key is looked up by its element id and category id only when ContactItem.isValid
            // accepts it; otherwise the field stays null.
            ContactItem.UnreadRange defaultGroupKey = ContactItem.parseKey(BundleUtils.getStringExtra(intent, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", ""));
            if (ContactItem.isValid(defaultGroupKey)) {
                this.defaultGroupElement = ElementFactory.find(defaultGroupKey.elementId, defaultGroupKey.categoryId);
            }
            ContactItem.UnreadRange scrollToKey = ContactItem.parseKey(BundleUtils.getStringExtra(intent, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", ""));
            if (ContactItem.isValid(scrollToKey)) {
                this.initialScrollElement = ElementFactory.find(scrollToKey.elementId, scrollToKey.categoryId);
            }
            this.groupsToShowOnStart = BundleUtils.getIntExtra(intent, "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", -1);
        }
        // These lookups go through the activity, which relies on setContentView having attached
        // the inflated root above.
        LinearLayout linearLayout = (LinearLayout) findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogBtnSearch);
        ImageView imageView = (ImageView) findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogGlobalSearchBtn);
        ImageView imageView2 = (ImageView) findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogImgSearch);
        EditText editText = (EditText) findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogSearchText);
        ImageView imageView3 = (ImageView) findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogSearchTextClearImage);
        ViewUtils.applyFont(editText);
        ExpandableListView expandableListView = (ExpandableListView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogAvailableUsersListView);
        ExpandableListView expandableListView2 = (ExpandableListView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogAvailableUsersFromDBListView);
        ListView listView = (ListView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogCurrentSearchListView);
        LinearLayout linearLayout2 = (LinearLayout) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogNothingAvailableLayout);
        LinearLayout linearLayout3 = (LinearLayout) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogNothingAvailableCaptionLayout);
        TextView textView = (TextView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogNothingAvailableCaption);
        ViewUtils.applyFont(textView);
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogFiltersCBScroll);
        LinearLayout linearLayout4 = (LinearLayout) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogFiltersCBLayout);
        LinearLayout linearLayout5 = (LinearLayout) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogActivityPreloaderLayout);
        ImageView imageView4 = (ImageView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.usersCatalogActivityPreloaderImageView);
        // The listener overrides nothing. The resolved elements and the group count are passed to
        // the constructor, so they must be set before this line.
        this.catalogController = new UsersCatalogController(this, new UsersCatalogController.Listener() { // from class: ru.talvovan.app_288000005791.UsersCatalogActivity.1
        }, this.defaultGroupElement, this.initialScrollElement, this.groupsToShowOnStart);
        this.catalogController.bindViews(linearLayout2, textView, expandableListView, expandableListView2, listView, imageView, editText, imageView3, linearLayout, imageView2, linearLayout3, horizontalScrollView, linearLayout4, linearLayout5, imageView4);
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
        UsersCatalogController controller = this.catalogController;
        if (controller != null) {
            controller.onPause();
        } else {
            Logger.logMissing("userCatalogRepresentationController", "onPause");
        }
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        UsersCatalogController controller = this.catalogController;
        if (controller != null) {
            controller.onResume();
        } else {
            Logger.logMissing("userCatalogRepresentationController", "onResume");
        }
    }

    @Override // android.app.Activity
    public void onStart() {
        super.onStart();
        UsersCatalogController controller = this.catalogController;
        if (controller != null) {
            controller.onStart();
        } else {
            Logger.logMissing("userCatalogRepresentationController", "onStart");
        }
    }

    @Override // android.app.Activity
    public void onStop() {
        super.onStop();
        UsersCatalogController controller = this.catalogController;
        if (controller != null) {
            controller.onStop();
        } else {
            Logger.logMissing("userCatalogRepresentationController", "onStop");
        }
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public void onSaveState(Bundle bundle) {
        // A null bundle is ignored. The key is written as category id, a colon and element id, for
        // example category 3 and element 17 give "3:17". Any exception while formatting or storing
        // is swallowed, so it does not reach the caller.
        if (bundle == null) {
            return;
        }
        try {
            ContactItem contactItem = this.defaultGroupElement;
            if (contactItem != null) {
                BundleUtils.putString(bundle, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", String.format("%d%s%d", Integer.valueOf(contactItem.getCategoryId()), ':', Integer.valueOf(this.defaultGroupElement.getElementId())));
            }
        } catch (Exception unused) {
        }
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public String getScreenTag() {
        return "UsersCatalogActivity";
    }

    private UsersCatalogController catalogController;
    /**
     * Set only from a valid intent key through ElementFactory.find; otherwise it is null.
     */
    private ContactItem defaultGroupElement = null;
    private ContactItem initialScrollElement = null;
    /**
     * Stays -1 when the intent gives no count.
     */
    private int groupsToShowOnStart = -1;
}
