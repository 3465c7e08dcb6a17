/*
 * Shows a tab's home page as one of two panels: a links panel run by LinksController or a web
 * start page run by AppUrlController. bindViews runs once per inflated layout from onCreateView,
 * finds the widgets and builds both controllers. refreshContent runs on each resume and, in
 * session mode, on message 185, and picks the panel from the session info or the login state. The
 * appUrlLoaded flag it sets decides whether back presses, activity results, messages and log sends
 * go to the web controller. The tab name passes through the fragment arguments and the saved-state
 * bundle.
 */
package app.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.torvenor.AppUrlController;
import app.torvenor.LinksController;

import app.animation.AppSession;
import app.animation.BundleUtils;
import app.animation.ImageLoader;
import app.animation.LoginState;

import contacts.ContactItem;
import logging.Logger;
import util.StringUtils;

import ru.talvovan.app_288000005791.ContactsMainMenuActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.OwnWebView;

public class TalvovanHomepageFragment
        extends BaseFragment
        implements View.OnClickListener {
    /**
     * Prefix that getLogName puts before the web controller's own log name.
     */
    private static final String LOG_NAME = "TalvovanHomepageFragment";

    /**
     * The same key is used in the creation arguments and in the saved-state bundle.
     */
    private static final String ARG_TAB_NAME = "tab_name";

	private String tabName;

    private LinearLayout linksLayout;
    private LinksController linksController;

    private LinearLayout appUrlLayout;
    private AppUrlController appUrlController;
    /**
     * True only while the web panel is the one shown; refreshContent sets it at its end, and the
     * routing methods below check it before touching appUrlController.
     */
    private boolean appUrlLoaded = false;

    /**
     * Web URL seen at the previous refresh, or "" when the links panel or no panel was shown, so
     * switching back to a non-empty URL always reloads the page.
     */
    private String lastAppUrl = "";
    private String pendingTitle = "";
    private String currentTitle = "";

    private ContactItem pendingRequest = null;

    /**
     * App URL from the session info or the login state, or null when neither gives one; the links
     * panel uses it as the key for its image.
     */
    private String appUrl = null;

    // ------------------------------
    // State               : int
    // ------------------------------
    public int screenState = 0;

    /**
     * Keeps bindViews to a single run per inflated view; onCreateView clears it before binding a
     * freshly inflated layout.
     */
    private boolean layoutCreated = false;

	private boolean initialized = false;

    /**
     * Outside session mode a panel shows only while the login is active, and links mode is checked
     * before app URL mode. In session mode, any layout type other than 0 or 1 hides both panels;
     * this includes the -1 kept when there is no session info.
     */
    private void refreshContent() {
        appUrl = null;
        String title = "";
        int layoutType = -1;

        boolean linksLayoutVisible = false;
        boolean appUrlLayoutVis = false;

        String urlEncoded = "";

        if(Logger.isSessionMode()){
            AppSession.SessionInfo appSessionInfo = AppSession.getSessionInfo();
            if (appSessionInfo != null) {
                layoutType = appSessionInfo.getLayoutType();
                appUrl = appSessionInfo.getAppUrl();
                title = appSessionInfo.getTitle();
            }

            switch (layoutType) {
                case 0:
                    linksLayoutVisible = true;
                    break;
                case 1:
                    urlEncoded = appSessionInfo.getStartPageUrl();
                    // Layout type 1 with an empty start page URL falls back to the links panel,
                    // e.g. type 1 and "" gives links visible, web hidden.
                    if(urlEncoded.length() > 0) {
                        appUrlLayoutVis = true;
                    } else {
                        // нет стартового
                        linksLayoutVisible = true;
                    }
                    break;
            }
        } else {
            if(LoginState.isActive()){
                if(LoginState.isLinksMode()){
                    linksLayoutVisible = true;
                }else if(LoginState.isAppUrlMode()){
                    appUrlLayoutVis = true;
                    urlEncoded = LoginState.getAppUrl();
                }
                appUrl = LoginState.getAppUrl();
            }
        }

        // The layouts are null until bindViews has run, so a refresh before that changes only the
        // fields.
        if (linksLayout != null) linksLayout.setVisibility(linksLayoutVisible ? View.VISIBLE : View.GONE);

        if (appUrlLayout != null) appUrlLayout.setVisibility(appUrlLayoutVis ? View.VISIBLE : View.GONE);

        if (linksLayoutVisible) {

            if (linksController != null) {

                // The links panel is reset, then given the bitmap stored under appUrl; when that
                // image arrives later, handleMessage sets it again.
                linksController.reset();

                Bitmap appUrlImage = null;

                if (appUrl != null) {
                    appUrlImage = ImageLoader.loadBitmap(null, appUrl);
                }

                linksController.setImage(appUrlImage);
            }


        } else if (appUrlLayoutVis) {

            // The title and URL are passed on every refresh, but the page reloads only when the
            // URL differs from the one at the previous refresh, so resuming on the same page keeps
            // its state.
            appUrlController.setUrl(urlEncoded, "", title, null);

            if (!urlEncoded.equals(lastAppUrl)) {
                appUrlController.reload(true);
            }
        }
        lastAppUrl = urlEncoded;

        pendingTitle = "";
        currentTitle = title;
        pendingRequest = null;

        // From here on, messages, back presses and activity results go to the web controller only
        // if the web panel was chosen.
        appUrlLoaded = appUrlLayoutVis;

        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "talvovan_homepage_reload");
    }

    // section <LifeCycle>

    public static String getTabKey() {
        // getTabName returns this fixed key, not the tabName field taken from the arguments.
        return "main:brandhomepage";
    }

    /**
     * bindViews later reads the tab name back from these arguments through resolveArguments.
     */
    public static TalvovanHomepageFragment newInstance(String tabName) {

        Bundle args = new Bundle();
        args.putString(ARG_TAB_NAME, tabName);

        TalvovanHomepageFragment fragment = new TalvovanHomepageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns false and logs a null reference whenever the web panel is not loaded, even if the
     * controller exists.
     */
    public boolean trySendOwnLog() {
        boolean r = false;

        if (appUrlLoaded && appUrlController != null) {

            r = appUrlController.sendOwnLog();

        } else {
            Logger.logNullReference("appUrlController", "brand.sendOwnLog");
        }

        return r;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "talvovan_homepage_resume");

        // The content is refreshed before the session is marked resumed.
        refreshContent();

        if(Logger.isSessionMode()) {
            AppSession.setResumed(true);
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // endSection <LifeCycle>

    @Override
    public void saveState(Bundle outState) {
        // Writes the tab name, or "" when it is null; any exception from the write is ignored.
        if (outState == null)
            return;

        try {

            BundleUtils.putString(outState, ARG_TAB_NAME,
                    StringUtils.orDefault(tabName, ""));

        } catch (Exception e) {

        }
    }

    @Override
    protected void applyPendingState(Bundle savedInstanceState) {
        super.applyPendingState(savedInstanceState);

        // The current tabName is passed as the default, and the field changes only when the key is
        // found in the bundle.
        if (savedInstanceState == null) return;

        {
            BundleUtils.BundleValue bv = BundleUtils.getValue(savedInstanceState, ARG_TAB_NAME, tabName);
            if (bv != null && bv.found) {
                tabName = bv.value;
            }
        }
    }

    @Override
    public String getTabName() {
        return getTabKey();
    }

    /**
     * Yields "TalvovanHomepageFragment>" when no app URL is loaded. With a controller log name "X" it
     * yields "TalvovanHomepageFragment>X".
     */
    @Override
    public String getLogName() {
        StringBuilder sb1 = new StringBuilder();
        if (appUrlLoaded) {
            if (appUrlController != null) {
                sb1.append(appUrlController.getLogName());
            }
        }
        return String.format("%s>%s", LOG_NAME, sb1.toString());
    }

    /**
     * Returns true when the web controller handles the back press itself; otherwise, and always
     * while the links panel is shown, the base class decides.
     */
    @Override
    public boolean shouldRetainState() {
        if (appUrlLoaded && appUrlController != null) {

            if (appUrlController.handleBackPressed()) {
                return true;
            }

        } else {
            Logger.logNullReference("appUrlController", "brand.handleBackPressed");
        }

        return super.shouldRetainState();
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Messages the base class handles stop here.
        boolean r = super.handleMessage(msg);

        if (r) return true;

        if (Logger.isSessionMode()) {
            // In session mode message 185 triggers a full refresh and returns false, so it is
            // never passed on to either panel.
            if (msg.what == 185) {

                refreshContent();
                return false;
            }
        }

        // While the links panel is active, only image-loaded messages matter here; once the web
        // panel is loaded, every message goes to its controller and its result is returned.
        if (!appUrlLoaded) {

            if (msg.what == ImageLoader.MSG_IMAGE_LOADED) {
                if (linksController != null) {
                    // The links controller is made inactive on every image-loaded message, before
                    // checking which image arrived.
                    linksController.setActive(false);
                }
                if (appUrl != null && msg.obj != null) {
                    String urlEncoded = null;
                    if (msg.obj instanceof String) {
                        urlEncoded = (String) msg.obj;
                    }

                    if (urlEncoded != null) {
                        // Only the image whose key equals the current appUrl replaces the links
                        // image; e.g. obj "a" with appUrl "b" leaves the image as it is and
                        // returns false.
                        if (urlEncoded.equals(appUrl)) {
                            if(linksController != null) {
                                Bitmap appUrlImage = ImageLoader.loadBitmap(null, appUrl);
                                linksController.setImage(appUrlImage);
                            }
                            r = true;
                        }
                    }
                }
            }

        } else if (appUrlLoaded) {

            if (appUrlController != null) {
                r = appUrlController.handleMessage(msg);
            }
        }

        return r;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (appUrlLoaded && appUrlController != null) {

            appUrlController.onActivityResult(requestCode, resultCode, intent);

        } else {
            Logger.logNullReference("appUrlController", "brand.onActivityResult");
        }
    }

    // section <GUI>

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The layout is inflated and bound only the first time; later calls return the cached view
        // after detachCachedView.
        if (getCachedView() == null) {
            View cachedView = inflater.inflate(
                    R.layout.fragment_talvovan_homepage, container, false);
            layoutCreated = false;
            setCachedView(cachedView);
            bindViews(cachedView, savedInstanceState);
        } else {
            detachCachedView();
        }

        return getCachedView();
    }

    public void bindViews(View view, Bundle savedInstanceState) {

        if (layoutCreated) return;

        if (view == null) return;

        // The tab name comes from the arguments or the saved state and defaults to "".
        Bundle args = resolveArguments(savedInstanceState);
        if (args != null) {
            tabName = BundleUtils.getString(args, ARG_TAB_NAME, "");
        }

		// Set before the controller is built, so the last constructor argument is always true
		// here.
		initialized = true;

        linksLayout = view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);

        appUrlLayout = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
        OwnWebView webView = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        ScrollView errorLayout = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        ImageView errorImg = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        TextView errorCaption = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        TextView errorText = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        Button retryBtn = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        Button netSettingsBtn = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        Button sendLogBtn = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
        ImageView progressImageView = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);

        if (progressImageView != null) {
            progressImageView.setVisibility(View.GONE);
        }

        // The error panel starts hidden.
        errorLayout.setVisibility(View.GONE);

        appUrlController = new AppUrlController(
                "",
                "",
                "STARTPAGE",
                true,
                false,
                "",
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                initialized
        );

        // Marks this web controller as the start page.
        appUrlController.setStartPage(true);

        // Gets the host activity, every web-panel widget found above, and this fragment.
        appUrlController.init(
                getHostActivity(),
                webView,
                errorLayout,
                errorImg,
                errorCaption,
                errorText,
                retryBtn,
                netSettingsBtn,
                sendLogBtn,
                progressImageView,
                swipeRefreshLayout,
                null,
                null,
                null,
                false,
                this,
                null
        );


        linksController = new LinksController();

        // This local has the same view ID as the linksLayout field, so it is the same view the
        // field holds.
        LinearLayout linksLayout = view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        ScrollView linksScrollView = view.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);

        LinearLayout linksInnerLayout = view.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        LinearLayout linksUrlCaptionsLayout = view.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);

        linksController.init(
                getHostActivity(),
                linksLayout,
                linksScrollView,
                linksInnerLayout,
                linksUrlCaptionsLayout
        );

        LinearLayout loginBtnLayout = view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
        TextView loginBtnText = view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);
        // The login button layout is hidden only when both of its views are present.
        if (loginBtnLayout != null && loginBtnText != null) {
            loginBtnLayout.setVisibility(View.GONE);
        }

        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "talvovan_homepage_create");

        // Set last, so the guard at the top skips only a bind that reached the end.
        layoutCreated = true;
    }

    /**
     * Passes the flag on only when the links layout exists and is not GONE, the controller exists
     * and its buttonState is non-zero; in every other case the call does nothing.
     */
    public void setLinksVisible(boolean visible) {
        if (linksLayout == null) return;
        if (linksLayout.getVisibility() == View.GONE) return;
        if (linksController == null) return;
        LinksController lc = linksController;
        boolean state = lc.buttonState != 0;
        if (!state) return;

        linksController.setActive(visible);
    }

    @Override
    public void onClick(View view) {
    }

}
