package app.torvenor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.UserProfile;
import common.LogSender;
import contacts.ContactItem;
import core.CurrentUser;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.utils.OwnWebView;
import util.StringUtils;

/**
 * Runs an in-app web page (WebAppUrlActivity): loads the start URL (with the account's token when
 * the page needs it), keeps the page's own addresses in the app and opens others in the browser,
 * hands the page's answers to the app (an address "talvovan-app:" + percent-encoded JSON) to the
 * screen's ResponseCallback, shows the error panel with retry when a page fails, reloads on
 * pull-to-refresh and the reload button, takes downloads and the page's file choosers, and fills
 * the action bar (an element's name, status and picture, or the title).
 */
public class AppUrlController implements View.OnClickListener {
    /** The start of an address a page goes to to answer the app; the rest is the answer. */
    public static final String APP_ANSWER_PREFIX = "talvovan-app:";
    /** Messages from the auth answer: load the page's origin with the token (195) or without (193). */
    public static final int MSG_AUTH_TOKEN = 195;
    public static final int MSG_AUTH_NO_TOKEN = 193;
    /** The menu options: the element's messages, its card, reload, open in the browser. */
    public static final int OPTION_ELEMENT_MESSAGES = 10026;
    public static final int OPTION_ELEMENT_CARD = 10027;
    public static final int OPTION_RELOAD = 10028;
    public static final int OPTION_OPEN_IN_BROWSER = 10029;
    public static final int REQUEST_FILE_CHOOSER = 7301;
    public static final int REQUEST_STORAGE_PERMISSION = 7302;

    /**
     * What the page answers the app. A screen gives the body as onResponse or as handleUrl (one
     * callback under two names); true when the app took the answer.
     */
    public abstract static class ResponseCallback {
        public boolean onResponse(String response) {
            return handleUrl(response);
        }

        public boolean handleUrl(String url) {
            return false;
        }
    }

    /** The element's picture for the action bar. */
    public interface IconProvider {
        Drawable getIcon();
    }

    /** The action bar's name and the line under it while the page shows an element. */
    public interface TitleProvider {
        String getTitle();

        String getSubtitle();
    }

    private final String startUrl;
    private final String ownUrls;
    private final String logTag;
    private final boolean needToken;
    private final boolean showErrorAsDialog;
    private final String title;
    private final ContactItem element;
    private final ResponseCallback responseCallback;
    private final IconProvider iconProvider;
    private final TitleProvider titleProvider;
    private final boolean statusLikeInActivity;
    private final boolean openInApp;

    private Activity activity;
    private OwnWebView webView;
    private ScrollView errorLayout;
    private TextView errorCaptionText;
    private TextView errorText;
    private ImageView progressImage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout downloadsLayout;
    private TextView downloadsText;
    private View.OnClickListener hostListener;
    private boolean embedded;
    private Button retryButton;
    private Button netSettingsButton;
    private Button sendLogButton;
    private ImageView downloadsClose;
    private Button reloadButton;

    private ImageView photoImage;
    private ImageView statusPoint;
    private TextView nameText;
    private TextView statusText;

    /** The address last asked for, and the one that failed (null while none failed). */
    private String currentUrl;
    private String failedUrl;
    private String lastError;
    private ValueCallback<Uri[]> fileCallback;
    private Intent pendingChooser;

    public AppUrlController(String startUrl, String ownUrls, String logTag, boolean needToken, boolean showErrorAsDialog, String title,
                            String elementName, String avatarUrl, ContactItem element, ResponseCallback responseCallback,
                            IconProvider iconProvider, TitleProvider titleProvider, boolean statusLikeInActivity, boolean openInApp) {
        this.startUrl = startUrl;
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.logTag = StringUtils.orDefault(logTag, "WebApp");
        this.needToken = needToken;
        this.showErrorAsDialog = showErrorAsDialog;
        this.title = title;
        this.element = element;
        this.responseCallback = responseCallback;
        this.iconProvider = iconProvider;
        this.titleProvider = titleProvider;
        this.statusLikeInActivity = statusLikeInActivity;
        this.openInApp = openInApp;
    }

