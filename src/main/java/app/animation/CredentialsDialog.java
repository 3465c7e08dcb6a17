/*
 * Builds and shows a login-and-password dialog from a layout whose four stacked sections get
 * nine-patch backgrounds, and keeps the shown dialog in a static field that each new call and
 * dismissDialog close first. One click listener serves both buttons. The OK button, recognised by
 * its tag, reports code 0 with both entered strings once neither is empty, and the other button
 * reports 1 with nulls. A dismiss listener reports 1 only for the dialog still held in the field.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import util.StringUtils;
import utils.DialogFactory;
import styling.ViewStyler;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/** Captures a login and a password in a dialog window */
public class CredentialsDialog
    {
    /**
     * Shared by every call and by the listeners of the dialog it holds; set to null once the
     * dialog is closed through a button, dismissDialog or its dismiss listener.
     */
    private static Dialog credentialsDialog;

    /**
     * Result code 0 comes with the non-empty login and password; code 1 comes with null for both.
     */
    public interface CredentialsListener
        {
        void onCredentialsResult(int resultCode, String login, String pwd);
        }

    /**
     * Shows a dialog window capturing login and password.
     * @param activity activity to launch the window.
     * @param listener callback receiving the result.
     */
    public static void showCredentialsDialog(final BaseActivity activity, final CredentialsListener listener)
        {
        // Runs before the null check, so a call with no activity still closes a dialog left from
        // an earlier call.
        CredentialsDialog.dismissDialog();

        if (activity == null)
            return;

        View credentialsDialogLayout = BaseActivity.getInflater(activity).inflate(R.layout.webdav_enter_credentials_dialog_layout, null);
        Dialog dlg = DialogFactory.create(activity, credentialsDialogLayout);
        credentialsDialog = dlg;
		dlg.setCanceledOnTouchOutside(true);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout1 = (LinearLayout)credentialsDialogLayout.findViewById(R.id.webdavEnterCredentialsDialogTopLay);
        // The cast requires the mipmap resource to be a nine-patch; the same holds for the other
        // three sections below.
        NinePatchDrawable nd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top);
		BackgroundUtils.setBackground(layout1, nd);

        // 15 dp converted to pixels for the caption section's bottom padding; the middle section
        // gets 10 dp on its left and right below.
        int paddingB = ViewStyler.dpToPx(15, activity);
		LinearLayout layout2 = (LinearLayout)credentialsDialogLayout.findViewById(R.id.webdavEnterCredentialsDialogCaptionLay);
		nd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
		BackgroundUtils.setBackground(layout2, nd);
		layout2.setPadding(0, 0, 0, paddingB);

		TextView tv = (TextView)credentialsDialogLayout.findViewById(R.id.webdavEnterCredentialsDialogCaptionText);
        ViewStyler.applyStyle(tv);

        final EditText loginText = (EditText)credentialsDialogLayout.findViewById(R.id.webdavEnterCredentialsLoginText);
        loginText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewStyler.applyStyle(loginText);

        final EditText pwdText = (EditText)credentialsDialogLayout.findViewById(R.id.webdavEnterCredentialsPasswordText);
        pwdText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewStyler.applyStyle(pwdText);

		int padding = ViewStyler.dpToPx(10, activity);

        LinearLayout layout3 = (LinearLayout)credentialsDialogLayout.findViewById(R.id.webdavEnterCredentialsDialogMiddleLay);
		nd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
		BackgroundUtils.setBackground(layout3, nd);
		layout3.setPadding(padding,0,padding,0);

        LinearLayout layout4 = (LinearLayout)credentialsDialogLayout.findViewById(R.id.webdavEnterCredentialsDialogBottomLay);
		nd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
		BackgroundUtils.setBackground(layout4, nd);

        ImageView btnOk = (ImageView)credentialsDialogLayout.findViewById(R.id.webdavEnterCredentialsBtnOk);
        // The shared click listener treats a view carrying this tag as OK and any other view, such
        // as the cancel button, as cancel.
        btnOk.setTag("ok");

        ImageView btnCancel = (ImageView)credentialsDialogLayout.findViewById(R.id.webdavEnterCredentialsBtnCancel);

        View.OnClickListener clickListener = new View.OnClickListener()
            {
            public void onClick(View v)
                {
                if (v == null)
                    return;

                String login = null;
                String pwd = null;
                int resultCode = 0;

                String tag = (String)v.getTag();

                if ((tag != null) && tag.equals("ok"))
                    {
                    login = loginText.getText().toString();

                    // An empty login shows a toast and returns with the dialog still open and
                    // nothing reported; the password is then checked the same way.
                    if (StringUtils.isEmpty(login))
                        {
                        Toast.makeText(activity, "Логин не может быть пустым", Toast.LENGTH_SHORT).show();

                        return;
                        }

                    pwd = pwdText.getText().toString();

                    if (StringUtils.isEmpty(pwd))
                        {
                        Toast.makeText(activity, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show();

                        return;
                        }
                    }
                else
                    {
                    resultCode = 1;
                    }

                // The listener hears the result before the keyboard is hidden and the dialog
                // closed.
                if (listener != null)
                    listener.onCredentialsResult(resultCode, login, pwd);

                BaseActivity.hideKeyboard(activity, loginText);
                BaseActivity.hideKeyboard(activity, pwdText);

                BaseActivity.dismissDialog(credentialsDialog);

                credentialsDialog = null;
                }
            };

        btnOk.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        // Обработчик для автоматической постановки фокуса на поле для ввода логина
        dlg.setOnShowListener(new DelayedFocusListener(loginText, activity));

        // Closing by an outside tap or the back key leaves the dialog tracked (the buttons clear
        // the reference first), and the listener gets a cancel.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
            public void onDismiss(DialogInterface dialogInterface)
                {
                // A dialog no longer held in the field, such as one already replaced by a later
                // call, returns here without reporting.
                if (credentialsDialog != dialogInterface)
                    return;
                credentialsDialog = null;
                activity.clearDialogState();

                if (listener != null)
                    listener.onCredentialsResult(1, null, null);
                }
            });

        Window w = dlg.getWindow();
        // A ColorDrawable of 0 is fully transparent, so only the nine-patch section backgrounds
        // draw the dialog's frame.
        w.setBackgroundDrawable(new ColorDrawable(0));

        dlg.show();
        }

    /** Closes the dialog window if it exists. */
    public static void dismissDialog()
        {
        // Clearing the field after dismissing leaves nothing for a later call to close again.
        BaseActivity.dismissDialog(credentialsDialog);
        credentialsDialog = null;
        }

    }
