/*
 * Lists the account's notes from the local database in two tabs, a pager with one page per desktop
 * and a flat list of all notes. bindViews must run before refresh, because refresh and showDots
 * use the adapters and views it stores. refresh rebuilds the shared desktops map and allNotes
 * list, then redraws the pager, the list, the desktop name labels and the dots from them.
 * Construction registers the instance as the target of the static refreshTask, and change
 * messages, configuration changes and onResume all lead back to refresh.
 */
package app.torvenor;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.adapters.Note;
import app.animation.ResourceUtils;
import app.core.Attachments;
import app.settings.AttachmentSettings;
import app.settings.Sync;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import listeners.ObjectOpenListener;
import ru.talvovan.app_288000005791.R;
import store.ScreenSizeProvider;
import styling.ViewStyler;

/**
 * The notes list: the account's notes from the app's database, by desktop. One tab shows the
 * desktops, a page each in the pager, with the desktops' names above it and a dot each below it;
 * the other shows all notes in one list, last changed first. A tap opens a note by its kind, a
 * long tap opens it in the app whatever its kind. Coming to the front, the list asks the server
 * for the notes (Sync) and shows them again when they change.
 */
public class NotesRepresentationController {
    private static final String TAB_DESKTOPS = "desktops";
    private static final String TAB_LIST = "list";
    /** Shows the notes anew on the list in front, if any. */
    public static final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            NotesRepresentationController controller = current.get();
            if (controller != null) {
                controller.refresh();
            }
        }
    };
    /**
     * Starts empty and is replaced by each new controller, so refreshTask reaches only the most
     * recently constructed one. Being weak, it does not keep a finished screen alive, and the task
     * does nothing once that controller is collected.
     */
    private static WeakReference<NotesRepresentationController> current = new WeakReference<NotesRepresentationController>(null);

    private final Activity activity;
    private final NoteOpenListener noteOpenListener;
    private final NoteIdListener noteIdListener;
    /**
     * A LinkedHashMap keeps desktops in the order their first note comes back from the query.
     * Pager pages, name labels and dots are all indexed by that order, so page 2 is the third
     * desktop met.
     */
    private final LinkedHashMap<String, ArrayList<Note>> desktops = new LinkedHashMap<String, ArrayList<Note>>();
    /**
     * The same list object backs listAdapter, so refresh clears and refills it in place and only
     * has to notify the adapter.
     */
    private final ArrayList<Note> allNotes = new ArrayList<Note>();
    /**
     * Both stores are read by the note id as a string. flags holds the flag number first, and
     * reminders holds any non-empty value when a reminder is set.
     */
    private final AttachmentSettings.AttachmentSettingsStore flags = AttachmentSettings.getStore(Attachments.makeKey(3, 65));
    private final AttachmentSettings.AttachmentSettingsStore reminders = AttachmentSettings.getStore(Attachments.makeKey(3, 67));
    private LinearLayout desktopNames;
    private ListView list;
    private ViewPager2 pager;
    private LinearLayout dots;
    private ArrayAdapter<Note> listAdapter;
    private String tabName = null;

    public interface NoteOpenListener {
        void onNoteOpen(Note note);
    }

    public interface NoteIdListener {
        void onNoteId(int id);
    }

    public NotesRepresentationController(Activity activity, ScreenSizeProvider screenSize, NoteOpenListener noteOpenListener, NoteIdListener noteIdListener,
                                         ObjectOpenListener objectOpenListener) {
        this.activity = activity;
        this.noteOpenListener = noteOpenListener;
        this.noteIdListener = noteIdListener;
        current = new WeakReference<NotesRepresentationController>(this);
    }

    public void bindViews(TabHost tabHost, LinearLayout desktopNames, HorizontalScrollView desktopNamesScroll, ListView list,
                          HorizontalScrollView tabsScroll, ViewPager2 pager, LinearLayout desktopLayout, LinearLayout dots) {
        this.desktopNames = desktopNames;
        this.list = list;
        this.pager = pager;
        this.dots = dots;
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec(TAB_DESKTOPS).setIndicator("Рабочие столы").setContent(R.id.notesDesktopLayout));
        tabHost.addTab(tabHost.newTabSpec(TAB_LIST).setIndicator("Все заметки").setContent(R.id.notesDesktopListView));
        listAdapter = new ArrayAdapter<Note>(activity, R.layout.note_list_item, allNotes) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                return bindNote(getItem(position), row, parent);
            }
        };
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                noteOpenListener.onNoteOpen(allNotes.get(position));
            }
        });
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View page = LayoutInflater.from(activity).inflate(R.layout.notes_desktop_page, parent, false);
                return new RecyclerView.ViewHolder(page) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Holders are reused across pages, so the old page's rows are removed before this
                // desktop's notes are added.
                LinearLayout items = holder.itemView.findViewById(R.id.notesDesktopPageItems);
                items.removeAllViews();
                // The map has no index access, so its values are copied into a list on each bind
                // to take the desktop at this position.
                for (Note note : new ArrayList<ArrayList<Note>>(desktops.values()).get(position)) {
                    // Passing a null row makes bindNote inflate a fresh row for every note on the
                    // page.
                    items.addView(bindNote(note, null, items));
                }
            }

            @Override
            public int getItemCount() {
                return desktops.size();
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Each page change redraws every dot, so only the selected page's dot is
                // highlighted.
                showDots(position);
            }
        });
    }

    /**
     * The desktop to show first, by its name.
     */
    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    /**
     * A note's row: its title, the start of its text, its flag and its reminder.
     */
    private View bindNote(final Note note, View row, ViewGroup parent) {
        // The ListView passes a recycled row to reuse, while the pager always passes null.
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.note_list_item, parent, false);
        }
        TextView title = row.findViewById(R.id.noteListItemTitle);
        TextView text = row.findViewById(R.id.noteListItemText);
        ViewStyler.applyTextStyle(title, activity);
        ViewStyler.applyTextStyle(text, activity);
        title.setText(note.title.length() > 0 ? note.title : "Без названия");
        // Unsupported formats show the format's name in place of loaded text.
        text.setText(Note.isSupported(note.format, note.subtype) ? Note.loadText(note.id) : Note.formatName(note.format));
        if (note.objectInfo != null && note.objectInfo.getColor().length() > 0) {
            row.setBackgroundColor(Color.parseColor(note.objectInfo.getColor()));
        }
        // Reads the stored flag string for the note and parses the token before ";". A missing
        // entry or non-numeric token gives -1, which shows no flag icon.
        int flag = util.StringUtils.parseIntOrDefault(new util.StringUtils.Tokenizer(flags.getString(String.valueOf(note.id), "")).nextToken(";"), -1);
        ImageView flagImage = row.findViewById(R.id.noteListItemFlag);
        flagImage.setImageDrawable(flag >= 0 ? ResourceUtils.getDrawable(FormatUtils.getFlagIcon(flag, false)) : null);
        ImageView reminderImage = row.findViewById(R.id.noteListItemReminder);
        // Any non-empty stored value counts as a reminder.
        boolean reminder = reminders.getString(String.valueOf(note.id), "").length() > 0;
        reminderImage.setImageDrawable(reminder ? ResourceUtils.getDrawable(FormatUtils.getReminderIcon(true, true)) : null);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteOpenListener.onNoteOpen(note);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                noteIdListener.onNoteId(note.id);
                // Returning true consumes the long press, so it does not also trigger the click
                // listener.
                return true;
            }
        });
        return row;
    }

    /**
     * Reads the notes from the app's database and shows them.
     */
    public void refresh() {
        desktops.clear();
        allNotes.clear();
        // Columns used by position: 0 is the note id, 1 the desktop name, 2 the title, and 3 and 4
        // are further constructor arguments.
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Notes.SELECT_ALL, null);
        try {
            while (cursor.moveToNext()) {
                Note note = new Note(cursor.getInt(0), cursor.getInt(3), cursor.getInt(4), cursor.getString(2));
                // Notes with an empty desktop name are grouped under one shared default desktop.
                String desktop = cursor.getString(1).length() > 0 ? cursor.getString(1) : "Общее";
                if (!desktops.containsKey(desktop)) {
                    desktops.put(desktop, new ArrayList<Note>());
                }
                desktops.get(desktop).add(note);
                allNotes.add(note);
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            cursor.close();
        }
        listAdapter.notifyDataSetChanged();
        pager.getAdapter().notifyDataSetChanged();
        // Name labels are rebuilt from scratch because the desktops and their counts may have
        // changed.
        desktopNames.removeAllViews();
        int position = 0;
        for (String desktop : desktops.keySet()) {
            // Copied to a final local so each label's click listener keeps its own page index,
            // e.g. the third label always opens page 2.
            final int page = position++;
            TextView name = new TextView(activity);
            ViewStyler.applyTextStyle(name, activity);
            // Shows the desktop with its note count, e.g. a desktop with three notes reads "Work
            // (3)".
            name.setText(String.format("%s (%d)", desktop, desktops.get(desktop).size()));
            int padding = ViewStyler.dpToPx(8, activity);
            name.setPadding(padding, padding / 2, padding, padding / 2);
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(page);
                }
            });
            desktopNames.addView(name);
        }
        // The requested desktop is applied once and then cleared, so later refreshes keep whatever
        // page the user chose. If no desktop has that name yet, the request stays pending for the
        // next refresh.
        if (tabName != null && desktops.containsKey(tabName)) {
            pager.setCurrentItem(new ArrayList<String>(desktops.keySet()).indexOf(tabName), false);
            tabName = null;
        }
        // Redrawn here as well, because changing the number of desktops changes the number of dots
        // without a page change.
        showDots(pager.getCurrentItem());
    }

    private void showDots(int page) {
        dots.removeAllViews();
        // 8 dp sets the dot's diameter, and half of it goes on each side as margin, so dots sit 8
        // dp apart.
        int size = ViewStyler.dpToPx(8, activity);
        for (int i = 0; i < desktops.size(); i++) {
            View dot = new View(activity);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == page ? Color.parseColor("#1F5F99") : Color.parseColor("#BDBDBD"));
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dots.addView(dot, params);
        }
    }

    /**
     * A note changed (message 3, arg1 -10) or a flag or reminder (message 66): the list is shown
     * anew.
     */
    public boolean handleMessage(Message msg) {
        if ((msg.what == Sync.MSG_OBJECT_CHANGED && msg.arg1 == ContactItem.CATEGORY_NOTE) || msg.what == AttachmentSettings.MSG_ATTACHMENTS_CHANGED) {
            refresh();
        }
        // Always returns false so the message stays unconsumed and other handlers still receive
        // it.
        return false;
    }

    public void onConfigChanged(Configuration config) {
        refresh();
    }

    public void onResume() {
        // Shows the locally stored notes at once, before synchronisation starts. Later changes
        // arrive as messages that handleMessage turns into another refresh.
        refresh();
        Sync.start();
    }
}
