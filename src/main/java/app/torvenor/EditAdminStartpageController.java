/*
 * Loads the account's start page from the server once, on the first resume, fills the form from
 * the returned JSON, and on back or the back icon posts the form; only a successful save closes
 * the screen. bindViews must run first: it stores the views the later methods read, fills both
 * spinners and wires the listeners. The apps list and the app spinner share positions, so a
 * spinner index picks the channel key sent as "app". The background is tracked by three fields, a
 * freshly picked base64 image, a reset flag and the server's kept path, which showBackground and
 * save read together. Every successful server answer also goes through keep, which updates the
 * login state the home page tab reads.
 */
package app.torvenor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.animation.BaseAsyncTask;
import app.animation.ColorPicker;
import app.animation.DescriptionBuilder;
import app.animation.DisplayUtils;
import app.animation.LoginState;
import app.animation.ViewUtils;
import app.forum.ChannelSettings;
import app.settings.ChannelsSync;
import app.settings.Sync;
import common.ScreenKeys;
import contacts.ContactItem;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;
import ru.talvovan.app_288000005791.R;
import tools.UrlSettings;
import util.StringUtils;

/**
 * The admin start page (ActivityEditAdminStartpage): the account's start page as the server keeps
 * it (GET /startpage), edited here (info text, page name, availability, "use as home page", the
 * home type: the links page, a URL or one of the account's services, the start tab, the background
 * image, the font colour, the links) and saved on leaving the screen (POST /startpage/save). The
 * main screen's home page tab shows what is saved.
 */
public class EditAdminStartpageController {
    /** The home types: the links page, a web page's URL, one of the account's services. */
    public static final int HOME_STANDARD = 0;
    public static final int HOME_URL = 1;
    public static final int HOME_APP = 2;
    /**
     * Request codes for the image pick and the storage permission; onActivityResult and
     * onRequestPermissionsResult return at once for any other code.
     */
    public static final int REQUEST_BACKGROUND = 70;
    public static final int REQUEST_STORAGE_PERMISSION = 71;
    public static final String START_PAGE_PATH = "/startpage";
    public static final String SAVE_PATH = "/startpage/save";

    private BaseActivity activity;
    private EditText infoEdit;
    private EditText pageNameEdit;
    private CheckBox availableForAndroid;
    private CheckBox availableForIOS;
    private CheckBox useHomePage;
    private LinearLayout homepageTypeLayout;
    private RadioButton standardRadio;
    private RadioButton urlRadio;
    private RadioButton appRadio;
    private LinearLayout urlLayout;
    private EditText urlEdit;
    private LinearLayout appLayout;
    private Spinner appSpinner;
    private Spinner startTabSpinner;
    private TextView backgroundBtnText;
    private LinearLayout backgroundCancelBtnLayout;
    private TextView fontColorBtnText;
    private LinearLayout linksLayout;

    /** The account's services the "app" home type offers, as channel keys ("c:i"). */
    private final ArrayList<String> apps = new ArrayList<String>();
    /**
     * An ARGB int that stays black until the server sends a colour or the picker changes it; only
     * its RGB part is shown and sent.
     */
    private int fontColor = Color.BLACK;
    /** A background picked here (base64, with its type), or a reset of the kept one. */
    private String newBackground = null;
    private String newBackgroundType = "png";
    /**
     * Set by the cancel button and cleared by a new pick, so at most one of a new image and a
     * reset is pending.
     */
    private boolean backgroundReset = false;
    /**
     * The background path from the last load, empty when the server has none; it is only read to
     * decide whether an image counts as chosen.
     */
    private String keptBackground = "";
    /**
     * loaded guards the single load, and saving blocks a second save while one is in flight;
     * onPostExecute clears saving whatever the outcome.
     */
    private boolean loaded = false;
    private boolean saving = false;

