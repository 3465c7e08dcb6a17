package app.adapters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An earlier version of a note: when it was replaced (Unix seconds), its title and its text.
 */
public class NoteArchiveItem {
    public final long changed;
    public final String name;
    public final String text;

    public NoteArchiveItem(int changed, String name, String text) {
        this.changed = changed;
        this.name = name;
        this.text = text;
    }

    /**
     * "05.03.2024 14:30".
     */
    public String getDate() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(changed * 1000));
    }
}
