/*
 * Registration variant of the web app URL screen that supplies a response callback. The callback
 * parses the server's JSON reply, stores the returned e-mail and optional password as credentials,
 * and closes the activity with RESULT_OK. It returns false when the reply lacks a non-negative
 * error_code, carries a non-empty error_text, lacks a data object or an e-mail, or cannot be
 * parsed. isRegistration always returns true.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;

import app.torvenor.AppUrlController;

import util.StringUtils;

import app.animation.JsonUtils;
import logging.Logger;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity
{
    @Override
    public AppUrlController.ResponseCallback createAuthHandler()
    {
        return new AppUrlController.ResponseCallback()
        {
            @Override
            public boolean onResponse(String response)
            {

                try
                {
                    final JSONObject cookieUrlJSON = new JSONObject(response);

                    // The -1 default makes a missing error_code count as failure, while any value
                    // of zero or above passes, so {"error_code":0} gets past this check.
                    final int error_code = JsonUtils.optInt(cookieUrlJSON, "error_code", -1);
                    if (error_code < 0)
                    {
                        Logger.warning("WRUA", String.format("no error_code webReg.response = \"%s\"", StringUtils.nullToDefault(response, "(null)")));
                        return false;
                    }

                    final String error_text = JsonUtils.optString(cookieUrlJSON, "error_text", "");
                    // A non-empty error_text rejects the reply even when error_code passed.
                    if (error_text.length() > 0)
                    {
                        Logger.warning("WRUA", String.format("no error_text webReg.response = \"%s\"", StringUtils.nullToDefault(response, "(null)")));
                        return false;
                    }

                    final JSONObject data = JsonUtils.optJSONObject(cookieUrlJSON, "data", null);
                    if (data == null)
                    {
                        Logger.warning("WRUA", String.format("no data webReg.response = \"%s\"", StringUtils.nullToDefault(response, "(null)")));
                        return false;
                    }

                    // обновляем логин и пароль
                    final String mail = JsonUtils.optString(data, "email", "");
                    final String pwd = JsonUtils.optString(data, "pwd", "");

                    // The e-mail is required, but the password is optional and its absence picks
                    // the branch below.
                    if (mail.length() == 0)
                    {
                        Logger.warning("WRUA", String.format("no email webReg.response = \"%s\"", StringUtils.nullToDefault(response, "(null)")));
                        return false;
                    }

                    // With no password, only the normalized e-mail is saved, paired with an empty
                    // password; both branches pass the same trailing 0, "", "" arguments.
                    if (pwd.length() == 0)
                    {
                        // пароля нет - сохраняем только e-mail
                        BaseActivity.trackEvent("webReg.storeEmailAndExit");

                        String new_user_login = StringUtils.normalize(mail);
                        String new_user_password = "";

                        BaseActivity.saveCredentials(true, new_user_login, new_user_password, 0, "", "");

                        String logString_mlogin = new_user_login;
                        Logger.info("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0", logString_mlogin));
                    }
                    else
                    {
                        // сохраняем e-mail и пароль
                        BaseActivity.trackEvent("webReg.storeLoginPasswordAndExit");

                        String new_user_login = StringUtils.normalize(mail);
                        String new_user_password = StringUtils.normalize(pwd);

                        BaseActivity.saveCredentials(true, new_user_login, new_user_password, 0, "", "");

                        String logString_mlogin = new_user_login;
                        // Only the password length is logged, never its text.
                        Logger.info("WRUA", String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d", logString_mlogin, new_user_password.length()));
                    }

                    // An empty intent carries RESULT_OK, the activity finishes, and true reports
                    // that the response was handled.
                    final Intent intent = new Intent();
                    WebRegisterUserActivity.this.setResult(RESULT_OK, intent);

                    WebRegisterUserActivity.this.finish();
                    return true;
                }
                catch (Exception e)
                {
                    // Any exception, including a parse failure on malformed response text, is
                    // logged twice, once through logException and once with the raw response, and
                    // then the callback returns false.
                    Logger.logException(e);
                    Logger.error("WRUA", String.format("!!! except webReg.register_user = \"%s\"", StringUtils.nullToDefault(response, "(null)")), e);
                    return false;
                }
            }
        };
    }

    @Override
    public boolean isRegistration()
    {
        return true;
    }

    @Override
    public String toDebugString()
    {
        // Prefixes the base class debug text with this class name.
        return String.format("WebRegisterUserActivity>%s", super.toDebugString());
    }
}