    /**
     * Positions in the start-tab spinner follow TAB_TITLES and are read back as indices into
     * TAB_CODES in save and show, so the two arrays are taken to be in the same order.
     */
    public void bindViews(BaseActivity activity, ScrollView scrollView, LinearLayout totalLayout, LinearLayout editLayout, ImageView appIconImg,
                          TextView infoCaptionText, LinearLayout infoLayout, EditText infoEdit, LinearLayout pageNameLayout,
                          TextView pageNameCaptionText, LinearLayout pageNameEditLayout, EditText pageNameEdit, LinearLayout availableLayout,
                          CheckBox availableForAndroid, CheckBox availableForIOS, CheckBox useHomePage, LinearLayout homepageTypeLayout,
                          TextView homepageTypeCaptionText, RadioGroup homepageTypeRadioGroup, RadioButton standardRadio,
                          RadioButton urlRadio, LinearLayout urlLayout, TextView urlCaption, LinearLayout urlEditLayout,
                          EditText urlEdit, RadioButton appRadio, LinearLayout appLayout, TextView appCaption,
                          LinearLayout appSpinnerLayout, Spinner appSpinner, ImageView appSpinnerImg, LinearLayout startTabLayout,
                          TextView startTabCaptionText, LinearLayout startTabSpinnerLayout, Spinner startTabSpinner,
                          ImageView startTabSpinnerImg, LinearLayout backgroundLayout, TextView backgroundCaptionText,
                          LinearLayout backgroundBtnLayout, TextView backgroundBtnText, LinearLayout backgroundCancelBtnLayout,
                          ImageView backgroundCancelBtnImage, LinearLayout fontColorLayout, TextView fontColorCaptionText,
                          LinearLayout fontColorBtnLayout, TextView fontColorBtnText, LinearLayout linksLayout,
                          LinearLayout addLinkLayout, LinearLayout addLinkBtnLayout, TextView addLinkBtnText) {
        this.activity = activity;
        this.infoEdit = infoEdit;
        this.pageNameEdit = pageNameEdit;
        this.availableForAndroid = availableForAndroid;
        this.availableForIOS = availableForIOS;
        this.useHomePage = useHomePage;
        this.homepageTypeLayout = homepageTypeLayout;
        this.standardRadio = standardRadio;
        this.urlRadio = urlRadio;
        this.appRadio = appRadio;
        this.urlLayout = urlLayout;
        this.urlEdit = urlEdit;
        this.appLayout = appLayout;
        this.appSpinner = appSpinner;
        this.startTabSpinner = startTabSpinner;
        this.backgroundBtnText = backgroundBtnText;
        this.backgroundCancelBtnLayout = backgroundCancelBtnLayout;
        this.fontColorBtnText = fontColorBtnText;
        this.linksLayout = linksLayout;

        appIconImg.setImageResource(R.drawable.app_icon);
        for (TextView text : new TextView[]{infoCaptionText, pageNameCaptionText, homepageTypeCaptionText, urlCaption, appCaption,
                startTabCaptionText, backgroundCaptionText, backgroundBtnText, fontColorCaptionText, fontColorBtnText, addLinkBtnText,
                availableForAndroid, availableForIOS, useHomePage, standardRadio, urlRadio, appRadio}) {
            ViewUtils.applyTextStyle(text, activity);
        }

        ArrayList<String> tabs = new ArrayList<String>();
        for (int title : ContactsMainMenuActivity.TAB_TITLES) {
            tabs.add(activity.getString(title));
        }
        startTabSpinner.setAdapter(listAdapter(tabs));
        ArrayList<String> appNames = new ArrayList<String>();
        // Only kept channels that are subscribed and resolve to a contact item are offered; apps
        // and appNames grow together, so spinner position i names apps.get(i).
        for (String channel : ChannelSettings.getKeptChannels()) {
            ContactItem service = ChannelsSync.elementOf(channel);
            if (ChannelSettings.isSubscribed(channel) && service != null) {
                apps.add(channel);
                appNames.add(DescriptionBuilder.getDisplayName(service));
            }
        }
        appSpinner.setAdapter(listAdapter(appNames));

        // Both the type radios and the use-home box only change visibility; nothing is saved until
        // back is pressed.
        homepageTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showHomeType();
            }
        });
        useHomePage.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
                showHomeType();
            }
        });
        backgroundBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickBackground();
            }
        });
        backgroundCancelBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops any image picked in this session and marks the kept one for removal, so
                // save sends background_reset=1 instead of an image.
                newBackground = null;
                backgroundReset = true;
                showBackground();
            }
        });
        fontColorBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPicker.showColorPicker(EditAdminStartpageController.this.activity, fontColor, new ColorPicker.ColorSelectedCallback() {
                    @Override
                    public void onColorPicked(int resultVal, int newColorVal) {
                        // Only OK (0) carries a colour; cancel and closing keep the one chosen.
                        if (resultVal == 0) {
                            fontColor = newColorVal;
                            showFontColor();
                        }
                    }
                });
            }
        });
        addLinkBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new row's child 0 is its title field, so typing starts with the title.
                addLinkRow("", "").getChildAt(0).requestFocus();
            }
        });
        // Before the load answers, the standard type is checked, which hides the URL and app
        // sections until show sets the server's type.
        standardRadio.setChecked(true);
        showHomeType();
        showFontColor();
        showBackground();
    }

    private ArrayAdapter<String> listAdapter(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private int getHomeType() {
        // If the URL radio is checked it wins; neither URL nor app checked gives the standard
        // type.
        return urlRadio.isChecked() ? HOME_URL : appRadio.isChecked() ? HOME_APP : HOME_STANDARD;
    }

    private void showHomeType() {
        // The type choice is shown only while the use-home box is checked.
        homepageTypeLayout.setVisibility(useHomePage.isChecked() ? View.VISIBLE : View.GONE);
        urlLayout.setVisibility(getHomeType() == HOME_URL ? View.VISIBLE : View.GONE);
        appLayout.setVisibility(getHomeType() == HOME_APP ? View.VISIBLE : View.GONE);
    }

    private void showFontColor() {
        // The mask drops the alpha byte, e.g. 0xFF336699 gives "#336699", while the text itself is
        // drawn in the full ARGB colour.
        fontColorBtnText.setText(String.format("#%06X", fontColor & 0xFFFFFF));
        fontColorBtnText.setTextColor(fontColor);
    }

    private void showBackground() {
        // An image counts as chosen when one was picked here, or when the server has one and no
        // reset is pending; e.g. a kept path with backgroundReset true and no new pick gives
        // false, hiding the cancel button.
        boolean has = newBackground != null || (!backgroundReset && keptBackground.length() > 0);
        backgroundBtnText.setText(has ? "Изображение выбрано" : "Выбрать изображение");
        backgroundCancelBtnLayout.setVisibility(has ? View.VISIBLE : View.GONE);
    }

    /** A link's row: its title, its address and a remove button. */
    private LinearLayout addLinkRow(String title, String url) {
        // Child order matters: linksText reads the title at index 0 and the address at index 1,
        // with the remove button at 2.
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        EditText titleEdit = new EditText(activity);
        titleEdit.setHint("Название");
        titleEdit.setText(title);
        ViewUtils.applyTextStyle(titleEdit, activity);
        // With zero widths and weights 1 and 1.5, the title takes 40% and the address 60% of the
        // width left after the 30 dp button.
        row.addView(titleEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        EditText urlEditText = new EditText(activity);
        urlEditText.setHint("Адрес");
        urlEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlEditText.setText(url);
        ViewUtils.applyTextStyle(urlEditText, activity);
        row.addView(urlEditText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f));
        ImageView remove = new ImageView(activity);
        remove.setImageResource(R.drawable.vmg_app_close);
        remove.setContentDescription("Убрать ссылку");
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once removed, the row is no longer read by linksText, so the link is dropped
                // from the next save.
                linksLayout.removeView(row);
            }
        });
        int size = ViewUtils.dpToPx(30f, activity);
        row.addView(remove, new LinearLayout.LayoutParams(size, size));
        linksLayout.addView(row);
        return row;
    }

    /** The links as the server takes them: "title|url" lines; rows without an address are left out. */
    private String linksText() {
        StringBuilder text = new StringBuilder();
        // Example: rows ("Site", " a.b "), ("", "c.d") and ("X", "") give "Site|a.b\nc.d|c.d\n":
        // blanks are trimmed, an empty title falls back to the address and the third row is
        // skipped.
        for (int i = 0; i < linksLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) linksLayout.getChildAt(i);
            String title = ((EditText) row.getChildAt(0)).getText().toString().trim();
            String url = ((EditText) row.getChildAt(1)).getText().toString().trim();
            if (url.length() > 0) {
                text.append(title.length() > 0 ? title : url).append('|').append(url).append('\n');
            }
        }
        return text.toString();
    }

    private void pickBackground() {
        // When Logger.isSdkAtLeast(33) is true no storage permission is checked; otherwise a
        // missing grant asks for it and returns, and onRequestPermissionsResult calls this method
        // again once granted.
        if (!Logger.isSdkAtLeast(33) && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        BaseActivity.startActivityWithTag(activity, Intent.createChooser(pick, "Выбрать изображение"), REQUEST_BACKGROUND, "eas:background");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        // One permission is requested, so only the first result is looked at; an empty array
        // counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickBackground();
        } else {
            Toast.makeText(activity, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picked background, scaled to at most 1600 pixels, is kept to be sent with the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, another request code or a result without a Uri changes nothing, so any
        // earlier choice stays pending.
        if (requestCode != REQUEST_BACKGROUND || resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            String name = StringUtils.orDefault(uri.getLastPathSegment(), "").toLowerCase();
            // The format comes from the last path segment alone: "photo.JPG" lowercases to a JPEG,
            // while any other name, including one without an extension, is sent as PNG.
            boolean png = !name.endsWith(".jpg") && !name.endsWith(".jpeg");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Both streams are closed by try-with-resources; the copy stops when read returns 0 or
            // -1.
            try (InputStream source = activity.getContentResolver().openInputStream(uri);
                 InputStream scaled = DisplayUtils.scaleImageToStream(source, 1600, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = scaled.read(buffer)) > 0) {
                    bytes.write(buffer, 0, read);
                }
            }
            // The fields are set only after the whole image has been read, so a failure in the
            // catch below leaves the previous background state untouched.
            newBackground = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            newBackgroundType = png ? "png" : "jpg";
            backgroundReset = false;
            showBackground();
        } catch (Exception e) {
            Logger.error("EASP", "background not read", e);
            Toast.makeText(activity, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
        }
    }

    /** The page as the server keeps it is shown once, when the screen first comes up. */
    public void onResume() {
        // loaded is set before the request, so a resume during loading does not start a second
        // one; a failed load is not retried.
        if (!loaded) {
            loaded = true;
            request(null);
        }
    }

    public void onConfigurationChanged() {
        // Refreshes the type sections and the colour button; other fields keep their values.
        showHomeType();
        showFontColor();
    }

    public boolean handleMessage(Message msg) {
        // No message is handled here; false leaves every message to the caller.
        return false;
    }

    /** Back saves the page; the screen closes once the server kept it. */
    public boolean handleBackPressed() {
        // Back is always consumed; the screen closes only in onPostExecute after a successful
        // save, and a failed save leaves it open with a toast.
        save();
        return true;
    }

    public void onBackIconClick() {
        save();
    }

    private void save() {
        // A save already in flight makes further back presses do nothing.
        if (saving) {
            return;
        }
        String name = pageNameEdit.getText().toString().trim();
        // An empty name stops here before any request, so saving stays false and back can be tried
        // again.
        if (name.length() == 0) {
            Toast.makeText(activity, "Задайте имя страницы", Toast.LENGTH_LONG).show();
            return;
        }
        // The app key is sent only for the app type with a valid position; with no subscribed
        // services the position is -1 and an empty key is sent.
        String app = getHomeType() == HOME_APP && appSpinner.getSelectedItemPosition() >= 0 && appSpinner.getSelectedItemPosition() < apps.size()
                ? apps.get(appSpinner.getSelectedItemPosition()) : "";
        // Every field is sent on each save, even those hidden by the chosen type, such as the URL
        // while the standard type is checked.
        StringBuilder form = new StringBuilder()
                .append("name=").append(StringUtils.urlEncode(name))
                .append("&info=").append(StringUtils.urlEncode(infoEdit.getText().toString().trim()))
                .append("&available_android=").append(availableForAndroid.isChecked() ? 1 : 0)
                .append("&available_ios=").append(availableForIOS.isChecked() ? 1 : 0)
                .append("&use_home=").append(useHomePage.isChecked() ? 1 : 0)
                .append("&home_type=").append(getHomeType())
                .append("&url=").append(StringUtils.urlEncode(urlEdit.getText().toString().trim()))
                .append("&app=").append(StringUtils.urlEncode(app))
                .append("&start_tab=").append(ContactsMainMenuActivity.TAB_CODES[Math.max(startTabSpinner.getSelectedItemPosition(), 0)])
                .append("&font_color=").append(StringUtils.urlEncode(String.format("#%06X", fontColor & 0xFFFFFF)))
                .append("&links=").append(StringUtils.urlEncode(linksText()));
        // At most one background part is sent: a new image with its type, or the reset flag; with
        // neither, the request carries no background field.
        if (newBackground != null) {
            form.append("&background_type=").append(newBackgroundType).append("&background=").append(StringUtils.urlEncode(newBackground));
        } else if (backgroundReset) {
            form.append("&background_reset=1");
        }
        // saving is set only once the form is complete, so the early returns above leave it false.
        saving = true;
        request(form.toString());
    }

    /** Loads the page (form null) or saves it, then shows what the server kept. */
    private void request(final String form) {
        new BaseAsyncTask() {
            private JSONObject page = null;
            private String error = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A null form means GET on the page path, otherwise POST on the save path;
                    // both need a "startpage" object in the answer, and its absence throws into
                    // the catch.
                    page = Sync.request(form == null ? "GET" : "POST", form == null ? START_PAGE_PATH : SAVE_PATH, form).getJSONObject("startpage");
                } catch (Exception e) {
                    Logger.error("EASP", "start page not " + (form == null ? "loaded" : "saved"), e);
                    // String.valueOf turns a null message into "null", so error is never null when
                    // page is, and the contains check below can run.
                    error = String.valueOf(e.getMessage());
                }
                return null;
            }

            @Override
            public boolean isActivityValid() {
                return BaseActivity.isAlive(activity);
            }

            @Override
            protected void onPostExecute(Void result) {
                // Cleared before the alive check, so a save can be tried again even when the
                // result is not shown.
                saving = false;
                if (!isActivityValid()) {
                    return;
                }
                if (page == null) {
                    // An error text containing "bad link" gets the link-specific message;
                    // otherwise the message depends on whether this was a load or a save.
                    Toast.makeText(activity, error.contains("bad link") ? "Неверный адрес ссылки"
                            : form == null ? "Не удалось загрузить страницу" : "Не удалось сохранить страницу", Toast.LENGTH_LONG).show();
                    return;
                }
                // Both loaded and saved answers update the login state, so the home page tab
                // follows the server's copy either way.
                keep(page);
                if (form != null) {
                    activity.finish();
                } else {
                    show(page);
                }
            }
        }.execute();
    }

    /**
     * What the home page tab needs of the saved page: whether and how it is the home page, and
     * where its start URL and background are.
     */
    private static void keep(JSONObject page) {
        // keep is static and reads only the JSON: a non-empty background path is joined with the
        // base URL, and the home page flag and default tab are set only when use_home is "1";
        // otherwise neither setHomePage nor ScreenKeys.setDefault is called.
        int homeType = page.optInt("home_type", HOME_STANDARD);
        String background = page.optString("background", "");
        LoginState.setStartPage(homeType, page.optString("url", ""), background.length() > 0 ? UrlSettings.withBase(background) : "",
                page.optString("name", ""));
        if ("1".equals(page.optString("use_home"))) {
            LoginState.setHomePage(true, homeType == HOME_URL);
            ScreenKeys.setDefault(page.optString("start_tab", ScreenKeys.DEFAULT_TAB));
        }
    }

    private void show(JSONObject page) {
        infoEdit.setText(page.optString("info", ""));
        pageNameEdit.setText(page.optString("name", ""));
        // A missing availability key gives "", so Android stays checked unless the server sends
        // "0", while iOS is checked only for "1".
        availableForAndroid.setChecked(!"0".equals(page.optString("available_android")));
        availableForIOS.setChecked("1".equals(page.optString("available_ios")));
        useHomePage.setChecked("1".equals(page.optString("use_home")));
        // An unparseable or unknown type, e.g. 5, falls through to the standard radio.
        int homeType = StringUtils.parseIntOrDefault(page.optString("home_type"), HOME_STANDARD);
        (homeType == HOME_URL ? urlRadio : homeType == HOME_APP ? appRadio : standardRadio).setChecked(true);
        urlEdit.setText(page.optString("url", ""));
        // A saved service that is not among the subscribed ones leaves the spinner where it was.
        int app = apps.indexOf(page.optString("app", ""));
        if (app >= 0) {
            appSpinner.setSelection(app);
        }
        // Without a break the last matching code wins; no match leaves the previous selection.
        for (int i = 0; i < ContactsMainMenuActivity.TAB_CODES.length; i++) {
            if (ContactsMainMenuActivity.TAB_CODES[i].equals(page.optString("start_tab"))) {
                startTabSpinner.setSelection(i);
            }
        }
        String color = page.optString("font_color", "");
        // Reset to black first, so an empty colour, or one Color.parseColor rejects, leaves black.
        fontColor = Color.BLACK;
        if (color.length() > 0) {
            try {
                fontColor = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Logger.error("EASP", "font colour not parsed", e);
            }
        }
        // Only the kept path changes here; a pick or reset made before the load answered stays
        // pending.
        keptBackground = page.optString("background", "");
        // The rows are rebuilt from the server's "links" array of title and url objects, replacing
        // any rows added before.
        linksLayout.removeAllViews();
        JSONArray links = page.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            addLinkRow(links.optJSONObject(i).optString("title"), links.optJSONObject(i).optString("url"));
        }
        showHomeType();
        showFontColor();
        showBackground();
    }
}
