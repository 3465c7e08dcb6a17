/*
 * Edit screen for one forum message, run by a ForumMessageController that also supplies the title
 * and handles messages. onCreate styles the views and resets every field to a default. It reads
 * the action type and element key from the intent, plus message ids for action types 1 and 2. When
 * restoring, saved state is layered over the launch intent first. It then builds the controller
 * from those values and binds the views. The controller's close listener finishes the activity.
 * saveState writes back, under the same keys, only the values that pass its checks.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.torvenor.ForumMessageController;

import contacts.ContactItem;

import logging.Logger;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000005791.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity
{
    private int actionType;
    private int elementId;
    private int elementType;
    private int tempModSerId;
    private int tempModNumId;
    private int tempSubjectId;
    private int tempFlags;
    private int tempModOrder;
    private int tempModIndex;

    /**
     * Null until onCreate assigns it. Methods that run before that log a warning instead of
     * delegating.
     */
    private ForumMessageController presenter = null;

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        String title;
        if (presenter != null)
        {
            title = presenter.getTitle();
        }
        else
        {
            Logger.warn("forumMessageRepresentationController", "invalidateActionBarForActivity");
            title = "";
        }
        setActionBarTitle(title);
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // When the base class consumes the message, the presenter never sees it.
        boolean result = super.handleMessage(msg);
        if (result)
        {
            return result;
        }

        if (presenter != null)
        {
            return presenter.handleMessage(msg);
        }
        else
        {
            Logger.warn("forumMessageRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override // Activity
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View layoutView = inflater.inflate(R.layout.activity_one_forum_message, null);
        this.setContentView(layoutView);

        CheckBox importantCheckBox = (CheckBox) layoutView.findViewById(R.id.oneForumMessageImportantCheckBox);
        TextView caption = (TextView) layoutView.findViewById(R.id.oneForumMessageCaption);
        EditText subjectValue = (EditText) layoutView.findViewById(R.id.oneForumMessageSubjectValue);
        EditText messageText = (EditText) layoutView.findViewById(R.id.oneForumMessageText);

        ScrollView attachmentsScrollView = (ScrollView) layoutView.findViewById(R.id.oneForumMessageAttachmentsScrollView);
        FlowLayout flowAttachmentsPanelLayout = (FlowLayout) layoutView.findViewById(R.id.oneForumMessageAttachmentsPanel);
        TextView textSaveBtn = (TextView) layoutView.findViewById(R.id.oneForumMessageSaveBtnTxt);

        ViewUtils.style(importantCheckBox);
        ViewUtils.style(caption);
        ViewUtils.style(subjectValue);
        ViewUtils.style(messageText);
        ViewUtils.style(textSaveBtn);

        // elementId defaults to -2. The subject, flags, order and index fields stay 0 because
        // nothing here reads them from the intent.
        this.actionType = -1;
        this.elementId = -2;
        this.elementType = -1;
        this.tempModSerId = 0;
        this.tempModNumId = 0;
        this.tempSubjectId = 0;
        this.tempFlags = 0;
        this.tempModOrder = 0;
        this.tempModIndex = 0;

        // When restoring, a copy of the launch intent gets the saved extras put on top. A saved
        // key replaces a launch extra with the same name, and unsaved keys keep their launch
        // values.
        Intent i = savedInstanceState != null ? new Intent(getIntent()).putExtras(savedInstanceState) : getIntent();
        if (i != null)
        {
            this.actionType = BundleUtils.getIntExtra(i, "forum_action_type", -1);
            // The element string (default "") is parsed into an id and a type that are stored
            // separately.
            Logger.ElementId key = ContactItem.parseElementId(BundleUtils.getStringExtra(i, "bundle_param_element", ""));
            this.elementId = key.id;
            this.elementType = key.type;

            // Message ids are read only for action types 1 and 2. Other types keep 0.
            if (this.actionType == 1 || this.actionType == 2)
            {
                this.tempModSerId = BundleUtils.getIntExtra(i, "forum_msg_ser_id", 0);
                this.tempModNumId = BundleUtils.getIntExtra(i, "forum_msg_num_id", 0);
            }
        }

        ForumMessageController.ForumCloseListener closeListener = new ForumMessageController.ForumCloseListener()
                {
                    @Override
                    public void onClose()
                    {
                        OneForumMessageActivity.this.finish();
                    }
                };

        // The ints are copied into the controller at construction, so later changes to these
        // fields do not reach it.
        ForumMessageController controller = new ForumMessageController
                (
                        this, closeListener,  actionType, elementId, elementType, tempModSerId, tempModNumId, tempSubjectId, tempFlags, tempModOrder, tempModIndex
                );

        presenter = controller;
        controller.bind(importantCheckBox, caption, subjectValue, messageText, attachmentsScrollView, flowAttachmentsPanelLayout, textSaveBtn);
    }

    @Override
    public void saveState(Bundle outState)
    {
        if (outState == null)
        {
            return;
        }

        try
        {
            BundleUtils.putInt(outState, "forum_action_type", this.actionType);

            // The element is saved only when both id and type are above 0. Otherwise the key is
            // left out, and on restore the launch intent's value stays in force.
            if (this.elementId > 0 && this.elementType > 0)
            {
                BundleUtils.putString(outState, "bundle_param_element", ContactItem.buildElementId(this.elementType, this.elementId));
            }

            // Ids of 0 or less are not saved, for the same reason.
            if (this.tempModSerId > 0)
            {
                BundleUtils.putInt(outState, "forum_msg_ser_id", this.tempModSerId);
            }

            if (this.tempModNumId > 0)
            {
                BundleUtils.putInt(outState, "forum_msg_num_id", this.tempModNumId);
            }
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public String getScreenTag()
    {
        // Example: type 3, id 7, action 1, ids 10 and 11 give
        // "OneForumMessageActivity>element=3:7;actionType=1;tempModSerID=10;tempModNumID=11".
        return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d", this.elementType, this.elementId, this.actionType, this.tempModSerId, this.tempModNumId);
    }


}
