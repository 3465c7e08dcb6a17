/*
 * Dumps every table of the app's database as plain text into one selectable TextView.
 * describeDatabase lists the table names from sqlite_master, then reads all rows of each table in
 * turn. The text view sits in a horizontal scroll view inside a vertical one, so both long and
 * wide dumps can scroll.
 */
package ru.talvovan.app_288000005791;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import data.AppDataManager;
import styling.ViewStyler;

/**
 * Debug screen: the app's database, each table with its columns and rows as text.
 */
public class AndroidDatabaseManager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        ViewStyler.applyTextStyle(text, this);
        int padding = ViewStyler.dpToPx(10, this);
        text.setPadding(padding, padding, padding, padding);
        text.setTextIsSelectable(true);
        text.setText(describeDatabase());
        HorizontalScrollView wide = new HorizontalScrollView(this);
        wide.addView(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(wide);
        setContentView(scroll);
        setActionBarTitle("База данных");
    }

    /**
     * "settings (3)" then a line of the column names and a line a row, values split by " | ".
     */
    public String describeDatabase() {
        SQLiteDatabase db = AppDataManager.getDatabase();
        StringBuilder result = new StringBuilder();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name", null);
        try {
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                // Doubling any embedded quote keeps the name a single quoted identifier: a table
                // named a"b becomes "a""b".
                Cursor rows = db.rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"", null);
                try {
                    // getCount gives the row count for the header, e.g. "notes (3)".
                    result.append(table).append(" (").append(rows.getCount()).append(")\n");
                    result.append(String.join(" | ", rows.getColumnNames())).append('\n');
                    while (rows.moveToNext()) {
                        for (int i = 0; i < rows.getColumnCount(); i++) {
                            // Blob cells print as "(blob)" instead of being read as text; a SQL
                            // NULL comes back from getString as null, which StringBuilder appends
                            // as "null".
                            result.append(i > 0 ? " | " : "").append(rows.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : rows.getString(i));
                        }
                        result.append('\n');
                    }
                    result.append('\n');
                } finally {
                    rows.close();
                }
            }
        } finally {
            tables.close();
        }
        return result.toString();
    }
}
