/*
 * Shows and edits one note whose id comes from the "note_id" intent extra, or -1 when there is no
 * intent or no extra. onCreate inflates the layout, collects its views and gives them all to a
 * NoteEditor, which then owns how the note is shown and edited. After that, the activity only
 * passes lifecycle events, window focus, action bar refreshes and unhandled messages on to that
 * editor, and logs the gap instead of failing when the editor is null. The options menu adds one
 * action that opens the archive screen for the same note id.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import app.torvenor.NoteEditor;

import listeners.ObjectOpenListener;

import logging.Logger;

import contacts.ContactItem;

import ru.talvovan.app_288000005791.utils.EditTextWithKeyPrelistener;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Builds the per-note state key, for example id 42 gives "note=42", so each note id gets its
     * own key through getStateKey.
     */
    public static String formatNoteKey(int i) {
        return String.format("note=%d", Integer.valueOf(i));
    }

    @Override
    public String getStateKey() {
        return formatNoteKey(this.noteId);
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // After the base class refreshes the bar, the editor is told through onHostAction so it
        // can add its own changes.
        NoteEditor noteEditor = this.noteController;
        if (noteEditor != null) {
            noteEditor.onHostAction();
        } else {
            Logger.logMissing("noteRepresentationController", "invalidateActionBarForActivity");
        }
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public void onSelectionChanged(int i) {
        super.onSelectionChanged(i);
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public boolean handleMessage(Message message) {
        // The base class sees each message first. The editor gets only the messages the base class
        // leaves unhandled, and with no editor the message is reported as unhandled.
        if (super.handleMessage(message)) {
            return true;
        }
        NoteEditor noteEditor = this.noteController;
        if (noteEditor != null) {
            return noteEditor.handleMessage(message);
        }
        Logger.logMissing("noteRepresentationController", "handleMessage");
        return false;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View inflate = getInflater(this).inflate(ru.talvovan.app_288000005791.R.layout.activity_one_note_view, (ViewGroup) null);
        setContentView(inflate);
        Intent intent = getIntent();
        // -1 means there is no note id. It replaces the field's initial 0 and stays when the
        // intent is null or lacks the extra.
        this.noteId = -1;
        if (intent != null) {
            int k = BundleUtils.getIntExtra(intent, "note_id", -1);
            this.noteId = k;
        }
        RelativeLayout relativeLayout = (RelativeLayout) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneNoteViewTextLayout);
        LinearLayout linearLayout = (LinearLayout) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityMainLayout);
        EditTextWithKeyPrelistener editTextWithKeyPrelistener = (EditTextWithKeyPrelistener) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneNoteViewText);
        ScrollView scrollView = (ScrollView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneNoteViewTextScroll);
        TextView textView = (TextView) inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneNoteContentTypeText);
        // These lookups go through the activity rather than the inflated root. That works only
        // because setContentView attached that root a few lines above.
        LinearLayout linearLayout2 = (LinearLayout) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityFlagLayout);
        ImageView imageView = (ImageView) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityFlagImage);
        TextView textView2 = (TextView) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityFlagText);
        ImageView imageView2 = (ImageView) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityFlagDropdown);
        LinearLayout linearLayout3 = (LinearLayout) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityReminderLayout);
        ImageView imageView3 = (ImageView) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityReminderImage);
        TextView textView3 = (TextView) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityReminderText);
        ImageView imageView4 = (ImageView) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityReminderDropdown);
        LinearLayout linearLayout4 = (LinearLayout) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityCancelAlarmLay);
        ImageView imageView5 = (ImageView) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityCancelAlarmImg);
        TextView textView4 = (TextView) findViewById(ru.talvovan.app_288000005791.R.id.oneNoteActivityCancelAlarmBtn);
        Spinner spinner = (Spinner) inflate.findViewById(ru.talvovan.app_288000005791.R.id.activityOneNoteFlagSpinner);
        Spinner spinner2 = (Spinner) inflate.findViewById(ru.talvovan.app_288000005791.R.id.activityOneNoteAlarmSpinner);
        ViewUtils.applyFont(inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneNoteDateCreatedText));
        ViewUtils.applyFont(inflate.findViewById(ru.talvovan.app_288000005791.R.id.oneNoteDateModifiedText));
        // The editor reports objects to open. Null items are ignored, the int argument is dropped,
        // and the item goes to openObject with 7.
        NoteEditor noteEditor = new NoteEditor(this, this.noteId, new ObjectOpenListener() { // from class: ru.talvovan.app_288000005791.OneNoteActivity.1
            @Override // listeners.ObjectOpenListener
            public void onOpen(ContactItem contactItem, int i) {
                if (contactItem != null) {
                    OneNoteActivity.this.openObject(contactItem, 7);
                }
            }
        });
        this.noteController = noteEditor;
        // The editor gets every view before notifyChanged and reload(true) run, so both calls act
        // on a fully bound editor.
        noteEditor.bindViews(editTextWithKeyPrelistener, scrollView, linearLayout, textView, linearLayout2, imageView, textView2, imageView2, linearLayout3, imageView3, textView3, imageView4, linearLayout4, imageView5, textView4, relativeLayout, spinner2, spinner);
        this.noteController.notifyChanged();
        this.noteController.reload(true);
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ru.talvovan.app_288000005791.R.menu.one_note_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override // android.app.Activity
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item other than archive goes to the base class. The archive item starts
        // NoteArchiveActivity for this note with a tag such as "ona:note_archive>42", and reports
        // the item as handled.
        if (menuItem.getItemId() != ru.talvovan.app_288000005791.R.id.action_one_note_archive) {
            return super.onOptionsItemSelected(menuItem);
        }
        Intent intent = new Intent(this, NoteArchiveActivity.class);
        BundleUtils.putIntExtra(intent, "note_id", this.noteId);
        startActivityWithTag(this, intent, "ona:note_archive>" + this.noteId);
        return true;
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        NoteEditor noteEditor = this.noteController;
        if (noteEditor != null) {
            noteEditor.onPause();
        } else {
            Logger.logMissing("noteRepresentationController", "onPause");
        }
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        NoteEditor noteEditor = this.noteController;
        if (noteEditor != null) {
            noteEditor.onResume();
        } else {
            Logger.logMissing("noteRepresentationController", "onResume");
        }
    }

    @Override // android.app.Activity
    public void onStart() {
        super.onStart();
    }

    @Override // android.app.Activity
    public void onStop() {
        super.onStop();
        NoteEditor noteEditor = this.noteController;
        // Stopping calls the editor's onPause, the same hook onPause uses, so a pause followed by
        // a stop runs it twice.
        if (noteEditor != null) {
            noteEditor.onPause();
        } else {
            Logger.logMissing("noteRepresentationController", "onStop");
        }
    }

    @Override // android.app.Activity
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        NoteEditor noteEditor = this.noteController;
        if (noteEditor != null) {
            // Both gaining and losing focus reach the editor; the focus flag is passed to
            // scrollToTop.
            noteEditor.scrollToTop(z);
        } else {
            Logger.logMissing("noteRepresentationController", "onWindowFocusChanged");
        }
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public String getScreenTag() {
        // For example, noteId 42 gives "OneNoteActivity>noteId=42".
        return String.format("OneNoteActivity>noteId=%d", Integer.valueOf(this.noteId));
    }

    /**
     * Created in onCreate and null until then, which is why every forwarding method checks it.
     */
    private NoteEditor noteController;
    /**
     * onCreate always overwrites this initial 0 with the extra or with -1.
     */
    private int noteId = 0;
}
