package app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashSet;

/**
 * A list's adapter that draws its rows from a layout, and keeps the addresses of the pictures its
 * rows wait for (pendingResources): a row whose picture is not loaded yet is drawn again once it
 * is.
 */
public class BaseAppAdapter extends ArrayAdapter<Object> {
    public final HashSet<String> pendingResources = new HashSet<String>();

    public BaseAppAdapter(Context context, int layout) {
        super(context, layout);
    }
}
