/*
 * Edits the reminder attached to one object, identified by the "objectCatID" and "objectID" intent
 * extras, both 0 when absent. A ReminderController is bound to the caption, time, date, default
 * and text views and loads the reminder. The activity itself handles only the Save and Delete
 * buttons, and shows Delete only while a reminder exists. Save closes the screen only when the
 * controller reports success, while Delete always closes it. An attachments-changed message
 * carrying the loaded reminder's id reloads everything.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.settings.AttachmentSettings;

public class OneReminderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Reloads for the current object ids, then refreshes the title and the Delete button.
     * Visibility 0 is View.VISIBLE and 8 is View.GONE, so Delete disappears when no reminder is
     * loaded. Both reminderController and deleteButton must already be set, which is why onCreate
     * calls this only after assigning them.
     */
    private void refreshReminder() {
        this.reminderController.load(this.objectId, this.objectCatId);
        invalidateActionBar();
        this.deleteButton.setVisibility(this.reminderController.hasReminder() ? 0 : 8);
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Напоминание");
        updateActionBar();
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }
        // Only an attachments-changed message whose arg1 equals the loaded reminder id causes a
        // reload. Even then false is returned, so the message still counts as unhandled.
        if (message.what == AttachmentSettings.MSG_ATTACHMENTS_CHANGED && message.arg1 == this.reminderController.getReminderId()) {
            refreshReminder();
            return false;
        }
        return false;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        int id = view.getId();
        // Delete always finishes the screen. Save finishes it only when save() returns true, so a
        // failed save keeps the screen open. Any other view does nothing.
        if (id != ru.talvovan.app_288000005791.R.id.oneReminderBtnDelete) {
            if (id == ru.talvovan.app_288000005791.R.id.oneReminderBtnSave) {
                if (!this.reminderController.save()) {
                    return;
                }
            } else {
                return;
            }
        } else {
            this.reminderController.delete();
        }
        finish();
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View inflate = getInflater(this).inflate(ru.talvovan.app_288000005791.R.layout.activity_one_reminder, (ViewGroup) null);
        this.captionView = (TextView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderCaption);
        this.timeView = (TextView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderTimeText);
        this.dateView = (TextView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderDateText);
        EditText editText = (EditText) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderText);
        this.reminderEdit = editText;
        ViewUtils.applyFont(editText);
        this.saveButton = (Button) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderBtnSave);
        this.deleteButton = (Button) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderBtnDelete);
        BackgroundUtils.setBackground(this.reminderEdit, (NinePatchDrawable) ResourceUtils.getDrawable(this, ru.talvovan.app_288000005791.R.drawable.msg_bg_in));
        ImageButton imageButton = (ImageButton) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderSetTimeBtn);
        this.setTimeButton = imageButton;
        imageButton.setImageDrawable(ResourceUtils.getSystemDrawable(android.R.drawable.ic_menu_recent_history));
        ImageButton imageButton2 = (ImageButton) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderSetDateBtn);
        this.setDateButton = imageButton2;
        imageButton2.setImageDrawable(ResourceUtils.getSystemDrawable(android.R.drawable.ic_menu_today));
        ImageButton imageButton3 = (ImageButton) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderSetDefaultBtn);
        this.setDefaultButton = imageButton3;
        imageButton3.setImageDrawable(ResourceUtils.getSystemDrawable(android.R.drawable.ic_menu_more));
        this.setDefaultView = (TextView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneReminderSetDefault);
        ViewUtils.applyFont(this.captionView);
        ViewUtils.applyFont(this.setDefaultView);
        ViewUtils.applyFont(this.dateView);
        ViewUtils.applyFont(this.timeView);
        ReminderController reminderController = new ReminderController(this);
        this.reminderController = reminderController;
        reminderController.bindViews(this.captionView, this.timeView, this.setTimeButton, this.dateView, this.setDateButton, this.setDefaultView, this.setDefaultButton, this.reminderEdit);
        // Both ids start at 0 and keep that value when there is no intent or an extra is missing.
        this.objectCatId = 0;
        this.objectId = 0;
        Intent intent = getIntent();
        if (intent != null) {
            this.objectCatId = BundleUtils.getIntExtra(intent, "objectCatID", 0);
            this.objectId = BundleUtils.getIntExtra(intent, "objectID", 0);
        }
        this.saveButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        // The first load runs before setContentView. That works because every view was found
        // through the inflated root rather than through the activity.
        refreshReminder();
        setContentView(inflate);
    }

    private Button saveButton;
    private EditText reminderEdit;
    private Button deleteButton;
    private ReminderController reminderController;
    private int objectCatId;
    private int objectId;
    private TextView dateView;
    private TextView captionView;
    private TextView timeView;
    private TextView setDefaultView;
    private ImageButton setDateButton;
    private ImageButton setTimeButton;
    private ImageButton setDefaultButton;

    @Override
    public String getScreenTag() {
        // For example, objectCatId 3 and objectId 17 give "OneReminderActivity>element=3:17".
        return String.format("OneReminderActivity>element=%d:%d", Integer.valueOf(this.objectCatId), Integer.valueOf(this.objectId));
    }
}
