/*
 * Runs a two-step sign-up screen: it first checks the entered email with the server and then, if
 * the address is free, posts a full registration form and stores the credentials before finishing
 * with RESULT_OK. CheckEmailTask and RegisterTask do the network work and hand control back
 * through showEmailExists, showRegistrationForm, storeLoginPasswordAndExit or showServerErrors,
 * with showLoadingPopup covering the screen while either runs. The country list comes from a
 * built-in option list. Picking a country, region or province starts a GeographicItemsTask whose
 * callback refills the next spinner, so spinner selection events drive the cascade country,
 * region, province (only for country id 2), city. Form values are gathered by walking the form's
 * view tree and using each view's tag as the POST field name. Server error keys are mapped back to
 * error views registered in a fixed order, and that order also decides which error the form
 * scrolls to.
 */
package ru.talvovan.app_288000005791;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.animation.BackgroundUtils;
import app.animation.BaseAsyncTask;
import animation.ConnectionHelper;
import app.animation.DisplayUtils;
import app.animation.JsonUtils;
import logging.Logger;
import app.animation.ResourceUtils;
import tools.UrlSettings;
import app.animation.ViewAnimators;
import styling.ViewStyler;
import app.settings.AccountSettings;
import app.torvenor.AppSettings;
import util.OptionParser;
import util.StringUtils;
import core.CurrentUser;
import core.Digests;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import app.animation.ViewUtils;

public class RegisterUserActivity extends androidx.appcompat.app.AppCompatActivity {
    private ScrollView emailScrollView = null;
    private ScrollView formScrollView = null;
    private LinearLayout emailTotalLayout = null;
    private LinearLayout emailFirstStepLayout = null;
    private TextView emailEnterCaption = null;
    private EditText emailEditText = null;
    private LinearLayout emailNextBtnLayout = null;
    private Button emailNextBtn = null;
    private LinearLayout emailSecondStepLayout = null;
    private TextView emailSecondStepText = null;
    private LinearLayout emailSecondStepBtnsLayout = null;
    private Button emailSecondStepEnterBtn = null;
    private Button continueRegistrationBtn = null;
    /**
     * Size multiplier read by every styling helper below; onCreate sets it before the first
     * styling call, so code moved above that assignment would style with 0. Captions styled as
     * small use 70% of it.
     */
    public float scaleFactor = 0.0f;

    private TextView emailLabel = null;
    private TextView passwordLabel = null;
    private TextView repeatPasswordLabel = null;
    private TextView lastNameLabel = null;
    private TextView firstNameLabel = null;
    private TextView patronymicLabel = null;
    private TextView genderLabel = null;
    private TextView countryLabel = null;
    private TextView regionLabel = null;
    private TextView provinceLabel = null;
    private TextView cityLabel = null;
    private TextView jobPhoneLabel = null;
    private TextView phoneLabel = null;
    private TextView birthdayLabel = null;

    private CheckBox confidenceCheckBox = null;

    private TextView passwordInfoText = null;
    private TextView emailInfoText = null;
    private TextView phoneCountryCaption = null;
    private TextView phoneOperatorCaption = null;
    private TextView phoneNumberCaption = null;
    private TextView jobPhoneCountryCaption = null;
    private TextView jobPhoneOperatorCaption = null;
    private TextView jobPhoneNumberCaption = null;
    private TextView jobPhoneAddCaption = null;
    private TextView birthdayInfoText = null;
    private CheckBox emailVisibleCheckBox = null;
    private CheckBox phoneVisibleCheckBox = null;

    // edit text
    private EditText emailValue = null;
    private EditText passwordValue = null;
    private EditText repeatPasswordValue = null;
    private EditText firstNameValue = null;
    private EditText lastNameValue = null;
    private EditText patronymicValue = null;
    private EditText phoneCountryCodeValue = null;
    private EditText phoneOperatorCodeValue = null;
    private EditText phoneNumberValue = null;
    private EditText birthdayValue = null;
    private EditText jobPhoneCountryCodeValue = null;
    private EditText jobPhoneOperatorCodeValue = null;
    private EditText jobPhoneNumberValue = null;
    private EditText jobPhoneAddNumberValue = null;

    // layouts
    private LinearLayout emailLayout = null;
    private LinearLayout passwordLayout = null;
    private LinearLayout repeatPasswordLayout = null;
    private LinearLayout firstNameLayout = null;
    private LinearLayout lastNameLayout = null;
    private LinearLayout patronymicLayout = null;
    private LinearLayout genderLayout = null;
    private LinearLayout phoneLayout = null;
    private LinearLayout jobPhoneLayout = null;
    private LinearLayout birthdayLayout = null;
    private LinearLayout countryLayout = null;
    private LinearLayout regionLayout = null;
    private LinearLayout provinceLayout = null;
    private LinearLayout cityLayout = null;

    /**
     * Label-column layouts of the form rows; relayoutLeftColumns gives each of them the same fixed
     * width, so a new row needs its left layout added here to line up with the others.
     */
    private ArrayList<LinearLayout> leftColumnLayouts = new ArrayList<LinearLayout>();
    private ArrayList<LinearLayout> extraLayouts = new ArrayList<LinearLayout>();

    private Spinner genderSpinner = null;
    private ArrayList<String> genderOptions = new ArrayList<String>();
    private Spinner countrySpinner = null;
    /**
     * Display names in spinner order. countryAdapter wraps this same list object, so it is only
     * cleared and refilled in place; assigning a new list would leave the adapter showing the old
     * one.
     */
    private ArrayList<String> countryNames = new ArrayList<String>();
    /**
     * Country id per display name, looked up from the selected spinner text; the hint option is
     * stored with id 0, which the selection handlers and collectField treat as "nothing chosen".
     */
    private HashMap<String, Integer> countryIds = new HashMap<String, Integer>();
    /**
     * data-code text per display name as it appears in the option list, with its leading '+';
     * onCountrySelected strips the '+' before copying it into the phone fields.
     */
    private HashMap<String, String> countryCodes = new HashMap<String, String>();
    private Spinner regionSpinner = null;
    /**
     * Shared with regionAdapter like countryNames; updateRegionItems refills it in place and then
     * notifies the adapter.
     */
    private ArrayList<String> regionNames = new ArrayList<String>();
    /**
     * Region id per displayed name; names are the keys, so two regions with the same text would
     * share the id put last.
     */
    private HashMap<String, Integer> regionIds = new HashMap<String, Integer>();
    private Spinner provinceSpinner = null;
    /**
     * Shared with provinceAdapter and refilled in place by updateProvinceItems.
     */
    private ArrayList<String> provinceNames = new ArrayList<String>();
    private HashMap<String, Integer> provinceIds = new HashMap<String, Integer>();
    private Spinner citySpinner = null;
    /**
     * Shared with cityAdapter and refilled in place by updateCityItems; the city spinner has no
     * listener, so this list is read only when the form is collected.
     */
    private ArrayList<String> cityNames = new ArrayList<String>();
    private HashMap<String, Integer> cityIds = new HashMap<String, Integer>();

    private ArrayAdapter<String> countryAdapter = null;
    private ArrayAdapter<String> regionAdapter = null;
    private ArrayAdapter<String> provinceAdapter = null;
    private ArrayAdapter<String> cityAdapter = null;


    /**
     * Error keys in the order registerErrorView was called. showServerErrors scrolls to the error
     * whose key has the smallest index here, so the call order in onCreate is also the scroll
     * priority.
     */
    private ArrayList<String> errorKeys = new ArrayList<String>();
    /**
     * Error key to the view that shows its message. Several keys share one view, for example the
     * four mobile_phone keys, so messages for those keys are appended into the same text view.
     */
    private Map<String, View> errorViews = new HashMap<String, View>();
    private TextView caption = null;
    // Popup
    private PopupWindow loadingPopup = null;

