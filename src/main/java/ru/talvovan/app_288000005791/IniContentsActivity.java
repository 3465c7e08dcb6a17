/*
 * Shows the app's preferences as read-only, selectable text in a scroll view: describePreferences
 * walks every group PreferencesUtils reports and writes it as a bracketed header, then its key =
 * value lines and a blank line.
 */
package ru.talvovan.app_288000005791;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import app.animation.PreferencesUtils;
import styling.ViewStyler;

/**
 * Debug screen: the app's preference groups (its INI) and their values as text, one group
 * after another, e.g. "[fonttests]" then "fonttests_spsize = 14.0".
 */
public class IniContentsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        ViewStyler.applyTextStyle(text, this);
        int padding = ViewStyler.dpToPx(10, this);
        text.setPadding(padding, padding, padding, padding);
        text.setTextIsSelectable(true);
        // The text is built once here, so values changed while the screen is open show only when
        // it is opened again.
        text.setText(describePreferences());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        setActionBarTitle("INI");
    }

    public String describePreferences() {
        StringBuilder result = new StringBuilder();
        for (String group : PreferencesUtils.getGroups()) {
            result.append('[').append(group).append("]\n");
            // Copying into a TreeMap sorts each group's keys, so keys b and a print as a then b.
            for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(PreferencesUtils.getAll(group)).entrySet()) {
                result.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
            result.append('\n');
        }
        return result.length() > 0 ? result.toString() : "(пусто)";
    }
}
