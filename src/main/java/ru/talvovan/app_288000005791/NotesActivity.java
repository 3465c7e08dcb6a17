/*
 * Hosts the notes list screen and hands almost all of its work to a NotesRepresentationController.
 * onCreate restores "tab_name" from the state bundle. It builds the controller with callbacks back
 * into this activity (screen size, open a note, open by id, open a contact object), then passes it
 * the views found in the layout. Messages the base class leaves unhandled, configuration changes
 * and onResume are forwarded to the controller, with a warning logged if it is missing. Opening a
 * note takes one of three routes: unsupported formats show a toast, non-linkable notes open
 * OneNoteActivity, and linkable notes open their built URL with ACTION_VIEW.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.adapters.Note;
import app.torvenor.NotesRepresentationController;

import contacts.ContactItem;

import listeners.ObjectOpenListener;
import store.ScreenSizeProvider;

import logging.Logger;

import util.StringUtils;

import app.animation.BundleUtils;

import ru.talvovan.app_288000005791.utils.VerticalViewPager;

public class NotesActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Null until restored in onCreate. saveState writes "" in its place when it is null.
     */
    private String tabName;

    private NotesRepresentationController controller;

    /**
     * Fixed key, also returned by getStateKey.
     */
    public static String allNotesTabName()
    {
        return "all_notes";
    }

    @Override
    public String getStateKey()
    {
        return allNotesTabName();
    }

    /**
     * A null note is ignored. The format check comes first, so an unsupported note is never opened
     * by either route.
     */
    private void openNote(Note note)
    {
        if (note != null)
        {
            if (!Note.isSupported(note.format, note.subtype))
            {
                Toast.makeText(this, "\u0424\u043e\u0440\u043c\u0430\u0442 " + Note.formatName(note.format) + " \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f", Toast.LENGTH_LONG).show();
            }
            else
            {
                if (!Note.isLinkable(note.format, note.subtype))
                {
                    openOneNote(note.id);
                }
                else
                {
                    try
                    {
                        // The URL built from the note id is cleaned and then fixed, in that order,
                        // before parsing. An exception while building, parsing or starting is
                        // logged, and a toast shows the raw built URL.
                        String absoluteUrl = StringUtils.fixUrl(StringUtils.cleanUrl(Note.buildUrl(note.id)));
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(absoluteUrl));
                        BaseActivity.startActivityForTag(this ,myIntent, "na:note_url>" + absoluteUrl);
                    }
                    catch (Exception ex)
                    {
                        Logger.logException(ex);
                        Toast.makeText(this, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443 \"" + Note.buildUrl(note.id) + "\"", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        setActionBarTitle(StringUtils.resolveString(this, R.string.action_notes_name));
        refreshActionBar();
    }

    /**
     * Negative ids are ignored. The id goes in "note_id" and into the launch tag, e.g. 42 gives
     * "na:showOneNote>42".
     */
    public void openOneNote(int noteId)
    {
        if (noteId >= 0)
        {
            Intent intent = new Intent(this, OneNoteActivity.class);
            BundleUtils.putIntExtra(intent, "note_id", noteId);
            BaseActivity.startActivityForTag(this , intent, "na:showOneNote>" + noteId);
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean result = super.handleMessage(msg);
        if (result)
        {
            return true;
        }

        // When the controller exists, its answer becomes this method's result for every message
        // the base class did not consume.
        if (controller != null)
        {
            return controller.handleMessage(msg);
        }
        else
        {
            Logger.warn("oldNotesRepresentationController", "handleMessage");
            return false;
        }
    }

    /**
     * The controller adjusts its layout after the base class has handled the change.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        if (controller != null)
        {
            controller.onConfigChanged(config);
        }
        else
        {
            Logger.warn("oldNotesRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (controller != null)
        {
            controller.onResume();
        }
        else
        {
            Logger.warn("oldNotesRepresentationController", "onResume");
        }
    }

    @Override
    public void closeScreen()
    {
        // Finishes directly rather than going through any controller step.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View layoutView = inflater.inflate(R.layout.activity_noteslist, null);
        this.setContentView(layoutView);

        // Without a bundle, tabName stays null, and that null is what setTabName receives.
        Bundle args = getStateBundle(savedInstanceState);
        if (args != null)
        {
            this.tabName = BundleUtils.getString(args, "tab_name", "");
        }

        // Every callback routes back into this activity. The screen-size provider asks
        // getDisplaySize on each call instead of caching a value.
        controller = new NotesRepresentationController
                (
                        this,
                        new ScreenSizeProvider() {
                            @Override
                            public Point getScreenSize() { return getDisplaySize(); }
                        },
                        new NotesRepresentationController.NoteOpenListener() {
                            @Override
                            public void onNoteOpen(Note note) { openNote(note); }
                        },
                        new NotesRepresentationController.NoteIdListener() {
                            @Override
                            public void onNoteId(int id) { openOneNote(id); }
                        },
                        new ObjectOpenListener() {
                            @Override
                            public void onOpen(ContactItem item, int elementType) { openObject(item, elementType); }
                        }
                );
        // The tab is set before bindViews, so the controller knows it when the views are bound.
        controller.setTabName(tabName);

        HorizontalScrollView desktopTabsHorizontalScroolView = (HorizontalScrollView) layoutView.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
        TabHost mediaTabHost = (TabHost) layoutView.findViewById(R.id.notesTabHost);
        LinearLayout noteDesktopTabsLay = (LinearLayout) layoutView.findViewById(R.id.noteDesktopsTabsLayout);
        HorizontalScrollView noteDesktopsTabsHorizontalScroolView = (HorizontalScrollView) layoutView.findViewById(R.id.noteDesktopsTabsScrollView);
        ListView notesDesktopListView = (ListView) layoutView.findViewById(R.id.notesDesktopListView);
        LinearLayout notesDesktopLayout = (LinearLayout) layoutView.findViewById(R.id.notesDesktopLayout);
        LinearLayout notesDesktopDotsLay  = (LinearLayout) layoutView.findViewById(R.id.notesDesktopDotsLayout);

        // The pager is configured by VerticalViewPager before the controller receives it.
        ViewPager2 pager = layoutView.findViewById(R.id.sectorsViewPager);
        VerticalViewPager.configure(pager);

        // The argument order must match bindViews: tab host, desktop tabs layout and its scroll
        // view, list view, outer tabs scroll view, pager, desktop layout, dots layout.
        controller.bindViews(mediaTabHost, noteDesktopTabsLay, noteDesktopsTabsHorizontalScroolView,
                notesDesktopListView, desktopTabsHorizontalScroolView, pager,
                notesDesktopLayout, notesDesktopDotsLay);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void onPause()
    {
        super.onPause();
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
            // orDefault stores "" instead of null. Exceptions from the put are swallowed.
            BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(this.tabName, ""));
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public String getScreenTag()
    {
        return "NotesActivity";
    }
}
