package ru.talvovan.app_288000005791.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's web view: scripts and the page's storage on, pages fit the screen's width; it tells
 * the pull-to-refresh around it whether the page is scrolled down.
 */
public class OwnWebView extends WebView {

    public OwnWebView(Context context) {
        super(context);
        setUp();
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUp() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }

    /**
     * Whether the page is scrolled to its top, where a pull down reloads it.
     */
    public boolean isAtTop() {
        return getScrollY() <= 0;
    }
}
