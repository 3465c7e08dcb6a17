package utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

/**
 * Makes the app's own-drawn dialogs: a plain dialog that takes the given view as its content
 * when it is first shown, so window features can still be requested until then.
 */
public class DialogFactory {

    public static Dialog createDialog(Activity activity, final View content) {
        return new Dialog(activity) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(content);
            }
        };
    }

    public static Dialog create(Activity activity, View content) {
        return createDialog(activity, content);
    }
}
