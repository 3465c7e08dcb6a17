/*
 * Registers a company through the screen the main menu opens: region, province and city spinners
 * that load one after another, the company fields, and a logo picked from the gallery, then checks
 * the company record the server holds. A second test covers refusals, a toast when nobody is
 * signed in and a message under the INN field when the INN is refused, with nothing stored. The
 * package-visible pickLogoFromGallery plays the system picker by clicking the attach popup's
 * gallery item and answering with a PNG written to the cache directory. Native graphics mode makes
 * Bitmap.compress write real PNG bytes, which the logo check relies on.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.select;
import static ru.talvovan.app_288000005791.FormInput.shown;
import static ru.talvovan.app_288000005791.FormInput.type;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.Companies;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterCompanyActivityTest {
    /**
     * A new rule instance, and so a new server, for each test method.
     */
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /** The company registration screen as the main screen's menu starts it. */
    private RegisterCompanyActivity openFromMainMenu() {
        // launcherIntent starts the main screen as the launcher would, and setup() takes it to
        // resumed.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        RoboMenu menu = new RoboMenu(main);
        // Filling a RoboMenu through onCreateOptionsMenu gives real menu items to look up by id
        // and pass to onOptionsItemSelected.
        main.onCreateOptionsMenu(menu);
        assertEquals("Регистрация организации", menu.findItem(ContactsMainMenuActivity.OPTION_REGISTER_COMPANY).getTitle().toString());
        main.onOptionsItemSelected(menu.findItem(ContactsMainMenuActivity.OPTION_REGISTER_COMPANY));
        // This screen is started with a plain startActivity, not for a result, so it is taken from
        // the plain started-activity queue.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterCompanyActivity.class, started).setup().get();
    }

    /** Fills the form of a company in Moscow's Arbat. */
    private static void fillForm(RegisterCompanyActivity activity, String inn) {
        // Each location spinner sits in a layout that shows only once its entries are loaded, and
        // picking an entry is what loads the next level, so every step waits for the next layout
        // before selecting.
        waitUntil(() -> shown(activity, R.id.talvovanRegisterCompanyRegionLayout));
        select(activity.findViewById(R.id.talvovanRegisterCompanyRegionSpinner), "Москва");
        waitUntil(() -> shown(activity, R.id.talvovanRegisterCompanyProvinceLayout));
        select(activity.findViewById(R.id.talvovanRegisterCompanyProvinceSpinner), "Центральный округ");
        waitUntil(() -> shown(activity, R.id.talvovanRegisterCompanyCityLayout));
        select(activity.findViewById(R.id.talvovanRegisterCompanyCitySpinner), "Арбат");
        // The legal form's spinner does not depend on the location cascade and is set directly.
        select(activity.findViewById(R.id.talvovanRegisterCompanyTypeSpinner), "ООО (Общество с ограниченной ответственностью)");
        type(activity, R.id.talvovanRegisterCompanyNameEditText, "Ромашка & Ко");
        // The INN is a parameter so a test can send a value the server refuses, such as "123".
        type(activity, R.id.talvovanRegisterCompanyInnEditText, inn);
        type(activity, R.id.talvovanRegisterCompanyKppEditText, "770101001");
        type(activity, R.id.talvovanRegisterCompanyPhoneEditText, "+7 495 123-45-67");
    }

    @Test
    public void companyWithLogoFromTheGalleryReachesTheServer() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "boss@example.ru", "password1");
        BaseActivity.storeCredentials(true, "boss@example.ru", "password1", 0, "", "");
        RegisterCompanyActivity activity = openFromMainMenu();
        assertEquals("Новая организация", activity.getSupportActionBar().getTitle().toString());
        fillForm(activity, "7701234567");

        // The logo: the attach menu's gallery item, then the picked image comes back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Tapping the logo text opens the attach popup that pickLogoFromGallery works through.
        activity.findViewById(R.id.talvovanRegisterCompanyLogoLoadText).performClick();
        // 160 is the request code the screen is expected to use for its gallery pick.
        pickLogoFromGallery(activity, 160);
        // The preview row shows once the returned image has been taken in.
        assertTrue(shown(activity, R.id.talvovanRegisterCompanyLogoPreviewLayout));
        type(activity, R.id.talvovanRegisterCompanyFaxEditText, "+7 495 123-45-68");

        // The upload does not finish within the click, so the test waits until the server holds
        // exactly one company.
        activity.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
        waitUntil(() -> standIn.server.getCompanies().list().size() == 1);
        Companies.Company company = standIn.server.getCompanies().list().get(0);
        assertEquals("boss@example.ru", company.ownerEmail);
        assertEquals("Ромашка & Ко", company.fields.get("title"));
        assertEquals("7701234567", company.fields.get("inn"));
        // The places and the legal form reach the server as numeric ids, not as the names picked:
        // country_id, region_id, region_part_id, city_id and company_type.
        assertEquals("2", company.fields.get("country_id"));
        assertEquals("77", company.fields.get("region_id"));
        assertEquals("1", company.fields.get("region_part_id"));
        assertEquals("3", company.fields.get("city_id"));
        assertEquals("2", company.fields.get("company_type"));
        // The fax typed after the logo was picked still arrives, so the fields are read at submit
        // time.
        assertEquals("+7 495 123-45-68", company.fields.get("fax"));
        // Registered, the form tells so and closes.
        waitUntil(activity::isFinishing);
        // The success toast is checked once the screen is finishing, after the server accepted the
        // company.
        assertEquals("Организация успешно зарегистрирована", ShadowToast.getTextOfLatestToast());
        // The file picked was logo.png, yet the server records the logo as avatar.png; its first
        // four bytes are the PNG signature, 0x89 followed by "PNG".
        assertEquals("avatar.png", company.logoName);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(company.logo, 4));
    }

    @Test
    public void serverRefusalsShowUnderTheFieldsOrAsAToast() throws Exception {
        // Nobody is signed in: the server doesn't know who registers.
        RegisterCompanyActivity anonymous = openFromMainMenu();
        fillForm(anonymous, "7701234567");
        // Without credentials the request is refused and the refusal is shown as a toast; waiting
        // on the toast text covers the request's round trip.
        anonymous.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
        waitUntil(() -> "Ошибка авторизации".equals(ShadowToast.getTextOfLatestToast()));

        ServerStandIn.registerAccount(standIn.server, "boss@example.ru", "password1");
        BaseActivity.storeCredentials(true, "boss@example.ru", "password1", 0, "", "");
        RegisterCompanyActivity activity = openFromMainMenu();
        // An INN of "123" is refused field by field rather than as a toast.
        fillForm(activity, "123");
        activity.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
        TextView innError = activity.findViewById(R.id.talvovanRegisterCompanyWrongInnText);
        // The message arrives with the server's answer, so the test waits for the text to be
        // filled.
        waitUntil(() -> innError.getText().length() > 0);
        assertEquals("Неправильный ИНН", innError.getText().toString());
        // The error's parent row is made visible with the text, and a refused request stores no
        // company.
        assertTrue(((View) innError.getParent()).getVisibility() == View.VISIBLE);
        assertEquals(0, standIn.server.getCompanies().list().size());
    }

    /**
     * Picks the gallery item of the attach menu just shown and hands back a picture from it, as
     * the system picker does for the request code given.
     */
    static void pickLogoFromGallery(Activity activity, int requestCode) throws Exception {
        // The popup is the latest window Robolectric saw opened; its list is found by searching
        // the popup's content view.
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals("Галерея", String.valueOf(((android.view.MenuItem) items.getItemAtPosition(0)).getTitle()));
        // performItemClick with a null view, position 0 and id 0 fires the list's click listener
        // as a tap on the first row would.
        items.performItemClick(null, 0, 0);
        // The gallery item starts an activity for a result; its request code is checked before the
        // result is delivered.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        File logo = new File(activity.getCacheDir(), "logo.png");
        // A 40 by 30 red bitmap, compressed at quality 100, gives a real PNG file under native
        // graphics.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult matches chooser.intent to the request it belongs to, so onActivityResult
        // gets that request code, RESULT_OK and the file's Uri as data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
    }

    /**
     * Looks at the view itself first, then at each child in order, for a ListView.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        assertNotNull(null);
        return null;
    }
}
