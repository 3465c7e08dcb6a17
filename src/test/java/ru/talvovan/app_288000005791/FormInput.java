package ru.talvovan.app_288000005791;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests do on a screen's form as a user would: type, pick from a list, look.
 */
public class FormInput {

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Picks the item once the screen's requests have ended, as a user would pick from the list
     * they see.
     */
    public static void select(Spinner spinner, String name) {
        ServerStandIn.settle();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    /** Taps the item of the popup menu shown last that has the title. */
    public static void tapMenuItem(String title) {
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (item instanceof ViewGroup && title.equals(((TextView) ((ViewGroup) item).getChildAt(1)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }
}
