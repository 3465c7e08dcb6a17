package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Server id of the first seeded note; the note screens are opened on it through the note_id
     * extra.
     */
    private int shoppingId;

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        // These credentials store 0 as the user id.
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", 0, "", "");
        // add returns the stored note, whose "id" is kept; the second note's id is not needed.
        shoppingId = (Integer) standIn.server.getNotes().add("anna@example.ru", "Покупки", "Хлеб, молоко", "Дом", 1).get("id");
        standIn.server.getNotes().add("anna@example.ru", "Отчёт", "Сдать в пятницу", "Работа", 1);
    }

    /** The notes screen as the main screen's menu opens it, with the account's notes taken in. */
    private static NotesActivity openNotes() {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        // RoboMenu is filled by the activity's own onCreateOptionsMenu, so the notes item can be
        // found and selected.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(ContactsMainMenuActivity.OPTION_NOTES));
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = notes.findViewById(R.id.notesDesktopListView);
        // Notes load in the background; both seeded notes must be listed before the screen is
        // returned.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        return notes;
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.noteListItemTitle)).getText().toString();
    }

    @Test
    public void theServersNotesAreListedAndOneOpens() {
        NotesActivity notes = openNotes();
        ListView list = notes.findViewById(R.id.notesDesktopListView);
        // Newest first.
        assertEquals("Отчёт", title(list, 0));
        assertEquals("Покупки", title(list, 1));

        // Clicking the second row, the first seeded note, starts OneNoteActivity; that started
        // intent builds it and its body is checked.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent opened = shadowOf(notes).getNextStartedActivity();
        assertEquals(OneNoteActivity.class.getName(), opened.getComponent().getClassName());
        OneNoteActivity one = Robolectric.buildActivity(OneNoteActivity.class, opened).setup().get();
        assertEquals("Хлеб, молоко", ((EditText) one.findViewById(R.id.oneNoteViewText)).getText().toString());
    }

    @Test
    public void anEditedNoteReachesTheServerAndItsArchive() {
        openNotes();
        Intent intent = new Intent().putExtra("note_id", shoppingId);
        ActivityController<OneNoteActivity> controller = Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
        EditText text = controller.get().findViewById(R.id.oneNoteViewText);
        // The text is tapped before it changes, as a user would do.
        text.performClick();
        text.setText("Хлеб, молоко, сыр");
        // Pausing the screen is the step that must send the edit; the test then waits until the
        // server holds the new text.
        controller.pause();
        waitUntil(() -> "Хлеб, молоко, сыр".equals(noteText(shoppingId)));
        settle();

        RoboMenu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        // The archive item starts NoteArchiveActivity from the note screen.
        controller.get().onOptionsItemSelected(menu.findItem(R.id.action_one_note_archive));
        NoteArchiveActivity archive = Robolectric.buildActivity(NoteArchiveActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        settle();
        ListView changes = archive.findViewById(R.id.noteArchiveListView);
        // One edit gives one archive entry, showing the text as it was before the edit.
        assertEquals(1, changes.getAdapter().getCount());
        TextView before = changes.getAdapter().getView(0, null, changes).findViewById(R.id.noteArchiveItemText);
        assertEquals("Текст: Хлеб, молоко", before.getText().toString());
    }

    @Test
    public void aFlagPickedOnTheNoteShowsInTheList() {
        NotesActivity notes = openNotes();
        OneNoteActivity one = Robolectric.buildActivity(OneNoteActivity.class, new Intent().putExtra("note_id", shoppingId)).setup().get();
        // The flag layout opens a popup in its own window, so the newest view in the window
        // manager is that popup.
        one.findViewById(R.id.oneNoteActivityFlagLayout).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(one.getWindowManager())).getViews();
        // The popup lists the five flags, each tagged with its index.
        windows.get(windows.size() - 1).findViewWithTag("2").performClick();
        // The chosen flag's index is kept as the spinner's tag.
        assertEquals("2", one.findViewById(R.id.activityOneNoteFlagSpinner).getTag());

        ListView list = notes.findViewById(R.id.notesDesktopListView);
        // The still-open list now shows a flag image on the edited note's row, position 1, and
        // none on the other note's row.
        ImageView flag = list.getAdapter().getView(1, null, list).findViewById(R.id.noteListItemFlag);
        assertNotNull(flag.getDrawable());
        assertNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.noteListItemFlag)).getDrawable());
    }

    /**
     * Returns the text of the account's server note with this id, or null when none has it; equals
     * compares the stored id with the boxed int.
     */
    private String noteText(int id) {
        for (Map<String, Object> note : standIn.server.getNotes().notesOf("anna@example.ru")) {
            if (note.get("id").equals(id)) {
                return (String) note.get("text");
            }
        }
        return null;
    }
}
