/*
 * Drives a form for writing a material for a channel and sending it to the server. The screen
 * builds the views and hands them over through bindViews and bindActionBarViews. The controller
 * keeps the form's state (main photo, attachment list, publication time, sending flag), takes
 * every tap through onClick, and handles the picker and permission answers the screen forwards to
 * onActivityResult and onRequestPermissionsResult. Publishing checks the title and text, reads
 * every field on the UI thread, then posts them with the files as multipart in a BaseAsyncTask and
 * reports the outcome on the screen. bindViews must run before any tap or picker result, since
 * onClick and the show methods use the views it stores.
 */
package app.torvenor;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import animation.ConnectionHelper;
import app.animation.BaseAsyncTask;
import app.animation.JsonUtils;
import app.settings.ChannelsSync;
import app.settings.Sync;
import contacts.ContactItem;
import core.CurrentUser;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import tools.MultipartWriter;
import tools.UrlSettings;
import util.StringUtils;

/**
 * The form of a material (news, press release or article) for a channel: title, pinned to the top
 * of the feed, for subscribers only, written for the account or for the channel, main photo, text
 * (its tags cleared on request), source link and name, comments closed, a publication time and
 * attachments. "Опубликовать" sends it to the server (POST /forum/material, multipart) and brings
 * the channel's feed anew; the screen then closes with RESULT_OK.
 */
public class AddTalvovanMaterialController implements View.OnClickListener {
    /** Asks the screen for the storage permission; the answer comes to onRequestPermissionsResult. */
    public interface PermissionCallback {
        /**
         * The code passed is the picker's own code, REQUEST_PHOTO or REQUEST_ATTACHMENTS, so the
         * screen must hand it back unchanged to onRequestPermissionsResult for the waiting pick to
         * resume.
         */
        void requestStoragePermission(int requestCode);
    }

    /**
     * These codes serve both startActivityForResult and the permission request, so each answer can
     * be matched to its picker; they must differ from each other and from 0, which pendingPicker
     * uses for "nothing waiting".
     */
    public static final int REQUEST_PHOTO = 8101;
    public static final int REQUEST_ATTACHMENTS = 8102;
    /** The kinds of a material as the server names them, in the order of the form's buttons. */
    public static final String[] TYPES = {"news", "press_release", "article"};

    private final Activity activity;
    private final ContactItem element;
    private final PermissionCallback permissionCallback;

    /**
     * Only the views the controller reads or toggles later are kept; bindViews fills them, so they
     * stay null until it runs.
     */
    private RadioGroup typeRadioGroup;
    private RadioButton tNews;
    private RadioButton tPressRelease;
    private RadioButton tArticle;
    private EditText titleEditText;
    private CheckBox topCheckBox;
    private CheckBox visibilityCheckBox;
    private Spinner authorSpinner;
    private LinearLayout addMainPhotoBtnLayout;
    private LinearLayout mainPhotoPreviewLayout;
    private ImageView mainPhotoPreviewImageView;
    private ImageView mainPhotoPreviewDeleteImage;
    private EditText messageEditText;
    private CheckBox clearTagsCheckBox;
    private EditText sourceLinkEditText;
    private EditText sourceNameEditText;
    private CheckBox closeCommentsCheckBox;
    private TextView postTimeDateText;
    private TextView postTimeTimeText;
    private ImageView postTimeRemoveImage;
    private TextView postTimeHintText;
    private LinearLayout addAttachmentsBtnLayout;
    private LinearLayout attachmentsNamesLayout;
    private LinearLayout addBtnLayout;
    private TextView addBtnText;

    private ImageView barPhoto;
    private TextView barName;
    private TextView barStatus;
    /**
     * Stays false until the screen calls setActionBarBound(true), so refreshActionBar leaves the
     * bar views alone before they exist.
     */
    private boolean actionBarBound = false;

    /** The main photo and the attachments chosen; the publication time, null for at once. */
    private Uri photo = null;
    /**
     * Kept in the order chosen and without duplicates, because addAttachment skips a Uri already
     * present; each entry becomes one row in attachmentsNamesLayout.
     */
    private final ArrayList<Uri> attachments = new ArrayList<Uri>();
    private Calendar postTime = null;
    /** The picker the storage permission was asked for (REQUEST_PHOTO or REQUEST_ATTACHMENTS). */
    private int pendingPicker = 0;
    /**
     * True from the start of an upload until its result comes back; while it is true onClick drops
     * every tap, so the form can't change or be sent twice.
     */
    private boolean sending = false;

