/*
 * Shows the change history of one note, picked by the "note_id" value in the state bundle.
 * onCreate reads that id and builds the note header with loadNote. It then attaches a
 * NoteArchiveAdapter over the shared items list and calls loadNotes. loadNotes queries the rows
 * into a separate list, then swaps it into items through runOnUiSafely and notifies the adapter.
 * Tapping an ImageView inside a row shows or hides that row's content and swaps its arrow.
 * handleMessage reloads the title and the list when a message with what 3 and arg1 -10 refers to
 * the same object as the open note.
 */
package ru.talvovan.app_288000005791;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.adapters.Note;
import app.adapters.NoteArchiveAdapter;
import app.adapters.NoteArchiveItem;

import contacts.ContactItem;
import elements.ElementFactory;

import data.AppDataManager;
import data.Queries;

import util.StringUtils;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Per instance, so each open screen keeps its own value. onCreate resets it to -1 before
     * reading the bundle.
     */
    private int noteId;

    /**
     * Built by loadNote in onCreate. It stays null when no id of 0 or more was supplied. Then the
     * action bar title is left alone and the screen tag falls back to "no_info".
     */
    private Note note = null;

    private NoteArchiveAdapter adapter = null;

    /**
     * Backing list handed to the adapter once. It is only changed in place (clear, then addAll),
     * so the adapter always reads the same list object.
     */
    private List<NoteArchiveItem> items = new ArrayList<NoteArchiveItem>();

    public NoteArchiveActivity()
    {
        this.note = null;
    }

    /**
     * Turns each cursor row into a NoteArchiveItem from column 1 (type), column 6 (begin) and
     * column 8 (end). A null or empty cursor gives an empty list, and publishing that still clears
     * the screen.
     */
    private void loadNotes()
    {
        final List<NoteArchiveItem> archiveItems = new ArrayList<NoteArchiveItem>();

        Queries.Query sqlNoteArchive = Queries.Notes.noteArchiveQuery(noteId);

        Cursor note = null;
        // The finally block closes the cursor even when reading a row throws.
        try
        {
            note = AppDataManager.rawQuery(sqlNoteArchive);
            // getCount and moveToFirst are both checked so the do-while never reads from a cursor
            // with no current row.
            if (note != null && note.getCount() > 0 && note.moveToFirst())
            {
                do
                {
                    int paramType = note.getInt(1);
                    String dateTimeBegin = note.getString(6);
                    String dateTimeEnd = note.getString(8);

                    NoteArchiveItem item = new NoteArchiveItem( paramType, dateTimeBegin, dateTimeEnd);
                    archiveItems.add(item);
                }
                while (note.moveToNext());
            }
        }
        finally
        {
            if (note != null)
            {
                note.close();
            }

        }

        // Only the runnable touches items, so the list and the adapter notification change
        // together.
        runOnUiSafely(NoteArchiveActivity.this, new Runnable()
        {
            @Override
            public void run()
            {
                NoteArchiveActivity.this.items.clear();
                NoteArchiveActivity.this.items.addAll(archiveItems);
                // If no adapter has been set yet, the list is still filled, and the adapter picks
                // it up once created.
                if (NoteArchiveActivity.this.adapter != null)
                {
                    NoteArchiveActivity.this.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View layoutNoteArchiveView = inflater.inflate(R.layout.activity_note_archive, null);
        this.setContentView(layoutNoteArchiveView);

        // Reset before reading so a missing bundle or key leaves -1. With -1, loadNote returns
        // null and the screen runs without a note header.
        noteId = -1;

        Bundle args = getStateBundle(savedInstanceState);
        if (args != null)
        {
            noteId = BundleUtils.getInt(args, "note_id", -1);
        }
        note = loadNote(noteId);

        // The click handler only reacts to ImageView clicks. Any other view is ignored.
        adapter = new NoteArchiveAdapter(NoteArchiveActivity.this, items, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v instanceof ImageView)
                {
                    // Walks two levels up from the image to reach the row view that holds the
                    // content layout. If either parent is missing, the click does nothing.
                    View parent = (View)v.getParent();
                    if (parent != null)
                    {
                        parent = (View)parent.getParent();
                    }

                    if (parent != null)
                    {
                        LinearLayout layoutOneNoteViewContentLay = (LinearLayout)parent.findViewById(R.id.noteArchiveItemContentLayout);
                        if (layoutOneNoteViewContentLay != null)
                        {
                            // When the content is visible, the arrow becomes
                            // "@drawable;vmg_contact_group_right" and the content goes GONE. When
                            // it is hidden, the arrow becomes "_down" and the content is shown.
                            boolean isExpand = (layoutOneNoteViewContentLay.getVisibility() == View.VISIBLE);
                            StringBuilder aStrResName = new StringBuilder();
                            aStrResName.append("@drawable;vmg_contact_group").append(isExpand ? "_right" : "_down");

                            // The arrow is sized to half the shared icon size. The int cast
                            // truncates, so a 45×45 icon gives 22×22.
                            int w = (int) (ResourceUtils.getInstance().iconWidth * 0.5F);
                            int h = (int) (ResourceUtils.getInstance().iconHeight * 0.5F);
                            ViewUtils.setSize((ImageView) v, w, h);
                            ((ImageView) v).setImageDrawable(ResourceUtils.getDrawable(aStrResName.toString()));

                            layoutOneNoteViewContentLay.setVisibility(!isExpand ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        });

        ((android.widget.ListView) layoutNoteArchiveView.findViewById(R.id.noteArchiveListView)).setAdapter(adapter);
        // Runs after the adapter is attached so the first load is displayed through it.
        loadNotes();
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
            // Writes the id back under the key onCreate reads, so a recreated screen reopens the
            // same note. Any exception from the put is swallowed.
            BundleUtils.putInt(outState, "note_id", noteId);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        if (note != null)
        {
            // The title is a fixed prefix plus the note title, passed through StringUtils.wrap
            // with "<~>" and 20. It is set only when a note was loaded.
            setActionBarTitle(StringUtils.wrap("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439 " + note.title, "<~>", 20));
        }

        refreshActionBar();
    }

    /**
     * Returns null for negative ids. Otherwise it builds a Note from the object info looked up
     * with type -10, the same arg1 value handleMessage matches on.
     */
    public Note loadNote(int noteId)
    {
        Note result = null;

        if (noteId >= 0)
        {
            ContactItem.ObjectInfo oinfo = (ContactItem.ObjectInfo) ElementFactory.getObjectInfo(noteId, -10);
            result = new Note(noteId, oinfo.format, oinfo.subtype, oinfo.title);
        }

        return result;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class gets the message first. Only messages it leaves unhandled reach the
        // switch below.
        boolean result = super.handleMessage(msg);
        if (result)
        {
            return true;
        }

        switch (msg.what)
        {
            case 3:
                switch (msg.arg1)
                {
                    case -10:
                    {
                        // Every part must be non-null, and the message object must be the same
                        // object as the open note, before the title and list are rebuilt.
                        if (note != null && note.objectInfo != null && msg.obj != null && ContactItem.isSameObject(msg.obj, note.objectInfo))
                        {
                            invalidateActionBar();
                            loadNotes();
                        }
                    }
                    break;
                }
                // This branch returns false even after reloading, so the message is not reported
                // as consumed.
                return false;
        }
        return false;
    }

    @Override
    public String getScreenTag()
     {
     // Uses the note's info when a note is loaded, e.g. "NoteArchiveActivity>no_info" when none
     // is.
     return String.format("NoteArchiveActivity>%s", note != null ? note.getInfo() : "no_info");
     }

    @Override
    public void onClick(View v)
    {

    }

}
