/*
 * Shows a custom-skinned confirmation dialog built from a ConfirmDialog's caption, message and
 * button map (id to label), and reports the chosen button id, or -1 on close or cancel, to a
 * ConfirmDialogListener. There are two routes. showDialog inflates the layout over a caller's
 * activity and wires every listener itself. onCreate builds an AlertDialog inside this activity
 * from whatever dialogInfo already holds. All state is static, so only one dialog is tracked at a
 * time, and showDialog begins by closing the previous one. Spinner animations for the send-report
 * link are registered in pendingCallbacks and released when the dialog is closed or dismissed.
 */
package ru.talvovan.app_288000005791;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.animation.BackgroundUtils;
import utils.DialogFactory;
import app.animation.DisplayUtils;
import common.LogSender;
import logging.Logger;
import app.animation.PreferencesUtils;
import app.animation.ResourceUtils;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;
import util.StringUtils;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;

public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener,View.OnClickListener{

    /**
     * Set in onCreate and cleared on finish or destroy; cancelDialog does nothing while it is
     * null, so this only matters on the activity route.
     */
    private static DialogActivity activeInstance;
    private static ConfirmDialog dialogInfo;
    /**
     * Listener for the current dialog; the showDialog button path nulls it before invoking it, so
     * a button result fires once.
     */
    private static ConfirmDialog.ConfirmDialogListener dialogCallback;
    private static Dialog currentDialog;

    /**
     * Registry passed to registerAnimation and releaseAnimations. showDialog creates it lazily
     * when the send-report link exists, and it is set to null after release.
     */
    private static HashMap<Integer, HashSet<Object>> pendingCallbacks;


    /**
     * Activity-route cancel: reports -1 through the stored callback and finishes the hosting
     * DialogActivity. It is a no-op when no instance is alive.
     */
    public static void cancelDialog() {
        if(activeInstance==null)
            return;
        if(dialogCallback!=null)
            dialogCallback.onResult(dialogInfo, -1);
        if(activeInstance!=null) {
            activeInstance.finish();
            activeInstance=null;
        }
    }


    /**
     * showDialog-route close: -1 is reported only if a dialog is actually showing. Animations are
     * released and every shared field is reset even when nothing was open, which lets showDialog
     * call this unconditionally.
     */
    public static void closeDialog() {
        if (currentDialog != null) {
            dismissDialogSafely(currentDialog);
            if (dialogCallback != null)
                dialogCallback.onResult(dialogInfo, -1);
        }
        releaseAnimations(pendingCallbacks,"closeDlg");
        pendingCallbacks=null;
        currentDialog = null;
        dialogInfo=null;
        dialogCallback=null;
    }

    /**
     * Размер из атрибута темы в пикселях (0, если атрибут не найден)
     */
    private static int resolveDimensionAttr(Context context,int attrId){
        TypedValue tv=new TypedValue();
        if(context.getTheme().resolveAttribute(attrId, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        return 0;
    }


    public static void showDialog(final AppCompatActivity preferredParentActivity, ConfirmDialog dialog, ConfirmDialog.ConfirmDialogListener callback, boolean try_send_log_attrib) {

        // Closing first sends -1 to any previous callback and frees its animations before the new
        // dialog's state is stored.
        closeDialog();
        if(!isActivityAlive(preferredParentActivity)) {
            Logger.error("DIALOG","no activity/finishing!!!");
            return;
        }
        // Kept static so the click listeners and closeDialog, which run later, all see this
        // dialog's info and callback.
        dialogInfo=dialog;
        dialogCallback=callback;

        LayoutInflater inflater = getInflater(preferredParentActivity);

        View layout = inflater.inflate(R.layout.activity_dialog_layout,
                null);

        LinearLayout dlg_top = (LinearLayout) layout.findViewById(R.id.globalDialogTopLayout);
        LinearLayout dlg_top_caption = (LinearLayout) layout.findViewById(R.id.globalDialogTopCaptionLayout);
        LinearLayout dlg_mid_part = (LinearLayout) layout.findViewById(R.id.globalDialogMiddlePartLayout);
        LinearLayout dlg_bottom = (LinearLayout) layout.findViewById(R.id.globalDialogBottomLayout);
        // The four strips are skinned with nine-patch images, so these resources must be
        // nine-patches or the casts throw.
        BackgroundUtils.setBackgroundCompat(dlg_top, (NinePatchDrawable) ResourceUtils.getDrawableCompat(preferredParentActivity, R.mipmap.login_top));

        int top_off=ViewUtils.dpToPx(15, preferredParentActivity);
        BackgroundUtils.setBackgroundCompat(dlg_top_caption, (NinePatchDrawable) ResourceUtils.getDrawableCompat(preferredParentActivity, R.mipmap.login_top_content));
        dlg_top_caption.setPadding(0, 0, 0, top_off);

        int le_off=ViewUtils.dpToPx(15,preferredParentActivity);
        BackgroundUtils.setBackgroundCompat(dlg_mid_part, (NinePatchDrawable) ResourceUtils.getDrawableCompat(preferredParentActivity, R.mipmap.login_bottom_content));
        dlg_mid_part.setPadding(le_off,0,le_off,0);

        BackgroundUtils.setBackgroundCompat(dlg_bottom, (NinePatchDrawable) ResourceUtils.getDrawableCompat(preferredParentActivity, R.mipmap.login_bottom));

        TextView caption= (TextView) layout.findViewById(R.id.globalDialogCaptionText);
        if(caption!=null) {
            ViewUtils.applyTypeface(caption);
            caption.setText(dialogInfo.caption);
        }
        LinearLayout do_not_show_layout = (LinearLayout) layout.findViewById(R.id.globalDialogDoNotShowAgainLayout);
        final CheckBox do_not_show_chk = (CheckBox) layout.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
        if(do_not_show_layout != null) {
            boolean checkable = dialogInfo.isDoNotShowAgainAvailable();
            if(checkable) {
                ViewUtils.applyTypeface(do_not_show_chk);
                do_not_show_chk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(dialogInfo != null) {
                            // The preference gets the inverse of the box, under the dialog's own
                            // group and key: checking it stores false, unchecking stores true. The
                            // null check covers clicks after the state was cleared.
                            PreferencesUtils.setBoolean(dialogInfo.getPrefGroup(), dialogInfo.getPrefKey(), !do_not_show_chk.isChecked(), true);
                        }
                    }
                });
            }
            do_not_show_layout.setVisibility(checkable ? View.VISIBLE : View.GONE);
        }
        // The caption's pixel size is reused below as the button text size, so labels match the
        // title.
        float def_text_size=caption.getTextSize();

        TextView msg=(TextView) layout.findViewById(R.id.globalDialogMsgText);
        if(msg!=null) {
            ViewUtils.applyTypeface(msg);
            msg.setText(dialogInfo.message);
            // Lets long messages scroll within the text view's bounds.
            msg.setMovementMethod(new ScrollingMovementMethod());
        }

        String errstr = null;

        if (try_send_log_attrib){
            // For caption Error and message Timeout this builds "Error" -> "Timeout", which is
            // logged now and reused in the report text.
            errstr=dialogInfo!=null?String.format("\"%s\" -> \"%s\"",dialogInfo.caption,dialogInfo.message):"(empty)";
            Logger.w("ERRORDLG",errstr);
        }

        final TextView sendLogsText = (TextView) layout.findViewById(R.id.globalDialogSendLogs);
        final RelativeLayout sendLogImageLayout = (RelativeLayout) layout.findViewById(R.id.globalDialogSendLogsImgLay);
        ImageView sendLogsProgress = (ImageView) layout.findViewById(R.id.globalDialogSendLogsImg);

        if (sendLogsText != null) {
            ViewUtils.applyTypeface(sendLogsText);

            // The link is measured so the spinner can be sized as a square matching its text
            // height.
            sendLogsText.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int size = sendLogsText.getMeasuredHeight();

            // newDrawable plus mutate gives this view its own drawable instance, so animating it
            // leaves other users of the same resource unchanged.
            Drawable d = ResourceUtils.findDrawable("@drawable;vmg_preloader").getConstantState().newDrawable();
            BackgroundUtils.setBackgroundCompat(sendLogsProgress, d.mutate());
            ResourceUtils.setSize(sendLogsProgress, size, size);
            ViewAnimators.startAnimation(444, sendLogsProgress,  true, "sendLogsProgress", null);

            if (pendingCallbacks == null){
                pendingCallbacks = new HashMap<>();
            }

            // Registering the animation in the shared map lets closeDialog or the dismiss listener
            // stop it later.
            registerAnimation(444, sendLogsProgress, true, pendingCallbacks);
        }

        if (sendLogImageLayout != null){
            // The spinner area starts hidden; setLogsVisibility swaps it with the link through the
            // report callbacks.
            sendLogImageLayout.setVisibility(View.GONE);
        }

        if (sendLogsText != null){
            sendLogsText.setVisibility(try_send_log_attrib ? View.VISIBLE : View.GONE);
            sendLogsText.setText(Html.fromHtml("<u>Отправить отчет</u>"));
            final String finalErrstr = errstr;
            sendLogsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String activityName = "no_info";
                    try {
                        // Any exception, such as the parent not being a BaseActivity, leaves the
                        // name as no_info.
                        activityName = preferredParentActivity != null? ((BaseActivity) preferredParentActivity).getActivityName() : preferredParentActivity.toString();
                    }catch (Exception ignored){}

                    // Gives text such as Main>error_dlg:"Error" -> "Timeout", with (null) after
                    // the colon when errstr was never built.
                    String text = String.format("%s>error_dlg:%s", activityName, StringUtils.valueOrDefault(finalErrstr, "(null)"));
                    // The first runnable hides the link and shows the spinner; the second restores
                    // the link.
                    LogSender.sendReport(preferredParentActivity, text, "отчета", false, new Runnable() {
                        @Override
                        public void run() {
                            setLogsVisibility(true, sendLogsText, sendLogImageLayout);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            setLogsVisibility(false, sendLogsText, sendLogImageLayout);
                        }
                    });
                }
            });
        }

        ImageButton close_btn=(ImageButton) layout.findViewById(R.id.globalDialogCaptionBtnClose);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogActivity.closeDialog();
            }
        });

        LinearLayout buttonsLayout =  (LinearLayout) layout.findViewById(R.id.globalDialogButtonsLayout);

        final Point dpoint=DisplayUtils.getActivityDisplaySize(preferredParentActivity);
        final int dmin=Math.min(dpoint.x, dpoint.y);

        // Usable width is the shorter screen side minus 25dp on each side and the theme's
        // dialogPreferredPadding (0 if unset), so it is the same in portrait and landscape.
        int full_width=dmin;
        full_width-=ViewUtils.dpToPx(25,preferredParentActivity)*2; //padding LE + RI
        full_width-=resolveDimensionAttr(preferredParentActivity,R.attr.dialogPreferredPadding);

        HashMap<Integer,String> buttonList=dialogInfo.getButtons();
        if(buttonList!=null && buttonList.size()>0 && buttonsLayout!=null) {
            int btns_margins=ViewUtils.dpToPx(10,preferredParentActivity);
            // Starts as an equal share of the width per button; the size()>0 check above prevents
            // division by zero.
            int btns_w_half=full_width/buttonList.size();
            List<TextView> childCtrls=new ArrayList<>();
            int max_w=0;
            // Buttons appear in HashMap iteration order, which HashMap does not tie to insertion
            // order.
            for (Map.Entry<Integer, String> entry : buttonList.entrySet()) {
                final Integer btn_id = entry.getKey();
                String btn_text = entry.getValue();
                TextView btn=new TextView(preferredParentActivity);
                Drawable shape = ResourceUtils.getDrawableCompat(preferredParentActivity, R.drawable.dialog_btn_rounded);
                    if (shape != null) {
                        BackgroundUtils.setBackgroundCompat(btn, shape);
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,def_text_size);
                        // A mutated copy of the rounded shape is tinted by button id, so coloring
                        // one button leaves the others unchanged. dialog_btn_rounded must be a
                        // GradientDrawable for the cast.
                        Drawable d = btn.getBackground().getConstantState().newDrawable().mutate();
                        ((GradientDrawable) d).setColor(ConfirmDialog.getButtonColor(btn_id));
                        BackgroundUtils.setBackgroundCompat(btn, d);
                    }
                btn.setGravity(Gravity.CENTER);
                int dp_padding_LE= ViewUtils.dpToPx(15, preferredParentActivity);
                int dp_padding_TB= ViewUtils.dpToPx(5, preferredParentActivity);
                btn.setText(btn_text);
                btn.setTextColor(Color.parseColor("#FFFFFF"));
                btn.setIncludeFontPadding(false);
                btn.setSingleLine(true);
                btn.setEllipsize(TextUtils.TruncateAt.END);
                btn.setId(btn_id);
                btn.setPadding(dp_padding_LE, dp_padding_TB, dp_padding_LE, dp_padding_TB);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.width=btns_w_half;
                btn.setLayoutParams(param);
                // Measured with wrap content to get the label's natural width; the widest label
                // decides whether the row is tightened below.
                btn.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int measuredWidth=btn.getMeasuredWidth();
                if(measuredWidth>max_w)
                    max_w=measuredWidth;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // State is cleared before the callback runs, so the listener can open a
                        // new dialog through showDialog without its state being wiped, and a later
                        // closeDialog cannot report -1 for this one. With no callback, a click
                        // just closes the dialog.
                        if((view instanceof TextView) && dialogCallback!=null) {
                            dismissDialogSafely(currentDialog);
                            currentDialog=null;
                            ConfirmDialog info=dialogInfo;
                            ConfirmDialog.ConfirmDialogListener cb=dialogCallback;
                            dialogInfo=null;
                            dialogCallback=null;
                            cb.onResult(info, ((TextView) view).getId());
                        } else
                            closeDialog();
                    }
                });
                buttonsLayout.addView(btn);
                childCtrls.add(btn);
            }
            if(max_w<btns_w_half) {
                // Widths shrink to the harmonic mean of the equal share and the widest label.
                // Example: full_width 900 with 2 buttons gives a share of 450; with max_w 300 the
                // width becomes 2*450*300/750 = 360, and margins become (900-720)/3 = 60.
                btns_w_half=btns_w_half*2*max_w/(max_w+btns_w_half);
                btns_margins=(full_width-childCtrls.size()*btns_w_half)/(childCtrls.size()+1);
                for(int idx=0;idx<childCtrls.size();idx++) {
                    TextView btn=childCtrls.get(idx);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    lp.width=btns_w_half;
                    // The first left and last right margins are the full value, while each inner
                    // gap is split into m/2 and m-m/2, so every gap equals m exactly. In the
                    // example this gives 60+360+30+30+360+60 = 900. A single button gets m on both
                    // sides.
                    lp.setMargins(idx==0?btns_margins:btns_margins-btns_margins/2, 0, idx<buttonList.size()-1 ?btns_margins/2:btns_margins,0);
                    btn.setLayoutParams(lp);
                }
            }
        }


        layout.postInvalidate();

        // The window background is fully transparent, so only the nine-patch skin shows.
        Dialog built=DialogFactory.createDialog(preferredParentActivity, layout);
        built.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Outside touches are ignored; a back-key cancel goes through closeDialog and so reports
        // -1.
        built.setCanceledOnTouchOutside(false);
        built.requestWindowFeature(Window.FEATURE_NO_TITLE);
        built.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                DialogActivity.closeDialog();
            }
        });
        // The registry as it was when this dialog was built; it is null when the layout has no
        // send-report link.
        final HashMap<Integer, HashSet<Object>> ownCallbacks = pendingCallbacks;
        built.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal path and releases this dialog's spinner animation; a
                // newer dialog's registry is left alone.
                if (pendingCallbacks == ownCallbacks) {
                    releaseAnimations(pendingCallbacks,"da.onDismiss dialog");
                    pendingCallbacks = null;
                }
            }
        });
        built.show();
        // Stored so closeDialog, the button listeners and onDestroy can dismiss it later.
        currentDialog=built;
    }

    /**
     * showProgress true hides the link and shows the spinner layout, and false does the reverse;
     * null views are skipped.
     */
    public static void setLogsVisibility(boolean showProgress, TextView sendLogsText, RelativeLayout sendLogImageLayout) {

        if (sendLogsText != null)
            sendLogsText.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        if (sendLogImageLayout != null)
            sendLogImageLayout.setVisibility(showProgress ? View.VISIBLE : View.GONE);

    }


    @Override
    public void onCancel(DialogInterface dialogInterface) {
        cancelDialog();
    }

    @Override
    public void onClick(View view) {
        if(view instanceof Button && dialogCallback!=null) {
            dialogCallback.onResult(dialogInfo, ((Button) view).getId());
            if(activeInstance!=null) {
                activeInstance.finish();
                activeInstance=null;
            }
        } else
            cancelDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activeInstance=this;

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

        setTitle("");

        if(dialogInfo!=null) {
            dlgBuilder.setTitle(dialogInfo.caption);

            LayoutInflater inflater = getInflater(this);

            View layout = inflater.inflate(R.layout.activity_dialog_layout,
                    null);

            dlgBuilder.setView(layout);

            LinearLayout dlg_top = (LinearLayout) layout.findViewById(R.id.globalDialogTopLayout);
            LinearLayout dlg_top_caption = (LinearLayout) layout.findViewById(R.id.globalDialogTopCaptionLayout);
            LinearLayout dlg_mid_part = (LinearLayout) layout.findViewById(R.id.globalDialogMiddlePartLayout);
            LinearLayout dlg_bottom = (LinearLayout) layout.findViewById(R.id.globalDialogBottomLayout);
            BackgroundUtils.setBackgroundCompat(dlg_top,(NinePatchDrawable) ResourceUtils.getDrawableCompat(this,R.mipmap.login_top));;

            int top_off=ViewUtils.dpToPx(15,this);
            BackgroundUtils.setBackgroundCompat(dlg_top_caption, (NinePatchDrawable) ResourceUtils.getDrawableCompat(this, R.mipmap.login_top_content));
            dlg_top_caption.setPadding(0, 0, 0, top_off);

            int le_off=ViewUtils.dpToPx(15,this);
            BackgroundUtils.setBackgroundCompat(dlg_mid_part, (NinePatchDrawable) ResourceUtils.getDrawableCompat(this, R.mipmap.login_bottom_content));
            dlg_mid_part.setPadding(le_off,0,le_off,0);

            BackgroundUtils.setBackgroundCompat(dlg_bottom, (NinePatchDrawable) ResourceUtils.getDrawableCompat(this, R.mipmap.login_bottom));

            TextView msg=(TextView) layout.findViewById(R.id.globalDialogMsgText);
            if(msg!=null) {
                ViewUtils.applyTypeface(msg);
                msg.setText(dialogInfo.message);
            }

            ImageButton close_btn=(ImageButton) layout.findViewById(R.id.globalDialogCaptionBtnClose);
            close_btn.setOnClickListener(this);


            LinearLayout buttonsLayout =  (LinearLayout) layout.findViewById(R.id.globalDialogButtonsLayout);
            HashMap<Integer,String> buttons=dialogInfo.getButtons();

            if(buttons!=null && buttonsLayout!=null) {
                Iterator it = buttons.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    Integer btnid=(Integer) pair.getKey();
                    String text=(String) pair.getValue();
                    Button btn= new Button(this);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Weight 1 with zero width gives every button an equal share of the row,
                    // instead of the measured sizing used in showDialog.
                    param.weight=1;
                    param.width=0;
                    btn.setLayoutParams(param);
                    btn.setText(text);
                    btn.setId(btnid);
                    btn.setOnClickListener(this);
                    buttonsLayout.addView(btn);
                }
            }
            currentDialog=dlgBuilder.create();
            // Routes back-key cancellation to this activity's onCancel.
            currentDialog.setOnCancelListener(this);
            currentDialog.show();
        }

    }

    @Override
    protected void onDestroy() {
        // Clears the instance and dismisses any dialog so it is not left attached to a destroyed
        // activity.
        activeInstance=null;
        dismissDialogSafely(currentDialog);
        currentDialog=null;
        super.onDestroy();
    }
}