    public AddTalvovanMaterialController(Activity activity, ContactItem element, PermissionCallback permissionCallback) {
        this.activity = activity;
        this.element = element;
        this.permissionCallback = permissionCallback;
    }

    /** The channel's key "cat:id". */
    private String channel() {
        // The same key is sent as the "element" field and used to reload the channel's feed after
        // a successful send.
        return ContactItem.formatElementId(element.getCategoryId(), element.getId());
    }

    public void bindViews(
                          ScrollView scrollView, LinearLayout totalLayout, LinearLayout typeLayout,
                          LinearLayout typeCaptionLayout, TextView typeCaptionTextView, RadioGroup typeRadioGroup,
                          RadioButton tNews, RadioButton tPressRelease, RadioButton tArticle,
                          LinearLayout titleLayout, LinearLayout titleCaptionLayout, TextView titleCaptionTextView,
                          LinearLayout titleEditTextLayout, EditText titleEditText, LinearLayout customOptionsTotalLayout,
                          LinearLayout customOptionsCaptionLayout, LinearLayout customOptionsLayout, LinearLayout customOptionTopCheckBoxLayout,
                          CheckBox customOptionTopCheckBox, TextView customOptionTopHintText, LinearLayout customOptionVisibilityCheckBoxLayout,
                          CheckBox customOptionVisibilityCheckBox, LinearLayout authorLayout, LinearLayout authorCaptionLayout,
                          TextView authorCaptionTextView, LinearLayout authorSpinnerOuterLayout, LinearLayout authorSpinnerInnerLayout,
                          Spinner authorSpinner, ImageView authorSpinnerImg, LinearLayout mainPhotoLayout,
                          LinearLayout mainPhotoCaptionLayout, TextView mainPhotoCaptionTextView, LinearLayout mainPhotoBtnLayout,
                          LinearLayout addMainPhotoBtnLayout, TextView addMainPhotoBtnLayoutText, LinearLayout mainPhotoPreviewLayout,
                          LinearLayout mainPhotoPreviewCaptionLayout, LinearLayout mainPhotoPreviewImageLayout, ImageView mainPhotoPreviewImageView,
                          ImageView mainPhotoPreviewDeleteImage, LinearLayout messageLayout, LinearLayout messageCaptionLayout,
                          TextView messageCaptionTextView, LinearLayout messageEditTextLayout, EditText messageEditText,
                          LinearLayout clearTagsLayout, LinearLayout clearTagsCaptionLayout, LinearLayout clearTagsCheckBoxLayout,
                          CheckBox clearTagsCheckBox, LinearLayout sourceLinkLayout, LinearLayout sourceLinkCaptionLayout,
                          TextView sourceLinkCaptionTextView, LinearLayout sourceLinkEditTextLayout, EditText sourceLinkEditText,
                          LinearLayout sourceNameLayout, LinearLayout sourceNameCaptionLayout, TextView sourceNameCaptionTextView,
                          LinearLayout sourceNameEditTextLayout, EditText sourceNameEditText, LinearLayout closeCommentsLayout,
                          LinearLayout closeCommentsCaptionLayout, LinearLayout closeCommentsCheckBoxLayout, CheckBox closeCommentsCheckBox,
                          LinearLayout postTimeLayout, LinearLayout postTimeCaptionLayout, TextView postTimeCaptionTextView,
                          LinearLayout postTimeValuesLayout, LinearLayout postTimeDateTimeValuesLayout, TextView postTimeValuesDateTextView,
                          TextView postTimeValuesTimeTextView, ImageView postTimeValuesRemoveImageView, LinearLayout postTimeHintLayout,
                          LinearLayout postTimeHintCaptionLayout, LinearLayout postTimeHintValueLayout, TextView postTimeValuesTimeHintText,
                          LinearLayout attachmentsLayout, LinearLayout attachmentsCaptionLayout, TextView attachmentsCaptionTextView,
                          LinearLayout attachmentsBtnLayout, LinearLayout addAttachmentsBtnLayout, TextView addAttachmentsBtnLayoutText,
                          LinearLayout attachmentsNamesLayout, LinearLayout createBtnLayout, LinearLayout addBtnLayout,
                          TextView addBtnLayoutText) {
        this.typeRadioGroup = typeRadioGroup;
        this.tNews = tNews;
        this.tPressRelease = tPressRelease;
        this.tArticle = tArticle;
        this.titleEditText = titleEditText;
        this.topCheckBox = customOptionTopCheckBox;
        this.visibilityCheckBox = customOptionVisibilityCheckBox;
        this.authorSpinner = authorSpinner;
        this.addMainPhotoBtnLayout = addMainPhotoBtnLayout;
        this.mainPhotoPreviewLayout = mainPhotoPreviewLayout;
        this.mainPhotoPreviewImageView = mainPhotoPreviewImageView;
        this.mainPhotoPreviewDeleteImage = mainPhotoPreviewDeleteImage;
        this.messageEditText = messageEditText;
        this.clearTagsCheckBox = clearTagsCheckBox;
        this.sourceLinkEditText = sourceLinkEditText;
        this.sourceNameEditText = sourceNameEditText;
        this.closeCommentsCheckBox = closeCommentsCheckBox;
        this.postTimeDateText = postTimeValuesDateTextView;
        this.postTimeTimeText = postTimeValuesTimeTextView;
        this.postTimeRemoveImage = postTimeValuesRemoveImageView;
        this.postTimeHintText = postTimeValuesTimeHintText;
        this.addAttachmentsBtnLayout = addAttachmentsBtnLayout;
        this.attachmentsNamesLayout = attachmentsNamesLayout;
        this.addBtnLayout = addBtnLayout;
        this.addBtnText = addBtnLayoutText;
        // A choice the group already holds is kept; only an empty group gets news, which is also
        // what type() falls back to.
        if (typeRadioGroup.getCheckedRadioButtonId() == View.NO_ID) {
            tNews.setChecked(true);
        }
        // Position 0 is the account and position 1 is the channel; publish sends "channel" only
        // for position 1, so the order of these two entries must not change.
        ArrayAdapter<String> authors = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, new String[]{
                "От своего имени", "От имени канала «" + app.animation.DescriptionBuilder.getDisplayName(element) + "»"});
        authors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authorSpinner.setAdapter(authors);
        // The arrow beside the spinner has no branch of its own in onClick and reaches the last
        // branch, which opens the spinner's list.
        authorSpinnerImg.setOnClickListener(this);
        // onClick tells these views apart by identity, so each must be the same object stored in
        // the fields above.
        for (View view : new View[]{addMainPhotoBtnLayout, mainPhotoPreviewDeleteImage, postTimeValuesDateTextView, postTimeValuesTimeTextView,
                postTimeValuesRemoveImageView, addAttachmentsBtnLayout, addBtnLayout}) {
            view.setOnClickListener(this);
        }
        // Brings the views in line with the current state: a new form shows the photo button, the
        // "at once" hint and no attachment rows.
        showPhoto();
        showPostTime();
        showAttachments();
    }

    /**
     * Takes the action bar's views the screen built: the material's caption and the channel it
     * goes to, with the channel's picture.
     */
    public void bindActionBarViews(View backButton, ImageView photo, ImageView status, ImageView alarmAnimation, ImageView typingAnimation,
                                   LinearLayout clickableLayout, LinearLayout leftLayout, LinearLayout rightLayout, TextView name,
                                   TextView exStatus) {
        this.barPhoto = photo;
        this.barName = name;
        this.barStatus = exStatus;
        // The bar shows only the picture, the name and the caption; the indicators are hidden,
        // each one null-checked.
        for (View hidden : new View[]{status, alarmAnimation, typingAnimation}) {
            if (hidden != null) {
                hidden.setVisibility(View.GONE);
            }
        }
    }

    public void setActionBarBound(boolean bound) {
        actionBarBound = bound;
    }

    public void refreshActionBar() {
        // Before the bar views are bound, or without a channel, it returns without touching any
        // view.
        if (!actionBarBound || element == null) {
            return;
        }
        barName.setText("Новый материал");
        barStatus.setText("в канал «" + app.animation.DescriptionBuilder.getDisplayName(element) + "»");
        barStatus.setVisibility(View.VISIBLE);
        if (barPhoto != null) {
            barPhoto.setImageDrawable(ContactItem.getIconDrawable(element));
        }
    }

    /**
     * The channel's name or picture changed: the bar shows it anew. Other messages are not taken.
     */
    public boolean handleMessage(Message msg) {
        // Only changes to this same channel refresh the bar; returning false in every case leaves
        // the message for other handlers.
        if ((msg.what == Sync.MSG_OBJECT_CHANGED || msg.what == ChannelsSync.MSG_CHANNEL_CHANGED) && ContactItem.isSameObject(msg.obj, element)) {
            refreshActionBar();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // A tap during an upload is dropped, whatever the view.
        if (sending) {
            return;
        }
        if (view == addMainPhotoBtnLayout) {
            pick(REQUEST_PHOTO);
        } else if (view == mainPhotoPreviewDeleteImage) {
            photo = null;
            showPhoto();
        } else if (view == addAttachmentsBtnLayout) {
            pick(REQUEST_ATTACHMENTS);
        } else if (view == postTimeDateText) {
            // The dialog edits a copy, so cancelling it leaves postTime as it was. The date picker
            // sets only year, month and day, so a date chosen with no time set before keeps the
            // current clock time.
            final Calendar time = postTime != null ? (Calendar) postTime.clone() : Calendar.getInstance();
            new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int day) {
                    time.set(year, month, day);
                    postTime = time;
                    showPostTime();
                }
            }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
        } else if (view == postTimeTimeText) {
            // As with the date, a copy is edited, and only the hour and minute change, so its
            // seconds stay as they were. The last argument shows the picker in 24-hour form,
            // matching the HH:mm text.
            final Calendar time = postTime != null ? (Calendar) postTime.clone() : Calendar.getInstance();
            new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker picker, int hour, int minute) {
                    time.set(Calendar.HOUR_OF_DAY, hour);
                    time.set(Calendar.MINUTE, minute);
                    postTime = time;
                    showPostTime();
                }
            }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
        } else if (view == postTimeRemoveImage) {
            postTime = null;
            showPostTime();
        } else if (view == addBtnLayout) {
            publish();
        } else if (view.getParent() == attachmentsNamesLayout && view.getTag() instanceof Uri) {
            attachments.remove(view.getTag());
            showAttachments();
        } else {
            // Reached by the spinner's arrow image, the one other view given this listener.
            authorSpinner.performClick();
        }
    }

    /**
     * Opens the picker of pictures (the main photo) or of files (attachments), after the storage
     * permission where the system asks for it.
     */
    private void pick(int request) {
        // Below API level 33 the read permission must be granted first; from 33 on there is no
        // check and the picker opens at once. When it asks, the request code is kept so that only
        // the matching answer resumes the pick.
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingPicker = request;
            permissionCallback.requestStoragePermission(request);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(request == REQUEST_PHOTO ? "image/*" : "*/*");
        if (request == REQUEST_ATTACHMENTS) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // A chooser with no app able to take the intent throws a RuntimeException; it ends in a
        // toast instead of a crash.
        try {
            activity.startActivityForResult(Intent.createChooser(intent, request == REQUEST_PHOTO ? "Главное фото" : "Вложения"), request);
        } catch (RuntimeException e) {
            Toast.makeText(activity, "Нет приложения для выбора файлов", Toast.LENGTH_LONG).show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An answer for another request, or one already handled, is ignored; resetting to 0 keeps
        // a repeated answer from opening the picker twice.
        if (requestCode != pendingPicker) {
            return;
        }
        pendingPicker = 0;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // pick checks the permission again, finds it granted and opens the picker.
            pick(requestCode);
        } else {
            Toast.makeText(activity, "Нет доступа к файлам", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The photo or the files chosen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or an empty result changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PHOTO && data.getData() != null) {
            photo = data.getData();
            showPhoto();
        } else if (requestCode == REQUEST_ATTACHMENTS) {
            // Several files come as ClipData, otherwise the single Uri is in getData. For example,
            // three files chosen when one is already attached make the list two entries longer.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    addAttachment(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                addAttachment(data.getData());
            }
            // The rows are rebuilt after every attachments result, even when nothing new was
            // added.
            showAttachments();
        }
    }

    /**
     * A null Uri is skipped, and contains compares Uris by equality, so a file chosen twice stays
     * in the list once.
     */
    private void addAttachment(Uri uri) {
        if (uri != null && !attachments.contains(uri)) {
            attachments.add(uri);
        }
    }

    private void showPhoto() {
        mainPhotoPreviewLayout.setVisibility(photo != null ? View.VISIBLE : View.GONE);
        addMainPhotoBtnLayout.setVisibility(photo != null ? View.GONE : View.VISIBLE);
        // When the photo can't be decoded, the preview stays visible but empty, because preview
        // returns null while photo remains set.
        mainPhotoPreviewImageView.setImageBitmap(photo != null ? preview(photo) : null);
    }

    /** The picture of the chosen photo, null when it can't be read as one. */
    private android.graphics.Bitmap preview(Uri uri) {
        // The stream is closed by try-with-resources; any exception, including a Uri that can't be
        // opened, is logged and gives null.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return android.graphics.BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.warn("AddTalvovanMaterial", "photo " + uri + ": " + e.getMessage());
            return null;
        }
    }

    private void showPostTime() {
        // No time means the material goes out at once, and publish sends post_time as "0".
        if (postTime == null) {
            postTimeDateText.setText("Дата");
            postTimeTimeText.setText("Время");
            postTimeRemoveImage.setVisibility(View.GONE);
            postTimeHintText.setText("Материал будет опубликован сразу");
        } else {
            // Locale.ROOT keeps plain digits whatever the device language; for example, a time of
            // 9 hours 7 minutes shows as "09:07".
            postTimeDateText.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(postTime.getTime()));
            postTimeTimeText.setText(new SimpleDateFormat("HH:mm", Locale.ROOT).format(postTime.getTime()));
            postTimeRemoveImage.setVisibility(View.VISIBLE);
            postTimeHintText.setText("Материал будет опубликован в указанное время");
        }
    }

    /**
     * A row for each attachment, by its file name; a tap on a row removes it.
     */
    private void showAttachments() {
        // The rows are rebuilt from scratch on each call so they always match the list; each row's
        // tag holds its Uri, which onClick uses to find the entry to remove.
        attachmentsNamesLayout.removeAllViews();
        for (Uri uri : attachments) {
            TextView row = new TextView(activity);
            row.setText(fileName(uri) + "  ✕");
            row.setTextColor(0xFF1F5F99);
            row.setPadding(0, 8, 0, 8);
            row.setTag(uri);
            row.setOnClickListener(this);
            attachmentsNamesLayout.addView(row);
        }
        // With no attachments the whole names layout is hidden.
        attachmentsNamesLayout.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The name a file is shown and sent with. */
    private String fileName(Uri uri) {
        // For content Uris the provider is asked for the display name, and the cursor is closed in
        // finally. Other schemes, or no name, fall back to the last path segment, or to "file"
        // when that is missing.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return StringUtils.orDefault(uri.getLastPathSegment(), "file");
    }

    /** The kind of material checked. */
    private String type() {
        int checked = typeRadioGroup.getCheckedRadioButtonId();
        // Ids are compared, so anything other than article or press release, including no check at
        // all, gives news.
        return checked == tArticle.getId() ? TYPES[2] : checked == tPressRelease.getId() ? TYPES[1] : TYPES[0];
    }

    /** The text without its BB-code and HTML tags. */
    static String clearTags(String text) {
        // The first pattern removes opening and closing bracket tags whose name starts with a
        // letter or '*': "[b]Hi[/b] [*]x [1]" becomes "Hi x [1]", so the numeric bracket stays.
        // The second removes everything between < and >, so "<i>a</i>" becomes "a".
        return text.replaceAll("\\[/?[a-zA-Z*][^\\]]*]", "").replaceAll("<[^>]+>", "");
    }

    /**
     * Checks the form and sends the material; a title and a text are needed.
     */
    private void publish() {
        final String title = titleEditText.getText().toString().trim();
        String text = messageEditText.getText().toString().trim();
        // The title is checked first. The text is checked after tags are cleared, so a text that
        // was only tags, such as "[b][/b]" with the box ticked, is rejected as empty.
        if (title.length() == 0) {
            Toast.makeText(activity, "Введите заголовок материала", Toast.LENGTH_LONG).show();
            return;
        }
        if (clearTagsCheckBox.isChecked()) {
            text = clearTags(text).trim();
        }
        if (text.length() == 0) {
            Toast.makeText(activity, "Введите текст материала", Toast.LENGTH_LONG).show();
            return;
        }
        // Every value is read here on the UI thread, and the upload sees only these strings. Check
        // boxes become "1" or "0". post_time is whole seconds since the epoch: 1700000000500 ms
        // becomes "1700000000", because the division drops the rest.
        final String[][] fields = {
                {"element", channel()},
                {"type", type()},
                {"title", title},
                {"text", text},
                {"pinned", topCheckBox.isChecked() ? "1" : "0"},
                {"subscribers_only", visibilityCheckBox.isChecked() ? "1" : "0"},
                {"author", authorSpinner.getSelectedItemPosition() == 1 ? "channel" : "user"},
                {"source_link", sourceLinkEditText.getText().toString().trim()},
                {"source_name", sourceNameEditText.getText().toString().trim()},
                {"comments_closed", closeCommentsCheckBox.isChecked() ? "1" : "0"},
                {"post_time", postTime != null ? String.valueOf(postTime.getTimeInMillis() / 1000) : "0"}};
        // The photo and a copy of the list are fixed here, so changes to the form after this point
        // don't reach the upload.
        final Uri sentPhoto = photo;
        final ArrayList<Uri> sentAttachments = new ArrayList<Uri>(attachments);
        // Set before the task starts, so taps are blocked and the button shows that publishing is
        // under way.
        setSending(true);
        new BaseAsyncTask() {
            private String error = null;

            @Override
            public boolean isActivityValid() {
                // onPostExecute checks this, so a screen that has closed is never touched.
                return BaseActivity.isAlive(activity);
            }

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(UrlSettings.withBase("/forum/material")).openConnection();
                    ConnectionHelper.configure(connection);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // The boundary is built from the current time in milliseconds.
                    String boundary = "----material" + System.currentTimeMillis();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    MultipartWriter.writeStart(out, boundary);
                    // false only for the first field; it tells the writer whether a field has
                    // already been written.
                    boolean notFirst = false;
                    for (String[] field : fields) {
                        MultipartWriter.writeField(out, boundary, field[0], field[1], notFirst);
                        notFirst = true;
                    }
                    // Files follow all the text fields: the photo under "photo" and each
                    // attachment under "attachment".
                    if (sentPhoto != null) {
                        writeFile(out, boundary, "photo", sentPhoto);
                    }
                    for (Uri attachment : sentAttachments) {
                        writeFile(out, boundary, "attachment", attachment);
                    }
                    MultipartWriter.writeEnd(out, boundary);
                    // A status other than 200 gives an error with that code and the body is not
                    // read. With 200, a non-empty "error" string in the JSON becomes the message;
                    // otherwise error stays null, which means success.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        error = "код ответа " + connection.getResponseCode();
                        return null;
                    }
                    JSONObject answer = new JSONObject(StringUtils.readStream(connection.getInputStream()));
                    String serverError = JsonUtils.getString(answer, "error", "");
                    error = serverError.length() > 0 ? serverError : null;
                } catch (Exception e) {
                    Logger.recordException(e);
                    error = "нет связи с сервером";
                } finally {
                    Logger.closeConnection(connection);
                }
                return null;
            }

            private void writeFile(DataOutputStream out, String boundary, String name, Uri uri) throws Exception {
                InputStream data = activity.getContentResolver().openInputStream(uri);
                // Double quotes are removed from the name so the quoted filename can't end early:
                // my"doc".pdf is sent as mydoc.pdf. fileName queries the content resolver here,
                // during the background step.
                MultipartWriter.writeFile(out, boundary, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                        + fileName(uri).replace("\"", "") + "\"", uri.getPath(), data, true);
            }

            @Override
            protected void onPostExecute(Void result) {
                // If the screen has closed, it returns without touching any view.
                if (!isActivityValid()) {
                    return;
                }
                // The button is enabled again before the error check, so after a failure the
                // filled-in form can be sent again.
                setSending(false);
                if (error != null) {
                    Logger.warn("AddTalvovanMaterial", "publish " + channel() + ": " + error);
                    Toast.makeText(activity, "Не удалось опубликовать материал: " + error, Toast.LENGTH_LONG).show();
                    return;
                }
                // On success the channel's feed is reloaded, RESULT_OK tells the calling screen,
                // and finish closes the form.
                ChannelsSync.loadInBackground(channel());
                Toast.makeText(activity, "Материал «" + title + "» опубликован", Toast.LENGTH_LONG).show();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }.execute();
    }

    private void setSending(boolean sending) {
        this.sending = sending;
        // Disabling the button works together with the guard in onClick: even a tap that gets
        // through is dropped while sending is true.
        addBtnLayout.setEnabled(!sending);
        addBtnText.setText(sending ? "Публикация…" : "Опубликовать");
    }

    /** What the form holds, for the log. */
    public String getDebugInfo() {
        // The null checks let this run before bindViews or without a channel; Locale.ROOT keeps
        // the number in plain digits. The output looks like
        // element=…;type=news;photo=false;attachments=2;signedIn=true.
        return String.format(Locale.ROOT, "element=%s;type=%s;photo=%s;attachments=%d;signedIn=%s", element != null ? channel() : "none",
                typeRadioGroup != null ? type() : "", photo != null, attachments.size(), CurrentUser.isAuthorized());
    }
}
