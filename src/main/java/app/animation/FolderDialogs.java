/*
 * Builds one popup, on one shared layout, in three variants. The create variant checks a typed
 * folder name for emptiness and duplicates, then hands it to a callback. The save variant passes a
 * non-empty name, with a contact, to AlarmHandler.createContact. The rename variant leaves
 * acceptance to a caller's validator. All three share the static currentDialog: each show method
 * first closes the tracked popup and then records its own, and both the button handler and the
 * dismiss listener clear it. Once a popup is shown, an on-show listener posts a delayed request to
 * open the keyboard on the name field.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import app.alarms.AlarmHandler;
import contacts.ContactItem;
import styling.ViewStyler;
import util.StringUtils;
import utils.DialogFactory;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

public class FolderDialogs {
    /**
     * Holds the popup most recently opened by any of the three show methods, or null when none is
     * tracked. Because it is shared, opening one variant closes whichever popup was open before.
     */
    private static Dialog currentDialog = null;

    /**
     * Receives the typed name from the create dialog once the empty and duplicate checks pass. It
     * is called before the dialog is hidden.
     */
    public interface NameCallback {
        void accept(String name);
    }

    /**
     * Serves the rename dialog twice: once as the check that decides whether OK closes the dialog,
     * and once as the result callback, whose boolean return is ignored.
     */
    public interface NameValidator {
        boolean validate(String name);
    }

    /**
     * Each show method calls this first, so a new popup never leaves an older one tracked in
     * currentDialog.
     */
    public static void dismissDialog() {
        BaseActivity.hideDialog(currentDialog);
        currentDialog = null;
    }

    /**
     * Creates a folder name. OK rejects an empty name, and also any name whose lowercase form is
     * already in existingNames; otherwise it passes the text exactly as typed to callback. The set
     * must hold lowercase entries for the duplicate check to match. For example, with the set
     * {"work"}, typing "Work" gives "work", which is found, so the name is rejected. With the set
     * {"Work"}, typing "Work" is accepted. onDialogDismissed runs from the dismiss listener on
     * every way the popup closes.
     */
    public static void showCreateFolderDialog(BaseActivity activity, Set<String> existingNames, NameCallback callback, Runnable onDialogDismissed) {
        dismissDialog();

        // dismissDialog has already run, so even when nothing is built, a previously open popup is
        // closed.
        if (activity == null)
            return;

        LayoutInflater inflater = BaseActivity.getLayoutInflater(activity);
        View vLay = inflater
                .inflate(R.layout.create_folder_popup_dialog_layout, null);

        Dialog dia = DialogFactory.createDialog(activity, vLay);
        // The popup is recorded before it is shown, so the button handler and any later
        // dismissDialog call can close it.
        currentDialog = dia;
        dia.setCanceledOnTouchOutside(true);
        dia.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Four nine-patch backgrounds (top, caption, middle, bottom) are stacked to draw the
        // popup's frame. The same sequence is repeated in every variant.
        LinearLayout vFrameTopLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogTopLay);
        NinePatchDrawable ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_top);
        BackgroundUtils.setBackground(vFrameTopLay, ninePatch);

        // The pixel value of 15 from ViewStyler.dpToPx becomes the caption frame's bottom padding
        // only.
        int height = ViewStyler.dpToPx(15f, activity);
        LinearLayout vFrameCaptionLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogCaptionLay);
        ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(vFrameCaptionLay, ninePatch);
        vFrameCaptionLay.setPadding(0, 0, 0, height);

        TextView tCaption = (TextView) vLay.findViewById(R.id.folderPopupDialogCaptionText);
        ViewStyler.applyDefaultStyle(tCaption);

        // The middle frame gets equal left and right padding from the pixel value of 10, with no
        // top or bottom padding.
        int width = ViewStyler.dpToPx(10f, activity);
        LinearLayout vFrameMiddleLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogMiddleLay);
        ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_bottom_content);
        BackgroundUtils.setBackground(vFrameMiddleLay, ninePatch);
        vFrameMiddleLay.setPadding(width, 0, width, 0);

        LinearLayout vFrameBottomLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogBottomLay);
        ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_bottom);
        BackgroundUtils.setBackground(vFrameBottomLay, ninePatch);

        EditText tEdit = (EditText) vLay.findViewById(R.id.createFolderNameText);
        tEdit.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewStyler.applyDefaultStyle(tEdit);

        // Only the OK button carries the "ok" tag; any other button just closes the dialog
        ImageView btnOk = (ImageView) vLay.findViewById(R.id.createFolderBtnOk);
        btnOk.setTag("ok");
        // Cancel carries no tag, so its clicks skip validation and only close the popup.
        ImageView btnClose = (ImageView) vLay.findViewById(R.id.createFolderBtnCancel);
        // A single listener serves both buttons and tells them apart by the tag, not by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null)
                    return;

                // The tag is cast to String; here only OK is given one.
                String tag = (String) v.getTag();
                if (tag != null && tag.equals("ok"))
                {
                    String name = tEdit.getText().toString();
                    // On an empty name a toast is shown, and the return keeps the dialog open so
                    // the user can keep typing.
                    if (StringUtils.isEmpty(name)) {
                        Toast.makeText(activity, "\u0418\u043c\u044f \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A null set skips the duplicate check entirely.
                    if (existingNames != null) {
                        String lcName = name.toLowerCase();
                        if (existingNames.contains(lcName)) {
                            Toast.makeText(activity, "\u042d\u0442\u043e \u0438\u043c\u044f \u0443\u0436\u0435 \u0437\u0430\u043d\u044f\u0442\u043e", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The callback receives the raw text, with its original case and any spaces
                    // still in it.
                    if (callback != null)
                        callback.accept(name);
                }

                // This point is reached on Cancel, or after an OK that passed the checks. The
                // keyboard is hidden, then the tracked popup, which is this one, since any newer
                // popup would have closed it.
                BaseActivity.hideKeyboard(activity, tEdit);
                BaseActivity.hideDialog(currentDialog);
                currentDialog = null;
            }
        };

        btnOk.setOnClickListener(listener);
        btnClose.setOnClickListener(listener);

        // Once the dialog appears, the ForSave listener asks for the keyboard on the name field
        // after a delay.
        dia.setOnShowListener(new KeyboardOnShowListenerForSave(tEdit, activity));

        // Fires on every dismissal path: the buttons, a touch outside, or dismissDialog from a
        // later show call. The identity check clears the reference only while it still points to
        // this dialog. If this fires after a newer popup has been recorded, the newer one stays
        // tracked.
        dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.onDialogDismissed();
                if (currentDialog == dialog)
                    currentDialog = null;

                if (onDialogDismissed != null)
                    onDialogDismissed.run();
            }
        });

        // A transparent window background keeps the window from drawing anything of its own around
        // the nine-patch frame.
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dia.show();
    }

    /**
     * Uses the same popup, but OK passes a non-empty name together with contact to
     * AlarmHandler.createContact, with no duplicate check. It also wires the caption's close
     * button to the shared handler. A null contact, like a null activity, stops it before anything
     * is built.
     */
    public static void showCreateFolderDialogForSaving(BaseActivity activity, ContactItem contact, Runnable onDialogDismissed) {
        dismissDialog();

        // contact is captured by the click handler and used on OK, which is why it is required
        // here.
        if (activity == null || contact == null)
            return;

        LayoutInflater inflater = BaseActivity.getLayoutInflater(activity);
        View vLay = inflater
                .inflate(R.layout.create_folder_popup_dialog_layout, null);

        Dialog dia = DialogFactory.createDialog(activity, vLay);
        currentDialog = dia;
        dia.setCanceledOnTouchOutside(true);
        dia.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout vFrameTopLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogTopLay);
        NinePatchDrawable ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_top);
        BackgroundUtils.setBackground(vFrameTopLay, ninePatch);

        int height = ViewStyler.dpToPx(15f, activity);
        LinearLayout vFrameCaptionLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogCaptionLay);
        ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(vFrameCaptionLay, ninePatch);
        vFrameCaptionLay.setPadding(0, 0, 0, height);

        TextView tCaption = (TextView) vLay.findViewById(R.id.folderPopupDialogCaptionText);
        ViewStyler.applyDefaultStyle(tCaption);

        int width = ViewStyler.dpToPx(10f, activity);
        LinearLayout vFrameMiddleLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogMiddleLay);
        ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_bottom_content);
        BackgroundUtils.setBackground(vFrameMiddleLay, ninePatch);
        vFrameMiddleLay.setPadding(width, 0, width, 0);

        LinearLayout vFrameBottomLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogBottomLay);
        ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_bottom);
        BackgroundUtils.setBackground(vFrameBottomLay, ninePatch);

        EditText tEdit = (EditText) vLay.findViewById(R.id.createFolderNameText);
        tEdit.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewStyler.applyDefaultStyle(tEdit);

        ImageView btnOk = (ImageView) vLay.findViewById(R.id.createFolderBtnOk);
        btnOk.setTag("ok");
        ImageView btnClose = (ImageView) vLay.findViewById(R.id.createFolderBtnCancel);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null)
                    return;

                String tag = (String) v.getTag();
                if (tag != null && tag.equals("ok"))
                {
                    String name = tEdit.getText().toString();
                    if (StringUtils.isEmpty(name)) {
                        Toast.makeText(activity, "\u0418\u043c\u044f \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The name is passed in the case the user typed it; this variant keeps no set
                    // of existing names.
                    AlarmHandler.createContact(name, contact);
                }

                BaseActivity.hideKeyboard(activity, tEdit);
                BaseActivity.hideDialog(currentDialog);
                currentDialog = null;
            }
        };

        btnOk.setOnClickListener(listener);
        btnClose.setOnClickListener(listener);

        // The caption close button gets no tag here, so a click on it takes the same close-only
        // path as Cancel.
        ImageButton btnCloseDialog = (ImageButton) vLay.findViewById(R.id.folderPopupDialogCaptionBtnClose);
        btnCloseDialog.setOnClickListener(listener);

        // This variant uses the plain KeyboardOnShowListener, while the create variant uses the
        // ForSave one; each posts the same delayed keyboard request.
        dia.setOnShowListener(new KeyboardOnShowListener(tEdit, activity));

        dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.onDialogDismissed();
                if (currentDialog == dialog)
                    currentDialog = null;

                if (onDialogDismissed != null)
                    onDialogDismissed.run();
            }
        });
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dia.show();
    }

    /**
     * Renames a folder. This is the only variant that sets the caption text and prefills the
     * field. On OK the validator alone decides whether the popup closes: with a null validator, OK
     * does nothing and only Cancel or a touch outside closes it. callback runs after the popup is
     * hidden. There is no dismissal runnable here.
     */
    public static void showRenameFolderDialog(BaseActivity activity, String caption, String initialName, NameValidator validator, NameValidator callback) {
        dismissDialog();

        if (activity == null)
            return;

        LayoutInflater inflater = BaseActivity.getLayoutInflater(activity);
        View vLay = inflater
                .inflate(R.layout.create_folder_popup_dialog_layout, null);

        Dialog dia = DialogFactory.createDialog(activity, vLay);
        currentDialog = dia;
        dia.setCanceledOnTouchOutside(true);
        dia.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout vFrameTopLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogTopLay);
        NinePatchDrawable ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_top);
        BackgroundUtils.setBackground(vFrameTopLay, ninePatch);

        int height = ViewStyler.dpToPx(15f, activity);
        LinearLayout vFrameCaptionLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogCaptionLay);
        ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(vFrameCaptionLay, ninePatch);
        vFrameCaptionLay.setPadding(0, 0, 0, height);

        TextView tCaption = (TextView) vLay.findViewById(R.id.folderPopupDialogCaptionText);
        ViewStyler.applyDefaultStyle(tCaption);
        // The other variants keep whatever caption the layout supplies.
        tCaption.setText(caption);

        int width = ViewStyler.dpToPx(10f, activity);
        LinearLayout vFrameMiddleLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogMiddleLay);
        ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_bottom_content);
        BackgroundUtils.setBackground(vFrameMiddleLay, ninePatch);
        vFrameMiddleLay.setPadding(width, 0, width, 0);

        LinearLayout vFrameBottomLay = (LinearLayout) vLay.findViewById(R.id.folderPopupDialogBottomLay);
        ninePatch = (NinePatchDrawable) ResourceUtils.getNinePatch(activity, R.mipmap.login_bottom);
        BackgroundUtils.setBackground(vFrameBottomLay, ninePatch);

        EditText tEdit = (EditText) vLay.findViewById(R.id.createFolderNameText);
        tEdit.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewStyler.applyDefaultStyle(tEdit);
        // The prefilled text is what OK sends if the user changes nothing. An unchanged
        // initialName therefore closes the popup only when the validator accepts it.
        tEdit.setText(initialName);

        ImageView btnOk = (ImageView) vLay.findViewById(R.id.createFolderBtnOk);
        btnOk.setTag("ok");
        ImageView btnClose = (ImageView) vLay.findViewById(R.id.createFolderBtnCancel);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null)
                    return;

                String tag = (String) v.getTag();
                if (tag != null && tag.equals("ok"))
                {
                    // No empty-name check is done here; the validator receives the raw text, an
                    // empty string included.
                    String name = tEdit.getText().toString();

                    // The dialog closes only when the validator accepts the name
                    if (validator != null && validator.validate(name)) {
                        BaseActivity.hideKeyboard(activity, tEdit);
                        BaseActivity.hideDialog(currentDialog);
                        currentDialog = null;

                        // currentDialog is already null at this point. If the callback opens
                        // another popup, that popup's dismissDialog finds nothing left to hide,
                        // and the new popup stays tracked.
                        if (callback != null)
                            callback.validate(name);
                    }
                }
                else
                {
                    // Cancel closes the popup without consulting the validator or calling the
                    // callback.
                    BaseActivity.hideKeyboard(activity, tEdit);
                    BaseActivity.hideDialog(currentDialog);
                    currentDialog = null;
                }
            }
        };

        btnOk.setOnClickListener(listener);
        btnClose.setOnClickListener(listener);

        // The rename-specific listener opens the keyboard on the prefilled field after the same
        // delay.
        dia.setOnShowListener(new KeyboardOnShowListenerForRename(tEdit, activity));

        dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.onDialogDismissed();
                // Clears the reference on any dismissal, including a touch outside, while this
                // popup is still the tracked one. This variant has no extra dismissal runnable.
                if (currentDialog == dialog)
                    currentDialog = null;
            }
        });

        dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dia.show();
    }
}
