/*
 * Shows one modal dialog that offers three choices for a copy or move, and reports the choice
 * through ConfirmationCallback. show inflates a layout and gives its four stacked sections
 * nine-patch backgrounds. It gives each of the three action buttons its own fill colour and wires
 * their clicks; the close button shares the cancel handler. All calls share the static dialog
 * field, so opening a new dialog first dismisses the previous one, and each close path clears the
 * field.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000005791.BaseActivity;
import utils.DialogFactory;
import ru.talvovan.app_288000005791.R;

public class CopyMoveConfirmationDialog {

    /**
     * Holds the dialog now shown, or null; show and every close path go through this field, so at
     * most one dialog is tracked at a time.
     */
    private static Dialog dialog;

    public interface ConfirmationCallback {
        void onResult(int result);
    }

    /**
     * Dismisses the current dialog, if any, through BaseActivity.dismissSafely and drops the
     * reference so a later show starts from null.
     */
    public static void dismiss() {
        BaseActivity.dismissSafely(dialog);
        dialog = null;
    }

    // Result codes passed to the callback: 0 - do anyway, 1 - change name, -1 - cancel
    public static void show(final BaseActivity activity, String captionText, String infoText, final ConfirmationCallback callback) {
        // The earlier dialog is closed before the null check, so show with a null activity still
        // clears it.
        CopyMoveConfirmationDialog.dismiss();
        if (activity == null) return;

        final LayoutInflater inflater = BaseActivity.getInflater(activity);
        View content = inflater.inflate(R.layout.copy_move_confirmation_dialog_layout, null);
        dialog = DialogFactory.create(activity, content);

        // A touch outside closes the dialog without calling the callback; only the onDismiss
        // listener set below runs in that case.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The casts require these mipmap resources to be nine-patch images; any other drawable
        // type throws ClassCastException here.
        NinePatchDrawable top = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
        LinearLayout topLay = (LinearLayout) content.findViewById(R.id.copyMoveConfirmationDialogTopLay);
        BackgroundUtils.setBackground(topLay, top);

        // Spacing is given in dp and converted to pixels, e.g. 15 dp becomes 30 px at density 2.0.
        int pad1 = ViewUtils.dpToPx(15, activity);

        LinearLayout captionLay = content.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);

        NinePatchDrawable caption = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(captionLay, caption);

        captionLay.setPadding(0, 0, 0, pad1);

        TextView captionTxt = content.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
        captionTxt.setText(captionText);
        ViewUtils.applyDefaultFont(captionTxt);

        TextView infoTextView = content.findViewById(R.id.copyMoveConfirmationInfoText);
        infoTextView.setText(infoText);
        ViewUtils.applyDefaultFont(infoTextView);

        int pad2 = ViewUtils.dpToPx(10, activity);

        NinePatchDrawable middle = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        LinearLayout middleLay = content.findViewById(R.id.copyMoveConfirmationMiddleLay);
        BackgroundUtils.setBackground(middleLay, middle);

        middleLay.setPadding(pad2, 0, pad2, 0);

        NinePatchDrawable bottom = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
        LinearLayout bottomLay = (LinearLayout) content.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
        BackgroundUtils.setBackground(bottomLay, bottom);

        int pad3 = ViewUtils.dpToPx(11.5f, activity);

        LinearLayout doAnywayLay = content.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
        // The background is copied from its constant state and mutated so that setColor changes
        // only this button. Drawables inflated from one resource share state, so tinting the
        // original would recolour every view that uses it. The cast requires the layout to give
        // this button a shape (GradientDrawable) background.
        Drawable doAnywayBg = doAnywayLay.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) doAnywayBg).setColor(Color.parseColor("#FC0000"));
        BackgroundUtils.setBackground(doAnywayLay, doAnywayBg);
        // Padding is set after setBackground, because setting a background can replace the view's
        // padding with the drawable's own.
        doAnywayLay.setPadding(0, pad3, 0, pad3);
        TextView doAnywayTxt = content.findViewById(R.id.copyMoveConfirmationDoAnywayText);
        ViewUtils.applyDefaultFont(doAnywayTxt);

        View.OnClickListener doAnywayListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback may be null; the click then only closes the dialog.
                if (callback != null) {
                    callback.onResult(0);
                }
                BaseActivity.dismissSafely(dialog);
                dialog = null;
            }
        };
        doAnywayLay.setOnClickListener(doAnywayListener);
        // Both the layout and its label get the listener, so a tap anywhere on the button, text
        // included, counts.
        doAnywayTxt.setOnClickListener(doAnywayListener);

        LinearLayout changeNameLay = content.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
        Drawable changeNameBg = changeNameLay.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) changeNameBg).setColor(Color.parseColor("#00B955"));
        BackgroundUtils.setBackground(changeNameLay, changeNameBg);
        changeNameLay.setPadding(0, pad3, 0, pad3);
        TextView changeNameTxt = content.findViewById(R.id.copyMoveConfirmationChangeNameText);
        ViewUtils.applyDefaultFont(changeNameTxt);

        View.OnClickListener changeNameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(1);
                }
                BaseActivity.dismissSafely(dialog);
                dialog = null;
            }
        };
        changeNameLay.setOnClickListener(changeNameListener);
        changeNameTxt.setOnClickListener(changeNameListener);

        LinearLayout cancelLay = content.findViewById(R.id.copyMoveConfirmationCancelLayout);
        Drawable cancelBg = cancelLay.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) cancelBg).setColor(Color.parseColor("#A9A9A9"));
        BackgroundUtils.setBackground(cancelLay, cancelBg);
        cancelLay.setPadding(0, pad3, 0, pad3);
        TextView cancelTxt = content.findViewById(R.id.copyMoveConfirmationCancelText);
        ViewUtils.applyDefaultFont(cancelTxt);

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(-1);
                }
                BaseActivity.dismissSafely(dialog);
                dialog = null;
            }
        };
        cancelLay.setOnClickListener(cancelListener);
        cancelTxt.setOnClickListener(cancelListener);

        ImageButton closeButton = content.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);

        // The close button reports -1, the same as the cancel button.
        closeButton.setOnClickListener(cancelListener);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The listener's parameter shadows the static field, hence the qualified name. The
                // identity check keeps a late dismissal of an older dialog from clearing a newer
                // one stored in the field.
                if (CopyMoveConfirmationDialog.dialog == dialog) {
                    BaseActivity.dismissSafely(CopyMoveConfirmationDialog.dialog);
                    CopyMoveConfirmationDialog.dialog = null;
                }
            }
        });

        // A transparent window background lets the nine-patch edges show without the default
        // dialog frame behind them.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
