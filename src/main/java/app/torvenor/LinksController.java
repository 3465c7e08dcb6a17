/*
 * reset dims the content through setActive, fetches the start page JSON on a background task, then
 * on the main thread restores full opacity and, when a page arrived, hands it to show. init must
 * run first, because setActive, show and setImage all use the views it stores. show passes the
 * page's home type, URL, background and name to LoginState, parses the font colour, rebuilds the
 * title, info and link views, and sets the background bitmap from ImageLoader.
 */
package app.torvenor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.animation.BaseAsyncTask;
import app.animation.ImageLoader;
import app.animation.LoginState;
import app.animation.ViewUtils;
import app.settings.Sync;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import tools.UrlSettings;

/**
 * The home page's links page: the account's start page as the server keeps it (GET /startpage,
 * set on the admin start page): its name, info text and links, in its font colour over its
 * background image.
 */
public class LinksController {
    /** How many links the page shows as buttons; 0 for none. */
    public int buttonState = 0;

    /**
     * These are set only by init; every other method assumes they are non-null.
     */
    private BaseActivity activity;
    private ScrollView scrollView;
    private LinearLayout innerLayout;
    private LinearLayout urlsLayout;

    /**
     * The outer layout argument is not kept; urlsCaptionsLayout becomes the container for the
     * links.
     */
    public void init(BaseActivity activity, LinearLayout layout, ScrollView scrollView, LinearLayout innerLayout, LinearLayout urlsCaptionsLayout) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.innerLayout = innerLayout;
        this.urlsLayout = urlsCaptionsLayout;
    }

    /**
     * Loads the page anew from the server and shows it.
     */
    public void reset() {
        // The content is dimmed before the request and restored in onPostExecute, and only while
        // the activity is alive.
        setActive(true);
        new BaseAsyncTask() {
            private JSONObject page = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any failure, a missing "startpage" key included, leaves page null.
                    page = Sync.request("GET", EditAdminStartpageController.START_PAGE_PATH, null).getJSONObject("startpage");
                } catch (Exception e) {
                    Logger.error("LINKS", "start page not loaded", e);
                }
                return null;
            }

            // onPostExecute checks this again before it touches any view.
            @Override
            public boolean isActivityValid() {
                return BaseActivity.isAlive(activity);
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isActivityValid()) {
                    setActive(false);
                    // After a failed load the content already shown stays as it was, only
                    // undimmed.
                    if (page != null) {
                        show(page);
                    }
                }
            }
        }.execute();
    }

    private void show(JSONObject page) {
        // The colour stays black when the field is empty or when Color.parseColor rejects the
        // string, for example "not-a-colour"; a string such as "#FF0000" is used.
        String color = page.optString("font_color", "");
        int fontColor = Color.BLACK;
        if (color.length() > 0) {
            try {
                fontColor = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Logger.error("LINKS", "font colour not parsed", e);
            }
        }
        String background = page.optString("background", "");
        // A non-empty background path is completed with the base URL; an empty one stays empty and
        // means no image.
        String imageUrl = background.length() > 0 ? UrlSettings.withBase(background) : "";
        // LoginState receives the home type (0 when absent), the page URL, the full image URL and
        // the name.
        LoginState.setStartPage(page.optInt("home_type", 0), page.optString("url", ""), imageUrl, page.optString("name", ""));

        // Each show rebuilds the views from scratch, so a repeated reset replaces the content
        // instead of adding to it.
        innerLayout.removeAllViews();
        String name = page.optString("name", "");
        // A page with no name shows a placeholder title.
        TextView title = text(name.length() > 0 ? name : "Домашняя страница ещё не настроена", fontColor);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        ViewUtils.setTextSize(title, AppSettings.getTitleTextSize());
        innerLayout.addView(title);
        if (page.optString("info", "").length() > 0) {
            innerLayout.addView(text(page.optString("info"), fontColor));
        }

        urlsLayout.removeAllViews();
        JSONArray links = page.optJSONArray("links");
        // buttonState is the number of entries in "links", and 0 when the array is absent; the
        // loop runs over that many entries.
        buttonState = links != null ? links.length() : 0;
        for (int i = 0; i < buttonState; i++) {
            final String url = links.optJSONObject(i).optString("url");
            // A link without a title shows its URL as the caption.
            TextView link = text(links.optJSONObject(i).optString("title", url), fontColor);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The link opens through ACTION_VIEW with the parsed URL.
                    BaseActivity.startActivityWithTag(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "links:open");
                }
            });
            urlsLayout.addView(link);
        }
        // A page with no background clears the image; a bitmap that fails to load leaves the
        // current background as it is.
        if (imageUrl.length() == 0) {
            setImage(null);
        } else {
            Bitmap image = ImageLoader.loadBitmap(scrollView, imageUrl);
            if (image != null) {
                setImage(image);
            }
        }
    }

    /**
     * Every title, info and link view shares the app's text style, the page's font colour and 8dp
     * padding on all sides.
     */
    private TextView text(String value, int color) {
        TextView text = new TextView(activity);
        ViewUtils.applyTextStyle(text, activity);
        text.setTextColor(color);
        int padding = ViewUtils.dpToPx(8f, activity);
        text.setPadding(padding, padding, padding, padding);
        text.setText(value);
        return text;
    }

    /** The page's background image; null for none. */
    public void setImage(Bitmap image) {
        // Passing null removes the scroll view's background.
        scrollView.setBackground(image != null ? new BitmapDrawable(activity.getResources(), image) : null);
    }

    /** Whether the page is loading: its content is dimmed meanwhile. */
    public void setActive(boolean loading) {
        // Both containers go to half opacity while loading and back to full afterwards.
        innerLayout.setAlpha(loading ? 0.5f : 1f);
        urlsLayout.setAlpha(loading ? 0.5f : 1f);
    }
}
