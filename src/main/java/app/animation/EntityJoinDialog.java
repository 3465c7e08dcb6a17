/*
 * Shows one modal dialog that asks the user to confirm joining or leaving an entity of the given
 * portal type, with an optional channel-subscription checkbox, and passes the subscription choice
 * to a callback. show and dismiss share one static dialog field, and show always dismisses any
 * earlier dialog before building a new one. show inflates the layout, gives each section its
 * nine-patch background and text style, wires the OK, cancel and caption close buttons, and then
 * shows the window. Any exception while building is logged and swallowed.
 */
package app.animation;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.torvenor.AppSettings;
import logging.Logger;
import utils.DialogFactory;
import util.StringUtils;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

public class EntityJoinDialog {
    /**
     * Called only from the OK button, with the checkbox state; cancel and the caption close button
     * never call it.
     */
    public interface SubscriptionListener {
        void onConfirmed(boolean subscribe);
    }

    /**
     * The dialog currently shown, or null after dismiss; because it is static, each new show
     * replaces the previous dialog.
     */
    private static Dialog dialog;
    /**
     * Recomputed from screen density on every show and applied to both the type caption and the
     * checkbox text.
     */
    private static float captionSize;

    /**
     * Called at the start of show and by every button, so the static reference is cleared
     * whichever way the dialog closes.
     */
    public static void dismiss() {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

    public static void show(AppCompatActivity context, String portalType, boolean join, boolean defaultSubscriptionChecked, final SubscriptionListener subscriptionListener) {
        try {
            // Runs before validation, so even a call that is rejected below leaves no older dialog
            // on screen.
            dismiss();

            // A null context or an empty portal type ends the call here, so nothing is inflated or
            // shown.
            if (context==null || StringUtils.isEmpty(portalType)) {
                Logger.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog no context or bad user");
                return;
            }

            RelativeLayout layout = (RelativeLayout) BaseActivity.inflaterFor(context).inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);

            dialog = DialogFactory.create(context, layout);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            captionSize = ViewUtils.scaleFloat((int)AppSettings.getDensity());

            LinearLayout topPart = (LinearLayout)layout.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
            BackgroundUtils.setBackground(topPart, (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top));

            int pad15dp = ViewUtils.dpToPx(15.0F, context);

            LinearLayout captionLayout = (LinearLayout)layout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
            BackgroundUtils.setBackground(captionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top_content));
            captionLayout.setPadding(0, 0, 0, pad15dp);

            int pad10dp = ViewUtils.dpToPx(10.0F, context);

            LinearLayout middlePart = (LinearLayout)layout.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
            BackgroundUtils.setBackground(middlePart, (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom_content));
            middlePart.setPadding(pad10dp, 0, pad10dp, 0);

            LinearLayout bottomPart = (LinearLayout)layout.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
            BackgroundUtils.setBackground(bottomPart, (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom));

            TextView captionText = (TextView)layout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
            ViewUtils.styleCaption(captionText, context);
            captionText.setSingleLine(true);
            captionText.setEllipsize(TextUtils.TruncateAt.END);

            // The caption reads "Join" when join is true and "Leave" otherwise.
            captionText.setText(join ? "Вступить" : "Покинуть");

            TextView typeCaption = (TextView)layout.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
            ViewUtils.styleCaptionType(typeCaption, context, captionSize);

            typeCaption.setText(portalType);

            // True exactly when join and defaultSubscriptionChecked differ. Joining while
            // unsubscribed (true, false) offers to subscribe, and leaving while subscribed (false,
            // true) offers to keep the subscription. Joining while subscribed (true, true) hides
            // the row.
            boolean showSubscription = (join && !defaultSubscriptionChecked) || (!join && defaultSubscriptionChecked);

            LinearLayout subscriptionLayout = (LinearLayout)layout.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);

            subscriptionLayout.setVisibility(showSubscription ? View.VISIBLE : View.GONE);

            final CheckBox subscriptionCheckBox = (CheckBox)layout.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);

            ViewUtils.styleText(subscriptionCheckBox, context);
            ViewUtils.setTextSize(subscriptionCheckBox, captionSize);

            subscriptionCheckBox.setText(join ? "Подписаться на канал" : "Оставить подписку на канал");

            // The checkbox is set even when its row is hidden, so OK then reports the unchanged
            // default.
            subscriptionCheckBox.setChecked(defaultSubscriptionChecked);

            ImageButton btnOk = (ImageButton)layout.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);

            // A final copy for the click handler, used as the result if the checkbox lookup
            // returned null.
            final boolean defaultChecked = defaultSubscriptionChecked;
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs before dismiss; with a null listener, OK only closes the
                    // dialog.
                    if (subscriptionListener!=null) {
                        boolean subscribed = defaultChecked;
                        if (subscriptionCheckBox!=null) {
                            subscribed = subscriptionCheckBox.isChecked();
                        }
                        subscriptionListener.onConfirmed(subscribed);
                    }
                    dismiss();
                }
            });

            // Shared by the cancel button and the caption close button; it closes the dialog
            // without calling the listener.
            View.OnClickListener onClickCancel = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };

            ImageButton btnCancel = (ImageButton)layout.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
            btnCancel.setOnClickListener(onClickCancel);

            ImageButton captionBtnClose = (ImageButton)layout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);
            captionBtnClose.setOnClickListener(onClickCancel);

            Window window = dialog.getWindow();
            // A transparent window background lets the nine-patch edges of the layout show; the
            // width fills the screen and the height wraps the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            dialog.show();

        } catch (Exception e) {
            // If the failure happened after DialogFactory.create, the static field still holds
            // that unshown dialog until the next dismiss.
            Logger.logException(e);
            Logger.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog exception");
        }
    }

}
