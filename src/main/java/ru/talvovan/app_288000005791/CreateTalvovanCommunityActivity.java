/*
 * Drives a three-panel screen for creating a community: a type choice, an entry form and a
 * completion panel, switched by showStep, with communityId and communityName as shared state. A
 * type tap goes through viewIdToType to decide which parent list loadParentCommunities puts into
 * the spinner. The OK button turns the form into a parameter map via buildRequestParams and starts
 * CreateCommunityTask. That task posts a multipart request with the optional logo, reads the JSON
 * through parseResponse and translateError, and on success stores the id and name and opens the
 * completion panel. Logo picking runs through a popup, the camera or gallery and onActivityResult,
 * which fills logoUri and logoPath for the next submit.
 */
package ru.talvovan.app_288000005791;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import account.AccountType;

import cache.CommunityCache;

import app.core.Session;
import core.VersionUtils;

import model.Community;

import app.torvenor.AppSettings;

import util.StringUtils;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.animation.Analytics;
import app.animation.BackgroundUtils;
import app.animation.BaseAsyncTask;
import app.animation.BundleUtils;
import animation.ConnectionHelper;
import app.animation.DisplayUtils;
import tools.ImagePicker;
import app.animation.JsonUtils;
import app.animation.LinkMethods;
import logging.Logger;
import tools.MultipartWriter;
import app.animation.ResourceUtils;
import tools.UrlSettings;
import styling.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000005791.utils.CameraUtils;
import app.animation.ViewUtils;

/**
 * The activity is its own click listener, so every view registered in onCreate routes to the
 * single onClick switch keyed by view id; a registered view with no case there does nothing.
 */
