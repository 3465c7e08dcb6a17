/*
 * Robolectric tests of the two web-view screens: WebAppUrlActivity, which opens a page from intent
 * extras, and WebRegisterUserActivity, which the main menu starts for a result. The tests never
 * load real pages. They take the screen's WebViewClient through Robolectric's shadow and call its
 * callbacks directly, as a WebView would on navigation or error. The registration page talks back
 * to the app by navigating to a "talvovan-app:" URL that carries URL-encoded JSON, and the screen
 * reads that JSON to sign the account in or to stay open.
 */
package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.FormInput.shown;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import core.CurrentUser;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    /**
     * Both screens use the same WebView id, so one helper serves both.
     */
    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webAppUrlWebView);
    }

    private static WebViewClient client(Activity activity) {
        // The client that the activity installed, read from the shadow, so its callbacks can be
        // called by hand.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** A page's answer to the app, as the page goes to it. */
    private static String answer(String json) {
        // Uri.encode escapes the quotes and braces, so the JSON survives as one URL.
        return "talvovan-app:" + Uri.encode(json);
    }

    @Test
    public void pageThatFailsShowsTheErrorPanelAndRetryLoadsItAgain() {
        // As a mark's link opens it.
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebAppUrlActivity.class)
                .putExtra("web_app_title_param", "Ссылка к пометке")
                .putExtra("web_app_start_url_param", "http://example.ru/news")
                .putExtra("web_app_own_urls_param", "")
                .putExtra("web_app_element_ids_param", "");
        // setup() runs onCreate, which is expected to load the start URL at once.
        WebAppUrlActivity activity = Robolectric.buildActivity(WebAppUrlActivity.class, start).setup().get();
        WebView web = webView(activity);
        assertEquals("http://example.ru/news", shadowOf(web).getLastLoadedUrl());
        assertFalse(shown(activity, R.id.webAppUrlWebErrorLayout));

        // A page of the same site stays in the app, and fails.
        assertFalse(client(activity).shouldOverrideUrlLoading(web, "http://example.ru/news/2"));
        // Simulates a failed DNS lookup of the second page. The description text is expected to
        // appear as-is in the error panel.
        client(activity).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://example.ru/news/2");
        assertTrue(shown(activity, R.id.webAppUrlWebErrorLayout));
        assertEquals("Страница не загрузилась", ((TextView) activity.findViewById(R.id.webAppUrlWebErrorCaptionText)).getText().toString());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) activity.findViewById(R.id.webAppUrlWebErrorText)).getText().toString());

        // Retry reloads the page that failed, not the start URL, and hides the error panel again.
        activity.findViewById(R.id.webAppUrlWebBtnRetry).performClick();
        assertFalse(shown(activity, R.id.webAppUrlWebErrorLayout));
        assertTrue(shown(activity, R.id.webAppUrlWebView));
        assertEquals("http://example.ru/news/2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linkOfAnotherSiteOpensInTheBrowser() {
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebAppUrlActivity.class)
                .putExtra("web_app_start_url_param", "http://example.ru/")
                .putExtra("web_app_own_urls_param", "http://docs.example.com/");
        WebAppUrlActivity activity = Robolectric.buildActivity(WebAppUrlActivity.class, start).setup().get();
        // A link under one of the own URLs returns false, so the WebView loads it itself.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "http://docs.example.com/help"));
        // A link outside the start site and the own URLs returns true and is handed to the browser
        // as an ACTION_VIEW intent.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "http://other.org/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.org/", browser.getDataString());
    }

    /** The web registration as the main screen's menu starts it. */
    private WebRegisterUserActivity openWebRegistration() {
        // Goes through the main screen's options menu, as a user would, to get the exact intent it
        // starts.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Регистрация на сайте", menu.findItem(ContactsMainMenuActivity.OPTION_WEB_REGISTER_USER).getTitle().toString());
        main.onOptionsItemSelected(menu.findItem(ContactsMainMenuActivity.OPTION_WEB_REGISTER_USER));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The registration is started for a result under REQUEST_REGISTER_USER, so the main screen
        // can react when it finishes.
        assertEquals(ContactsMainMenuActivity.REQUEST_REGISTER_USER, started.requestCode);
        // Built from the intent the menu started, so the screen sees the same extras.
        WebRegisterUserActivity activity = Robolectric.buildActivity(WebRegisterUserActivity.class, started.intent).setup().get();
        // The page comes from the server's /user/webregister path.
        assertEquals(standIn.server.getBaseUrl() + "/user/webregister", shadowOf(webView(activity)).getLastLoadedUrl());
        return activity;
    }

    @Test
    public void webRegistrationStoresTheAccountFromThePagesAnswer() {
        WebRegisterUserActivity activity = openWebRegistration();
        // The email arrives with spaces around it. The stored login is expected to be trimmed.
        // Returning true means the screen consumed the answer URL instead of loading it.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity),
                answer("{\"error_code\":0,\"error_text\":\"\",\"data\":{\"email\":\" anna@example.ru \",\"pwd\":\"password1\"}}")));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(CurrentUser.isAuthorized());
        assertEquals("anna@example.ru", CurrentUser.getLogin());
        assertEquals("password1", CurrentUser.getPassword());
    }

    @Test
    public void anAnswerWithAnErrorTextStoresNothing() {
        WebRegisterUserActivity activity = openWebRegistration();
        // The page signals the error through a non-empty error_text even though error_code is 0.
        client(activity).shouldOverrideUrlLoading(webView(activity),
                answer("{\"error_code\":0,\"error_text\":\"Адрес уже занят\",\"data\":{\"email\":\"anna@example.ru\"}}"));
        assertFalse(activity.isFinishing());
        assertFalse(CurrentUser.isAuthorized());
        // An account that is not signed in reports an empty login.
        assertEquals("", CurrentUser.getLogin());
    }
}
