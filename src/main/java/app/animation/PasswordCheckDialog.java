/*
 * Shows a password dialog built from four nine-patch sections and hands the typed text to the
 * caller's validator. It acts on the returned code: 0 hides the error, 1 shows a wrong-code
 * message and keeps the dialog open, and 2 reports 0 to the listener and closes. The cancel button
 * reports 1, and other dismissals report 1 through a dismiss listener that both buttons detach
 * before closing. The shown dialog sits in a static field that each new call dismisses first, and
 * every edit of the field hides the error row.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.torvenor.AppSettings;
import styling.ViewStyler;
import utils.DialogFactory;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/** Asks for a password in a dialog window and checks it */
public class PasswordCheckDialog
    {
    public interface PasswordValidator
        {
        int validate(String pwd);
        }

    public interface ResultListener
        {
        void onResult(int resultCode);
        }

    /**
     * Read from AppSettings on every show; the caption uses it as is, while the error text and the
     * edit field use a scaled size derived from it.
     */
    private static float textSize;

    private static Dialog passwordDialog;

    /**
     * Shows a dialog window capturing the password.
     * @param activity activity to launch the window.
     * @param validator callback testing password validity.
     * @param listener callback receiving the result.
     */
    public static void showPasswordCheckDialog(
        final BaseActivity activity, final PasswordValidator validator, final ResultListener listener)
        {
        // The previous dialog keeps its own dismiss listener, so if this dismissal triggers it,
        // the earlier caller gets 1; clearing the field first makes that listener's identity check
        // miss the new dialog.
        BaseActivity.dismissDialog(passwordDialog);
        passwordDialog = null;

    	LayoutInflater checkPwdDialogInflater = BaseActivity.getInflater(activity);
        RelativeLayout dialogLayout = (RelativeLayout)checkPwdDialogInflater.inflate(R.layout.check_pwd_dialog_layout, null);

        passwordDialog = DialogFactory.create(activity, dialogLayout);
        passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window w = passwordDialog.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(0));

        textSize = AppSettings.getTextSize();

		LinearLayout layout = (LinearLayout)dialogLayout.findViewById(R.id.checkPwdDialogTopPart);
		NinePatchDrawable nd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top);
		BackgroundUtils.setBackground(layout, nd);

        int paddingB = ViewStyler.dpToPx(15, activity);
		layout = (LinearLayout)dialogLayout.findViewById(R.id.checkPwdDialogCaptionLayout);
		nd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
		BackgroundUtils.setBackground(layout, nd);
		layout.setPadding(0, 0, 0, paddingB);

		int padding = ViewStyler.dpToPx(10, activity);

		layout = (LinearLayout)dialogLayout.findViewById(R.id.checkPwdDialogMiddlePart);
		nd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
		BackgroundUtils.setBackground(layout, nd);
		layout.setPadding(padding,0,padding,0);

		layout = (LinearLayout)dialogLayout.findViewById(R.id.checkPwdDialogBottomPart);
		nd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
		BackgroundUtils.setBackground(layout, nd);

        TextView txt = (TextView)dialogLayout.findViewById(R.id.checkPwdDialogCaptionText);

        ViewStyler.applyTextStyle(txt, activity);
		ViewStyler.setTextSize(txt, textSize);

		txt.setText("Проверка");

        txt = (TextView)dialogLayout.findViewById(R.id.checkPwdDialogActionText);
        ViewStyler.applyStyle(txt);

        // The float size is truncated before scaling, e.g. 17.8 becomes 17, and the result applies
        // to both the error caption and the password field.
        int correctSize = ViewStyler.getScaledSize((int)textSize);
		final LinearLayout errorLayout = (LinearLayout)dialogLayout.findViewById(R.id.checkPwdDialogErrorLayout);
		final TextView errorMessage = (TextView)dialogLayout.findViewById(R.id.checkPwdDialogErrorCaption);

        ViewStyler.applyTextStyle(errorMessage, activity);
		ViewStyler.setTextSize(errorMessage, correctSize);
		// This preset text stays hidden, because the row is gone until setErrorMessage replaces
		// the text and shows it.
		errorMessage.setText("Введите код");

		errorLayout.setVisibility(View.GONE);

        final EditText passwordEdit = (EditText)dialogLayout.findViewById(R.id.checkPwdDialogPwdEdit);
        ViewStyler.applyTextStyle(passwordEdit, activity);
		ViewStyler.setTextSize(passwordEdit, correctSize);

        passwordEdit.addTextChangedListener(new TextWatcher()
            {
            public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

            public void afterTextChanged(Editable s)
                {
                // Passing an empty message also blanks the caption while hiding it.
                setErrorMessage(false, errorLayout, errorMessage, "");
                }
            });

        ImageButton imageButton = (ImageButton)dialogLayout.findViewById(R.id.checkPwdDialogBtnOk);

        imageButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                {
                // With no validator the OK button does nothing and the dialog stays open.
                if (validator == null)
                    return;

                int validationCode;

                String pwd = null;

                // If reading the text throws, pwd stays null and the validator receives null.
                try
                    {
                    pwd = passwordEdit.getText().toString();
                    }
                catch (Exception ignored)
                    {
                    }

                validationCode = validator.validate(pwd);

                boolean close = false;

                // Any code other than 0, 1 or 2 matches no case: the error row is left as it was
                // and the dialog stays open.
                switch (validationCode)
                    {
                    case 0:
                        setErrorMessage(false, errorLayout, errorMessage, "");
                        break;
                    case 1:
                        setErrorMessage(true, errorLayout, errorMessage, "Неправильный код");
                        break;
                    case 2:
                        setErrorMessage(false, errorLayout, errorMessage, "");
                        close = true;
                        break;
                    }

       			if (close)
       				{
                    // The listener gets 0 before the keyboard is hidden and the dialog closed.
                    if (listener != null)
                        listener.onResult(0);

	                BaseActivity.hideKeyboard(activity, passwordEdit);

                    // The success is reported once: the dismissal reports no cancel after it.
                    passwordDialog.setOnDismissListener(null);
                    BaseActivity.dismissDialog(passwordDialog);
                    passwordDialog = null;
                    }
                }
            });

        imageButton = (ImageButton)dialogLayout.findViewById(R.id.checkPwdDialogBtnCancel);

        imageButton.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                {
                setErrorMessage(false, errorLayout, errorMessage, "");

                if (listener != null)
                    listener.onResult(1);

                BaseActivity.hideKeyboard(activity, passwordEdit);

                // Detached first so the dismissal below does not report a second result of 1 after
                // the one just sent.
                passwordDialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(passwordDialog);
                passwordDialog = null;
                }
            });

        // Any dismissal but the one after a success or the cancel button, including the back key
        // or an outside tap, reports 1, hides the keyboard and clears the static reference.
        passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
            public void onDismiss(DialogInterface dialog)
                {
                if (listener != null)
                    listener.onResult(1);

                BaseActivity.hideKeyboard(activity, passwordEdit);

                // The field is cleared only when it still holds this dialog, so a dialog replaced
                // by a later call cannot erase the newer one.
                if (passwordDialog == dialog)
                    passwordDialog = null;
                }
            });

		passwordDialog.show();

		// Posted to the edit field's queue, so the keyboard request runs after show returns rather
		// than inside this call; unlike the login dialog, no extra delay is added.
		passwordEdit.post(new Runnable()
            {
            public void run()
                {
                BaseActivity.showKeyboard(activity, passwordEdit);
                }
            });
        }

    /**
     * Does nothing when any argument is null; otherwise sets the text and either shows the row or
     * sets it GONE, which also frees its space in the layout.
     */
    public static void setErrorMessage(boolean needShow, LinearLayout errorLayout, TextView errorMessage, String newMessage)
        {
        if ((errorLayout == null) || (errorMessage == null) || (newMessage == null))
            return;

		errorMessage.setText(newMessage);

		if (needShow)
			errorLayout.setVisibility(View.VISIBLE);
		else
			errorLayout.setVisibility(View.GONE);
        }
    }