public class CreateTalvovanCommunityActivity extends BaseActivity
                                          implements View.OnClickListener {

    /**
     * showStep keeps at most one of these three panels visible: onCreate hides all three, and each
     * step then reveals its own panel and hides the others.
     */
    private ScrollView chooseTypeScrollView;
    private ScrollView formScrollView;
    private ScrollView doneScrollView;

    private TextView doneUrlText;
    private TextView doneChangeNameCaption;
    private TextView doneInviteCaption;

    private Button doneNameChangeButton;
    private Button doneInviteButton;
    private Button doneEndButton;

    /**
     * Colored tiles around the three type choices; styleLayout recolors their existing
     * backgrounds, while the clicks are registered on the text views inside them.
     */
    private LinearLayout inOrgTypeLayout;
    private LinearLayout communityTypeLayout;
    private LinearLayout newTypeLayout;

    private TextView inOrgTypeView;
    private TextView communityTypeView;
    private TextView newTypeView;

    private LinearLayout parentLayout;
    private LinearLayout innerOrgLayout;

    private Spinner parentSpinner;
    /**
     * Created by the first loadParentCommunities call and reused afterwards; it is backed by
     * parentCommunities, so refills go through that list plus notifyDataSetChanged.
     */
    private CreateTalvovanCommunityActivity.CommunitySpinnerAdapter communityAdapter;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout siteLayout;

    private TextView parentLabel;
    private TextView innerOrgTitleLabel;

    private TextView nameLabel;
    private TextView descriptionLabel;
    private TextView phoneLabel;
    private TextView emailLabel;
    private TextView siteLabel;
    private TextView logoLabel;
    private TextView participantsLabel;
    private TextView participantsEmptyLabel;

    private EditText nameEditText;
    private EditText descriptionEditText;
    private EditText phoneEditText;
    private EditText emailEditText;
    private EditText siteEditText;

    private TextView logoLoadText;
    private TextView okText;
    private TextView cancelText;

    private LinearLayout logoPreviewLayout;
    private ImageView logoPreviewImage;
    private TextView logoPreviewDeleteText;

    private CheckBox closedCheckBox;
    private RadioGroup participantsRadioGroup;
    private RadioButton freeRadioButton;
    private RadioButton confirmRadioButton;

    /**
     * Set from the task result and replaced by showCreatedCommunity after a rename; showStep
     * clears it to null in steps 0 and 1.
     */
    public String communityName = "";  // наименование созданного канала - показывается в сообщении об окончании создания
    /**
     * Written by CreateCommunityTask on success and reset to -1 by showStep in steps 0 and 1; step
     * 2 refuses to open while it is negative, and the finish button opens the community only when
     * it is positive.
     */
    public int communityId = -1;        // идентификатор созданного канала

    /**
     * -1 marks a value not computed yet; getSpinnerTextSize fills it on first use and then returns
     * the cached value.
     */
    private float spinnerTextSize = -1f;  // размер шрифта для спиннера

    /**
     * Backing list handed to CommunitySpinnerAdapter; loadParentCommunities clears and refills it
     * in place, so the adapter keeps working on the same list object.
     */
    private ArrayList<Community> parentCommunities = new ArrayList<>();

    /**
     * Form labels that share one column width: updateLabelWidths measures them through
     * computeMaxWidth and gives each of them the widest width, capped.
     */
    private ArrayList<TextView> formFieldViews = new ArrayList<>();

    private float buttonTextSize = 0; // размер шрифта для кнопок-текстовых обозначений
    private float baseTextSize = 0;   // базовый размер шрифта

    // строка, полученная вместе с выбранным логотипом
    private String logoPath = null;
    // uri выбранного логотипа
    private Uri logoUri = null;

    // адрес, по которому доступны созданные сообщества
    private static final String mainLink = "communities.example";

    /**
     * Request code for the rename screen; onActivityResult checks it first, before the image
     * picker codes 50 and 5556 are considered.
     */
    private static final int CREATE_COMMUNITY_REQUEST_CODE = 51;

    /**
     * Sends the create request off the main thread and reports back to the activity: onPreExecute
     * clears the result fields, doInBackground fills either errorMessage or resultId and
     * resultMinitel, and onPostExecute reads them to choose between a toast and the completion
     * panel. An empty errorMessage after the background step is the success signal.
     */
    public static class CreateCommunityTask extends BaseAsyncTask {

        /**
         * Reference to the launching activity, used for its ContentResolver in the background and
         * for UI updates afterwards; isActive guards the UI updates.
         */
        private CreateTalvovanCommunityActivity activity;

        private String url;                                                 // url сервиса, к которому обращается задача
        private Uri photoUri;                                               // загружаемое изображение
        private String photoMimeType;                                       // mime тип файла
        private HashMap<String, String> params;                             // параметры - данные для сообщения

        /**
         * Analytics.begin runs only for a non-empty logTag, while Analytics.end runs in every case
         * from the finally block; operationName appears only in log text.
         */
        private String logTag;
        private String operationName;

        // результаты выполнения на сервере
        private String errorMessage = "";                                   // сообщение об ошибке
        /**
         * Stays -1 unless a parseable id arrives; the success check requires it to be zero or
         * more.
         */
        private int resultId = -1;                                          // идентификатор сообщества на сервере
        private String resultMinitel = null;                                // имя сообщества на сервере

        public CreateCommunityTask(CreateTalvovanCommunityActivity _activity,
                                   String _url, Uri _photoUri, String _photoMimeType,
                                   HashMap<String, String> _params,
                                   String _logTag, String _operationName) {
            activity = _activity;
            url = _url;
            photoUri = _photoUri;
            photoMimeType = _photoMimeType;
            params = _params;
            logTag = _logTag;
            operationName = _operationName;
        }

        /**
         * Delegates to BaseActivity.isAlive; onPostExecute touches the activity only when this
         * returns true.
         */
        @Override
        public boolean isActive() {
            return BaseActivity.isAlive(activity);
        }

        /**
         * Works in a fixed order: open the connection, check and write the text fields, append the
         * logo part if there is one, close the multipart body, then check the HTTP status, the
         * error field, and the id and name in the JSON reply. Every path returns null, and the
         * outcome travels in errorMessage, resultId and resultMinitel. Each failure branch sets
         * errorMessage, so onPostExecute shows that text instead of advancing.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // получим данные, обернем их в multipart и отправим серверу
            if (logTag != null && logTag.length() > 0) {
                Analytics.begin(logTag);
            }
            // Declared outside the try so the finally block can close the stream and disconnect
            // whatever was opened, even after an exception.
            HttpURLConnection con = null;
            DataOutputStream wr = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                ConnectionHelper.configure(con);

                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);
                // The boundary embeds the current time in milliseconds, so successive requests get
                // different separators. The same string goes into the Content-Type header and into
                // every MultipartWriter call, and the two must match for the server to split the
                // parts.
                String boundary = String.format("----bimv%scbca%d", "1.11.77.9", System.currentTimeMillis());
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The output stream is obtained before the parameter checks below, so an empty map
                // is detected only once the connection exists; the finally block still closes it.
                wr = new DataOutputStream(con.getOutputStream());

                // A null or empty map stops the task before any part is written; the map from
                // buildRequestParams always holds is_company and closed_community, so it never
                // takes this path.
                if (params == null || params.size() <= 0) {
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }

                MultipartWriter.start(wr, boundary);
                int count = 0;
                // Entries with a null key or value are skipped and not counted. Values pass
                // through StringUtils.encodeValue, and the last argument to writeField is false
                // only for the first field actually written and true for every later one.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null && value != null) {
                        MultipartWriter.writeField(wr, boundary, key, StringUtils.encodeValue(value), count > 0);
                        count += 1;
                    }
                }
                // If every entry was skipped, no field reached the body, so the task stops with an
                // error message instead of sending.
                if (count == 0) {
                    errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }

                // Records whether a logo part really went out; only then is photo_id in the reply
                // checked.
                boolean photoAdded = false;
                // добавить в отправку изображение
                if (photoUri != null && photoMimeType != null) {
                    InputStream imageInputStream = null;
                    try {
                        final ContentResolver contentResolver = activity.getContentResolver();
                        if (contentResolver != null) {
                            imageInputStream = contentResolver.openInputStream(photoUri);

                            // PNG is kept only when the type string contains "png" in any letter
                            // case; everything else is re-encoded as JPEG with a .jpg file name.
                            // Example: "image/PNG" keeps PNG and avatar.png, while "image/heic"
                            // becomes JPEG and avatar.jpg.
                            String ext = "png"; Bitmap.CompressFormat fmt = Bitmap.CompressFormat.PNG;
                            if (!photoMimeType.toLowerCase().contains("png")) {
                                ext = "jpg"; fmt = Bitmap.CompressFormat.JPEG;
                            }

                            // в данном случае используем "хардкорную" величину - 1600
                            InputStream imageSource = DisplayUtils.scaleImageToStream(imageInputStream, 1600, fmt);
                            // When scaleImageToStream returns null the photo part is skipped
                            // without a message, and the request still goes out with only the text
                            // fields.
                            if (imageSource != null) {
                                // формируем "заголовочную" часть для изображения + положим туда само изображение
                                MultipartWriter.writeFile(
                                        wr,
                                        boundary,
                                        String.format(
                                                "Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"",
                                                String.format("avatar.%s", ext)
                                        ),
                                        photoMimeType,
                                        imageSource,
                                        true
                                );
                                photoAdded = true;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading, scaling or writing the logo is logged and
                        // swallowed here, so an image problem does not cancel community creation;
                        // photoAdded then stays false.
                        Logger.report(e);
                        Logger.error("CBCA", "!!! error when adding logo to post request -> " + e.getMessage());
                    } finally {
                        // Closes the source stream on every path; closeQuietly ignores null, which
                        // covers a failed openInputStream.
                        closeQuietly(imageInputStream);
                    }
                }
                // The closing boundary is written whether or not the logo was added, ending the
                // body before the response is requested.
                MultipartWriter.end(wr, boundary);

                // Any status other than 200 counts as failure, including other 2xx codes; the
                // connection details are logged before returning.
                int responseCode = con.getResponseCode();
                if (responseCode != 200) {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.error("CBCA", String.format("error code=%d url=%s", responseCode, url));
                    Logger.logConnection(con);
                    return null;
                }

                // A null or empty body is its own failure case, separate from an error field
                // inside a JSON reply.
                final String jsonResponse = StringUtils.readStream(con.getInputStream());
                // получить результат
                if (jsonResponse == null || jsonResponse.length() == 0) {
                    errorMessage = "Не удалось получить ответ";
                    Logger.error("CBCA", String.format("error %s, empty response, url=%s", operationName, url));
                    Logger.logConnection(con);
                    return null;
                }

                // parseResponse returns an empty map when the text is not a JSON object, so every
                // lookup below then yields null.
                HashMap<String, String> respData = new HashMap<>();
                respData.putAll(parseResponse(jsonResponse));

                // A non-empty error field wins over any id in the same reply; translateError maps
                // known server phrases to user messages and falls back to a generic one.
                String _error = respData.get("error");
                if (_error != null && _error.length() > 0) {
                    errorMessage = translateError(_error);
                    Logger.error("CBCA",
                            String.format("error %s, url=%s, error in response=%s, response=%s",
                                    operationName,
                                    url,
                                    _error,
                                    jsonResponse));
                    return null;
                }

                String _id = respData.get("id");
                resultMinitel = respData.get("minitel");

                // A missing or non-numeric id leaves resultId at the -1 fallback passed here,
                // which fails the success check below.
                resultId = StringUtils.parseInt(_id, -1);

                // A missing or non-positive photo_id after sending a logo is only logged; the
                // community still counts as created.
                if (photoAdded) {
                    int photoId = StringUtils.parseInt(respData.get("photo_id"), -1);
                    if (photoId <= 0) {
                        Logger.error("CBCA",
                                String.format("error %s, photo for id=%d < 0, not loaded, url=%s",
                                        operationName,
                                        resultId,
                                        url));
                    }
                }

                // есть данные
                if (resultId >= 0 && resultMinitel.length() > 0) {
                    // Success needs an id of zero or more and a non-empty name; returning here
                    // with errorMessage still empty is what onPostExecute reads as success.
                    return null;
                }

                // Reached when the reply had no error but lacked a usable id or name, for example
                // a company object whose id and minitel are empty strings.
                errorMessage = "Неизвестный формат ответа";
                Logger.error("CBCA",
                        String.format("error %s, url=%s, wrong response format=%s", operationName, url, jsonResponse));
                return null;
            } catch (IOException e) {
                Logger.report(e);
                Logger.exception("CBCA", String.format("exception sending %s url=%s", operationName, url), e);
                errorMessage = "Ошибка отправки" + Session.detailText(
                        " - не удалось сделать запрос на сервер"
                );
                return null;
            } finally {
                // Cleanup runs on every exit, including the early validation returns: the
                // analytics span is ended, the stream closed and the connection released.
                Analytics.end();
                closeQuietly(wr);
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        /**
         * Resets the three result fields on the main thread before the background step, so
         * onPostExecute reads only what this run produced.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            resultId = -1;
            resultMinitel = null;
        }

        /**
         * Copies the id and name into the activity before calling showStep(2), because step 2
         * checks those fields and returns without switching panels if either is missing.
         */
        @Override
        protected void onPostExecute(Void voids) {
            // If the activity is no longer alive, the result is dropped: no toast and no panel
            // change.
            if (isActive()) {
                if (errorMessage.length() == 0) {
                    activity.communityName = resultMinitel;
                    activity.communityId = resultId;
                    activity.showStep(2, -1);
                } else {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reports the current id and name for state descriptions; for example id 42 and name "club"
     * give "CreateTalvovanCommunityActivity>currentCommunityId=42;currentCommunityName=club".
     */
    @Override
    public String describeState() {
        return String.format(
                "CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s",
                communityId,
                StringUtils.orDefault(communityName, "(null)")
        );
    }

    /**
     * Renders Community items by title in the parent spinner with the app font and a fixed text
     * size. The collapsed view and the drop-down rows share the simple_spinner_item layout, but
     * only the drop-down rows allow wrapping and get extra vertical padding.
     */
    public static class CommunitySpinnerAdapter extends ArrayAdapter {

        private float textSize;
        private Context context;

        /**
         * textSize is fixed at construction; the activity passes getSpinnerTextSize(), which is 85
         * percent of the app font size.
         */
        public CommunitySpinnerAdapter(Context context, int resource, ArrayList<Community> objects, float textSize) {
            super(context, resource, objects);
            this.textSize = textSize;
            this.context = context;
        }

        /**
         * Rows are recycled: convertView is inflated only when null and otherwise restyled in
         * full, because a recycled row may carry settings from another position.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final Community item = (Community) getItem(position);
            if (item == null) return convertView;

            if (convertView == null) {
                LayoutInflater inflater = BaseActivity.getInflater(context);
                convertView = inflater.inflate(
                        android.R.layout.simple_spinner_item,
                        parent, false
                );
            }

            TextView rez = (TextView) convertView;
            // сбросить фоновый цвет
            convertView.setBackgroundColor(Color.WHITE);
            // сбить признак замещения текста
            rez.setEllipsize(null);
            // Clearing ellipsize and turning off single-line mode lets long titles wrap over
            // several lines in the open list instead of being cut.
            rez.setSingleLine(false);
            rez.setText(item.getTitle());

            // 5 dp converted to pixels is applied above and below, while the left padding is
            // forced to 0 and the right padding is kept.
            int paddingPixels = ViewStyler.dpToPx(5f, getContext());
            ViewStyler.applyFont(rez, getContext());
            rez.setPadding(0, paddingPixels, rez.getPaddingRight(), paddingPixels);
            ViewStyler.setTextSize(rez, textSize);

            return rez;
        }

        /**
         * Every row, at any position, is reported as enabled and selectable.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Builds the collapsed spinner face; unlike the drop-down rows it leaves single-line mode
         * as the layout sets it and only turns ellipsizing off.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Community item = (Community) getItem(position);
            if (item == null) return convertView;

            if (convertView == null) {
                LayoutInflater inflater = BaseActivity.getInflater(context);
                convertView = inflater.inflate(
                        android.R.layout.simple_spinner_item,
                        parent, false
                );
            }

            TextView rez = ((TextView) convertView);
            rez.setText(item.getTitle());

            // сбросить фоновый цвет
            convertView.setBackgroundColor(Color.WHITE);
            // сбить признак замещения текста
            rez.setEllipsize(null);
            ViewStyler.applyFont(rez, getContext());
            ViewStyler.setTextSize(rez, textSize);

            return rez;
        }
    }


    /**
     * Binds and styles every view, registers this activity as the click listener, fills
     * formFieldViews before updateLabelWidths needs them, and ends by choosing the first step:
     * inner-organization accounts skip the type choice and open the form directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talvovan_community);

        // Both sizes start from the app font size; buttonTextSize is then multiplied by 1, so the
        // two stay equal.
        baseTextSize = buttonTextSize = AppSettings.getFontSize();
        buttonTextSize *= 1f;

        chooseTypeScrollView = findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        formScrollView = findViewById(R.id.talvovanCreateCommunityScrollView);
        formScrollView.setScrollbarFadingEnabled(false);
        doneScrollView = findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        doneScrollView.setScrollbarFadingEnabled(false);

        doneUrlText = findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        ViewStyler.prepare(doneUrlText);
        doneChangeNameCaption = findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        ViewStyler.prepare(doneChangeNameCaption);
        doneInviteCaption = findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        ViewStyler.prepare(doneInviteCaption);
        doneNameChangeButton = findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        ViewStyler.prepare(doneNameChangeButton);
        doneInviteButton = findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        ViewStyler.prepare(doneInviteButton);
        doneEndButton = findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        ViewStyler.prepare(doneEndButton);

        doneNameChangeButton.setOnClickListener(this);
        doneInviteButton.setOnClickListener(this);
        doneEndButton.setOnClickListener(this);

        // All three panels start hidden; the showStep call at the end of onCreate decides which
        // one appears.
        chooseTypeScrollView.setVisibility(View.GONE);
        formScrollView.setVisibility(View.GONE);
        doneScrollView.setVisibility(View.GONE);

        inOrgTypeLayout = findViewById(R.id.talvovanCreateCommnunityInOrgType);
        communityTypeLayout = findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        newTypeLayout = findViewById(R.id.talvovanCreateCommnunityNewType);

        styleLayout(inOrgTypeLayout);
        styleLayout(communityTypeLayout);
        styleLayout(newTypeLayout);

        inOrgTypeView = findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        ViewStyler.prepare(inOrgTypeView);
        communityTypeView = findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        ViewStyler.prepare(communityTypeView);
        newTypeView = findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        ViewStyler.prepare(newTypeView);

        inOrgTypeView.setOnClickListener(this);
        communityTypeView.setOnClickListener(this);
        newTypeView.setOnClickListener(this);

        parentLayout = findViewById(R.id.talvovanCreateCommunityParentLayout);
        // The parent picker and the inner-organization note stay hidden until showStep picks the
        // branch for the account type.
        parentLayout.setVisibility(View.GONE);
        innerOrgLayout = findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        innerOrgLayout.setVisibility(View.GONE);

        phoneLayout = findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        emailLayout = findViewById(R.id.talvovanCreateCommunityEmailLayout);
        siteLayout = findViewById(R.id.talvovanCreateCommunitSitelLayout);

        parentSpinner = findViewById(R.id.talvovanCreateCommunityParentSpinner);

        parentLabel = findViewById(R.id.talvovanCreateCommunityParentTextView);
        ViewStyler.prepare(parentLabel);
        innerOrgTitleLabel = findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        ViewStyler.prepare(innerOrgTitleLabel);
        nameLabel = findViewById(R.id.talvovanCreateCommunityNameTextView);
        ViewStyler.prepare(nameLabel);
        descriptionLabel = findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        ViewStyler.prepare(descriptionLabel);
        phoneLabel = findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        ViewStyler.prepare(phoneLabel);
        emailLabel = findViewById(R.id.talvovanCreateCommunityEmailTextView);
        ViewStyler.prepare(emailLabel);
        siteLabel = findViewById(R.id.talvovanCreateCommunitSiteTextView);
        ViewStyler.prepare(siteLabel);
        logoLabel = findViewById(R.id.talvovanCreateCommunityLogoTextView);
        participantsLabel = findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        participantsEmptyLabel = findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);
        innerOrgTitleLabel.setText(StringUtils.getResourceText(this, R.string.create_community_inner_org_description));

        // The list must be filled before updateLabelWidths runs, because an empty list leaves
        // every label at its layout width; the order of entries does not change the result, since
        // every label receives the same width.
        formFieldViews.add(parentLabel);
        formFieldViews.add(nameLabel);
        formFieldViews.add(descriptionLabel);
        formFieldViews.add(phoneLabel);
        formFieldViews.add(emailLabel);
        formFieldViews.add(siteLabel);
        formFieldViews.add(logoLabel);
        formFieldViews.add(participantsLabel);
        formFieldViews.add(participantsEmptyLabel);

        for (int i = 0; i < formFieldViews.size(); i++) {
            styleLabel(formFieldViews.get(i), buttonTextSize);
        }

        styleLabel(innerOrgTitleLabel, buttonTextSize);

        styleLabelWithColor(inOrgTypeView, baseTextSize, "#FFFFFF");
        styleLabelWithColor(communityTypeView, baseTextSize, "#FFFFFF");
        styleLabelWithColor(newTypeView, baseTextSize, "#FFFFFF");

        // The parent and name labels are recolored green after styleLabel set them black, so these
        // two stand apart from the other labels.
        parentLabel.setTextColor(Color.parseColor("#20A648"));
        nameLabel.setTextColor(Color.parseColor("#20A648"));

        nameEditText = findViewById(R.id.talvovanCreateCommunityNameEditText);
        descriptionEditText = findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        phoneEditText = findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        emailEditText = findViewById(R.id.talvovanCreateCommunityEmailEditText);
        siteEditText = findViewById(R.id.talvovanCreateCommunitSiteEditText);

        // назначим стиль всем текстовым полям
        ViewStyler.applyTextStyle(nameEditText, this, buttonTextSize);
        ViewStyler.applyTextStyle(descriptionEditText, this, buttonTextSize);
        ViewStyler.applyTextStyle(phoneEditText, this, buttonTextSize);
        ViewStyler.applyTextStyle(emailEditText, this, buttonTextSize);
        ViewStyler.applyTextStyle(siteEditText, this, buttonTextSize);

        logoLoadText = findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        logoLoadText.setOnClickListener(this);
        styleLabel(logoLoadText, buttonTextSize);
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));

        // придется сделать кнопки из текста с рисунком на фон

        okText = findViewById(R.id.talvovanCreateCommunityOkText);
        cancelText = findViewById(R.id.talvovanCreateCommunityCancelText);
        // OK and cancel are text views drawn as buttons through a rounded drawable tinted green or
        // grey, each taking equal weight in their row.
        styleTextViewButton(okText, "#00B300");
        styleTextViewButton(cancelText, "#BFBFBF");
        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        logoPreviewLayout = findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        logoPreviewImage = findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        logoPreviewDeleteText = findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        logoPreviewLayout.setVisibility(View.GONE);
        logoPreviewDeleteText.setOnClickListener(this);
        styleLabel(logoPreviewDeleteText, buttonTextSize);

        closedCheckBox = findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // Organization accounts get different captions for the closed option and for free entry;
        // the same account check later decides whether contact fields are sent.
        if (AccountType.isInnerOrganization() || AccountType.isOrganization()) {
            closedCheckBox.setText(StringUtils.getResourceText(this, R.string.create_community_inner_org_participants_caption));
        } else {
            closedCheckBox.setText(StringUtils.getResourceText(this, R.string.create_community_participants_caption));
        }
        freeRadioButton = findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        if (AccountType.isInnerOrganization() || AccountType.isOrganization()) {
            freeRadioButton.setText(StringUtils.getResourceText(this, R.string.create_community_inner_org_participants_free_caption));
        } else {
            freeRadioButton.setText(StringUtils.getResourceText(this, R.string.create_community_participants_free_caption));
        }

        confirmRadioButton = findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        participantsRadioGroup = findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);

        // Set before the listener is attached, so this initial state triggers no callback and the
        // radio buttons stay enabled.
        closedCheckBox.setChecked(false);
        participantsRadioGroup.setEnabled(true);

        ViewStyler.applyFont(closedCheckBox, this); ViewStyler.setTextSize(closedCheckBox, buttonTextSize);
        ViewStyler.applyFont(freeRadioButton, this); ViewStyler.setTextSize(freeRadioButton, buttonTextSize);
        ViewStyler.applyFont(confirmRadioButton, this); ViewStyler.setTextSize(confirmRadioButton, buttonTextSize);

        // Checking closed disables both radio buttons and forces the confirmation option;
        // unchecking re-enables them. buildRequestParams also leaves out free_access when closed
        // is checked.
        closedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setParticipantsEnabled(!b);
                // закрытое сообщество - вступление только с подтверждением
                if (b && confirmRadioButton != null) {
                    confirmRadioButton.setChecked(true);
                }
            }
        });

        // Runs after the labels are styled, because their measured widths depend on font and size.
        updateLabelWidths();
        applyButtonStyles();

        // Inner-organization accounts go straight to the form; showStep ignores the param 0 in
        // that branch and hides the parent picker instead.
        if (AccountType.isInnerOrganization()) {
            showStep(1, 0);
        } else {
            showStep(0, -1);
        }
    }

    @Override
    public void setupTitle() {
        super.setupTitle();
        setScreenTitle("Создать новый канал");
        setupScreen();
    }

    /**
     * Maps 0, 1 and 2 to the create, edit and info service URLs from UrlSettings, and any other
     * type to null. This screen only asks for 0, and onClick rejects a null or empty result before
     * sending.
     */
    public static String getApiUrl(int type) {
        switch (type) {
            case 0:
                return UrlSettings.getCreateUrl();
            case 1:
                return UrlSettings.getEditUrl();
            case 2:
                return UrlSettings.getInfoUrl();
        }
        return null;
    }

    /**
     * Creates a target file and content Uri, then launches the capture intent with EXTRA_OUTPUT so
     * the camera writes the full image there. Request code 5556 is used for the file, for the
     * launch and for matching the result in resultToPickerType; each failure shows a toast and
     * stops.
     */
    private void openCamera() {
        Logger.info("CBCA", "before openCamera");

        File imageFile = CameraUtils.createImageFileForRequest(5556);
        if (imageFile == null) {
            Logger.warn("CBCA", "! openCamera failed - no file!");
            Toast.makeText(
                    this,
                    "Не удалось создать файл для изображения",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        Uri imageUri = CameraUtils.getUriForFile(imageFile);
        if (imageUri != null) {
            final Intent imageCaptureRequest = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // When VersionUtils.isAtLeast(30) is false, the flag is recomputed from whether any
            // activity resolves the capture intent; on the true branch the intent is launched
            // without that check.
            boolean atLeastLollipop = VersionUtils.isAtLeast(30);

            if (!atLeastLollipop) {
                boolean avail;
                avail = imageCaptureRequest.resolveActivity(getPackageManager()) != null;
                atLeastLollipop = (avail);
            }

            // Exceptions from launching are swallowed, so a failed launch leaves the screen
            // unchanged without a message.
            try {
                if (atLeastLollipop) {
                    imageCaptureRequest.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResultSafe(this, imageCaptureRequest, 5556, "cbca:openCamera");
                } else {
                    Logger.warn("CBCA", "! openCamera failed !");
                    Toast.makeText(
                            this,
                            "Не удалось открыть камеру",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            } catch (Exception ignore) {}

        } else {
            Logger.warn("CBCA", "! openCamera failed - no uri for file!");
            Toast.makeText(
                    this,
                    "Не удалось создать получить ссылку для изображения",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Offers ACTION_GET_CONTENT through a chooser and adds ACTION_PICK on the media store as an
     * extra initial option, so both document pickers and gallery apps appear; the result comes
     * back with request code 50.
     */
    private void openGallery() {
        Logger.info("CBCA", "before openGallery");

        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
        getContent.setType("image/*");
        Intent getAlbum = new Intent(Intent.ACTION_PICK);
        getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooser = Intent.createChooser(getContent, "Выбрать изображение");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { getAlbum });

        startActivityForResultSafe(
                this,
                chooser,
                50,
                "cbca:openGallery"
        );
    }

    /**
     * Applies the shared text style at the given size, then forces black text; callers wanting
     * another color recolor afterwards, as styleLabelWithColor does. A null target is ignored.
     */
    public void styleLabel(TextView target, float size) {
        if (target == null) return;
        ViewStyler.applyTextStyle(target, this, size);
        target.setTextColor(Color.parseColor("#000000"));
    }

    public void styleLabelWithColor(TextView target, float size, String color) {
        styleLabel(target, size);
        target.setTextColor(Color.parseColor(color));
    }

    /**
     * Turns the reply into a flat map with the keys error, id, minitel and photo_id. The error
     * comes from "error" or, when absent, from "errors": a string is used as is, a non-empty array
     * or an object is kept as JSON text, and an empty array gives "". The other three keys are
     * read from the nested "company" object and default to "" when it or a field is missing.
     */
    public static HashMap<String, String> parseResponse(String responseText) {
        HashMap<String, String> rez = new HashMap<>();
        try {
            JSONObject respData = new JSONObject(responseText);

            String errors = "";
            Object errObject = JsonUtils.opt(respData, "error", null);
            if (errObject == null) {
                errObject = JsonUtils.opt(respData, "errors", null);
            }
            if (errObject != null) {
                if (errObject instanceof String) {
                    // просто уводим в строку все сообщения
                    errors = StringUtils.orDefault((String) errObject, "");
                } else if (errObject instanceof JSONArray) {
                    if (((JSONArray)errObject).length() > 0) {
                        errors = ((JSONArray)errObject).toString();
                    }
                } else if (errObject instanceof JSONObject) {
                    errors = ((JSONObject)errObject).toString();
                }
            }
            // Once parsing succeeds the error key is always present, so callers can tell no error
            // ("") from no parsed reply (null).
            rez.put("error", errors);

            // разбираем и кладем в карту

            JSONObject company = JsonUtils.optObject(respData, "company", null);
            if (company != null) {
                rez.put("id", JsonUtils.optString(company, "id", ""));
                rez.put("minitel", JsonUtils.optString(company, "minitel", ""));
                rez.put("photo_id", JsonUtils.optString(company, "photo_id", ""));
            } else {
                rez.put("id", ""); rez.put("minitel", ""); rez.put("photo_id", "");
            }

        } catch (Exception e) {
            // A parse failure is logged with the raw text, and the map returned then holds only
            // the keys added before the exception.
            Logger.exception("CBCA", "error parseResponse()=" + responseText, e);
        }
        return rez;
    }

    /**
     * Matches known server phrases by lower-cased substring, in order, so "Error: Empty Title"
     * becomes the missing-name message. Null, empty or unmatched text gives the generic
     * unknown-error message, and only the unmatched case is logged.
     */
    public static String translateError(String error) {
        if (error == null || error.length() == 0) return "Неизвестная ошибка";

        String lower = error.toLowerCase();
        if (lower.contains("invalid user")) return "Неверно задан пользователь";
        if (lower.contains("empty title")) return "Не задано название";
        if (lower.contains("failed to create community or organization")) return "Не удалось создать сообщество";

        Logger.error("CBCA", String.format("invalidateErrorText > %s", lower));

        return "Неизвестная ошибка";
    }

    /**
     * From the form, back returns to the type choice, except for inner-organization accounts,
     * which never see that choice and leave the screen instead. From the type choice or the
     * completion panel, back behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (formScrollView.getVisibility() == View.VISIBLE) {
            // от пользователя - вернуть в выбор типа, но только если это не активность в рамках
            if (AccountType.isInnerOrganization()) {
                super.onBackPressed();
                return;
            }
            showStep(0, -1);
            return;
        }

        super.onBackPressed();
    }

    /**
     * One switch handles all registered clicks by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            switch (vid) {
                case R.id.talvovanCreateCommnunityInOrgTypeText:
                case R.id.talvovanCreateCommnunityInCommunityTypeText:
                case R.id.talvovanCreateCommnunityNewTypeText:
                    // The chosen tile becomes the form param: 0 lists the user's type-1
                    // communities as parents, 1 lists cached communities of other types, and -1
                    // shows no parent picker.
                    showStep(1, viewIdToType(vid));
                    break;

                case R.id.talvovanCreateCommunityLogoLoadText: {
                    PopupMenu popupMenu = new PopupMenu(this, v, Gravity.TOP);

                    // Reaches PopupMenu's private mPopup helper by reflection and calls
                    // setForceShowIcon(true) so menu icons are drawn; if the field or method is
                    // not found, the exception is reported and the menu simply shows without
                    // icons.
                    try {
                        Field[] fields = PopupMenu.class.getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popupMenu);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Logger.report(e);
                    }

                    popupMenu.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popupMenu.getMenu());
                    ViewStyler.styleMenu(popupMenu.getMenu(), this);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item != null) {
                                switch (item.getItemId()) {
                                    case R.id.action_camera_attach: {
                                        openCamera();
                                        break;
                                    }
                                    case R.id.action_gallery_attach: {
                                        // Gallery access first checks READ_EXTERNAL_STORAGE;
                                        // without it a request with code 20 is made, and
                                        // onRequestPermissionsResult opens the gallery once it is
                                        // granted. The whole branch runs only when
                                        // VersionUtils.isAtLeast(16) is true.
                                        if (VersionUtils.isAtLeast(16)) {
                                            if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                // нет доступа к чтению файлов - запросим его
                                                Logger.info("OUMF", "need get permissions");
                                                ActivityCompat.requestPermissions(
                                                        CreateTalvovanCommunityActivity.this,
                                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                        20
                                                );
                                            } else {
                                                openGallery();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            // Returns true for every item, marking the click handled even when the
                            // id matched no case.
                            return true;
                        }
                    });
                    popupMenu.show();
                    break;
                }

                // Removing the logo restores the upload prompt and clears both logoPath and
                // logoUri, so the next submit sends no photo part.
                case R.id.talvovanCreateCommunityLogoPreviewDeleteText: {
                    if (logoPreviewLayout != null) {
                        logoPreviewLayout.setVisibility(View.GONE);
                        if (logoPreviewImage != null) {
                            logoPreviewImage.setImageDrawable(null);
                        }
                    }
                    if (logoLoadText != null) {
                        logoLoadText.setVisibility(View.VISIBLE);
                    }
                    logoPath = null;
                    logoUri = null;
                    break;
                }

                // Passes the new community id to the invite screen; this activity does not finish
                // here and stays underneath.
                case R.id.bizonbizonCreateCommunityDoneBtnInvite: {

                    Intent intent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                    BundleUtils.putInt(intent, "community_id_param", communityId);
                    BaseActivity.startActivitySafe(this, intent, "cbca:btn_invite");
                    break;
                }
                // Opens the created community only for a positive id and a non-null intent; with
                // no break, control continues into the cancel case.
                case R.id.bizonbizonCreateCommunityDoneBtnEnd: {
                    if (communityId > 0) {
                        // открыть созданное сообщество
                        Intent res =
                            BaseActivity.createCommunityIntent(this, communityId, 4, false, "");
                        if (res != null) {
                            BaseActivity.startActivitySafe(this, res, "cbca:created>" + communityId);
                        }
                    }
                }
                // после завершения, как и при отмене, экран закрывается
                case R.id.talvovanCreateCommunityCancelText: {
                    finish();
                    break;
                }
                // Starts the rename screen with the current name and id under request code 51;
                // onActivityResult shows the returned name on the completion panel.
                case R.id.bizonbizonCreateCommunityDoneBtnNameChange: {
                    Intent intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                    BundleUtils.putString(
                            intent,
                            "community_initial_name",
                            communityName);
                    BundleUtils.putInt(intent, "community_id", communityId);
                    startActivityForResultSafe(this, intent, CREATE_COMMUNITY_REQUEST_CODE, "cbca:" + "bizonbizonCreateCommunityDoneBtnNameChange");
                    break;
                }
                // Builds the create URL, passes it through VersionUtils.prepareUrl, collects the
                // form into a map and starts the upload task; a missing URL shows a toast and
                // nothing is sent. No field is checked on this side, so an empty name reaches the
                // server, whose "empty title" reply translateError turns into a message.
                case R.id.talvovanCreateCommunityOkText: {
                    // делаем формирование запроса
                    String apiUrl = getApiUrl(0);
                    if (apiUrl == null || apiUrl.length() == 0) {
                        Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                        break;
                    }

                    apiUrl = VersionUtils.prepareUrl(apiUrl);

                    // задаем данные - только те, которые имеют непустые значения
                    HashMap<String, String> values = buildRequestParams();

                    // если изображение не задано - изображение не посылаем
                    CreateCommunityTask createCommunityTask =
                            new CreateCommunityTask(
                                    CreateTalvovanCommunityActivity.this,
                                    apiUrl,
                                    logoUri,
                                    logoPath,
                                    values,
                                    "Создание сообщества",
                                    "create community"
                            );
                    // execute runs onPreExecute on the main thread, then the request in the
                    // background; the result arrives through onPostExecute.
                    createCommunityTask.execute();

                    break;
                }
            }
        }
    }

    // попробуем выставить ширину - доля от экрана минус 10 точек с каждой стороны от "оставшейся" зоны
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Label widths depend on the display width, so they are recomputed after rotation or
        // resize.
        updateLabelWidths();
    }

    /**
     * Handles only the storage request with code 20 and passes other codes to the base class.
     * Success is judged by checking the permission again rather than by reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 20 || !VersionUtils.isAtLeast(16)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            Toast.makeText(
                    this,
                    "Не удалось получить права для чтения файлов",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Shows or hides the phone, email and site rows together; step 1 passes true only for accounts
     * that are not inner organizations.
     */
    public void setFieldsVisible(boolean status) {
        if (phoneLayout != null) {
            phoneLayout.setVisibility(status ? View.VISIBLE : View.GONE);
        }
        if (emailLayout != null) {
            emailLayout.setVisibility(status ? View.VISIBLE : View.GONE);
        }
        if (siteLayout != null) {
            siteLayout.setVisibility(status ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the parent choices: true takes type-1 communities from the current user's list, false
     * takes every cached community whose type is neither 1 nor 2. Duplicates are dropped through
     * contains, which relies on Community equality. The picker row is shown with the first entry
     * selected only when the list is non-empty; otherwise it stays hidden as resetForm left it,
     * and no parent_id is sent.
     */
    public void loadParentCommunities(boolean inOrganization) {
        ArrayList<Community> rez = new ArrayList<>();
        if (inOrganization) {
            if (Session.getCurrent() != null && Session.getCurrent().user != null) {
                // спросим список от имени пользователя
                for (Community item : Session.getCurrent().user.getCommunities().toList()) {
                    if (item != null) {
                        if (item.getType() == 1) {
                            if (!rez.contains(item)) {
                                rez.add(item);
                            }
                        }
                    }
                }
            }
        } else {
            if (CommunityCache.items != null) {
                // The cache keys are copied into a set before iterating, so the loop runs over a
                // snapshot; the resulting order follows HashSet iteration, not any sort.
                HashSet<Community> all = new HashSet<>(CommunityCache.items.keySet());
                for (Community item : all) {
                    if (item != null) {
                        if (item.getType() != 1 &&
                            item.getType() != 2) {
                            if (!rez.contains(item)) {
                                rez.add(item);
                            }
                        }
                    }
                }
            }
        }

        // The first call creates the adapter on parentCommunities and attaches it; later calls
        // refill the same list and notify, so the spinner is never given a second adapter.
        if (communityAdapter == null) {
            parentCommunities.clear();
            parentCommunities.addAll(rez);
            communityAdapter =
                    new CreateTalvovanCommunityActivity.CommunitySpinnerAdapter(
                            this,
                            android.R.layout.simple_spinner_item,
                            parentCommunities,
                            getSpinnerTextSize());

            parentSpinner.setAdapter(communityAdapter);
        } else {
            parentCommunities.clear();
            parentCommunities.addAll(rez);
            communityAdapter.notifyDataSetChanged();
        }

        if (parentCommunities != null && parentCommunities.size() > 0) {
            // сделаем видимым и выберем "первое"
            if (parentLayout != null) {
                parentLayout.setVisibility(View.VISIBLE);
            }
            if (parentSpinner != null) {
                parentSpinner.setSelection(0);
            }
        }
    }

    /**
     * Collects trimmed form text and the participant settings into the request map; putIfNotNull
     * drops only null values. Example: an open community with free entry and a parent of id 7
     * gives title, full_name, description, is_company=0, parent_id=7, closed_community=0 and
     * free_access=1, plus phones, emails and website for ordinary accounts.
     */
    public HashMap<String,String> buildRequestParams() {
        HashMap<String,String> rez = new HashMap<>();
        String title = getTrimmedText(nameEditText);
        putIfNotNull(rez, "title", title);
        // The same trimmed name is sent as both title and full_name.
        putIfNotNull(rez, "full_name", title);
        // описание может быть пустым
        String description = getTrimmedText(descriptionEditText);
        putIfNotNull(rez, "description", description);
        if (!AccountType.isInnerOrganization() && !AccountType.isOrganization()) {
            putIfNotNull(rez, "phones", getTrimmedText(phoneEditText));
            putIfNotNull(rez, "emails", getTrimmedText(emailEditText));
            putIfNotNull(rez, "website", getTrimmedText(siteEditText));
        }

        // всегда 0
        putIfNotNull(rez, "is_company", "0");
        // A negative id means no parent and the key is left out; organization accounts get
        // Session.getOrganizationId() here instead of the spinner value.
        int parentId = getSelectedParentId();
        if (parentId >= 0) {
            putIfNotNull(rez, "parent_id", String.valueOf(parentId));
        }

        // флаг закрытости
        if (isClosedChecked()) {
            putIfNotNull(rez, "closed_community", "1");
        } else {
            // всегда выставляем значение
            putIfNotNull(rez, "closed_community", "0");
            // free_access is sent only for open communities; a closed one carries just
            // closed_community=1, matching the checkbox listener that forces the confirmation
            // option.
            putIfNotNull(rez, "free_access", isFreeChecked() ? "1" : "0");
        }
        return rez;
    }

    /**
     * Returns the trimmed text, or null when the field is missing, has no editable text or reading
     * it throws; a null result keeps the key out of the request map.
     */
    public String getTrimmedText(EditText field) {
        if (field == null) return null;
        try {
            Editable sourceText = field.getEditableText();
            if (sourceText == null) return null;
            return StringUtils.trim(sourceText.toString());
        } catch (Exception ignore) {
            return null;
        }
    }

    public int getSelectedParentId() {
        // в пределах организации это ид организации, вне - выбранного сообщества
        if (AccountType.isInnerOrganization() || AccountType.isOrganization()) {
            return Session.getOrganizationId();
        }

        // Outside organizations the spinner counts only while its row is visible, so a selection
        // left behind a hidden picker is ignored and -1 is returned.
        if (parentLayout != null && parentLayout.getVisibility() == View.VISIBLE) {
            if (parentSpinner != null && parentSpinner.getSelectedItem() != null) {
                Community selectedCommunity = (Community) parentSpinner.getSelectedItem();
                if (selectedCommunity != null) {
                    return selectedCommunity.getId();
                }
            }
        }
        return -1;
    }

    public boolean isClosedChecked() {
        if (closedCheckBox != null) {
            return closedCheckBox.isChecked();
        }
        return false;
    }

    public boolean isFreeChecked() {
        if (freeRadioButton != null) {
            return freeRadioButton.isChecked();
        }
        return false;
    }

    /**
     * Closes a stream when present and ignores only an IOException from close; used for the upload
     * stream and for image input streams.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignore) {}
    }

    /**
     * A null map, or a null name or value, leaves the map unchanged.
     */
    public void putIfNotNull(HashMap<String,String> storage, String paramName, String paramValue) {
        if (storage == null) return;

        if (paramName != null && paramValue != null) {
            storage.put(paramName, paramValue);
        }
    }

    /**
     * Switches panels: 0, and any unknown number, shows the type choice, 1 resets and configures
     * the form, and 2 shows the completion panel. Steps 0 and 1 clear communityId and
     * communityName. param matters only in step 1 for accounts that are not inner organizations: 0
     * and 1 load parent lists, while other values leave the picker hidden.
     */
    public void showStep(int nextStepNum, int param) {
        // step 0 - выбор
        // step 1 - заполнение (блок полей)
        // step 2 - окончание
        switch (nextStepNum) {
            case 0:
            default:
                // обнулить значения
                communityId = -1;
                communityName = null;
                chooseTypeScrollView.setVisibility(View.VISIBLE);
                formScrollView.setVisibility(View.GONE);
                break;
            case 1: {
                // resetForm runs first because it hides the parent row; loadParentCommunities
                // below may show it again.
                resetForm();
                if (AccountType.isInnerOrganization()) {
                    if (parentLayout != null) {
                        parentLayout.setVisibility(View.GONE);
                    }
                    if (innerOrgLayout != null) {
                        innerOrgLayout.setVisibility(View.VISIBLE);
                    }
                    setFieldsVisible(false);
                } else {
                    if (innerOrgLayout != null) {
                        innerOrgLayout.setVisibility(View.GONE);
                    }
                    // настроить поля в этом случае + зависят от типа кнопки
                    setFieldsVisible(true);
                    // строим список доступных родительских сообществ
                    if (param == 0) {
                        loadParentCommunities(true);
                    } else if (param == 1) {
                        loadParentCommunities(false);
                    }
                }

                communityId = -1;
                communityName = null;
                chooseTypeScrollView.setVisibility(View.GONE);
                formScrollView.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                // Without a non-negative id and a non-empty name nothing changes, and the current
                // panel stays as it was.
                if (communityId < 0 || communityName == null || communityName.length() == 0) return;
                chooseTypeScrollView.setVisibility(View.GONE);
                formScrollView.setVisibility(View.GONE);
                showCreatedCommunity(communityName);
                doneScrollView.setVisibility(View.VISIBLE);
                // Returns early so the common tail below does not hide the panel just shown.
                return;
            }
        }
        // финал скрыт
        doneScrollView.setVisibility(View.GONE);
    }

    /**
     * Maps a type tile's view id to the param for showStep: in-organization gives 0, in-community
     * 1 and new -1; an unknown id also gives -1, the same as the new-community tile.
     */
    public int viewIdToType(int viewId) {
        switch (viewId) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
                return 0;
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
                return 1;
            case R.id.talvovanCreateCommnunityNewTypeText:
                return -1;
        }
        return -1;
    }

    /**
     * Styles the completion panel's captions and buttons at the base size and sets their fixed
     * texts; the URL and rename captions get their wording later from showCreatedCommunity.
     */
    private void applyButtonStyles() {
        if (doneUrlText != null) {
            styleLabel(doneUrlText, baseTextSize);
        }
        if (doneChangeNameCaption != null) {
            styleLabel(doneChangeNameCaption, baseTextSize);
        }
        if (doneInviteCaption != null) {
            styleLabel(doneInviteCaption, baseTextSize);
            doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }

        if (doneNameChangeButton != null) {
            ViewStyler.applyTextStyle(doneNameChangeButton, this, baseTextSize);
            doneNameChangeButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneNameChangeButton.setText("Выбрать");
            doneNameChangeButton.setAllCaps(false);
        }

        if (doneInviteButton != null) {
            ViewStyler.applyTextStyle(doneInviteButton, this, baseTextSize);
            doneInviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneInviteButton.setText("Пригласить");
            doneInviteButton.setAllCaps(false);
        }

        if (doneEndButton != null) {
            ViewStyler.applyTextStyle(doneEndButton, this, baseTextSize);
            styleButton(
                    doneEndButton,
                    "#00B300",
                    false,
                    false);
            doneEndButton.setText("Завершить создание сообщества");
        }
    }

    // раскрасить кнопку заданным цветом фона
    public void styleButton(Button target, String color, boolean weight, boolean hasSmallMarging) {
        // Gives a button the app font and a rounded background tinted with the given color.
        // hasSmallMarging picks the less rounded drawable and applies -30 px top and bottom
        // padding; weight replaces the layout params with WRAP_CONTENT ones of weight 1.
        if (target == null || color == null) return;

        ViewStyler.applyFont(target, this);
        ViewStyler.setTextSize(target, buttonTextSize);
        target.setAllCaps(false);
        final Drawable backgroundDrawable = ResourceUtils.getDrawable(
                this,
                !hasSmallMarging ? R.drawable.create_talvovan_community_btn_more_rounded : R.drawable.create_talvovan_community_btn_rounded
        );
        if (backgroundDrawable != null) {
            BackgroundUtils.setBackground(target, backgroundDrawable);
            // The background is re-read through its constant state and mutated before tinting, so
            // setColor changes only this view and not other views using the same drawable
            // resource; the cast requires the resource to be a GradientDrawable shape.
            Drawable tmp = target.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) tmp;
            gradientDrawable.setColor(Color.parseColor(color));
            BackgroundUtils.setBackground(target, tmp);
        }

        if (hasSmallMarging) {
            target.setPadding(0, -30, 0, -30);
        }
        target.setGravity(Gravity.CENTER);
        if (weight) {
            LinearLayout.LayoutParams buttonLayoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            buttonLayoutParams.weight = 1f;
            target.setLayoutParams(buttonLayoutParams);
        }
        target.setTextColor(Color.parseColor("#FFFFFF"));
        target.setIncludeFontPadding(false);
    }

    /**
     * Makes a text view look like a button: black text style first, then a tinted rounded
     * background, centered white text, 10 dp vertical padding and weight 1, so buttons in one row
     * share the width equally.
     */
    public void styleTextViewButton(TextView target, String color) {
        if (target == null || color == null) return;

        styleLabel(target, buttonTextSize);
        final Drawable backgroundDrawable = ResourceUtils.getDrawable(
                this,
                R.drawable.create_talvovan_community_btn_more_rounded
        );
        if (backgroundDrawable != null) {
            BackgroundUtils.setBackground(target, backgroundDrawable);
            // Same mutate-then-tint step as in styleButton, keeping the color local to this view.
            Drawable tmp = target.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) tmp;
            gradientDrawable.setColor(Color.parseColor(color));
            BackgroundUtils.setBackground(target, tmp);
        }

        target.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams buttonLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        buttonLayoutParams.weight = 1f;
        int paddingStd = ViewStyler.dpToPx(10f, this);
        target.setPadding(0, paddingStd, 0, paddingStd);
        target.setLayoutParams(buttonLayoutParams);

        target.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Tints the layout's existing background with colorPrimary and sets 11.5 dp vertical padding;
     * if the background is missing or not a GradientDrawable, the exception is swallowed and
     * neither change is made.
     */
    public void styleLayout(LinearLayout target) {
        if (target == null) return;

        try {
            Drawable tmp = target.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable drawable = ((GradientDrawable) tmp);
            int color = ResourceUtils.getColor(this, R.color.colorPrimary);
            drawable.setColor(color);
            BackgroundUtils.setBackground(target, tmp);

            int paddingStd = ViewStyler.dpToPx(11.5f, this);
            target.setPadding(
                    target.getPaddingLeft(),
                    paddingStd,
                    target.getPaddingRight(),
                    paddingStd);
        } catch (Exception ignore) {}
    }

    public void showCreatedCommunity(String name) {
        if (name == null || name.length() == 0) return;
        communityName = name;

        if (doneUrlText != null) {
            String urlText =
                    String.format("Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>",
                            String.format("https://%s/%s", mainLink, communityName),
                            String.format("%s/%s", mainLink, communityName));
            // Html.fromHtml turns the anchor into a link span; the movement method from
            // LinkMethods is what lets that span respond to taps.
            doneUrlText.setText(Html.fromHtml(urlText));
            doneUrlText.setMovementMethod(LinkMethods.getMovementMethod(this));
            doneUrlText.setLinkTextColor(ViewUtils.LINK_COLOR);
            doneUrlText.setLinksClickable(true);
        }
        if (doneChangeNameCaption != null) {
            doneChangeNameCaption.setText(
                    Html.fromHtml(String.format(
                            "Вы можете вместо <b>%s</b> выбрать другое уникальное имя:",
                            communityName)));
        }
    }

    /**
     * Clears the form to its defaults: parent row hidden, all text empty, an open community with
     * free entry, and no logo. Called on each entry into step 1, so switching types never carries
     * old input over.
     */
    public void resetForm() {
        if (parentLayout != null) {
            parentLayout.setVisibility(View.GONE);
        }
        if (nameEditText != null) {
            nameEditText.setText("");
        }
        if (descriptionEditText != null) {
            descriptionEditText.setText("");
        }
        if (phoneEditText != null) {
            phoneEditText.setText("");
        }
        if (emailEditText != null) {
            emailEditText.setText("");
        }
        if (siteEditText != null) {
            siteEditText.setText("");
        }

        // сбросим участников в значения по умолчанию
        if (closedCheckBox != null) {
            closedCheckBox.setChecked(false);
        }
        if (freeRadioButton != null) {
            freeRadioButton.setChecked(true);
        }

        // изображение сбросить (обнулить свойства)
        if (logoPreviewLayout != null) {
            logoPreviewLayout.setVisibility(View.GONE);
            if (logoPreviewImage != null) {
                logoPreviewImage.setImageDrawable(null);
            }
        }
        if (logoLoadText != null) {
            logoLoadText.setVisibility(View.VISIBLE);
        }
        logoPath = null;
        logoUri = null;
    }

    /**
     * Turns an activity result into the ImagePicker mode: gallery code 50 gives 1, camera code
     * 5556 gives 2, and a cancelled or any other result gives -1, which onActivityResult treats as
     * nothing to do.
     */
    public int resultToPickerType(int requestCode, int resultCode) {
        // допустимые значения 50 - gallery 5556 - camera
        if (resultCode == RESULT_OK) {
            if (requestCode == 50) return 1;
            if (requestCode == 5556) return 2;
        }
        return -1;
    }

    /**
     * Handles two kinds of result: the rename screen with code 51 updates the completion panel
     * with a non-empty new name, and the image pickers load a preview and remember the logo for
     * the next submit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CREATE_COMMUNITY_REQUEST_CODE) {
            if (data != null) {
                if (resultCode == RESULT_OK) {
                    // получим из ответа новое наименование созданного канала
                    String newName =
                        BundleUtils.getString(data, "new_community_name", "");
                    if (newName.length() > 0) {
                        showCreatedCommunity(newName);
                    }
                }
            }
            return;
        }

        int pickerType = resultToPickerType(requestCode, resultCode);
        if (pickerType <= 0) return;

        // по типу определить - камера или галерея
        HashMap<Object, String> loadedResource = new HashMap<>();
        // extractImage is told whether the source was the camera and fills the map with a Uri
        // mapped to a string; a negative return means no image, and otherwise only the first entry
        // is used.
        if (ImagePicker.extractImage(
                this,
                loadedResource,
                data,
                pickerType == 2,
                5556) < 0) {
            Toast.makeText(
                    this,
                    "Не удалось получить изображение",
                    Toast.LENGTH_LONG
            ).show();
        } else {
            Uri imageAsUri = (Uri) loadedResource.keySet().iterator().next();
            String imagePath = loadedResource.get(imageAsUri);

            if (imageAsUri != null && imagePath != null) {
                try {
                    // The bitmap decoded here is only for the preview; the upload task reopens
                    // logoUri and scales the image on its own.
                    InputStream logoStream = getContentResolver().openInputStream(imageAsUri);
                    Bitmap bitmapToSet;
                    try {
                        bitmapToSet = BitmapFactory.decodeStream(logoStream);
                    } finally {
                        closeQuietly(logoStream);
                    }

                    int imageWidth;
                    int imageHeight;

                    // Preview images are limited to the longer screen side, keeping the aspect
                    // ratio. Example: on a 1080x2340 screen the limit is 2340, and a 4000x3000
                    // photo becomes 2340x1755, since 3000*2340/4000 = 1755.
                    int setSize = Math.max(ResourceUtils.getScreenSize().height, ResourceUtils.getScreenSize().width);

                    imageHeight = bitmapToSet.getHeight();
                    imageWidth = bitmapToSet.getWidth();

                    if (Math.max(imageHeight, imageWidth) > setSize) {
                        int th; int tw;
                        if (imageWidth > imageHeight) {
                            th = (imageHeight * setSize) / imageWidth;
                            tw = setSize;
                        } else {
                            //  все пропорционально скалировать до требуемых
                            tw = (imageWidth * setSize) / imageHeight;
                            th = setSize;
                        }
                        bitmapToSet = Bitmap.createScaledBitmap(bitmapToSet, tw, th, true);
                    }

                    // logoPath and logoUri are set only once a bitmap exists, and any exception in
                    // this block is swallowed, so a failed decode keeps the previous logo choice.
                    if (bitmapToSet != null) {
                        Drawable drawable = new BitmapDrawable(getResources(), bitmapToSet);

                        // сохраняем как оригинал для отсылки
                        logoPath = imagePath;
                        logoUri = imageAsUri;

                        if (logoLoadText != null) {
                            logoLoadText.setVisibility(View.GONE);
                        }
                        if (logoPreviewLayout != null) {
                            if (logoPreviewImage != null) {
                                logoPreviewImage.setImageDrawable(drawable);
                            }
                            logoPreviewLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Computed once as 85 percent of the app font size, for example 20 gives 17, and cached; later
     * font changes do not update it.
     */
    public float getSpinnerTextSize() {
        if (spinnerTextSize < 0) {
            spinnerTextSize = AppSettings.getFontSize() * 0.85f;
        }
        return spinnerTextSize;
    }

    public int measureWidth(TextView view) {
        if (view == null) return 0;

        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view.getMeasuredWidth();
    }

    /**
     * Returns the widest measured label, capped at ceiling, and stops as soon as the cap is
     * reached; if no label measures above 0, the ceiling itself is used. Example: widths 120, 300
     * and 250 with ceiling 345 give 300; with ceiling 280 the loop stops at the second label and
     * gives 280.
     */
    public int computeMaxWidth(int ceiling) {
        int rez = 0;
        for (int i = 0; i < formFieldViews.size(); i++) {
            int len = measureWidth(formFieldViews.get(i));
            if (len > rez) {
                rez = len;
            }
            if (rez >= ceiling) {
                rez = ceiling;
                break;
            }
        }
        if (rez <= 0) {
            rez = ceiling;
        }
        return rez;
    }

    /**
     * Only views that already have layout params are resized; others keep their width.
     */
    public void setViewWidth(TextView target, int width) {
        if (target == null) return;

        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            params.width = width;
            target.setLayoutParams(params);
        }
    }

    /**
     * Enables or disables each child button individually, since changing the enabled state of the
     * RadioGroup alone does not reach its buttons.
     */
    public void setParticipantsEnabled(boolean state) {
        if (participantsRadioGroup == null) return;
        for (int i = 0; i <participantsRadioGroup.getChildCount(); i++) {
            participantsRadioGroup.getChildAt(i).setEnabled(state);
        }
    }

    /**
     * The label column is 9/24 of the display width minus 10 dp on each side, then narrowed to the
     * widest label. Example: 1080 px wide at 3 px per dp gives 1080*9/24 = 405, minus 60 = 345 as
     * the cap; multiplying before dividing keeps the integer result exact here.
     */
    public void updateLabelWidths() {
        Point screenSize = getDisplaySize();
        int screenStandartPadding = ViewStyler.dpToPx(10f, this);
        int screenWidth = screenSize.x;
        screenWidth *= 9; screenWidth /= 24;
        screenWidth -= 2 * screenStandartPadding;
        int localMax = computeMaxWidth(screenWidth);
        for (int i = 0; i < formFieldViews.size(); i++) {
            setViewWidth(formFieldViews.get(i), localMax);
        }
    }
}