    /**
     * Builds both steps in a fixed order: scale factor first because every styling call reads it,
     * then the email step and its buttons, then the form views, their tags, error views and field
     * widths. loadCountries runs before countryAdapter is created because the adapter wraps
     * countryNames. clearErrors, relayoutLeftColumns and the action bar setup come last, once the
     * error views and leftColumnLayouts lists are filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration_layout);

        // get scale factor
        this.scaleFactor = ViewStyler.scaleFactorFor(AppSettings.getDisplayScale());
        //================= begin email step ==========================
        this.emailScrollView = (ScrollView) findViewById(R.id.registrationEmailScrollView);
        this.emailScrollView.setScrollbarFadingEnabled(false);
        this.emailTotalLayout = (LinearLayout) findViewById(R.id.registrationEmailTotalLayout);
        this.emailFirstStepLayout = (LinearLayout) findViewById(R.id.registrationEmailFirstStepLayout);
        this.emailEnterCaption = (TextView) findViewById(R.id.registrationEmailEnterCaption);
        this.emailEditText = (EditText) findViewById(R.id.registrationEmailEditText);
        this.emailNextBtnLayout = (LinearLayout) findViewById(R.id.registrationEmailNextBtnLayout);
        this.emailNextBtn = (Button) findViewById(R.id.registrationEmailNextBtn);
        this.emailSecondStepLayout = (LinearLayout) findViewById(R.id.registrationEmailSecondStepLayout);
        this.emailSecondStepText = (TextView) findViewById(R.id.registrationEmailSecondStepText);
        this.emailSecondStepBtnsLayout = (LinearLayout) findViewById(R.id.registrationEmailSecondStepBtnsLayout);
        this.emailSecondStepEnterBtn = (Button) findViewById(R.id.registrationEmailSecondStepBtnEnter);
        this.continueRegistrationBtn = (Button) findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);

        // add listener
        this.emailNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check covers trimValue returning null as well as an empty result, so no
                // request is made without an address.
                String email = StringUtils.trimValue(emailEditText.getEditableText().toString());
                if ((email == null) || (email.length() == 0)) {
                    Toast.makeText(RegisterUserActivity.this, "Необходимо ввести email", Toast.LENGTH_LONG).show();
                    return;
                }

                // buildEmailCheckUrl returns null only when building the URL throws; that case is
                // reported here instead of starting a request.
                String url = RegisterUserActivity.buildEmailCheckUrl(email, "APP_SECRET_PLACEHOLDER");
                if (url == null) {
                    Toast.makeText(RegisterUserActivity.this, "Нет ссылки для проверки email", Toast.LENGTH_LONG).show();
                    return;
                }

                // Nothing else happens after execute: the task shows the loading popup itself and
                // picks the next screen in its onPostExecute.
                CheckEmailTask task = new CheckEmailTask(RegisterUserActivity.this, url);
                task.execute();
            }
        });

        // by default hide step 2
        showEmailExists(false, "");

        // add listeners for step 2 button
        this.emailSecondStepEnterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save email, login and exit
                storeEmailAndExit();
            }
        });

        this.continueRegistrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear email and open the form with an empty email field
                if (emailEditText != null) {
                    // Clearing the step-one field and passing true below both leave reg[email]
                    // empty in the form, so the user enters a different address there.
                    emailEditText.setText("");
                }
                // Resetting to step one first means that the email prompt, not the
                // already-registered message, is what the email step holds afterwards.
                showEmailExists(false, "");
                showRegistrationForm(true);
            }
        });

        // style all controls
        styleButton(this.emailNextBtn);
        styleButton(this.emailSecondStepEnterBtn);
        styleButton(this.continueRegistrationBtn);
        ViewStyler.applyTheme(this.emailEnterCaption, this);
        ViewStyler.applyFont(this.emailEnterCaption);

        // Set after applyTheme so the theme's text color does not override black; the same order
        // is used for emailSecondStepText below.
        this.emailEnterCaption.setTextColor(Color.BLACK);
        ViewStyler.applyTheme(this.emailEditText, this);
        ViewStyler.applyFont(this.emailEditText);
        ViewStyler.applyTheme(this.emailSecondStepText, this);
        ViewStyler.applyFont(this.emailSecondStepText);
        this.emailSecondStepText.setTextColor(Color.BLACK);

        //============== begin registration form step =========================================
        this.formScrollView = (ScrollView) findViewById(R.id.registrationScrollView);
        this.formScrollView.setScrollbarFadingEnabled(false);

        // set visible email step
        this.emailScrollView.setVisibility(View.VISIBLE);
        // Only the email step is visible at start; showRegistrationForm later swaps the two scroll
        // views.
        this.formScrollView.setVisibility(View.GONE);

        this.emailLabel = (TextView) findViewById(R.id.registrationEmailText);
        this.passwordLabel = (TextView) findViewById(R.id.registrationPasswordText);
        this.repeatPasswordLabel = (TextView) findViewById(R.id.registrationRepeatPasswordText);
        this.lastNameLabel = (TextView) findViewById(R.id.registrationLastNameText);
        this.firstNameLabel = (TextView) findViewById(R.id.registrationFirstNameText);
        this.patronymicLabel = (TextView) findViewById(R.id.registrationPatronymicText);
        this.genderLabel = (TextView) findViewById(R.id.registrationGenderText);
        this.countryLabel = (TextView) findViewById(R.id.registrationCountryText);
        this.regionLabel = (TextView) findViewById(R.id.registrationRegionText);
        this.provinceLabel = (TextView) findViewById(R.id.registrationProvinceText);
        this.cityLabel = (TextView) findViewById(R.id.registrationCityText);
        this.jobPhoneLabel = (TextView) findViewById(R.id.registationJobPhoneText);
        this.phoneLabel = (TextView) findViewById(R.id.registrationPhoneText);
        this.birthdayLabel = (TextView) findViewById(R.id.registrationBirthdayText);
        this.caption = (TextView)findViewById(R.id.registrationCaption);
        this.confidenceCheckBox = (CheckBox) findViewById(R.id.registrationConfidenceCheckBox);

        this.passwordInfoText = (TextView) findViewById(R.id.registrationPasswordInfoText);
        this.emailInfoText = (TextView) findViewById(R.id.registrationEmailInfoText);
        this.phoneCountryCaption = (TextView) findViewById(R.id.registrationPhoneCountryCaptionTxt);
        this.phoneOperatorCaption = (TextView) findViewById(R.id.registrationPhoneOperatorCaptionTxt);
        this.phoneNumberCaption = (TextView) findViewById(R.id.registrationPhoneNumberCaptionTxt);
        this.jobPhoneCountryCaption = (TextView) findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
        this.jobPhoneOperatorCaption = (TextView) findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
        this.jobPhoneNumberCaption = (TextView) findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
        this.jobPhoneAddCaption = (TextView) findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);
        this.birthdayInfoText = (TextView) findViewById(R.id.registrationBirthdayInfoText);

        // scale form fields
        styleTextView(this.emailLabel);
        styleTextView(this.passwordLabel);
        styleTextView(this.repeatPasswordLabel);
        styleTextView(this.lastNameLabel);
        styleTextView(this.firstNameLabel);
        styleTextView(this.patronymicLabel);
        styleTextView(this.genderLabel);
        styleTextView(this.countryLabel);
        styleTextView(this.regionLabel);
        styleTextView(this.provinceLabel);
        styleTextView(this.cityLabel);
        styleTextView(this.jobPhoneLabel);
        styleTextView(this.phoneLabel);
        styleTextView(this.birthdayLabel);

        styleTextView((TextView) findViewById(R.id.registrationJobPhoneCountryCodePlusTxt));
        styleTextView((TextView) findViewById(R.id.registrationJobPhonePlusCaptionTxt));
        styleTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxt));
        styleTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxtCaption));

        styleCaption(this.passwordInfoText, true);
        styleCaption(this.emailInfoText, true);
        styleCaption(this.birthdayInfoText, true);
        styleCaption(this.phoneCountryCaption, true);
        styleCaption(this.phoneOperatorCaption, true);
        styleCaption(this.phoneNumberCaption, true);
        styleCaption(this.jobPhoneCountryCaption, true);
        styleCaption(this.jobPhoneOperatorCaption, true);
        styleCaption(this.jobPhoneNumberCaption, true);
        styleCaption(this.jobPhoneAddCaption, true);

        this.emailVisibleCheckBox = (CheckBox) findViewById(R.id.registrationEmailVisibleCheckBox);
        // Tags double as POST field names: collectFormData walks the form and sends each tagged
        // view under its tag, so renaming a tag renames the field sent. These two check boxes are
        // sent as "on" only when checked.
        this.emailVisibleCheckBox.setTag("reg[email_ispublic]");
        this.phoneVisibleCheckBox = (CheckBox) findViewById(R.id.registrationPhoneVisibleCheckBox);
        this.phoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");
        styleCheckBox(this.emailVisibleCheckBox);
        styleCheckBox(this.phoneVisibleCheckBox);

        this.emailLayout = (LinearLayout) findViewById(R.id.registrationEmailLayout);
        this.passwordLayout = (LinearLayout) findViewById(R.id.registrationPasswordLayout);
        this.repeatPasswordLayout = (LinearLayout) findViewById(R.id.registrationPasswordRepeatLayout);
        this.firstNameLayout = (LinearLayout) findViewById(R.id.registrationFirstNameLayout);
        this.lastNameLayout = (LinearLayout) findViewById(R.id.registrationLastNameLayout);
        this.patronymicLayout = (LinearLayout) findViewById(R.id.registrationPatronymicLayout);
        this.genderLayout = (LinearLayout) findViewById(R.id.registrationGenderLayout);
        this.phoneLayout = (LinearLayout) findViewById(R.id.registrationPhoneLayout);
        this.jobPhoneLayout = (LinearLayout) findViewById(R.id.registrationJobPhoneLayout);
        this.birthdayLayout = (LinearLayout) findViewById(R.id.registrationBirthdayLayout);
        this.countryLayout = (LinearLayout) findViewById(R.id.registrationCountryLayout);
        this.regionLayout = (LinearLayout) findViewById(R.id.registrationRegionLayout);
        this.provinceLayout = (LinearLayout) findViewById(R.id.registrationProvinceLayout);
        this.cityLayout = (LinearLayout) findViewById(R.id.registrationCityLayout);

        this.caption.setLinkTextColor(ViewUtils.LINK_COLOR);
        // The caption is plain HTML text with a link; unlike the confidence check box below, no
        // movement method is set on it here.
        this.caption.setText(Html.fromHtml(
                "Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://platform.example/agreement\">пользовательского соглашения</a>"
        ));
        styleCaption(this.caption, true);

        ViewStyler.applyFont(this.confidenceCheckBox);
        // The check box text carries the privacy link; applyFont runs before setText, and
        // styleCaption scales the box to the small caption size.
        this.confidenceCheckBox.setLinkTextColor(ViewUtils.LINK_COLOR);
        this.confidenceCheckBox.setText(Html.fromHtml(
                String.format("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>", "https://developer.example/privacy")
        ));
        // Starts unchecked; the register button refuses to submit while this box is visible and
        // unchecked, see isConfidenceUnchecked.
        this.confidenceCheckBox.setChecked(false);
        styleCaption(this.confidenceCheckBox, true);
        this.confidenceCheckBox.setVisibility(View.VISIBLE);
        // LinkMovementMethod makes the link inside the check box label respond to taps.
        this.confidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        this.passwordInfoText.setText(
                "Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис," +
                        "его длина должна быть от 8 до 20 символов.");
        this.emailInfoText.setText("E-mail одновременно будет являться логином для входа. После регистрации вам придет проверочное письмо,необходимо будет пройти по ссылке в этом письме.");
        this.birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");
        this.emailValue = (EditText) findViewById(R.id.registrationEmailValue);
        // This form field, not the step-one emailEditText, is what gets posted as reg[email];
        // showRegistrationForm copies the step-one address into it.
        this.emailValue.setTag("reg[email]");
        this.passwordValue = (EditText) findViewById(R.id.registrationPasswordlValue);
        this.passwordValue.setTag("reg[password]");
        this.repeatPasswordValue = (EditText) findViewById(R.id.registrationRepeatPasswordValue);
        this.repeatPasswordValue.setTag("reg[password2]");
        this.firstNameValue = (EditText) findViewById(R.id.registrationFirstNameValue);
        this.firstNameValue.setTag("reg[name]");
        this.lastNameValue = (EditText) findViewById(R.id.registrationLastNameValue);
        this.lastNameValue.setTag("reg[familia]");
        this.patronymicValue = (EditText) findViewById(R.id.registrationPatronymicValue);
        this.patronymicValue.setTag("reg[otchestvo]");
        this.phoneCountryCodeValue = (EditText) findViewById(R.id.registrationPhoneCountryCodeValue);
        this.phoneCountryCodeValue.setTag("reg[mobile_phone_country]");
        this.phoneOperatorCodeValue = (EditText) findViewById(R.id.registrationPhoneOperatorCodeValue);
        this.phoneOperatorCodeValue.setTag("reg[mobile_phone_sity]");
        this.phoneNumberValue = (EditText) findViewById(R.id.registrationPhoneNumberValue);
        this.phoneNumberValue.setTag("reg[mobile_phone_phone]");

        this.birthdayValue = (EditText) findViewById(R.id.registrationBirthdayValue);
        // Not a server field name: collectField recognizes this tag and replaces it with
        // reg[birth_day], reg[birth_month] and reg[birth_year], or sends nothing when the date
        // does not parse.
        this.birthdayValue.setTag("BIRTHDAY_VALUE");

        this.jobPhoneCountryCodeValue = (EditText) findViewById(R.id.registrationJobPhoneCountryCodeValue);
        this.jobPhoneCountryCodeValue.setTag("reg[work_phone_country]");
        this.jobPhoneOperatorCodeValue = (EditText) findViewById(R.id.registrationJobPhoneOperatorCodeValue);
        this.jobPhoneOperatorCodeValue.setTag("reg[work_phone_sity]");
        this.jobPhoneNumberValue = (EditText) findViewById(R.id.registrationJobPhoneNumberValue);
        this.jobPhoneNumberValue.setTag("reg[work_phone_phone]");
        this.jobPhoneAddNumberValue = (EditText) findViewById(R.id.registrationJobPhoneAddNumberValue);
        this.jobPhoneAddNumberValue.setTag("reg[work_phone_additional]");

        styleEditText(this.emailValue);
        styleEditText(this.passwordValue);
        styleEditText(this.repeatPasswordValue);
        styleEditText(this.firstNameValue);
        styleEditText(this.lastNameValue);
        styleEditText(this.patronymicValue);
        styleEditText(this.phoneCountryCodeValue);
        styleEditText(this.phoneOperatorCodeValue);
        styleEditText(this.phoneNumberValue);
        styleEditText(this.jobPhoneCountryCodeValue);
        styleEditText(this.jobPhoneOperatorCodeValue);
        styleEditText(this.jobPhoneNumberValue);
        styleEditText(this.jobPhoneAddNumberValue);
        styleEditText(this.birthdayValue);

        // add errors
        registerErrorView("email", (TextView) findViewById(R.id.registrationWrongEmailText));
        // The call order here fixes each key's index in errorKeys; with the email key registered
        // just above, an email error is scrolled to before any other, and the spinner keys at the
        // end come last.
        registerErrorView("password", (TextView) findViewById(R.id.registrationWrongPasswordText));
        registerErrorView("password2", (TextView) findViewById(R.id.registrationWrongPasswordRepeatText));
        registerErrorView("name", (TextView) findViewById(R.id.registrationWrongFirstNameText));
        registerErrorView("familia", (TextView) findViewById(R.id.registrationWrongLastNameText));
        registerErrorView("otchestvo", (TextView) findViewById(R.id.registrationWrongPatronymicText));
        // Four phone keys share one text view, so messages for any phone part stack in the same
        // row, one per line, through setErrorText.
        registerErrorView("mobile_phone_country", (TextView) findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone_sity", (TextView) findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
        // The birthday view serves both a whole-date key and the three part keys that collectField
        // sends.
        registerErrorView("birthday", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("birth_day", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("birth_month", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("birth_year", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("work_phone_country", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_sity", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_phone", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_additional", (TextView) findViewById(R.id.registrationWrongJobPhoneText));

        // These keys are the spinner tags without the surrounding reg[...], matching how the
        // server names its errors.
        registerErrorView("sex", (TextView) findViewById(R.id.registrationWrongGenderText));
        registerErrorView("country", (TextView) findViewById(R.id.registrationWrongCountryText));
        registerErrorView("region", (TextView) findViewById(R.id.registrationWrongRegionText));
        registerErrorView("region_part", (TextView) findViewById(R.id.registrationWrongProvinceText));
        registerErrorView("sity", (TextView) findViewById(R.id.registrationWrongCityText));

        // Each field is sized to fit 4 or 10 digits at its own text size, and its caption gets the
        // same width so captions sit under their fields; the last field in each phone row gets no
        // right margin.
        sizeFieldToDigits(this.jobPhoneCountryCodeValue, this.jobPhoneCountryCaption, 4, false);
        sizeFieldToDigits(this.jobPhoneOperatorCodeValue, this.jobPhoneOperatorCaption, 4, false);
        sizeFieldToDigits(this.jobPhoneNumberValue, this.jobPhoneNumberCaption, 10, false);
        sizeFieldToDigits(this.jobPhoneAddNumberValue, this.jobPhoneAddCaption, 4, true);
        sizeFieldToDigits(this.phoneCountryCodeValue, this.phoneCountryCaption, 4, false);
        sizeFieldToDigits(this.phoneOperatorCodeValue, this.phoneOperatorCaption, 4, false);
        sizeFieldToDigits(this.phoneNumberValue, this.phoneNumberCaption, 10, true);

        // Order here does not matter: relayoutLeftColumns gives each layout in the list the same
        // width.
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationEmailLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationEmailInfoLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordInfoLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationRepeatPasswordLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationFirstNameLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationLastNameLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationPatronymicLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationGenderLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationCountryLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationRegionLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationProvinceLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationCityLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationJobPhoneLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationPhoneLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayLeftLayout));
        leftColumnLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayInfoLeftLayout));

        // Styled the same way as styleButton does, with the same rounded background recolored
        // green and 20dp side padding.
        Button btn = (Button) findViewById(R.id.registrationBtn);
        btn.setAllCaps(false);
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable oldBackground = ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
        if (oldBackground != null) {
            // to mutate
            BackgroundUtils.setBackgroundCompat(btn, oldBackground);
            ViewStyler.applyScale(btn, this.scaleFactor);
            // newDrawable().mutate() gives this button its own drawable instance, so setColor
            // below does not recolor other views that use the same resource; the cast expects the
            // resource to be a shape drawable.
            Drawable current = btn.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) current).setColor(Color.parseColor("#00B955")); // green color
            BackgroundUtils.setBackgroundCompat(btn, current);
        }
        int btnPadding = ViewStyler.dpToPx(20, this);
        btn.setPadding(btnPadding, 0, btnPadding, 0);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked before anything else, so no URL or form data is built while the
                // agreement box is visible and unchecked.
                if (isConfidenceUnchecked()) {
                    Toast.makeText(RegisterUserActivity.this, "Необходимо принять условия конфиденциальности!", Toast.LENGTH_LONG).show();
                    return;
                }



                // build url
                String url = buildRegistrationUrl();
                // An empty template from UrlSettings comes back as an empty string and the click
                // ends here without any message.
                if ((url == null) || (url.length() == 0)) {
                    return;
                }

                // Read from the views in the click handler, before the task starts, so the task
                // only works on the finished map.
                HashMap<String, String> params = collectFormData();

                RegisterTask task = new RegisterTask(RegisterUserActivity.this, url, params);
                task.execute();
            }
        });

        // add listeners for spinners
        // gender
        this.genderOptions.clear();
        // Index 0 is the hint; collectField sends it as an empty reg[sex]. The two other labels
        // are mapped to M and F by their exact text, so changing these strings changes what is
        // sent.
        this.genderOptions.add("Не выбрано");
        this.genderOptions.add("Мужской");
        this.genderOptions.add("Женский");

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                this.genderOptions
        ) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                // Drop-down rows get a white background, 5dp top and bottom padding with zero left
                // padding, theme and scale; this runs on each call because super may hand back a
                // recycled row.
                TextView view = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                int padding = ViewStyler.dpToPx(5, RegisterUserActivity.this);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);
                view.setPadding(0, padding, view.getPaddingRight(), padding);
                ViewStyler.applyScale(view, scaleFactor);
                return v;
            }
            // Overrides ArrayAdapter.getView even without the annotation, since the signature
            // matches; it styles the closed spinner's text.
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                TextView view = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);

                ViewStyler.applyScale(view, scaleFactor);
                return view;
            }
        };
        this.genderSpinner = (Spinner) findViewById(R.id.registrationGenderSpinner);
        this.genderSpinner.setTag("reg[sex]");
        this.genderSpinner.setAdapter(genderAdapter);
        // Starts on the hint, which collectField sends as an empty value.
        this.genderSpinner.setSelection(0);
        this.genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Fills countryNames, countryIds and countryCodes and returns the position of the option
        // marked selected, or 0; the position is applied after the listener is attached below.
        int selectedCountry = loadCountries();

        // Hides the region, province and city rows and clears both phone country codes; it only
        // touches those rows and phone fields, so it works before the lower adapters exist.
        resetRegionSpinners();

        // create adapter
        this.countryAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                this.countryNames
        ) {
            // Every row is selectable, including the hint at position 0.
            @Override
            public boolean isEnabled(int position){
                return true;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                TextView view = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                // No ellipsizing and multi-line rows, so long country names wrap in the drop-down
                // instead of being cut.
                view.setEllipsize(null);
                view.setSingleLine(false);
                int padding = ViewStyler.dpToPx(5, RegisterUserActivity.this);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);
                view.setPadding(
                        0,
                        padding,
                        view.getPaddingRight(),
                        padding
                );
                ViewStyler.applyScale(view, scaleFactor);
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                // The closed spinner drops ellipsizing but keeps its single-line setting, unlike
                // the drop-down rows.
                TextView view = (TextView) v;
                view.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);
                ViewStyler.applyScale(view, scaleFactor);
                return view;
            }
        };
        this.countrySpinner = (Spinner) findViewById(R.id.registrationCountrySpinner);
        this.countrySpinner.setTag("reg[country]");
        this.countrySpinner.setAdapter(this.countryAdapter);
        this.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // Guards against a negative position before it is used as a list index in
                // onCountrySelected.
                if (position < 0) {
                    return;
                }

                onCountrySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Applied after the listener is attached, so when the spinner reports this selection
        // onCountrySelected fills the phone codes and starts the region load.
        this.countrySpinner.setSelection(selectedCountry);

        // Built like countryAdapter over the shared regionNames list; it starts empty and is
        // filled by updateRegionItems.
        this.regionAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                this.regionNames
        ) {
            @Override
            public boolean isEnabled(int position){
                return true;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                TextView view = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                view.setSingleLine(false);
                int padding = ViewStyler.dpToPx(5, RegisterUserActivity.this);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);
                view.setPadding(
                        0,
                        padding,
                        view.getPaddingRight(),
                        padding
                );
                ViewStyler.applyScale(view, scaleFactor);
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                TextView view = (TextView) v;
                view.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);
                ViewStyler.applyScale(view, scaleFactor);
                return view;
            }
        };
        this.regionSpinner = (Spinner) findViewById(R.id.registrationRegionSpinner);
        this.regionSpinner.setTag("reg[region]");
        this.regionSpinner.setAdapter(this.regionAdapter);
        this.regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                if (position < 0) {
                    return;
                }

                // Loads provinces or cities for the chosen region, depending on the selected
                // country.
                onRegionSelected(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Built over the shared provinceNames list, which only updateProvinceItems fills.
        this.provinceAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                this.provinceNames
        ) {
            @Override
            public boolean isEnabled(int position){
                return true;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                TextView view = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                view.setSingleLine(false);
                int padding = ViewStyler.dpToPx(5, RegisterUserActivity.this);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);
                view.setPadding(
                        0,
                        padding,
                        view.getPaddingRight(),
                        padding
                );
                ViewStyler.applyScale(view, scaleFactor);
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                TextView view = (TextView) v;
                view.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);
                ViewStyler.applyScale(view, scaleFactor);
                return view;
            }
        };
        this.provinceSpinner = (Spinner) findViewById(R.id.registrationProvinceSpinner);
        this.provinceSpinner.setTag("reg[region_part]");
        this.provinceSpinner.setAdapter(this.provinceAdapter);
        this.provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                if (position < 0) {
                    return;
                }

                // Loads cities for the chosen province when the region and country conditions in
                // onProvinceSelected hold.
                onProvinceSelected(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Built over the shared cityNames list, which only updateCityItems fills.
        this.cityAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                this.cityNames
        ) {
            @Override
            public boolean isEnabled(int position){
                return true;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                TextView view = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                view.setSingleLine(false);
                int padding = ViewStyler.dpToPx(5, RegisterUserActivity.this);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);
                view.setPadding(
                        0,
                        padding,
                        view.getPaddingRight(),
                        padding
                );
                ViewStyler.applyScale(view, scaleFactor);
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }

                TextView view = (TextView) v;
                view.setBackgroundColor(Color.WHITE);
                view.setEllipsize(null);
                ViewStyler.applyTheme(view, RegisterUserActivity.this);
                ViewStyler.applyScale(view, scaleFactor);
                return view;
            }
        };
        // The city spinner gets no selection listener: it is the last level, read only when the
        // form is collected.
        this.citySpinner = (Spinner) findViewById(R.id.registrationCitySpinner);
        this.citySpinner.setTag("reg[sity]");
        this.citySpinner.setAdapter(this.cityAdapter);

        // Hides the error rows up front; a row becomes visible only when setErrorText puts a
        // message in it.
        clearErrors();
        // Needs leftColumnLayouts filled above; the width depends on the current screen width.
        relayoutLeftColumns();
        setupActionBar();
    }

    /**
     * Gives a button white unscaled-case text, the rounded dialog background recolored green on a
     * private mutated copy, the scale factor and 20dp side padding. If the drawable cannot be
     * loaded, only text color, case and padding change.
     */
    private void styleButton(Button btn) {
        btn.setAllCaps(false);
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable oldBackground = ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
        if (oldBackground != null) {
            // to mutate
            BackgroundUtils.setBackgroundCompat(btn, oldBackground);
            ViewStyler.applyScale(btn, this.scaleFactor);
            Drawable current = btn.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) current).setColor(Color.parseColor("#00B955")); // green color
            BackgroundUtils.setBackgroundCompat(btn, current);
        }
        int btnPadding = ViewStyler.dpToPx(20, this);
        btn.setPadding(btnPadding, 0, btnPadding, 0);
    }

    /**
     * Switches the email step between the address prompt and the already-registered message.
     * exists=false only changes visibility and leaves the previous message text in place.
     */
    private void showEmailExists(boolean exists, String siteOnline) {
        // set visibility
        if (this.emailFirstStepLayout != null) {
            this.emailFirstStepLayout.setVisibility(exists ? View.GONE : View.VISIBLE);
        }

        if (this.emailSecondStepLayout != null) {
            this.emailSecondStepLayout.setVisibility(exists ? View.VISIBLE : View.GONE);
        }

        if (exists) {
            Logger.info("RUA", "email exists");
            // set info
            String showName = "";
            // Example: siteOnline "X" inserts " на площадке X" into the message; an empty value
            // inserts nothing, which is also what CheckEmailTask leaves for "mobile" and
            // "desktop".
            if ((siteOnline != null) && (siteOnline.length() > 0)) {
                showName = String.format(" на площадке %s", siteOnline);
            }

            if (this.emailSecondStepText != null) {
                this.emailSecondStepText.setText(String.format(
                        "Пользователь с таким E-mail уже зарегистрирован" +
                        "%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. " +
                        "Также Вы можете зарегистрировать другой аккаунт с другим E-mail.",
                        showName
                ));
            }
        }
    }

    /**
     * Hides the email step and shows the form. false copies the trimmed step-one address into
     * reg[email]; true leaves that field empty.
     */
    private void showRegistrationForm(boolean skipSetEmail) {
        //set email
        if (this.emailValue != null) {
            String email = "";
            if (!skipSetEmail) {
                email = StringUtils.trimValue(this.emailEditText.getText().toString());
            }

            this.emailValue.setText(email);
        }

        // hide email form
        this.emailScrollView.setVisibility(View.GONE);
        this.formScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the action, stores the step-one email with an empty password and zero or empty values
     * for the other arguments through BaseActivity.storeCredentials, then returns RESULT_OK with
     * an empty Intent and closes.
     */
    private void storeEmailAndExit() {
        BaseActivity.logAction("RUA.storeEmailAndExit");

        String email = StringUtils.trimValue(readText(this.emailEditText));

        BaseActivity.storeCredentials(true, email, "", 0, "", "");
        Logger.info("RUA", "email_store registration completed!");

        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Called only from RegisterTask.onPostExecute after a successful result with no errors. It
     * stores the trimmed email and password read from the form fields, not from the step-one
     * field, then closes with RESULT_OK.
     */
    private void storeLoginPasswordAndExit() {
        BaseActivity.logAction("RUA.storeLoginPasswordAndExit");

        String email = StringUtils.trimValue(readText(this.emailValue));
        String password = StringUtils.trimValue(readText(this.passwordValue));

        BaseActivity.storeCredentials(true, email, password, 0, "", "");
        Logger.info("RUA", "login/pwd_store registration completed!");

        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Static nested task that holds the activity and checks isAttached in each of its three
     * lifecycle methods before touching it. onPreExecute resets the outcome and shows the popup,
     * doInBackground runs the GET and parses it, and onPostExecute hides the popup and branches on
     * errorMessage and userExists.
     */
    public static class CheckEmailTask extends BaseAsyncTask {
        private RegisterUserActivity activity;

        private String url = null;

        /**
         * A non-empty value makes onPostExecute show it as a toast and stay on step one.
         */
        private String errorMessage = "";
        /**
         * Site label from the response; "mobile" and "desktop" are blanked in doInBackground so
         * they are not shown.
         */
        private String siteOnline = "";
        private boolean hasSiteOnline = false;
        /**
         * Set only when the response contains a user object; it sends the user to step two instead
         * of the form.
         */
        private boolean userExists = false;
        /**
         * Kept as a field so the IOException handler can log whatever body was read before the
         * failure.
         */
        private String responseBody = null;

        public CheckEmailTask(RegisterUserActivity a, String u) {
            this.activity = a;
            this.url = u;
        }

        @Override
        public boolean isAttached() {
            return BaseActivity.isActivityAlive(this.activity);
        }

        /**
         * Returns false for a non-empty "error", a missing "user", or unparseable JSON. The error
         * and the JSON failure set errorMessage.
         */
        private boolean parseCheckResponse(String rawResponse) {
            try {
                JSONObject responseObject;

                responseObject = new JSONObject(rawResponse);

                // check error
                String serverError = JsonUtils.getString(responseObject, "error", "");
                // The server's error is shown as a toast and the user stays on step one.
                if (serverError.length() > 0) {
                    this.errorMessage = serverError;
                    return false;
                }

                // No error and no user object returns false with errorMessage still empty;
                // doInBackground logs a warning, and onPostExecute, seeing no error and userExists
                // false, opens the registration form as for a free address.
                JSONObject userObject = JsonUtils.getObject(responseObject, "user", null);
                if (userObject == null) {
                    return false;
                }

                // if we got user object - means email is taken
                this.userExists = true;
                this.errorMessage = "";

                // try to get from site_online
                this.siteOnline = JsonUtils.getString(responseObject, "site_online", "");
                if (this.siteOnline.length() > 0) {
                    this.hasSiteOnline = true;
                }
            } catch (Exception e) {
                Logger.logException(e);
                // A toast too, like a server error, instead of continuing.
                this.errorMessage = "Ошибка - неправильный формат ответа";
                return false;
            }

            return true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the request if the activity is already gone; onPostExecute repeats the check.
            if (!isAttached()) { return null; }

            HttpURLConnection connection = null;
            try {
                // create connection and send request
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                ConnectionHelper.configure(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                // check status code
                int responseCode = connection.getResponseCode();
                // Any status other than 200 becomes the toast text, for example a 500 gives the
                // message ending in "= 500", and parsing is skipped.
                if (responseCode != 200) {
                    this.errorMessage = String.valueOf("Ошибка - неправильный код ответа = " + responseCode);
                    Logger.warn("RUA", String.format("checkemail responseCode error=%s url=%s",
                            this.errorMessage, this.url));
                    Logger.closeConnection(connection);
                    return null;
                }

                // read response
                this.responseBody = StringUtils.readStream(connection.getInputStream());
                // A false result has already set errorMessage for server and JSON errors; for a
                // missing user object it stays empty, which lets the form open.
                if (!parseCheckResponse(this.responseBody)) {
                    Logger.warn("RUA", String.format("checkemail Error wrong response - post url=%s e=%s resp=%s",
                            this.url, this.errorMessage, StringUtils.orDefault(this.responseBody, "(null)")));
                    Logger.closeConnection(connection);
                    return null;
                }

                // validation ok - check site name
                if (this.hasSiteOnline) {
                    // Compared in lower case, so "Mobile" or "DESKTOP" are blanked too and
                    // showEmailExists then omits the site phrase.
                    if (this.siteOnline.toLowerCase().equals("mobile")
                            || this.siteOnline.toLowerCase().equals("desktop")) {
                        this.siteOnline = "";
                    }
                }

            } catch (IOException ex) {
                // Only IOException is caught here; JSON problems are handled inside
                // parseCheckResponse and never reach this block.
                Logger.logException(ex);
                Logger.error("RUA", String.format("Error checkemail - url=%s resp=%s",
                                this.url, StringUtils.orDefault(this.responseBody, "(null)")), ex);
                this.errorMessage = "Ошибка" + CurrentUser.formatDetail(" - не удалось сделать запрос на сервер");
                return null;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Cleared before each run so an outcome from a previous run cannot decide this one.
            this.errorMessage = "";
            this.siteOnline = "";
            this.hasSiteOnline = false;
            this.userExists = false;

            if (isAttached()) {
                this.activity.showLoadingPopup(true);
            }
        }

        @Override
        protected void onPostExecute(Void param) {
            // Nothing is updated on a finished or destroyed activity, including the popup.
            if (!isAttached()) { return; }

            this.activity.showLoadingPopup(false);
            // Hidden before any toast or screen switch, so the keyboard does not cover the next
            // step.
            this.activity.dismissKeyboard();

            // Order matters: an error toast wins, then an existing account shows step two, and
            // only otherwise does the form open with the step-one email copied in.
            if (this.errorMessage.length() > 0) {
                Toast.makeText(this.activity, this.errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // user exists
            if (this.userExists) {
                this.activity.showEmailExists(true, this.siteOnline);
                return;
            }

            // email not exists, next step to pwd input
            this.activity.showRegistrationForm(false);
        }
    }

    /**
     * Appends the URL-encoded email directly to the base from getEmailCheckUrl, so that base must
     * end where the address value starts; '@' becomes %40 and a space becomes +. Any exception,
     * including one from buildTokenParams, gives null.
     */
    public static String buildEmailCheckUrl(String selectedEmail, String appId) {
        try {
            String result = UrlSettings.getEmailCheckUrl() + URLEncoder.encode(selectedEmail, "utf8");
            return result + buildTokenParams(selectedEmail, appId);

        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("RUA", "getUrlForEmailCheck error " , e);
       }
        return null;
    }

    /**
     * Builds the token query suffix. Example: appId "K", email "e" and CurrentUser.getId() 7 give
     * the digest input "appKeK7"; the hashed text is lowercased and the result is
     * "&token=<hash>&time=7", so the time parameter carries the value of CurrentUser.getId().
     */
    public static String buildTokenParams(String selectedEmail, String appId) {
        try {
            StringBuilder builder = new StringBuilder();
            int cid = CurrentUser.getId();
            String token = StringUtils.Hasher.hash(
                    Digests.digest(String.format(
                            "%s%s%s%s%d",
                            "app",
                            appId,
                            selectedEmail,
                            appId,
                            cid
                    ))
            );
            builder.append("&token=");
            builder.append(token.toLowerCase());
            builder.append("&time=");
            builder.append(String.valueOf(cid));

            return builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
            // These two failures give an empty suffix and the URL is sent without token
            // parameters; other exceptions reach the catch in buildEmailCheckUrl, which then
            // returns null.
            Logger.error("WAUA", "getTokenForApp()", e1);
        }

        return "";
    }

    // ============================# registration task #=========================================>
    public static class RegisterTask extends BaseAsyncTask {
        private RegisterUserActivity activity;

        private String url = null;
        /**
         * A non-empty value makes onPostExecute show it as a toast and skip both the success and
         * field-error paths.
         */
        private String errorMessage = "";
        private String paramsText = "";
        private boolean success = false;
        private HashMap<String, String> params = null;
        /**
         * Server error messages by field key, filled by parseRegisterResponse and handed to
         * showServerErrors.
         */
        private HashMap<String, String> errors = new HashMap<String, String>();

        /**
         * p must not be null, because its key set is read here; the map is kept by reference and
         * read later in doInBackground.
         */
        public RegisterTask(RegisterUserActivity a, String u, HashMap<String, String> p) {
            this.activity = a;
            this.url = u;
            this.params = p;
            // only field names, values may hold the password
            this.paramsText = this.params.keySet().toString();
        }

        @Override
        public boolean isAttached() {
            return BaseActivity.isActivityAlive(this.activity);
        }

        // may set "result success" and fill"errors"
        private boolean parseRegisterResponse(String responseBody) {
            // clear & init
            this.success = false;
            // Cleared at the start so a partly parsed earlier reply cannot leak into this one.
            this.errors.clear();

            try {
                JSONObject responseObject;
                responseObject = new JSONObject(responseBody);
                // Compared in lower case, so "True" and "TRUE" also count as success.
                String resultText = JsonUtils.getString(responseObject, "result", "");
                resultText = resultText.toLowerCase();
                String resultLower = resultText;
                if (resultLower.equals("true")) {
                    // sucess
                    this.success = true;
                    return true;
                }

                // A non-true result without an errors object still returns true: success stays
                // false and errors stays empty, so onPostExecute calls showServerErrors with an
                // empty map, which only clears the error rows.
                JSONObject errorsObject = JsonUtils.getJsonObject(responseObject, "errors", null);
                if (errorsObject == null) {
                    // no errors ?
                    return true; // not error
                }

                // Each key is kept as the server sent it, for example "password2";
                // showServerErrors matches it against the keys passed to registerErrorView.
                Iterator<String> keysIterator = errorsObject.keys();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    if (key == null) { continue; }
                    // Entries for which JsonUtils.getString gives null are skipped, so only string
                    // messages reach the form.
                    String value = JsonUtils.getString(errorsObject, key, null);
                    if (value == null) { continue; }

                    this.errors.put(key, value);
                }
            } catch (Exception e) {
                Logger.logException(e);
                return false;
            }

            return true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isAttached()) { return null; }

            HttpURLConnection connection = null;
            DataOutputStream wr = null;

            try {
                URL obj = new URL(this.url);
                connection = (HttpURLConnection) obj.openConnection();
                ConnectionHelper.configure(connection);
                // Must be set before getOutputStream is called, or HttpURLConnection refuses to
                // open the body stream.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // build query
                StringBuilder bodyBuilder = new StringBuilder();
                boolean isFirst = true;
                // Keys are written as they are, brackets included, while values are URL-encoded as
                // UTF-8; field order follows HashMap iteration.
                for (Map.Entry<String, String> pair : this.params.entrySet()) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        bodyBuilder.append("&");
                    }

                    bodyBuilder.append(pair.getKey());
                    bodyBuilder.append("=");
                    String value = pair.getValue();
                    // Example: value "a b&c" is written as "a+b%26c", so an '&' inside a value
                    // cannot split the body.
                    bodyBuilder.append(value != null ? URLEncoder.encode(value, "utf8") : value);
                }

                // The same byte array is measured for Content-Length and written below, so the
                // header matches the body exactly.
                byte[] urlParameterBytes = StringUtils.getBytes(bodyBuilder.toString());
                int queryPartLength = urlParameterBytes.length;

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                // Example: body "reg[name]=A&reg[sex]=M" is 22 bytes, so Content-Length is "22".
                connection.setRequestProperty("Content-Length", Integer.toString(queryPartLength));
                connection.setUseCaches(false);

                // Send request
                wr = new DataOutputStream(connection.getOutputStream());
                wr.write(urlParameterBytes);
                wr.flush();
                // Closing the stream after flush completes the body before the response is
                // requested.
                wr.close();

                // Get Response
                int responseCode = connection.getResponseCode();
                String responseStr = StringUtils.readStream(connection.getInputStream());
                // An empty body is reported as "no response" instead of being parsed.
                if ((responseStr == null) || (responseStr.length() == 0)) {
                    this.errorMessage = "Не удалось получить ответ";
                    Logger.warn("RUA", String.format("error no response, code=%s, url=%s, params=%s",
                            responseCode, this.url, this.paramsText));
                    Logger.closeConnection(connection);
                    return null;
                }

                // parse answer
                if (!parseRegisterResponse(responseStr)) {
                    this.errorMessage = "Неправильный формат ответа";
                    Logger.warn("RUA", String.format("error parsing response url=%s, params=%s, response=%s",
                            this.url, this.paramsText, responseStr));
                    Logger.closeConnection(connection);
                    return null;
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error("RUA", String.format("exception sending register params url=%s params=%s",
                        this.url, this.paramsText), e);
                this.errorMessage = "Ошибка отправки" + CurrentUser.formatDetail(" - не удалось сделать запрос на сервер");
                // The close failure is ignored because the request has already failed and
                // errorMessage is set.
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (IOException closeEx) {
                    }
                }
                if (connection != null) {
                    Logger.closeConnection(connection);
                }
                return null;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            this.errorMessage = "";
            this.errors.clear();
            // Reset before the popup appears so a previous outcome cannot be reused.
            this.success = false;

            if (isAttached()) {
                this.activity.showLoadingPopup(true);
            }
        }

        @Override
        protected void onPostExecute(Void param) {
            if (!isAttached()) { return; }

            this.activity.showLoadingPopup(false);
            // A transport or format error takes priority over any field errors that may have been
            // parsed.
            if (this.errorMessage.length() != 0) {
                Toast.makeText(this.activity, this.errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // Both conditions are needed: a true result with error entries still goes to
            // showServerErrors.
            if (this.success && (this.errors.size() == 0)) {
                this.activity.storeLoginPasswordAndExit();
                return;
            }

            this.activity.showServerErrors(this.errors);
        }
    }

    // ============================# registration task #=========================================<

    // ============================# show/run popup #============================================>
    public void showLoadingPopup(boolean fShow) {
        // Dismisses the current popup on every call, so false hides it and true replaces it;
        // loadingPopup holds at most one popup.
        BaseActivity.dismissPopup(this.loadingPopup);
        this.loadingPopup = null;

        // A finishing activity gets no new popup, but the old one has already been dismissed
        // above.
        if (isFinishing()) {
            return;
        }
        if (!fShow) {
            return;
        }

        // create and start loading
        this.loadingPopup = new PopupWindow(this);
        // BaseActivity.dimScreen runs before the popup content is built.
        BaseActivity.dimScreen(this);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

        ImageView status = new ImageView(this);
        // The preloader image is sized at 1.5 times the ResourceUtils screen size in each
        // direction; a 720 by 1280 screen gives 1080 by 1920 pixels.
        int lw = (int) (ResourceUtils.getScreenSize().width * 1.5f);
        int lh = (int) (ResourceUtils.getScreenSize().height * 1.5f);

        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(lw, lh);
        status.setLayoutParams(sLp);
        // A mutated copy of the named drawable, so animating or changing this image does not
        // affect other users of the same resource.
        BackgroundUtils.setBackgroundCompat(status, ResourceUtils.getDrawableByName("@drawable;vmg_preloader").getConstantState().newDrawable().mutate());
        ViewAnimators.updateTarget(444, status, true, "registerUserShowLoad", this);
        mainLayout.addView(status);

        // loading message
        TextView loadMsg = new TextView(this);
        // The message background is recolored grey on a mutated copy, like the button backgrounds;
        // if the drawable is missing the text has no background.
        Drawable oldBackground = ResourceUtils.getDrawable(this, ru.talvovan.app_288000005791.R.drawable.rounded_bg_for_date_caption);
        if (oldBackground != null) {
            // to mutate
            BackgroundUtils.setBackgroundCompat(loadMsg, oldBackground);

            // tune bg
            Drawable current = loadMsg.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) current).setColor(Color.parseColor("#868BAB")); // grey color
            BackgroundUtils.setBackgroundCompat(loadMsg, current);
        }

        int padding = ViewStyler.dpToPx(5, this);
        // Side padding is three times the 5dp value; if dpToPx(5) gives 15 pixels the sides get 45
        // and the top and bottom 15.
        padding = padding * 3;
        loadMsg.setPadding(padding, ViewStyler.dpToPx(5, this), padding, ViewStyler.dpToPx(5, this));

        LinearLayoutCompat.LayoutParams lto = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        loadMsg.setText("Отправка и проверка данных...");
        loadMsg.setTextColor(Color.parseColor("#FFFFFF"));
        loadMsg.setIncludeFontPadding(false);
        loadMsg.setGravity(Gravity.CENTER);
        LinearLayout upperLayout = new LinearLayout(this);
        upperLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayoutCompat.LayoutParams layoutLp = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        upperLayout.setLayoutParams(layoutLp);
        // Top padding of five times 5dp pushes the message below the preloader image.
        upperLayout.setPadding(0, ViewStyler.dpToPx(5, this) * 5, 0, 0);
        upperLayout.addView(loadMsg);
        mainLayout.addView(upperLayout);

        mainLayout.invalidate();

        this.loadingPopup.setContentView(mainLayout);
        this.loadingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.loadingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Outside touches are not passed on, so the form cannot be used while the popup is
        // showing.
        this.loadingPopup.setOutsideTouchable(false);
        // ARGB color with alpha 0xCC, a mostly opaque white over the screen.
        this.loadingPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCFFFFFF")));

        final ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
        // Show the popup window.
        if (rootView != null)
            rootView.post(new Runnable() {
                // Posted so the popup is shown after the current message, once the content view
                // can serve as anchor. It checks loadingPopup when it runs, so a hide that came in
                // between, such as from onPause, cancels the show.
                public void run() {
                    if (loadingPopup != null) {
                        RegisterUserActivity a = RegisterUserActivity.this;
                        if (a != null) {
                            View rootView2 = a.findViewById(android.R.id.content);
                            if (rootView2 != null)
                                loadingPopup.showAtLocation(rootView2, Gravity.NO_GRAVITY, 0, 0);
                        }
                    }
                }
            });
    }
    // ============================# show/run popup #============================================<

    // ============================# geographic parse task #=====================================>
    public class GeographicItemsTask extends BaseAsyncTask {
        /**
         * Inner task that GETs an HTML page and reads the options of its first select element as
         * names, integer ids and a default index, then hands them to the callback. The callback
         * runs only when a select element was found.
         */
        private String url = null;
        private ItemsCallback callback = null;
        /**
         * Set true in onPreExecute and cleared only once a select element is found, so a network
         * error, a non-200 status, an empty body or a missing select leaves the callback uncalled
         * and the spinners as they were.
         */
        private boolean failed = false;
        private ArrayList<String> itemNames = new ArrayList<String>();
        private HashMap<String, Integer> itemIds = new HashMap<String, Integer>();
        /**
         * Position to select after loading; -1 means the callback does not change the selection.
         */
        private int selectedIndex = -1;

        public GeographicItemsTask(String fullUrl, ItemsCallback iCallback) {
            this.url = fullUrl;
            this.callback = iCallback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL obj = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
                ConnectionHelper.configure(connection);
                // Redirects are not followed, so a 3xx reply counts as a non-200 status and no
                // items are loaded.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String errorMessage = String.valueOf("Неправильный код ответа = " + responseCode);
                    Logger.warn("RUA", String.format("getGeographicItemsTask responseCode error=%s url=%s", errorMessage, this.url));
                    Logger.closeConnection(connection);
                    return null;
                }

                String responseBody = StringUtils.readStream(connection.getInputStream());
                if (responseBody.length() == 0) {
                    // empty response
                    Logger.warn("RUA", String.format("empty server response url=%s", this.url));
                    return null;
                }

                // Only the select element's text is parsed; the rest of the page is ignored.
                String selectText = OptionParser.extractElement(responseBody, "select", "");
                if (selectText.length() == 0) {
                    // not found select
                    return null;
                }

                // success
                this.failed = false;

                OptionParser optParser = new OptionParser(selectText);
                int currentIndex = 0;
                while (optParser.hasNext()) {
                    String value = optParser.getAttribute("value", null);
                    boolean isSelected = (optParser.getAttribute("selected", null) != null);
                    String name = optParser.getText();

                    // if no value - skip element
                    if (value == null) {
                        // Options without a value attribute are skipped without advancing
                        // currentIndex; options whose value is not an integer are not added but
                        // still advance it.
                        continue;
                    }

                    // if value is empty - element name for hint
                    if (value.length() == 0) {
                        // An empty value marks the hint option: it gets id 0, and the first such
                        // option becomes the default selection unless an option carries the
                        // selected attribute.
                        value = "0";

                        // only first value set
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = currentIndex;
                        }
                    }

                    // parse intValue
                    Integer intValue = null;
                    try {
                        intValue = Integer.parseInt(value);
                    } catch (Exception e) {
                    }

                    if (intValue != null) {
                        this.itemNames.add(name);
                        // Names are the keys, so two options with the same text keep the id of the
                        // later one.
                        this.itemIds.put(name, intValue);
                        if (isSelected) {
                            this.selectedIndex = currentIndex;
                        }
                    }

                    currentIndex = currentIndex + 1;
                }

            } catch (Exception e) {
                // An exception after failed was cleared still lets onPostExecute call the callback
                // with the items read so far.
                Logger.logException(e);
                Logger.error("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", "ошибка получения данных", this.url), e);
                return null;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Starts as failed, so doInBackground must find a select element for the callback to
            // run.
            this.failed = true;
            this.itemNames.clear();
            this.itemIds.clear();
            this.selectedIndex = -1;
        }

        @Override
        protected void onPostExecute(Void param1) {
            // Failed loads leave the current lists and rows as they were.
            if (this.failed) {
                return;
            }

            if (this.callback != null) {
                this.callback.onItemsLoaded(this.itemNames, this.itemIds, this.selectedIndex);
            }
        }
    }
    // ============================# geographic parse task #=====================================<

    public interface ItemsCallback {
        /**
         * Receives the option names, ids by name and the index to select, or -1 to keep the
         * current selection.
         */
        public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex);
    }

    // ============================# support and parse funcs #===================================>
    public void onCountrySelected(int position) {
        // Resets all lower rows and the phone codes first, then, for a country id above 0, copies
        // its data-code without '+' into both phone country fields and loads regions with
        // __COUNTRY_ID__ replaced by the id. Example: "+380" becomes "380". The hint, id 0, stops
        // after the reset; exceptions are ignored.
        try {
            resetRegionSpinners();
            String name = this.countryNames.get(position);
            if ((name != null) && (name.length() > 0)) {
                Integer countryId = this.countryIds.get(name);
                String code = this.countryCodes.get(name);
                if (code != null) {
                    code = code.replace("+", "");
                }
                if ((countryId != null) && (countryId.intValue() > 0)) {
                    setCountryCode(code);
                    String regionsUrl = UrlSettings.getRegionsUrl().replace("__COUNTRY_ID__", String.valueOf(countryId));
                    new GeographicItemsTask(regionsUrl, new ItemsCallback() {
                        @Override
                        public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex) {
                            updateRegionItems(itemNames, itemIds, selectedIndex);
                        }
                    }).execute();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the city row and loads cities for the chosen province only when a region id above 0 is
     * selected and the country id is 2; both ids are substituted into the URL template. Exceptions
     * are ignored.
     */
    public void onProvinceSelected(int position) {
        try {
            hideCityLayout();
            // getRegionIndex returns the selected region's id, or -1 when the region row is hidden
            // or nothing matches.
            int regionId = getRegionIndex();
            if (regionId <= 0) {
                return;
            }
            // provinces are used only for country id 2
            if (getCountryIndex() != 2) {
                return;
            }
            String name = this.provinceNames.get(position);
            if ((name != null) && (name.length() > 0)) {
                Integer provinceId = this.provinceIds.get(name);
                if ((provinceId != null) && (provinceId.intValue() > 0)) {
                    String citiesUrl = UrlSettings.getRegionPartCitiesUrl()
                            .replace("__REGION_ID__", String.valueOf(regionId))
                            .replace("__REGION_PART_ID__", String.valueOf(provinceId));
                    new GeographicItemsTask(citiesUrl, new ItemsCallback() {
                        @Override
                        public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex) {
                            updateCityItems(itemNames, itemIds, selectedIndex);
                        }
                    }).execute();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the province and city rows, then loads the region's children. The same loadProvinces
     * flag picks both the URL and the update method in the callback, so the reply always lands in
     * the matching spinner. Hint and unknown names stop after hiding; exceptions are ignored.
     */
    public void onRegionSelected(int position) {
        try {
            hideProvinceLayout();
            String name = this.regionNames.get(position);
            if ((name != null) && (name.length() > 0)) {
                // Read at selection time, so a region chosen while the country row reports -1
                // loads cities instead of provinces.
                int countryId = getCountryIndex();
                Integer regionId = this.regionIds.get(name);
                if ((regionId != null) && (regionId.intValue() > 0)) {
                    // country id 2 loads provinces, the others load cities directly
                    final boolean loadProvinces = (countryId == 2);
                    String childrenUrl = UrlSettings.getRegionChildrenUrl(loadProvinces).replace("__REGION_ID__", String.valueOf(regionId));
                    new GeographicItemsTask(childrenUrl, new ItemsCallback() {
                        @Override
                        public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex) {
                            if (loadProvinces) {
                                updateProvinceItems(itemNames, itemIds, selectedIndex);
                            } else {
                                updateCityItems(itemNames, itemIds, selectedIndex);
                            }
                        }
                    }).execute();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the region list from a GeographicItemsTask result. An empty or null result hides
     * region, province and city rows and clears the phone codes via resetRegionSpinners; otherwise
     * the shared lists are refilled in place and the row shown.
     */
    public void updateRegionItems(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex) {
        if ((itemNames == null) || (itemNames.size() == 0) || (itemIds == null) || (itemIds.size() == 0)) {
            resetRegionSpinners();
            this.regionNames.clear();
            this.regionIds.clear();
            return;
        }

        // Without the adapter the lists are cleared so nothing stale remains to be read.
        if (this.regionAdapter == null) {
            this.regionNames.clear();
            this.regionIds.clear();
            return;
        }

        this.regionNames.clear();
        this.regionNames.addAll(itemNames);
        this.regionIds.clear();
        this.regionIds.putAll(itemIds);
        // The adapter wraps regionNames, so notifying it is enough for the spinner to show the new
        // entries.
        this.regionAdapter.notifyDataSetChanged();

        if (this.regionLayout != null) {
            this.regionLayout.setVisibility(View.VISIBLE);
        }
        // A negative index keeps whatever position the spinner already has.
        if (selectedIndex < 0) {
            return;
        }

        if (this.regionSpinner != null) {
            int oldIndex = this.regionSpinner.getSelectedItemPosition();
            this.regionSpinner.setSelection(selectedIndex);
            // Spinner does not report a selection equal to its current position, so when the new
            // index matches the old one onRegionSelected is called directly to keep loading the
            // next level.
            if (oldIndex == selectedIndex) {
                onRegionSelected(selectedIndex);
            }
        }
    }

    /**
     * Same steps as updateRegionItems for the province level; an empty result hides the province
     * and city rows but leaves the region row and phone codes as they are.
     */
    public void updateProvinceItems(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex) {
        if ((itemNames == null) || (itemNames.size() == 0) || (itemIds == null) || (itemIds.size() == 0)) {
            hideProvinceLayout();
            this.provinceNames.clear();
            this.provinceIds.clear();
            return;
        }

        if (this.provinceAdapter == null) {
            this.provinceNames.clear();
            this.provinceIds.clear();
            return;
        }

        this.provinceNames.clear();
        this.provinceNames.addAll(itemNames);
        this.provinceIds.clear();
        this.provinceIds.putAll(itemIds);
        this.provinceAdapter.notifyDataSetChanged();

        if (this.provinceLayout != null) {
            this.provinceLayout.setVisibility(View.VISIBLE);
        }
        if (selectedIndex < 0) {
            return;
        }

        if (this.provinceSpinner != null) {
            int oldIndex = this.provinceSpinner.getSelectedItemPosition();
            this.provinceSpinner.setSelection(selectedIndex);
            // Same workaround as for regions: an unchanged position would not reach
            // onProvinceSelected, so it is called directly.
            if (oldIndex == selectedIndex) {
                onProvinceSelected(selectedIndex);
            }
        }
    }

    /**
     * Same steps for the city level; no follow-up call is needed after setSelection because cities
     * have no lower level.
     */
    public void updateCityItems(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex) {
        if ((itemNames == null) || (itemNames.size() == 0) || (itemIds == null) || (itemIds.size() == 0)) {
            hideCityLayout();
            this.cityNames.clear();
            this.cityIds.clear();
            return;
        }

        if (this.cityAdapter == null) {
            this.cityNames.clear();
            this.cityIds.clear();
            return;
        }

        this.cityNames.clear();
        this.cityNames.addAll(itemNames);
        this.cityIds.clear();
        this.cityIds.putAll(itemIds);
        this.cityAdapter.notifyDataSetChanged();

        if (this.cityLayout != null) {
            this.cityLayout.setVisibility(View.VISIBLE);
        }
        if (selectedIndex < 0) {
            return;
        }

        if (this.citySpinner != null) {
            this.citySpinner.setSelection(selectedIndex);
        }
    }

    public boolean parseBirthday(String rawBirthday, ArrayList<Integer> dateParts) {
        if ((rawBirthday == null) || (rawBirthday.trim().length() == 0)) {
            return false;
        }

        if (dateParts == null) {
            return false;
        }

        dateParts.clear();
        StringUtils.Tokenizer tknzr = new StringUtils.Tokenizer(rawBirthday);
        String dayText = tknzr.nextToken(".");
        String monthText = tknzr.nextToken(".");
        String yearText = tknzr.nextToken(".");

        // check all elements
        if ((dayText.length() == 0) || (monthText.length() == 0) || (yearText.length() == 0)) {
            return false;
        }

        // check all splitted
        if (!tknzr.isExhausted()) {
            return false;
        }

        // get day
        int day = StringUtils.parseIntOrDefault(dayText, -1);
        if (day <= 0 || day > 31) {
            return false;
        }

        // get month
        int month = StringUtils.parseIntOrDefault(monthText, -1);
        if (month <= 0 || month > 12) {
            return false;
        }

        // get year
        int year = StringUtils.parseIntOrDefault(yearText, -1);
        // parseIntOrDefault gives -1 for text that is not a number, which is rejected here along
        // with negative years.
        if (year < 0) {
            return false;
        }

        if (year < 10) {
            // if year is one-digit it must have prefix
            if (!yearText.startsWith("0")) {
                return false;
            }
        }

        // extend two-digit to four-digit
        year = expandTwoDigitYear(year);
        // save results
        dateParts.add(day);
        // Appended in day, month, year order; collectField reads them back by index 0, 1 and 2.
        dateParts.add(month);
        dateParts.add(year);

        return true;
    }

    /**
     * Adds one form field to params from a tagged view. The birthday tag expands to three fields,
     * check boxes send "on" when checked, edit texts send their trimmed text, and spinners send a
     * geographic id or the sex letter. Unknown view types, null arguments and the omitted cases
     * below add nothing.
     */
    public void collectField(View tagView, String tagValue, HashMap<String, String> params) {
        if ((tagView == null) || (tagValue == null) || (params == null)) {
            return;
        }

        String fieldName = tagValue;
        String fieldValue = null;

        // special case for birthday
        if (tagValue.equals("BIRTHDAY_VALUE") && (tagView instanceof EditText)) {
            // An unparseable or empty birthday sends none of the three birth fields.
            String rawValue = readText((EditText) tagView);
            ArrayList<Integer> dateParts = new ArrayList<Integer>();
            if (!parseBirthday(rawValue, dateParts)) {
                return;
            }

            params.put("reg[birth_day]", String.valueOf(dateParts.get(0)));
            params.put("reg[birth_month]", String.valueOf(dateParts.get(1)));
            params.put("reg[birth_year]", String.valueOf(dateParts.get(2)));
            return;
        }

        // CheckBox
        if (tagView instanceof CheckBox) {
            // Unchecked boxes are left out entirely, as a browser form would; checked ones send
            // "on".
            if (!((CheckBox) tagView).isChecked()) {
                return;
            }

            fieldValue = "on";
        } else if (tagView instanceof EditText) {
            String txt = readText((EditText) tagView);
            txt = StringUtils.orDefault(txt, "");
            // A null text is turned into an empty string first, so empty edit texts are still
            // sent, as "".
            fieldValue = StringUtils.trimValue(txt);
        } else if (tagView instanceof Spinner) {
            // tagValue: reg[country], reg[region], reg[region_part], reg[sity], reg[sex]
            int geoIndex = -1;
            // Stays null for geographic tags, so a hidden level with geoIndex -1 ends up omitted.
            String textValue = null; // for sex
            // contains("[region]") does not match "reg[region_part]", because the closing bracket
            // follows "region" only in the region tag.
            if (tagValue.contains("[country]")) {
                geoIndex = getCountryIndex();
            } else if (tagValue.contains("[region]")) {
                geoIndex = getRegionIndex();
            } else if (tagValue.contains("[region_part]")) {
                geoIndex = getProvinceIndex();
            } else if (tagValue.contains("[sity]")) {
                geoIndex = getCityIndex();
            } else if (tagValue.contains("[sex]")) {
                // Exact label match: "Мужской" gives M, "Женский" gives F, and the hint or any
                // other text gives an empty value.
                textValue = getSelectedText((Spinner) tagView);
                if (textValue != null) {
                    if (textValue.equals("Мужской")) {
                        textValue = "M";
                    } else if (textValue.equals("Женский")) {
                        textValue = "F";
                    } else {
                        textValue = "";
                    }
                }
            }

            // geoIndex holds an id: -1 (row hidden or name not found) falls through to textValue,
            // 0 (the hint) is sent as empty, and any other id is sent as its number, for example
            // 23 as "23".
            if (geoIndex >= 0) {
                if (geoIndex == 0) {
                    fieldValue = "";
                } else {
                    fieldValue = String.valueOf(geoIndex);
                }
            } else {
                fieldValue = textValue;
            }

            if (fieldValue == null) {
                return;
            }

            fieldValue = StringUtils.trimValue(fieldValue);
        } else {
            // unknown element
            return;
        }

        // save results
        params.put(fieldName, fieldValue);
    }

    /**
     * Depth-first, each view before its children, so views come in layout order. Any tagged view
     * is collected, layouts included, and collectField drops the types it cannot read.
     */
    public void collectTaggedViews(View v, ArrayList<View> results) {
        if ((v == null) || (results == null)) {
            return;
        }

        if (v.getTag() != null) {
            results.add(v);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) v;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                View oneView = vGroup.getChildAt(i);
                collectTaggedViews(oneView, results);
            }
        }
    }

    /**
     * Returns null for a missing view or text, which callers turn into an empty value or a failed
     * parse.
     */
    public String readText(EditText edit) {
        if (edit == null) {
            return null;
        }
        Editable editable = edit.getText();
        if (editable == null) {
            return null;
        }
        return editable.toString();
    }

    public String getSelectedText(Spinner spinner) {
        if (spinner == null) {
            return null;
        }

        // The item's toString is the displayed name, which is also the key of the id maps.
        Object selectedItem = spinner.getSelectedItem();
        if (selectedItem == null) {
            return null;
        }

        return selectedItem.toString();
    }

    /**
     * Returns the id mapped to the selected name, or -1 when the row is null or GONE, the spinner
     * is null, either collection is empty, nothing is selected, or the name has no id. A row only
     * hidden as INVISIBLE still counts.
     */
    public int getSelectedId(LinearLayout layout, Spinner spinner, ArrayList<String> names, HashMap<String, Integer> ids) {
        if (layout == null) {
            return -1;
        }
        if (layout.getVisibility() == View.GONE) {
            return -1;
        }
        if (spinner == null) {
            return -1;
        }
        if (names.size() == 0) {
            return -1;
        }
        if (ids.size() == 0) {
            return -1;
        }

        Object selectedItem = spinner.getSelectedItem();
        if (selectedItem == null) {
            return -1;
        }

        // Looked up by displayed text, so the result is an id from the server or option list, not
        // a spinner position.
        Integer intValue = ids.get(selectedItem.toString());
        if (intValue == null) {
            return -1;
        }

        return intValue;
    }

    /**
     * Empties each registered error view and hides its parent row when that parent is a
     * LinearLayout; views shared by several keys are visited once per key, with the same result.
     */
    public void clearErrors() {
        if (this.errorViews.size() == 0) {
            return;
        }

        for (View one : this.errorViews.values()) {
            if (one == null) {
                continue;
            }

            if (one instanceof TextView) {
                TextView tv = (TextView) one;
                tv.setText("");
            }

            ViewParent parent = one.getParent();
            if ((parent == null) || !(parent instanceof LinearLayout)) {
                continue;
            }

            LinearLayout pLayout = (LinearLayout) parent;
            pLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the province row and, because cities depend on provinces, the city row too; the lists
     * are kept, but getSelectedId reports -1 for hidden rows, so their values are not sent.
     */
    public void hideProvinceLayout() {
        if (this.provinceLayout != null) {
            this.provinceLayout.setVisibility(View.GONE);
        }
        if (this.cityLayout != null) {
            this.cityLayout.setVisibility(View.GONE);
        }
    }

    public void hideCityLayout() {
        if (this.cityLayout != null) {
            this.cityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides all three lower rows and clears both phone country codes; the lists are not cleared
     * here.
     */
    public void resetRegionSpinners() {
        if (this.regionLayout != null) {
            this.regionLayout.setVisibility(View.GONE);
        }
        if (this.provinceLayout != null) {
            this.provinceLayout.setVisibility(View.GONE);
        }
        if (this.cityLayout != null) {
            this.cityLayout.setVisibility(View.GONE);
        }
        setCountryCode("");
    }

    public void setCountryCode(String country) {
        // A null code becomes an empty string, so both phone fields are cleared in that case.
        String countryCode = StringUtils.orDefault(country, "");
        if (this.phoneCountryCodeValue != null) {
            this.phoneCountryCodeValue.setText(countryCode);
        }
        if (this.jobPhoneCountryCodeValue != null) {
            this.jobPhoneCountryCodeValue.setText(countryCode);
        }
    }

    public void dismissKeyboard() {
        // Uses the focused view; with nothing focused no keyboard call is made.
        hideSoftKeyboard(null);
    }

    public void hideSoftKeyboard(View acceptTarget) {
        View focused = acceptTarget;
        if (focused == null) {
            focused = getCurrentFocus();
        }
        if (focused == null) {
            return;
        }

        // The view is passed to BaseActivity.hideKeyboard along with this activity.
        BaseActivity.hideKeyboard(this, focused);
    }
    // ============================# support and parse funcs #===================================<

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the activity receives configuration changes itself, the label column width is
        // recomputed for the new screen width.
        relayoutLeftColumns();
    }

    @Override
    public void onPause() {
        // Hiding here also cancels a show still waiting in the posted Runnable, since that
        // Runnable checks loadingPopup, which is now null.
        showLoadingPopup(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        showLoadingPopup(false);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (up) button only closes this screen, without setting a result.
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item is passed on to the superclass.
        return true;
    }

    // utils
    public void setupActionBar() {
        // No action bar means nothing to configure, for example under a theme without one.
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }

        // select native elevation
        float elevation = 0;

        // Zero elevation removes the bar's shadow.
        bar.setElevation(elevation);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowCustomEnabled(false);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayShowTitleEnabled(true);

        bar.setTitle("Регистрация");
    }

    // left column takes a third of the screen width
    public void relayoutLeftColumns() {
        // The label column gets a third of the screen width minus two 5dp margins; a
        // 1080-pixel-wide screen with dpToPx(5) at 15 gives 360 - 30 = 330 pixels.
        int screenWidth = DisplayUtils.getDisplaySize(this).x;
        int margin = ViewStyler.dpToPx(5, this);
        int columnWidth = screenWidth / 3 - margin * 2;
        for (int i = 0; i < this.leftColumnLayouts.size(); i++) {
            // A new LayoutParams per layout, so no two rows share one params object.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.leftColumnLayouts.get(i).setLayoutParams(lp);
        }
    }

    public boolean isConfidenceUnchecked() {
        // A missing or hidden box does not block registration; only a visible, unchecked box does.
        if (this.confidenceCheckBox == null) {
            return false;
        }
        if (this.confidenceCheckBox.getVisibility() != View.VISIBLE) {
            return false;
        }

        return !this.confidenceCheckBox.isChecked();
    }

    /**
     * Fills the registration URL template with the current Unix time in seconds, a lowercased hash
     * of an MD5 digest, and the area code. An empty template is returned as is, which makes the
     * register click stop.
     */
    public String buildRegistrationUrl() {
        String regUrl = UrlSettings.getRegistrationUrlTemplate();
        if (regUrl.length() == 0) { return regUrl; }

        // prepare time and key
        long fTime = System.currentTimeMillis() / 1000;
        String fixSalt = "APP_SECRET_PLACEHOLDER";
        try {
            // The digest input is the salt twice followed by the time in seconds; with salt S and
            // time 1000 it is "SS1000". The same time value is substituted for __TIME__ below.
            byte[] tokenBytes = md5Bytes(fixSalt + fixSalt + String.valueOf(fTime));
            String token = StringUtils.Hasher.hash(tokenBytes);
            token = token.toLowerCase();
            // substitute
            regUrl = regUrl.replace("__TIME__", String.valueOf(fTime));
            regUrl = regUrl.replace("__KEY__", String.valueOf(token));
            regUrl = regUrl.replace("__AREA__", AccountSettings.getAreaCode());
        } catch (Exception e) {
            // If hashing throws, the template is returned with its placeholders not yet replaced.
            return regUrl;
        }

        return regUrl;
    }

    /**
     * MD5 over the bytes from StringUtils.getBytes; the result is 16 bytes.
     */
    private byte[] md5Bytes(String str) throws NoSuchAlgorithmException {
        MessageDigest m = MessageDigest.getInstance("MD5");
        m.update(StringUtils.getBytes(str));

        return m.digest();
    }

    /**
     * Walks only the form's scroll view, so the step-one email field is not sent; each tagged view
     * is read by collectField under its tag, with later duplicates overwriting earlier keys.
     */
    public HashMap<String, String> collectFormData() {
        HashMap<String, String> params = new HashMap<String, String>();
        ArrayList<View> taggedViews = new ArrayList<View>();
        if (this.formScrollView != null) {
            collectTaggedViews(this.formScrollView, taggedViews);
        }

        for (int i = 0; i < taggedViews.size(); i++) {
            View tagView = taggedViews.get(i);
            // collectTaggedViews adds only views with a non-null tag, so toString is safe here.
            String tagValue = tagView.getTag().toString();
            collectField(tagView, tagValue, params);
        }

        return params;
    }

    public int getRegionIndex() {
        // Each of these four getters returns the selected item's id at its level, or -1 under the
        // rules in getSelectedId.
        return getSelectedId(this.regionLayout, this.regionSpinner, this.regionNames, this.regionIds);
    }

    public int getProvinceIndex() {
        return getSelectedId(this.provinceLayout, this.provinceSpinner, this.provinceNames, this.provinceIds);
    }

    public int getCityIndex() {
        return getSelectedId(this.cityLayout, this.citySpinner, this.cityNames, this.cityIds);
    }

    public int getCountryIndex() {
        return getSelectedId(this.countryLayout, this.countrySpinner, this.countryNames, this.countryIds);
    }

    /**
     * The list always grows, while the maps overwrite an existing name, so two countries with the
     * same name would share the later id and code.
     */
    public void addCountry(String countryName, int countryId, String countryCode) {
        this.countryNames.add(countryName);
        this.countryIds.put(countryName, countryId);
        this.countryCodes.put(countryName, countryCode);
    }

    /**
     * Styles the view as a centered red full-size text and records the key; null views and empty
     * keys are ignored. A key registered twice appears twice in errorKeys, and its first index
     * counts for scrolling.
     */
    public void registerErrorView(String tag, View errorView) {
        if ((tag == null) || (tag.length() == 0) || (errorView == null)) {
            return;
        }

        if (errorView instanceof TextView) {
            TextView tv = (TextView)errorView;
            styleTextView(tv);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.parseColor("#ff0000"));
        }

        this.errorKeys.add(tag);
        this.errorViews.put(tag, errorView);
    }

    /**
     * Rebuilds the country list from the built-in option text and returns the position of the
     * option marked selected. The hint option is included at position 0 with id 0.
     */
    public int loadCountries() {
        this.countryIds.clear();
        this.countryNames.clear();
        this.countryCodes.clear();

        String contents = "    \t\t\t<option value=\"\">Выберите страну</option>\n    \t\t\t" +
                "    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+355\" " +
                "value=\"8\">Албания</option>\n    \t\t\t    \t\t\t    <option data-code=\"+213\" " +
                "value=\"9\">Алжир</option>\n    \t\t\t    \t\t\t    <option data-code=\"+685\" " +
                "value=\"10\">Американское Самоа</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+244\" " +
                "value=\"12\">Ангола</option>\n    \t\t\t    \t\t" +
                "\t    <option data-code=\"+376\" " +
                "value=\"13\">Андорра</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1268\" " +
                "value=\"14\">Антигуа и Барбуда</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+374\" " +
                "value=\"16\">Армения</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+93\" " +
                "value=\"18\">Афганистан</option>\n    \t\t\t    \t\t" +
                "\t    <option data-code=\"+1242\" " +
                "value=\"19\">Багамы</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+501\" " +
                "value=\"24\">Белиз</option>\n    \t\t\t    \t\t\t    <option data-code=\"+32\" " +
                "value=\"25\">Бельгия</option>\n    \t\t\t    \t\t\t    <option data-code=\"+229\" " +
                "value=\"26\">Бенин</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1441\" " +
                "value=\"27\">Бермудские острова</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1284\" " +
                "value=\"40\">Британские Виргинские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1340\" " +
                "value=\"41\">Виргинские острова США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+243\" " +
                "value=\"91\">Демократическая Республика Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1767\" " +
                "value=\"63\">Доминика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1829\" " +
                "value=\"64\">Доминиканская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"900\" " +
                "value=\"224\">Зурумбия</option>\n    \t\t\t    \t\t" +
                "\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n    " +
                "\t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+1345\" " +
                "value=\"140\">Каймановы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+855\" " +
                "value=\"79\">Камбоджа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+686\" " +
                "value=\"86\">Кирибати</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+86\" " +
                "value=\"87\">Китай (КНР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+53\" " +
                "value=\"95\">Куба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+965\" " +
                "value=\"96\">Кувейт</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+371\" " +
                "value=\"98\">Латвия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+423\" " +
                "value=\"103\">Лихтенштейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+352\" " +
                "value=\"105\">Люксембург</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+230\" " +
                "value=\"106\">Маврикий</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+222\" " +
                "value=\"107\">Мавритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+261\" " +
                "value=\"108\">Мадагаскар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+265\" " +
                "value=\"110\">Малави</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+60\" " +
                "value=\"111\">Малайзия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+960\" " +
                "value=\"113\">Мальдивы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+356\" " +
                "value=\"114\">Мальта</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+212\" " +
                "value=\"115\">Марокко</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+596\" " +
                "value=\"116\">Мартиника</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+52\" " +
                "value=\"118\">Мексика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1664\" " +
                "value=\"124\">Монтсеррат</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+234\" " +
                "value=\"130\">Нигерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+31\" " +
                "value=\"131\">Нидерланды</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+505\" " +
                "value=\"132\">Никарагуа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+687\" " +
                "value=\"135\">Новая Каледония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+47\" " +
                "value=\"136\">Норвегия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+971\" " +
                "value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+672\" " +
                "value=\"139\">Остров Норфолк</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+682\" " +
                "value=\"141\">Острова Кука</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1649\" " +
                "value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+351\" " +
                "value=\"151\">Португалия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+966\" " +
                "value=\"160\">Саудовская Аравия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1670\" " +
                "value=\"163\">Северные Марианские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1784\" " +
                "value=\"165\">Сент-Винсент и Гренадины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1869\" " +
                "value=\"167\">Сент-Китс и Невис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+386\" " +
                "value=\"173\">Словения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+677\" " +
                "value=\"175\">Соломоновы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+232\" " +
                "value=\"179\">Сьерра-Леоне</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+992\" " +
                "value=\"180\">Таджикистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+886\" " +
                "value=\"183\">Тайвань (Китай)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+670\" " +
                "value=\"184\">Тимор-Лесте</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+690\" " +
                "value=\"186\">Токелау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+298\" " +
                "value=\"196\">Фарерские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+500\" " +
                "value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+236\" " +
                "value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+420\" " +
                "value=\"208\">Чешская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+41\" " +
                "value=\"210\">Швейцария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+94\" " +
                "value=\"212\">Шри-Ланка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>" +
                "\n    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+27\" " +
                "value=\"219\">Южная Африка (ЮАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+82\" " +
                "value=\"220\">Южная Корея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка" +
                "</option>\n    \t\t\t    \t\t\t    <option data-code=\"+81\" " +
                "value=\"222\">Япония</option>";

        // Stays 0, the hint, if no option carries the selected attribute.
        int selectedIndex = 0;
        OptionParser optparser = new OptionParser(contents);
        int curIndex = 0;
        while(optparser.hasNext()) {
            // Missing data-code or value attributes read as empty; an empty value becomes id 0
            // through parseIntOrDefault.
            String countryCode = optparser.getAttribute("data-code", "");
            String idText = optparser.getAttribute("value", "");
            boolean isSelected = (optparser.getAttribute("selected", null) != null);
            String name = optparser.getText();

            if (isSelected) {
                selectedIndex = curIndex;
            }

            // Every option is added, including the hint, so list positions match curIndex. The
            // hint's empty value gives id 0, which is sent as an empty field.
            addCountry(name, StringUtils.parseIntOrDefault(idText, 0), countryCode);
            curIndex++;
        }

        return selectedIndex;
    }

    /**
     * Applies theme and scale, the form edit background and a 5dp left padding; the background
     * call replaces any padding from the theme, which is why padding is set after it.
     */
    public void styleEditText(EditText t) {
        if (t == null) {
            return;
        }

        ViewStyler.applyTheme(t, this);
        ViewStyler.applyScale(t, this.scaleFactor);

        t.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

        int padding = ViewStyler.dpToPx(5, this);
        t.setPadding(padding, 0, 0, 0);
    }

    /**
     * Check boxes only get theme and scale, no background or padding changes.
     */
    public void styleCheckBox(CheckBox t) {
        if (t == null) {
            return;
        }

        ViewStyler.applyTheme(t, this);
        ViewStyler.applyScale(t, this.scaleFactor);
    }

    /**
     * Full-size variant of styleCaption.
     */
    public void styleTextView(TextView t) {
        styleCaption(t, false);
    }

    /**
     * Small captions use 70% of the scale factor; with scaleFactor 1.2 they get 0.84.
     */
    public void styleCaption(TextView t, boolean applySmall) {
        if (t == null) {
            return;
        }

        ViewStyler.applyTheme(t, this);
        ViewStyler.applyScale(t, applySmall ? this.scaleFactor * 0.7f : this.scaleFactor);
    }

    /**
     * Sizes an input to fit digitCount nines at its own text size and gives its caption the same
     * width. Example: if "9999" measures 80 pixels and the gap is 15, a non-last field is 80 wide
     * with a 15 right margin and its caption is 95 wide, so caption and field line up.
     */
    public void sizeFieldToDigits(EditText field, TextView caption, int digitCount, boolean lastField) {
        if ((field == null) || (caption == null) || (digitCount < 0)) {
            return;
        }

        // Uses the field's current text size, so this must run after the field has been scaled by
        // styleEditText.
        Paint textPaint = new TextPaint();
        textPaint.setTextSize(field.getTextSize());
        StringBuilder digitStr = new StringBuilder();
        for (int i = 0; i < digitCount; i++) {
            digitStr.append("9");
        }

        float measured = textPaint.measureText(digitStr.toString(), 0, digitStr.length());

        // set props
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)measured, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        int gap = ViewStyler.dpToPx(5, this);
        if (!lastField) {
            lp.rightMargin = gap;
            // The caption has no margin of its own, so the gap is added to its width to keep the
            // next caption aligned with the next field.
            measured += (float)gap;
        }

        field.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams((int)measured, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

        caption.setLayoutParams(lp);
    }

    /**
     * Shows msg in an error text view and its parent row. Non-empty messages are appended to any
     * text already there, so keys that share a view stack their messages; an empty or null message
     * clears the text and hides the row.
     */
    public void setErrorText(View logicalView, String msg) {
        if (logicalView == null) {
            return;
        }

        if (!(logicalView instanceof TextView)) {
            return;
        }

        TextView tv = (TextView)logicalView;
        boolean visible = true;
        ViewParent layout = logicalView.getParent();

        if ((msg == null) || (msg.length() == 0)) {
            tv.setText("");
            visible = false;
        } else {
            String oldText = tv.getText().toString();
            if (oldText.length() > 0) {
                // Lines are joined with "\r\n", one message per line.
                tv.setText(oldText + "\r\n" + msg);
            } else {
                tv.setText(msg);
            }
        }

        // Only a LinearLayout parent is shown or hidden, matching what clearErrors hides.
        if (layout instanceof LinearLayout) {
            ((LinearLayout)layout).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears previous errors, puts each known key's message into its view and remembers the
     * smallest errorKeys index found. Unknown keys are logged and collected into one toast text.
     * Example: errors for "sity" and "password" show both and scroll to the password row, because
     * password was registered earlier.
     */
    public void showServerErrors(HashMap<String, String> errors) {
        clearErrors();

        if ((errors == null) || (errors.size() == 0)) {
            return;
        }

        StringBuilder msgText = new StringBuilder();
        int validCount = 0;

        // first pass - set all fields
        int firstFoundPos = -1;
        for (Map.Entry<String, String> entry: errors.entrySet()) {
            // Entries with null keys or messages are skipped without affecting the counts.
            if (entry == null) { continue; }
            String tag = entry.getKey();
            String msg = entry.getValue();

            if ((tag == null) || (msg == null)) {
                continue;
            }

            // A key repeated in errorKeys counts at its first index.
            int pos = this.errorKeys.indexOf(tag);
            if (pos >= 0) {
                // register minimal pos
                if (firstFoundPos < 0) {
                    firstFoundPos = pos;
                } else if (pos < firstFoundPos) {
                    firstFoundPos = pos;
                }

                View view = this.errorViews.get(tag);
                setErrorText(view, msg);
                continue;
            }

            // general error
            Logger.info("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", tag, msg));
            // Empty messages for unknown keys are logged but not counted or shown.
            if (msg.length() > 0) {
                if (msgText.length() > 0) {
                    msgText.append("\r\n");
                }

                msgText.append(msg);
                validCount++;
            }
        }

        // scroll to first error
        boolean scrollInitiated = scrollToFirstError(firstFoundPos);
        // When a field error was found and its row exists, the method returns here, so messages
        // for unknown keys are logged but not shown as a toast in that case.
        if (scrollInitiated) {
            return;
        }

        if (msgText.length() == 0) {
            return;
        }

        if (validCount <= 0) {
            return;
        }

        String letter = "Ошибка";
        // Two or more unknown-key messages switch the prefix to the plural form.
        if (validCount > 1) {
            letter = "Ошибки";
        }
        String finalMsg = String.format("%s регистрации - %s", letter, msgText.toString());
        Toast.makeText(this, finalMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts a scroll to the row holding the error view at errorKeys position pos and returns true;
     * returns false for an out-of-range position, a missing view or a parent that is not a
     * LinearLayout.
     */
    public boolean scrollToFirstError(int pos) {
        if (this.formScrollView == null) {
            return false;
        }

        if ((pos < 0) || (pos >= this.errorKeys.size())) {
            return false;
        }

        String tag = this.errorKeys.get(pos);
        View view = this.errorViews.get(tag);
        if (view == null) {
            return false;
        }

        ViewParent parent = view.getParent();
        if (parent instanceof LinearLayout) {
            // Scrolls to the parent row, not the text view, so the whole error row starts at the
            // top of the visible area.
            scrollToView((LinearLayout) parent, null);
            return true;
        }

        return false;
    }

    /**
     * Scrolls the form so v's top is at the top of the viewport, then shows message as a toast if
     * there is one.
     */
    public void scrollToView(View v, String message) {
        if ((this.formScrollView == null) || (v == null)) {
            return;
        }
        // Posted so the offsets are computed after the rows just made visible by setErrorText have
        // been laid out.
        this.formScrollView.post(new Runnable() {
            @Override
            public void run() {
                if ((formScrollView == null) || (v == null)) { return; }

                int desiredPos = computeTopOffset(formScrollView, v.getParent(), v, 0);
                formScrollView.scrollTo(0, desiredPos);

                // message
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(RegisterUserActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Adds up getTop of targetView and of each ancestor until reaching top, so the result is
     * targetView's offset inside top's content. Example: a row at 40 inside a layout at 300, which
     * sits directly in the scroll view, gives 340. A null parent ends the sum early.
     */
    private int computeTopOffset(ViewGroup top, ViewParent childParent, View targetView, int deep) {
        ViewGroup vGroup = (ViewGroup) childParent;
        int adv = 0;
        adv += targetView.getTop();
        adv += deep;
        if ((vGroup == null) || (vGroup.equals(top))) {
            // done compute
            return adv;
        }

        ViewParent parent = vGroup.getParent();
        return computeTopOffset(top, parent, vGroup, adv);
    }

    /**
     * Turns a two-digit year into a full year relative to the current year. With the current
     * year's last two digits at 30, input 25 becomes the current century plus 25, while 45 becomes
     * the previous century plus 45. Values from 100 up are returned unchanged.
     */
    public int expandTwoDigitYear(int nDigits) {
        if (nDigits >= 100) {
            return nDigits;
        }

        // for two-digit years
        // use simple logic without year limits
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // A current year below 100 leaves the input unchanged, because it has no century part to
        // add.
        if (year < 100) {
            return nDigits;
        }
        year = year % 100;
        int century = now.get(Calendar.YEAR) - year;

        // Years up to the current two-digit value count as this century, so the current year
        // itself stays in it.
        if (nDigits <= year) {
            // same century
            return century + nDigits;
        }

        // previous century
        return (century - 100) + nDigits;
    }
    // ============================# support and parse funcs #===================================<
}
