/*
 * Exercises user registration as the main menu starts it for a result: an email check step, then
 * the form with a country, region, province and city cascade fed by the server, and a result
 * handed back to the main screen. Other tests cover an email that is already taken, field errors
 * the server returns, the consent check made before any request, and parseBirthday's date rules. A
 * new account is kept with id 0, and a later start of the main screen learns the real id from the
 * server, which a wrong password prevents. CurrentUser is read to see which login, password and id
 * the app ends up keeping.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.select;
import static ru.talvovan.app_288000005791.FormInput.shown;
import static ru.talvovan.app_288000005791.FormInput.type;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import core.CurrentUser;

@RunWith(RobolectricTestRunner.class)
public class RegisterUserActivityTest {
    /**
     * A new rule instance, and so a new server, for each test method.
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /** The registration screen as the main screen's menu starts it. */
    private RegisterUserActivity openFromMainMenu() {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Регистрация", menu.findItem(ContactsMainMenuActivity.OPTION_REGISTER_USER).getTitle().toString());
        main.onOptionsItemSelected(menu.findItem(ContactsMainMenuActivity.OPTION_REGISTER_USER));
        // The main screen starts registration for a result, so the intent is taken from the
        // for-result queue and its request code checked before the screen is built from it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ContactsMainMenuActivity.REQUEST_REGISTER_USER, started.requestCode);
        return Robolectric.buildActivity(RegisterUserActivity.class, started.intent).setup().get();
    }

    /**
     * Sends the email for checking; which panel follows depends on the server's answer, so callers
     * wait for it.
     */
    private static void checkEmail(RegisterUserActivity activity, String email) {
        type(activity, R.id.registrationEmailEditText, email);
        activity.findViewById(R.id.registrationEmailNextBtn).performClick();
    }

    @Test
    public void newUserRegistersThroughEmailCheckFormAndRegionCascade() {
        RegisterUserActivity activity = openFromMainMenu();
        // The spaces around the address are trimmed: the form's email field shows the bare
        // address.
        checkEmail(activity, " anna@example.ru ");
        waitUntil(() -> shown(activity, R.id.registrationScrollView));
        // The email step is hidden once the form is shown.
        assertFalse(shown(activity, R.id.registrationEmailScrollView));
        assertEquals("anna@example.ru", ((EditText) activity.findViewById(R.id.registrationEmailValue)).getText().toString());

        type(activity, R.id.registrationPasswordlValue, "secret_12");
        type(activity, R.id.registrationRepeatPasswordValue, "secret_12");
        type(activity, R.id.registrationFirstNameValue, "Анна");
        type(activity, R.id.registrationLastNameValue, "Смирнова");
        // A two-digit year: "99" is stored by the server as 1999, while "07" parses as 2007 in the
        // birthday test.
        type(activity, R.id.registrationBirthdayValue, "05.03.99");
        // Russia is preselected: its regions come from the server, then a region's provinces,
        // then a province's cities.
        assertEquals("7", ((EditText) activity.findViewById(R.id.registrationPhoneCountryCodeValue)).getText().toString());
        // Each location level appears only after the previous pick has loaded its entries, so
        // every step waits for the next layout.
        waitUntil(() -> shown(activity, R.id.registrationRegionLayout));
        select(activity.findViewById(R.id.registrationRegionSpinner), "Москва");
        waitUntil(() -> shown(activity, R.id.registrationProvinceLayout));
        select(activity.findViewById(R.id.registrationProvinceSpinner), "Зеленоград");
        waitUntil(() -> shown(activity, R.id.registrationCityLayout));
        select(activity.findViewById(R.id.registrationCitySpinner), "Крюково");
        ((CheckBox) activity.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        ServerStandIn.settle();
        activity.findViewById(R.id.registrationBtn).performClick();

        // The screen finishes with RESULT_OK for the main screen's request once the server has
        // accepted the account.
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The record keeps the server's own field names, "familia" for the last name and "sity"
        // for the city, and holds the places as numeric ids rather than the names picked.
        Map<String, String> user = standIn.server.getAccounts().find("anna@example.ru");
        assertEquals("Анна", user.get("name"));
        assertEquals("Смирнова", user.get("familia"));
        assertEquals("2", user.get("country"));
        assertEquals("77", user.get("region"));
        assertEquals("2", user.get("region_part"));
        assertEquals("5", user.get("sity"));
        assertEquals("1999", user.get("birth_year"));
        // The new account becomes the stored one, with the login and password typed in the form.
        assertEquals("anna@example.ru", CurrentUser.getLogin());
        assertEquals("secret_12", CurrentUser.getPassword());

        // The account is kept with id 0; the main screen's first sync learns the server's id.
        assertEquals(0, CurrentUser.getId());
        Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup();
        // The main screen's sync replaces the 0 with the id the server gave the account.
        waitUntil(() -> CurrentUser.getId() == Integer.parseInt(user.get("id")));
    }

    @Test
    public void aWrongPasswordLearnsNoId() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "petr@example.ru", "password1");
        // The account exists, but the stored password differs from the one registered, so signing
        // in fails.
        BaseActivity.storeCredentials(true, "petr@example.ru", "wrong", 0, "", "");
        Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup();
        ServerStandIn.settle();
        // Once the sync has settled the id is still 0: a failed sign-in learns nothing.
        assertEquals(0, CurrentUser.getId());
    }

    @Test
    public void takenEmailShowsThePanelToEnterOrToRegisterAnotherEmail() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "petr@example.ru", "password1");

        RegisterUserActivity other = openFromMainMenu();
        // The address differs from the registered one only in letter case and is still reported as
        // taken.
        checkEmail(other, "Petr@example.ru");
        waitUntil(() -> shown(other, R.id.registrationEmailSecondStepLayout));
        // The second-step panel replaces the first one.
        assertFalse(shown(other, R.id.registrationEmailFirstStepLayout));
        String text = ((TextView) other.findViewById(R.id.registrationEmailSecondStepText)).getText().toString();
        // The screen's text is the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(text, text.startsWith("Пользователь с таким E-mail уже зарегистрирован и Вы можете"));
        // "Continue registration" opens the form for another email.
        other.findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration).performClick();
        // The form opens with an empty email so a different address can be typed.
        assertTrue(shown(other, R.id.registrationScrollView));
        assertEquals("", ((EditText) other.findViewById(R.id.registrationEmailValue)).getText().toString());

        // "Enter" keeps the email as the account and returns.
        RegisterUserActivity enter = openFromMainMenu();
        checkEmail(enter, "petr@example.ru");
        waitUntil(() -> shown(enter, R.id.registrationEmailSecondStepLayout));
        // Enter finishes the screen within the click, with RESULT_OK, and the taken email becomes
        // the stored login.
        enter.findViewById(R.id.registrationEmailSecondStepBtnEnter).performClick();
        assertTrue(enter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(enter).getResultCode());
        assertEquals("petr@example.ru", CurrentUser.getLogin());
    }

    @Test
    public void serverFieldErrorsShowUnderTheirFields() {
        RegisterUserActivity activity = openFromMainMenu();
        checkEmail(activity, "ivan@example.ru");
        waitUntil(() -> shown(activity, R.id.registrationScrollView));
        // Several errors on purpose: a short password, a repeat that differs, no last name and,
        // below, no country.
        type(activity, R.id.registrationPasswordlValue, "short");
        type(activity, R.id.registrationRepeatPasswordValue, "other");
        type(activity, R.id.registrationFirstNameValue, "Иван");
        // The country's hint is sent as an empty country.
        select(activity.findViewById(R.id.registrationCountrySpinner), "Выберите страну");
        ServerStandIn.settle();
        // With no country chosen the region row stays hidden.
        assertFalse(shown(activity, R.id.registrationRegionLayout));
        // collectFormData keys the request fields as reg[...]; the hint entry maps to an empty
        // country.
        assertEquals("", activity.collectFormData().get("reg[country]"));
        ((CheckBox) activity.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        activity.findViewById(R.id.registrationBtn).performClick();

        TextView countryError = activity.findViewById(R.id.registrationWrongCountryText);
        // The errors come with the server's answer, so the test waits for the country message.
        waitUntil(() -> countryError.getText().length() > 0);
        assertEquals("Не указана страна", countryError.getText().toString());
        // Each error's parent row is shown along with its text.
        assertTrue(((View) countryError.getParent()).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) activity.findViewById(R.id.registrationWrongPasswordText)).getText().toString().startsWith("Пароль должен"));
        assertEquals("Пароли не совпадают", ((TextView) activity.findViewById(R.id.registrationWrongPasswordRepeatText)).getText().toString());
        assertEquals("Не указана фамилия", ((TextView) activity.findViewById(R.id.registrationWrongLastNameText)).getText().toString());
        // The first name was given, so its error row stays hidden; the screen stays open and no
        // account is created.
        assertFalse(((View) activity.findViewById(R.id.registrationWrongFirstNameText).getParent()).getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());
        assertNull(standIn.server.getAccounts().find("ivan@example.ru"));
    }

    @Test
    public void submitWithoutConsentIsRefusedBeforeAnyRequest() {
        RegisterUserActivity activity = openFromMainMenu();
        checkEmail(activity, "olga@example.ru");
        waitUntil(() -> shown(activity, R.id.registrationScrollView));
        type(activity, R.id.registrationPasswordlValue, "secret_12");
        type(activity, R.id.registrationRepeatPasswordValue, "secret_12");
        ((Button) activity.findViewById(R.id.registrationBtn)).performClick();
        // The toast is there as soon as the click returns, so consent is checked before any
        // request goes out.
        assertEquals("Необходимо принять условия конфиденциальности!", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> true);
        // The server has no account for the address, so nothing was registered.
        assertNull(standIn.server.getAccounts().find("olga@example.ru"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void birthdayTakesDayMonthYearAndExpandsTwoDigitYears() {
        // Built without an intent, since parseBirthday needs only the activity instance.
        RegisterUserActivity activity = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        // parts is reused across calls; after the second parse it holds exactly the new day, month
        // and year, so earlier values do not pile up.
        ArrayList<Integer> parts = new ArrayList<>();
        // A two-digit year "07" expands to 2007; a four-digit year is kept as given.
        assertTrue(activity.parseBirthday("05.03.07", parts));
        assertEquals(Arrays.asList(5, 3, 2007), parts);
        assertTrue(activity.parseBirthday("31.12.1980", parts));
        assertEquals(Arrays.asList(31, 12, 1980), parts);
        // Refused: no year, a one-digit year, day 32, month 13, and a fourth part.
        assertFalse(activity.parseBirthday("05.03", parts));
        assertFalse(activity.parseBirthday("05.03.7", parts));
        assertFalse(activity.parseBirthday("32.01.1990", parts));
        assertFalse(activity.parseBirthday("01.13.1990", parts));
        assertFalse(activity.parseBirthday("01.01.1990.5", parts));
    }
}
