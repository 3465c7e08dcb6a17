package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A spinner over a list of strings: the platform's spinner rows, drawn as dark text on white
 * both in the closed spinner and in its drop-down list.
 */
public class ListSpinnerAdapter extends ArrayAdapter<String> {
    private static final int TEXT_COLOR = Color.parseColor("#212121");

    public ListSpinnerAdapter(Context context, ArrayList<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return style(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return style(super.getDropDownView(position, convertView, parent));
    }

    private static View style(View row) {
        if (row instanceof TextView) {
            ((TextView)row).setTextColor(TEXT_COLOR);
        }
        row.setBackgroundColor(Color.WHITE);
        return row;
    }
}
