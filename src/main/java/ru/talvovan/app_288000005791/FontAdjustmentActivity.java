/*
 * Shows a font-adjustment screen for one of three previews (contacts, messages or marks), chosen
 * by the integer extra "font_adjustment_type". onCreate reads that extra, inflates the matching
 * layout and creates an AppSettings controller whose close callback finishes the activity. It then
 * looks up only the views that layout holds and hands them all, with every other slot left null,
 * to the controller's bindViews. Later lifecycle calls (onStart, back press, action bar refresh)
 * go to that same controller, each behind a null check that logs and falls back.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.torvenor.AppSettings;
import logging.Logger;

public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null until onCreate assigns it after setContentView, so every override below checks it
     * and logs through Logger instead of dereferencing it.
     */
    private AppSettings representationController;
    /**
     * Root of the inflated layout; every findViewById in onCreate searches only this tree, so it
     * finds just the views of the layout picked by the type.
     */
    private View contentView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 - contacts, 1 - messages, 2 - marks
        int typeLayout = 0;
        // With no intent, or no such extra, the type stays 0 and the contacts screen is built.
        Intent intent = getIntent();
        if (intent != null) {
            typeLayout = BundleUtils.getIntExtra(intent, "font_adjustment_type", 0);
        }
        // Unknown types fall back to the contacts layout here, but the switch below has no
        // matching case for them. For example, type 5 inflates contacts while every view passed to
        // bindViews stays null.
        int layout = getLayoutId(typeLayout);
        LayoutInflater inflater = BaseActivity.getInflater(this);
        // Inflated with no parent and then set as the whole activity content.
        contentView = inflater.inflate(layout, null);
        setContentView(contentView);
        // Built before any view is looked up, and handed the same type as the layout. Its onClose
        // callback is the only path in this class that calls finish().
        representationController = new AppSettings(this, typeLayout, new AppSettings.OnCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        // Every holder starts null. Each switch case fills only the ones its layout contains, so
        // bindViews receives null for the sections of the other two screens.
        LinearLayout contactsMainLayout = null;
        TextView contactUserNameView = null;
        TextView contactOrgNameView = null;
        TextView contactGroupNameView = null;
        ImageView contactGroupImageView = null;
        Button contactUserSizeDecBtn = null;
        Button contactUserSizeIncBtn = null;
        Button contactOrgSizeDecBtn = null;
        Button contactOrgSizeIncBtn = null;
        Button contactGroupSizeDecBtn = null;
        Button contactGroupSizeIncBtn = null;
        LinearLayout messagesMainLayout = null;
        LinearLayout messagesMsgLayout = null;
        TextView messagesTextView = null;
        TextView messagesDateView = null;
        Button messagesTextSizeDecBtn = null;
        Button messagesTextSizeIncBtn = null;
        Button messagesDateSizeDecBtn = null;
        Button messagesDateSizeIncBtn = null;
        Button messagesLineSpacingSizeDecBtn = null;
        Button messagesLineSpacingSizeIncBtn = null;
        LinearLayout marksMainLayout = null;
        TextView marksTextView = null;
        Button doneBtn = null;
        EditText contactUserSizeValue = null;
        EditText contactOrgSizeValue = null;
        EditText contactGroupSizeValue = null;
        EditText messagesTextSizeValue = null;
        EditText messagesDateSizeValue = null;
        EditText messagesLineSpacingSizeValue = null;
        EditText marksTextSizeValue = null;
        EditText marksLineSpacingSizeValue = null;
        // Each case looks up ids from its own layout only. Asking for another layout's id here
        // would return null from findViewById.
        switch (typeLayout) {
            case 0: {
                contactsMainLayout = (LinearLayout) contentView.findViewById(R.id.fontAdjustContactsMainLayout);
                // Captions get shared styling from ViewUtils but are not kept or passed on.
                ViewUtils.setupCaption(contentView.findViewById(R.id.fontAdjustContactGroupSizeCaption));
                ViewUtils.setupCaption(contentView.findViewById(R.id.fontAdjustContactUserSizeCaption));
                ViewUtils.setupCaption(contentView.findViewById(R.id.fontAdjustContactOrgSizeCaption));
                contactUserNameView = (TextView) contentView.findViewById(R.id.fontAdjustContactUserName);
                contactOrgNameView = (TextView) contentView.findViewById(R.id.fontAdjustContactOrgName);
                contactGroupNameView = (TextView) contentView.findViewById(R.id.fontAdjustContactGroupName);
                contactGroupImageView = (ImageView) contentView.findViewById(R.id.fontAdjustContactGroupImg);
                contactUserSizeDecBtn = (Button) contentView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
                contactUserSizeIncBtn = (Button) contentView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);
                contactUserSizeValue = (EditText) contentView.findViewById(R.id.fontAdjustContactUserSizeValue);
                contactOrgSizeDecBtn = (Button) contentView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
                contactOrgSizeIncBtn = (Button) contentView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
                contactOrgSizeValue = (EditText) contentView.findViewById(R.id.fontAdjustContactOrgSizeValue);
                contactGroupSizeDecBtn = (Button) contentView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
                contactGroupSizeIncBtn = (Button) contentView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
                contactGroupSizeValue = (EditText) contentView.findViewById(R.id.fontAdjustContactGroupSizeValue);
                doneBtn = (Button) contentView.findViewById(R.id.fontAdjustContactSave);
            } break;
            case 1: {
                messagesMainLayout = (LinearLayout) contentView.findViewById(R.id.fontAdjustMessagesMainLayout);
                ViewUtils.setupCaption(contentView.findViewById(R.id.fontAdjustMessagesTextSizeCaption));
                ViewUtils.setupCaption(contentView.findViewById(R.id.fontAdjustMessagesDateSizeCaption));
                ViewUtils.setupCaption(contentView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));
                messagesMsgLayout = (LinearLayout) contentView.findViewById(R.id.fontAdjustMessagesMsgLayout);
                messagesTextView = (TextView) contentView.findViewById(R.id.fontAdjustMessagesText);
                // Only the messages preview text gets this extra setup. The date view and the
                // marks text are left as inflated.
                ViewUtils.setupMessageText(messagesTextView);
                messagesDateView = (TextView) contentView.findViewById(R.id.fontAdjustMessagesDate);
                messagesTextSizeDecBtn = (Button) contentView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
                messagesTextSizeIncBtn = (Button) contentView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
                messagesTextSizeValue = (EditText) contentView.findViewById(R.id.fontAdjustMessagesTextSizeValue);
                messagesDateSizeDecBtn = (Button) contentView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
                messagesDateSizeIncBtn = (Button) contentView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
                messagesDateSizeValue = (EditText) contentView.findViewById(R.id.fontAdjustMessagesDateSizeValue);
                messagesLineSpacingSizeDecBtn = (Button) contentView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
                messagesLineSpacingSizeIncBtn = (Button) contentView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
                messagesLineSpacingSizeValue = (EditText) contentView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);
                doneBtn = (Button) contentView.findViewById(R.id.fontAdjustMessagesSave);
            } break;
            case 2: {
                marksMainLayout = (LinearLayout) contentView.findViewById(R.id.fontAdjustMarksMainLayout);
                ViewUtils.setupCaption(contentView.findViewById(R.id.marksTextSizeCaptionText));
                ViewUtils.setupCaption(contentView.findViewById(R.id.marksLineSpacingCaptionText));
                // marks share the message layout, text size and line spacing slots
                messagesMsgLayout = (LinearLayout) contentView.findViewById(R.id.fontAdjustMarksMsgLayout);
                marksTextView = (TextView) contentView.findViewById(R.id.fontAdjustMarksText);
                // The marks buttons reuse the messages button slots, but its value fields go into
                // their own marks slots.
                messagesTextSizeDecBtn = (Button) contentView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
                messagesTextSizeIncBtn = (Button) contentView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
                marksTextSizeValue = (EditText) contentView.findViewById(R.id.fontAdjustMarksTextSizeValue);
                messagesLineSpacingSizeDecBtn = (Button) contentView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
                messagesLineSpacingSizeIncBtn = (Button) contentView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
                marksLineSpacingSizeValue = (EditText) contentView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);
                // Each layout has its own save button id, but all three land in the single doneBtn
                // slot.
                doneBtn = (Button) contentView.findViewById(R.id.fontAdjustMarksSave);
            } break;
        }
        // Arguments are positional, so their order must match the bindViews signature exactly. The
        // argument right after doneBtn is always passed as null from this activity.
        representationController.bindViews(
                contactsMainLayout,
                contactUserNameView,
                contactOrgNameView,
                contactGroupNameView,
                contactGroupImageView,
                contactUserSizeDecBtn,
                contactUserSizeIncBtn,
                contactOrgSizeDecBtn,
                contactOrgSizeIncBtn,
                contactGroupSizeDecBtn,
                contactGroupSizeIncBtn,
                messagesMainLayout,
                messagesMsgLayout,
                messagesTextView,
                messagesDateView,
                messagesTextSizeDecBtn,
                messagesTextSizeIncBtn,
                messagesDateSizeDecBtn,
                messagesDateSizeIncBtn,
                messagesLineSpacingSizeDecBtn,
                messagesLineSpacingSizeIncBtn,
                marksMainLayout,
                marksTextView,
                doneBtn,
                null,
                contactUserSizeValue,
                contactOrgSizeValue,
                contactGroupSizeValue,
                messagesTextSizeValue,
                messagesDateSizeValue,
                messagesLineSpacingSizeValue,
                marksTextSizeValue,
                marksLineSpacingSizeValue);
    }

    /**
     * Asks the controller for the current title on every refresh. It sets the title before calling
     * updateActionBar so the update shows the new text; without a controller the title becomes
     * empty.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        String title;
        if (representationController != null)
            title = representationController.getTitle();
        else {
            title = "";
            Logger.logNullReference("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
        }
        setActionBarTitle(title);
        updateActionBar();
    }

    @Override
    public void onBackPressed() {
        // The controller gets first claim on the back press: if handleBackPressed returns true, it
        // has consumed the press and the default handling is skipped. A false return, or a missing
        // controller, lets super close the screen as usual.
        boolean canGoBack = false;
        if (representationController != null) {
            if (!representationController.handleBackPressed())
                canGoBack = true;
        } else {
            canGoBack = true;
            Logger.logNullReference("fontAdjustmentRepresentationController", "onBackPressed");
        }
        if (canGoBack)
            super.onBackPressed();
    }

    /**
     * Fixed name for this screen, the same for all three layout types.
     */
    @Override
    public String getScreenName() {
        return "FontAdjustmentActivity";
    }

    /**
     * Required by the View.OnClickListener interface; clicks on this screen's buttons are not
     * handled here.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Calls super first, then lets the controller run its own start logic each time the activity
     * becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (representationController != null)
            representationController.onStart();
        else
            Logger.logNullReference("fontAdjustmentRepresentationController", "onStart");
    }

    /**
     * Maps the type to a layout resource: 1 gives messages, 2 gives marks, and 0 or any other
     * value gives contacts.
     */
    private int getLayoutId(int type) {
        switch (type) {
            case 1:
                return R.layout.font_adjustment_messages;
            case 2:
                return R.layout.font_adjustment_marks;
            default:
                return R.layout.font_adjustment_contacts;
        }
    }
}