    /**
     * Takes the screen's views; embedded: the page is a part of a screen of another kind, which
     * keeps its own title.
     */
    public void init(Activity activity, OwnWebView webView, ScrollView errorLayout, ImageView errorImg, TextView errorCaptionText,
                     TextView errorText, Button retryButton, Button netSettingsButton, Button sendLogButton, ImageView progressImage,
                     SwipeRefreshLayout swipeRefreshLayout, LinearLayout downloadsLayout, TextView downloadsText, ImageView downloadsClose,
                     boolean embedded, View.OnClickListener hostListener, Button reloadButton) {
        this.activity = activity;
        this.webView = webView;
        this.errorLayout = errorLayout;
        this.errorCaptionText = errorCaptionText;
        this.errorText = errorText;
        this.progressImage = progressImage;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.downloadsLayout = downloadsLayout;
        this.downloadsText = downloadsText;
        this.embedded = embedded;
        this.hostListener = hostListener;
        this.retryButton = retryButton;
        this.netSettingsButton = netSettingsButton;
        this.sendLogButton = sendLogButton;
        this.downloadsClose = downloadsClose;
        this.reloadButton = reloadButton;
        for (View view : new View[]{retryButton, netSettingsButton, sendLogButton, downloadsText, downloadsClose, reloadButton}) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
        if (downloadsLayout != null) {
            downloadsLayout.setVisibility(View.GONE);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();
                }
            });
            swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                    return !AppUrlController.this.webView.isAtTop();
                }
            });
        }
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                download(url, contentDisposition, mimetype);
            }
        });
    }

    /**
     * Loads the start page; the error panel tells when there is no address.
     */
    public void start() {
        if (!embedded && activity instanceof BaseActivity) {
            ((BaseActivity) activity).setActionBarTitle(title);
        }
        if (StringUtils.isEmpty(startUrl)) {
            showError("Не задан адрес страницы", "");
            return;
        }
        String url = startUrl;
        String token = CurrentUser.isAuthorized() ? Logger.getToken() : null;
        if (needToken && token != null) {
            url = StringUtils.appendParam(url, "auth_token", token);
        }
        load(url);
    }

    private void load(String url) {
        currentUrl = url;
        failedUrl = null;
        hideError();
        Logger.log(logTag, "load " + forLog(url));
        webView.loadUrl(url);
    }

    /** The address as logs and reports show it, without the token's value. */
    private static String forLog(String url) {
        return url == null ? null : url.replaceAll("([?&]auth_token=)[^&#]*", "$1***");
    }

    /**
     * Loads the page anew: the one that failed, else the one shown.
     */
    public void reload() {
        if (failedUrl != null) {
            load(failedUrl);
        } else if (webView.getUrl() != null) {
            hideError();
            webView.reload();
        } else if (currentUrl != null) {
            load(currentUrl);
        } else {
            start();
        }
    }

    public void onResume() {
        webView.onResume();
    }

    /** The page set by setUrl (the main screen's start page), null while none was set. */
    private String pageUrl = null;
    private boolean startPage = false;

    /** The page is the main screen's start page (reload(true) loads it; no title of its own). */
    public void setStartPage(boolean startPage) {
        this.startPage = startPage;
    }

    /**
     * The page to show from now on (the page keeps the own addresses given at the start);
     * reload(true) loads it. The title and element stay those the controller was made with.
     */
    public void setUrl(String url, String ownUrls, String title, Object element) {
        pageUrl = url;
    }

    /**
     * From its start (fromStart) the page setUrl gave, with the account's token when the page
     * needs it, else anew as reload does.
     */
    public void reload(boolean fromStart) {
        if (!fromStart || pageUrl == null) {
            reload();
        } else if (StringUtils.isEmpty(pageUrl)) {
            showError("Не задан адрес страницы", "");
        } else {
            String token = needToken && CurrentUser.isAuthorized() ? Logger.getToken() : null;
            load(token != null ? StringUtils.appendParam(pageUrl, "auth_token", token) : pageUrl);
        }
    }

    /** Sends the app's log with the page (sendLog). */
    public boolean sendOwnLog() {
        return sendLog();
    }

    /** The page's name in logs: its log tag, and "start" for the main screen's start page. */
    public String getLogName() {
        return startPage ? logTag + ":start" : logTag;
    }

    /** A result for the page's file chooser (handleActivityResult). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the address is one of the page's own: the start page's site, or one of the own
     * addresses given (separated by ";", ",", spaces or line ends).
     */
    public boolean isOwnUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri start = startUrl != null ? Uri.parse(startUrl) : null;
        if (start != null && start.getHost() != null && start.getHost().equalsIgnoreCase(uri.getHost())) {
            return true;
        }
        for (String own : ownUrls.split("[;,\\s]+")) {
            if (own.length() > 0 && url.startsWith(own)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where the page goes: an answer to the app goes to the ResponseCallback, the page's own
     * addresses (every http one with openInApp) stay here, others open in the browser.
     */
    public boolean handleNavigation(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith(APP_ANSWER_PREFIX)) {
            String answer = StringUtils.decode(url.substring(APP_ANSWER_PREFIX.length()));
            boolean taken = responseCallback != null && responseCallback.onResponse(answer);
            Logger.log(logTag, "page answer " + (taken ? "taken" : "not taken"));
            return true;
        }
        boolean web = URLUtil.isNetworkUrl(url);
        if (web && (openInApp || isOwnUrl(url))) {
            currentUrl = url;
            return false;
        }
        openOutside(url);
        return true;
    }

    private void openOutside(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            android.widget.Toast.makeText(activity, "Нет приложения, чтобы открыть ссылку", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private void setLoading(boolean loading) {
        if (progressImage != null) {
            progressImage.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (!loading && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The page failed: the error panel (or a dialog) tells why and offers retry.
     */
    public void showError(String caption, String detail) {
        lastError = caption + (StringUtils.isEmpty(detail) ? "" : ": " + detail);
        Logger.warning(logTag, "error " + lastError + " url=" + forLog(currentUrl));
        setLoading(false);
        if (showErrorAsDialog && BaseActivity.isAlive(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(caption)
                    .setMessage(detail)
                    .setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reload();
                        }
                    })
                    .setNegativeButton("Закрыть", null)
                    .show();
            return;
        }
        errorCaptionText.setText(caption);
        errorText.setText(detail);
        errorLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    private void hideError() {
        errorLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private void pageFailed(String url, String description) {
        failedUrl = url != null ? url : currentUrl;
        showError("Страница не загрузилась", description);
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleNavigation(request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleNavigation(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setLoading(false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                pageFailed(request.getUrl().toString(), String.valueOf(error.getDescription()));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            pageFailed(failingUrl, description);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                pageFailed(request.getUrl().toString(), "ошибка сервера " + response.getStatusCode());
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;
            pendingChooser = params.createIntent();
            if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            } else {
                openChooser();
            }
            return true;
        }
    }

    private void openChooser() {
        try {
            activity.startActivityForResult(pendingChooser, REQUEST_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        pendingChooser = null;
    }

    /**
     * The storage permission the page's file chooser waited for: the chooser opens, or the page
     * is told no file was chosen.
     */
    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE_PERMISSION || fileCallback == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openChooser();
        } else {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    /**
     * The files chosen for the page's file field.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || fileCallback == null) {
            return;
        }
        fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        fileCallback = null;
    }

    /**
     * A file the page gives: the system's downloads take it, and the hint over the page leads to
     * them.
     */
    private void download(String url, String contentDisposition, String mimetype) {
        String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (RuntimeException e) {
            Logger.error(logTag, "download " + url, e);
            showError("Файл не загрузился", name);
            return;
        }
        if (downloadsLayout != null) {
            downloadsText.setText("Загружается «" + name + "». Открыть загрузки");
            downloadsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == retryButton) {
            reload();
        } else if (view == reloadButton) {
            reload();
        } else if (view == netSettingsButton) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            } catch (ActivityNotFoundException e) {
                Logger.warning(logTag, "no network settings");
            }
        } else if (view == sendLogButton) {
            sendLog();
        } else if (view == downloadsText) {
            downloadsLayout.setVisibility(View.GONE);
            try {
                activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
            } catch (ActivityNotFoundException e) {
                Logger.warning(logTag, "no downloads screen");
            }
        } else if (view == downloadsClose) {
            downloadsLayout.setVisibility(View.GONE);
        } else if (element != null && view == nameText && activity instanceof BaseActivity) {
            ((BaseActivity) activity).openObject(element, 0);
        } else if (hostListener != null) {
            hostListener.onClick(view);
        }
    }

    /**
     * Sends the app's log with the page's address and its last error.
     */
    public boolean sendLog() {
        LogSender.sendReport(activity, String.format("%s:url=%s;error=%s", logTag, StringUtils.orDefault(forLog(currentUrl), ""),
                StringUtils.orDefault(lastError, "")), "журнала", false, null, null);
        return true;
    }

    /**
     * The page answered an auth request: the origin is loaded, with the token (195) or without.
     */
    public boolean handleMessage(Message msg) {
        if ((msg.what == MSG_AUTH_TOKEN || msg.what == MSG_AUTH_NO_TOKEN) && msg.obj instanceof String) {
            load((String) msg.obj);
            return true;
        }
        return false;
    }

    /**
     * Back goes back in the page's history while it has one.
     */
    public boolean handleBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean hasElement() {
        return element != null;
    }

    /**
     * Takes the action bar's views the screen built for its element (all null without one).
     */
    public void bindActionBar(View defaultBar, ImageView photoDefaultImg, ImageView pointView, ImageView draftImg, ImageView alarmImg,
                              ImageView typingImg, ImageView photoImg, ImageView alarmAnimationImg, ImageView typingAnimationImg,
                              TextView nameText, TextView statusText) {
        this.photoImage = photoImg != null ? photoImg : photoDefaultImg;
        this.statusPoint = pointView;
        this.nameText = nameText;
        this.statusText = statusText;
        for (View hidden : new View[]{draftImg, alarmImg, typingImg, alarmAnimationImg, typingAnimationImg}) {
            if (hidden != null) {
                hidden.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the element's name, status and picture in the bar, or the page's title.
     */
    public void refreshActionBar() {
        if (nameText == null) {
            return;
        }
        nameText.setText(StringUtils.orDefault(titleProvider != null ? titleProvider.getTitle() : null, StringUtils.orDefault(title, "")));
        String status = titleProvider != null ? titleProvider.getSubtitle() : null;
        if (status == null && statusLikeInActivity && element != null) {
            status = ElementTabController.getElementInfo(element).text;
        }
        if (statusText != null) {
            statusText.setText(StringUtils.orDefault(status, ""));
            statusText.setVisibility(StringUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
        }
        if (photoImage != null) {
            Drawable icon = iconProvider != null ? iconProvider.getIcon() : null;
            photoImage.setImageDrawable(icon);
            photoImage.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        }
        if (statusPoint != null) {
            statusPoint.setVisibility(element instanceof UserProfile && ((UserProfile) element).isLive() ? View.VISIBLE : View.GONE);
        }
    }

    public String getOptionCaption(int optionId) {
        switch (optionId) {
            case OPTION_ELEMENT_MESSAGES:
                return "Написать сообщение";
            case OPTION_ELEMENT_CARD:
                return "Открыть карточку";
            case OPTION_RELOAD:
                return "Обновить страницу";
            case OPTION_OPEN_IN_BROWSER:
                return "Открыть в браузере";
        }
        return null;
    }

    public boolean isOptionVisible(int optionId) {
        switch (optionId) {
            case OPTION_ELEMENT_MESSAGES:
            case OPTION_ELEMENT_CARD:
                return element != null;
            case OPTION_RELOAD:
                return true;
            case OPTION_OPEN_IN_BROWSER:
                return URLUtil.isNetworkUrl(currentUrl);
        }
        return false;
    }

    public boolean processOptionClick(int optionId) {
        switch (optionId) {
            case OPTION_ELEMENT_MESSAGES:
                BaseActivity.openMessages((BaseActivity) activity, element.getId());
                return true;
            case OPTION_ELEMENT_CARD:
                ((BaseActivity) activity).openObject(element, 0);
                return true;
            case OPTION_RELOAD:
                reload();
                return true;
            case OPTION_OPEN_IN_BROWSER:
                openOutside(currentUrl);
                return true;
        }
        return false;
    }
}
