/*
 * Shows one folder of a WebDAV share in a list and runs the share's file operations from it.
 * reload sends a Depth 1 PROPFIND through request, which runs each HTTP call on a background task
 * with Basic credentials from ShareLinks and hands the status code back on the main thread. On 401
 * it asks for a new login and repeats the same call. parse turns the multistatus answer into
 * FileEntry rows that fill the adapter's backing list. openFolder pushes the shown address onto
 * pagesHistory, and back pops it. Uploads, deletes, new folders, copies and moves post
 * MSG_FOLDER_CHANGED, and handleMessage reloads when the posted address is the one shown.
 * bindViews must run before reload does anything, since reload returns early while the adapter is
 * null.
 */
package app.torvenor;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Xml;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import app.animation.ActivityResultHelper;
import app.animation.BaseAsyncTask;
import app.animation.CopyMoveConfirmationDialog;
import app.animation.CredentialsDialog;
import app.animation.DescriptionBuilder;
import app.animation.MainThreadRunner;
import app.animation.ShareLinks;
import app.animation.UrlCodec;
import contacts.ContactItem;
import core.CurrentUser;
import elements.ElementFactory;
import logging.Logger;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.WebDavDownloadedFilesActivity;
import ru.talvovan.app_288000005791.utils.CameraUtils;

/**
 * The files of a folder on the account's share (WebDAV): folders first, with sizes and dates; a
 * folder opens with a tap and the way back goes through the folders opened before; a file is
 * downloaded and opened; files are uploaded, copied or moved into another folder, deleted, and
 * folders created. A request that the share refuses for its login asks for another one and runs
 * again; a copy onto a name the folder has asks what to do.
 */
public class FilesPresenter {
    /** Sent to the screens when a folder's files changed; obj is the folder's address. */
    public static final int MSG_FOLDER_CHANGED = 81;
    /** Sent to the screens when a file was downloaded or the downloads were deleted. */
    public static final int MSG_DOWNLOADS_CHANGED = 82;

    /**
     * One client is shared by every presenter. Its calls are synchronous, so they run only inside
     * an Action on the background task, with a 15 second connect limit and a 60 second read limit.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
    /**
     * Asks for exactly the four properties parse reads: the name, the resource type (whose
     * collection child marks a folder), the size and the modification date.
     */
    private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop>"
            + "<d:displayname/><d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>";

    /**
     * The root address given at construction. Captions are shown relative to it, and it is the
     * fallback for the current and top addresses.
     */
    public String startUrl;
    public String currentUrl;
    /**
     * The up row is hidden while the shown address equals this one.
     */
    public String topParentUrl;
    /**
     * Addresses of folders shown before, pushed by openFolder (also when going up) and popped by
     * back.
     */
    public Stack<String> pagesHistory;
    public int elementId;
    public int elementType;
    public int userFoldersMode;
    /**
     * True when startUrl lies on the share's base address, which makes settingIndex 0; otherwise
     * settingIndex is -1.
     */
    public boolean hasSettingIndex;
    public int settingIndex;

    private final BaseActivity activity;
    /**
     * Prefix of the caption text; the decoded path of the shown folder is appended after " / ".
     */
    private String caption;
    /**
     * The same list object backs the adapter, so clearing and refilling it followed by
     * notifyDataSetChanged redraws the rows. freeName also reads it to find the names already
     * taken.
     */
    private final ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
    private ArrayAdapter<FileEntry> adapter;
    /**
     * Count of requests still running. The preloader stays visible while it is above zero.
     */
    private int requests = 0;
    /**
     * Entry waiting to be pasted by the copy bar, with pendingMove choosing MOVE over COPY; null
     * when no copy or move is under way.
     */
    private FileEntry pending = null;
    private boolean pendingMove = false;

    private LinearLayout upFolderLayout;
    private LinearLayout copyMoveLayout;
    private LinearLayout noItemsLayout;
    private TextView noItemsCaptionText;
    private TextView captionText;
    private LinearLayout noFilesLayout;
    private LinearLayout preloaderLayout;

    /**
     * A file or folder of the folder shown.
     */
    public static class FileEntry {
        public final String url;
        public final String name;
        public final boolean folder;
        /**
         * Zero when the answer gave no length or one that could not be parsed.
         */
        public final long size;
        /**
         * Null when the answer gave no date or one that did not match the HTTP date format.
         */
        public final Date modified;

        FileEntry(String url, String name, boolean folder, long size, Date modified) {
            this.url = url;
            this.name = name;
            this.folder = folder;
            this.size = size;
            this.modified = modified;
        }
    }

    /** A request to the share, run with the login it takes. */
    private interface Action {
        /**
         * Runs on the background thread with a ready Authorization header value and returns the
         * HTTP status code.
         */
        int run(String authorization) throws IOException;
    }

    /** What follows a request, given its answer's status (-1 without an answer). */
    private interface Outcome {
        /**
         * Called on the main thread; a cancelled login dialog passes 401.
         */
        void done(int code);
    }

    public FilesPresenter(BaseActivity activity, String caption, String startUrl, String currentUrl, Stack<String> pagesHistory,
                          String topParentUrl, ArrayList<String> targets, int elementId, int elementType, int userFoldersMode) {
        this.activity = activity;
        this.caption = caption;
        this.startUrl = startUrl;
        // A null or empty current address starts at the root.
        this.currentUrl = currentUrl != null && currentUrl.length() > 0 ? currentUrl : startUrl;
        // Without a top address, going up stops at the root.
        this.topParentUrl = topParentUrl != null ? topParentUrl : startUrl;
        this.pagesHistory = pagesHistory != null ? pagesHistory : new Stack<String>();
        this.elementId = elementId;
        this.elementType = elementType;
        this.userFoldersMode = userFoldersMode;
        // The folders lie on the account's share, setting 0.
        this.hasSettingIndex = startUrl != null && startUrl.startsWith(ShareLinks.getBaseUrl());
        this.settingIndex = hasSettingIndex ? 0 : -1;
    }

    /**
     * Keeps the views, builds the adapter over entries and wires the taps, then shows the caption
     * and bars. Rows appear only after a later reload, such as the one onResume runs.
     */
    public void bindViews(LinearLayout listTotalLayout, LinearLayout listViewLayout, LinearLayout upFolderLayout, LinearLayout copyMoveLayout,
                          ListView filesListView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText,
                          TextView currentTabCaptionText, final ImageView menuBtn, LinearLayout noFilesLayout, LinearLayout noFilesCaptionTextLayout,
                          TextView noFilesCaptionText, RelativeLayout uploadFileImgLayout, ImageView uploadFileImg,
                          LinearLayout preloaderLayout, ImageView preloaderImageView) {
        this.upFolderLayout = upFolderLayout;
        this.copyMoveLayout = copyMoveLayout;
        this.noItemsLayout = noItemsLayout;
        this.noItemsCaptionText = noItemsCaptionText;
        this.captionText = currentTabCaptionText;
        this.noFilesLayout = noFilesLayout;
        this.preloaderLayout = preloaderLayout;
        adapter = new ArrayAdapter<FileEntry>(activity, R.layout.webdav_file_item, entries) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Each row is drawn by bindEntry from the entry at its position.
                return bindEntry(getItem(position), row, parent);
            }
        };
        filesListView.setAdapter(adapter);
        filesListView.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        // Going up runs through openFolder as well, so back afterwards returns to the subfolder
        // left.
        upFolderLayout.setOnClickListener(view -> openFolder(parentOf(currentUrl)));
        // Pastes under the pending entry's own name without overwriting; a name already present
        // leads to the 412 dialog in paste.
        copyMoveLayout.findViewById(R.id.webdavPublicFilesCopyMovePasteBtn).setOnClickListener(view -> paste(pending.name, false));
        copyMoveLayout.findViewById(R.id.webdavPublicFilesCopyMoveCancelBtn).setOnClickListener(view -> setPending(null, false));
        uploadFileImg.setOnClickListener(view -> ActivityResultHelper.pickFile(activity));
        menuBtn.setOnClickListener(view -> showMenu(menuBtn));
        showFolder();
    }

    public void onStart() {
        showFolder();
    }

    public void start() {
        onStart();
    }

    /**
     * Each resume reads the folder again, so changes made while the screen was away appear.
     */
    public void onResume() {
        reload();
    }

    public void resume() {
        onResume();
    }

    public void onPause() {
        // Closing the dialogs here means their callbacks never run, so a pending 401 retry or name
        // conflict is dropped.
        CredentialsDialog.dismissDialog();
        CopyMoveConfirmationDialog.dismiss();
    }

    public void pause() {
        onPause();
    }

    public void onConfigurationChanged() {
        adapter.notifyDataSetChanged();
    }

    public void onConfigChanged() {
        onConfigurationChanged();
    }

    /**
     * Shows another element's files, or a user's in another folder mode: from the addresses
     * given, or without a start address from the user's folder of the mode (the user's own in
     * mode 3 and for one's own files, else the one the account shares with the user); the way
     * back starts anew.
     */
    public void updateElement(int mode, String start, String current, String top, ContactItem element) {
        // A null element keeps the current element's id and type.
        if (element != null) {
            elementId = element.getId();
            elementType = element.getCategoryId();
        }
        userFoldersMode = mode;
        // Only a user element with no start address, while the share is available, gets its folder
        // computed here. The caption becomes the own-files text for the current user, or a
        // mode-dependent text with the user's display name.
        if (start == null && elementType == ContactItem.CATEGORY_USER && ShareLinks.isAvailable()) {
            start = userFolder(elementId, mode);
            String name = DescriptionBuilder.getDisplayName(ElementFactory.createContactItem(elementId, ContactItem.CATEGORY_USER));
            caption = elementId == CurrentUser.getId() ? "Мои файлы" : String.format(mode == 3 ? "Файлы \"%s\"" : "Общие файлы с \"%s\"", name);
        }
        if (start != null) {
            startUrl = start;
        }
        currentUrl = current != null && current.length() > 0 ? current : startUrl;
        topParentUrl = top != null ? top : startUrl;
        // The way back belongs to the previous element's folders, so it starts empty.
        pagesHistory.clear();
        hasSettingIndex = startUrl != null && startUrl.startsWith(ShareLinks.getBaseUrl());
        settingIndex = hasSettingIndex ? 0 : -1;
        reload();
    }

    /**
     * A user's folder on the share: "users/<id>/" in mode 3 and for one's own, else the folder
     * two users share, "users/<lower id>c/<higher id>/", which both reach the same way.
     */
    private static String userFolder(int userId, int mode) {
        // Example: user 7 viewed by user 3 in mode 1 gives base, root folder, "3c", "7". User 7
        // viewing user 3 also gets "3c", "7", because min and max pick the same order from either
        // side.
        UrlCodec.UrlBuilder url = new UrlCodec.UrlBuilder();
        url.setBase(ShareLinks.getBaseUrl());
        url.addPart(ShareLinks.getRootFolder());
        int me = CurrentUser.getId();
        if (userId == me || mode == 3) {
            url.addPart(String.valueOf(userId));
        } else {
            url.addPart(Math.min(userId, me) + "c");
            url.addPart(String.valueOf(Math.max(userId, me)));
        }
        return UrlCodec.UrlBuilder.build(url);
    }

    /**
     * A folder whose files changed elsewhere is read again when it is the one shown.
     */
    public boolean handleMessage(Message msg) {
        // The address is compared by string equality with msg.obj, which changed() sets. The
        // method returns false in every case.
        if (msg.what == MSG_FOLDER_CHANGED && currentUrl != null && currentUrl.equals(msg.obj)) {
            reload();
        }
        return false;
    }

    /**
     * Back returns to the folder opened before; true when there was one.
     */
    public boolean handleBackPressed() {
        // With no earlier folder, false lets the caller handle back itself.
        if (pagesHistory.isEmpty()) {
            return false;
        }
        currentUrl = pagesHistory.pop();
        reload();
        return true;
    }

    public boolean canRetainState() {
        // Performs the same pop and reload as back.
        return handleBackPressed();
    }

    private void openFolder(String url) {
        // The shown address is saved before switching, so back returns to it.
        pagesHistory.push(currentUrl);
        currentUrl = url;
        reload();
    }

    private void open(FileEntry entry) {
        if (entry.folder) {
            openFolder(entry.url);
        } else {
            download(entry);
        }
    }

    private static String parentOf(String url) {
        HttpUrl folder = HttpUrl.get(url);
        return folder.resolve(folder.encodedPath().endsWith("/") ? ".." : ".").toString();
    }

    private static String child(String folderUrl, String name, boolean folder) {
        HttpUrl.Builder url = HttpUrl.get(folderUrl).newBuilder();
        // The folder's address ends with "/", an empty last segment that the name takes.
        url.setPathSegment(HttpUrl.get(folderUrl).pathSize() - 1, name);
        if (folder) {
            url.addPathSegment("");
        }
        return url.build().toString();
    }

    /**
     * The caption, the way up and the copy bar as the folder shown asks.
     */
    private void showFolder() {
        // Before bindViews there are no views, and without an address there is nothing to show.
        if (captionText == null || currentUrl == null) {
            return;
        }
        String path = currentUrl.startsWith(startUrl) ? Uri.decode(currentUrl.substring(startUrl.length())) : Uri.decode(HttpUrl.get(currentUrl).encodedPath());
        captionText.setText(path.length() > 0 ? caption + " / " + path : caption);
        upFolderLayout.setVisibility(currentUrl.equals(topParentUrl) ? View.GONE : View.VISIBLE);
        copyMoveLayout.setVisibility(pending != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the folder shown from the share.
     */
    public void reload() {
        // Before bindViews the adapter is null and reload does nothing.
        if (currentUrl == null || adapter == null) {
            return;
        }
        showFolder();
        // The address is captured so the outcome can tell whether the user moved on while the
        // request ran. The found list is filled on the background thread and read only in the
        // outcome, after the task ends.
        final String url = currentUrl;
        final ArrayList<FileEntry> found = new ArrayList<FileEntry>();
        request(authorization -> {
            // Depth 1 returns the folder itself and its direct children. parse drops the folder's
            // own entry.
            Request propfind = new Request.Builder().url(url).header("Authorization", authorization).header("Depth", "1")
                    .method("PROPFIND", RequestBody.create(PROPFIND, MediaType.get("application/xml; charset=utf-8"))).build();
            try (Response response = client.newCall(propfind).execute()) {
                // Only a 207 multistatus answer is parsed; any other code leaves found empty.
                if (response.code() == 207) {
                    found.addAll(parse(url, response.body().string()));
                }
                return response.code();
            }
        }, code -> {
            // An answer for a folder no longer shown is dropped, so a slow request cannot
            // overwrite a newer listing.
            if (!url.equals(currentUrl)) {
                return;
            }
            entries.clear();
            if (code == 207) {
                entries.addAll(found);
            }
            adapter.notifyDataSetChanged();
            // Any code but 207 empties the list and shows the message: "not found" for 404, and
            // "unavailable" for anything else, including -1 without connection and 401 after a
            // cancelled login. The empty-folder hint appears only for a successful, empty answer.
            noItemsLayout.setVisibility(code == 207 ? View.GONE : View.VISIBLE);
            noItemsCaptionText.setText(code == 404 ? "Папка не найдена" : "Файлы недоступны");
            noFilesLayout.setVisibility(code == 207 && entries.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * The folder's files from a PROPFIND answer, folders first, each by name.
     */
    private static ArrayList<FileEntry> parse(String folderUrl, String xml) throws IOException {
        ArrayList<FileEntry> result = new ArrayList<FileEntry>();
        HttpUrl folder = HttpUrl.get(folderUrl);
        // Parses HTTP dates such as "Tue, 15 Nov 1994 08:12:31 GMT", with US locale so English day
        // and month names match. A new formatter is made per call because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces processed, getName gives local names, so "d:response" and
            // "D:response" both match "response".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            String href = null;
            String name = "";
            String text = "";
            boolean isFolder = false;
            long size = 0;
            Date modified = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Text is reset at each start tag, so at an end tag it holds the text since
                    // the last opened element.
                    text = "";
                    // Each response element starts a new entry with fresh defaults.
                    if (parser.getName().equals("response")) {
                        href = null;
                        name = "";
                        isFolder = false;
                        size = 0;
                        modified = null;
                    } else if (parser.getName().equals("collection")) {
                        isFolder = true;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // Text is appended because the parser may split one text run into several
                    // events.
                    text += parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("href")) {
                        href = text.trim();
                    } else if (tag.equals("displayname")) {
                        name = text.trim();
                    } else if (tag.equals("getcontentlength")) {
                        size = util.StringUtils.parseLongOrDefault(text.trim(), 0);
                    } else if (tag.equals("getlastmodified")) {
                        // With a ParsePosition, parse returns null on bad input instead of
                        // throwing.
                        modified = httpDate.parse(text.trim(), new java.text.ParsePosition(0));
                    } else if (tag.equals("response") && href != null) {
                        // Relative or absolute hrefs are resolved against the folder; resolve
                        // returns null when no address can be formed, and that response is
                        // skipped.
                        HttpUrl url = folder.resolve(href);
                        // The folder's own response is recognised by its equal encoded path and
                        // left out.
                        if (url != null && !url.encodedPath().equals(folder.encodedPath())) {
                            // Without a display name the last non-empty path segment is used:
                            // "/a/docs/" has segments "a", "docs", "", and removing the empty one
                            // leaves "docs".
                            if (name.length() == 0) {
                                ArrayList<String> segments = new ArrayList<String>(url.pathSegments());
                                segments.remove("");
                                name = segments.get(segments.size() - 1);
                            }
                            result.add(new FileEntry(url.toString(), name, isFolder, size, modified));
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Parser failures are reported as IOException, which request logs while the code stays
            // at its last value.
            throw new IOException(e);
        }
        // Folders come before files, then names sort ignoring case: folder "b", "A.txt", "c.txt"
        // stay in that order.
        Collections.sort(result, (a, b) -> a.folder != b.folder ? (a.folder ? -1 : 1) : a.name.compareToIgnoreCase(b.name));
        return result;
    }

    private View bindEntry(final FileEntry entry, View row, ViewGroup parent) {
        // Recycled rows are reused. The menu listener is set again on each bind, so a reused row
        // acts on its current entry.
        if (row == null) {
            row = BaseActivity.getInflater(activity).inflate(R.layout.webdav_file_item, parent, false);
        }
        ((ImageView) row.findViewById(R.id.webdavFileItemIcon)).setImageResource(entry.folder ? R.drawable.webdav_folder : R.drawable.webdav_file);
        ((TextView) row.findViewById(R.id.webdavFileItemName)).setText(entry.name);
        String date = entry.modified != null ? new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(entry.modified) : "";
        ((TextView) row.findViewById(R.id.webdavFileItemInfo)).setText(entry.folder ? "Папка  " + date : formatSize(entry.size) + "  " + date);
        final View menuBtn = row.findViewById(R.id.webdavFileItemMenuBtn);
        menuBtn.setOnClickListener(view -> showEntryMenu(menuBtn, entry));
        return row;
    }

    /**
     * 1023 gives "1023 Б", 1536 gives "1.5 КБ", 3145728 gives "3.0 МБ". Locale.ROOT keeps the dot
     * as decimal separator.
     */
    private static String formatSize(long size) {
        if (size < 1024) {
            return size + " Б";
        }
        return size < 1024 * 1024 ? String.format(Locale.ROOT, "%.1f КБ", size / 1024f) : String.format(Locale.ROOT, "%.1f МБ", size / 1024f / 1024f);
    }

    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        // Item ids 1 to 4 are the cases of the switch below.
        menu.getMenu().add(Menu.NONE, 1, 1, "Загрузить файл");
        menu.getMenu().add(Menu.NONE, 2, 2, "Создать папку");
        menu.getMenu().add(Menu.NONE, 3, 3, "Обновить");
        menu.getMenu().add(Menu.NONE, 4, 4, "Скачанные файлы");
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    ActivityResultHelper.pickFile(activity);
                    break;
                case 2:
                    askFolderName();
                    break;
                case 3:
                    reload();
                    break;
                case 4:
                    BaseActivity.startActivityWithTag(activity, new Intent(activity, WebDavDownloadedFilesActivity.class), "fp:downloaded");
                    break;
            }
            return true;
        });
        menu.show();
    }

    private void showEntryMenu(View anchor, final FileEntry entry) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        // Folders get no download item; copy, move and delete apply to both kinds.
        if (!entry.folder) {
            menu.getMenu().add(Menu.NONE, 1, 1, "Скачать и открыть");
        }
        menu.getMenu().add(Menu.NONE, 2, 2, "Копировать");
        menu.getMenu().add(Menu.NONE, 3, 3, "Переместить");
        menu.getMenu().add(Menu.NONE, 4, 4, "Удалить");
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    download(entry);
                    break;
                case 2:
                case 3:
                    // Copy (id 2) and move (id 3) both only remember the entry; the work happens
                    // in paste, in whichever folder is shown then.
                    setPending(entry, item.getItemId() == 3);
                    break;
                case 4:
                    delete(entry);
                    break;
            }
            return true;
        });
        menu.show();
    }

    /**
     * Runs the request off the main thread, the preloader showing meanwhile. A login the share
     * refuses asks for another; with one typed in the request runs again.
     */
    private void request(final Action action, final Outcome outcome) {
        // Every call through here shares the preloader counter and the 401 handling, and calls its
        // outcome at most once per run.
        new BaseAsyncTask() {
            private int code = -1;

            @Override
            protected void onPreExecute() {
                // Counted up before the work and down in onPostExecute before the validity check,
                // so the counter stays balanced even when the activity is gone.
                showBusy(1);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Login and password are read on each run, so the retry after the dialog uses
                    // the new ones. An IOException leaves the code at -1.
                    code = action.run(Credentials.basic(ShareLinks.getLogin(), ShareLinks.getPassword(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Logger.logException(e);
                }
                return null;
            }

            @Override
            public boolean isActivityValid() {
                return BaseActivity.isAlive(activity);
            }

            @Override
            protected void onPostExecute(Void result) {
                showBusy(-1);
                // When the activity is no longer alive the outcome is skipped entirely.
                if (!isActivityValid()) {
                    return;
                }
                // On 401, accepting the dialog (result 0) stores the login and repeats the same
                // action and outcome, as many times as the share refuses; any other result passes
                // 401 to the outcome.
                if (code == 401) {
                    CredentialsDialog.showCredentialsDialog(activity, (resultCode, login, password) -> {
                        if (resultCode == 0) {
                            ShareLinks.setCredentials(login, password);
                            request(action, outcome);
                        } else {
                            outcome.done(401);
                        }
                    });
                    return;
                }
                outcome.done(code);
            }
        }.execute();
    }

    /**
     * Two requests in flight make the count 2; when one ends it drops to 1 and the preloader
     * stays.
     */
    private void showBusy(int change) {
        requests += change;
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(requests > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only 2xx codes count; -1 without an answer counts as failure.
     */
    private static boolean succeeded(int code) {
        return code >= 200 && code < 300;
    }

    private void changed(String folderUrl) {
        // Posted with the folder address as obj; handleMessage of any presenter showing that
        // folder reloads it.
        MainThreadRunner.post(MSG_FOLDER_CHANGED, 0, 0, folderUrl);
    }

    private void failed(String what, int code) {
        // A negative code means the request got no answer; otherwise the status code is shown in
        // the message.
        Toast.makeText(activity, code < 0 ? what + ": нет связи с сервером" : what + " (код " + code + ")", Toast.LENGTH_LONG).show();
    }

    /**
     * The folder the downloaded files are kept in.
     */
    public static File getDownloadsFolder(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Creates the folder when it is missing; an existing one is left as is.
        folder.mkdirs();
        return folder;
    }

    /**
     * Opens a kept file in an app that shows its type.
     */
    public static void openFile(BaseActivity activity, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(CameraUtils.getUriForFile(file), type != null ? type : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Нет приложения, чтобы открыть этот файл", Toast.LENGTH_LONG).show();
        }
    }

    private void download(final FileEntry entry) {
        // getName drops any path part of the entry's name, so the file lands directly in the
        // downloads folder. A file of the same name is replaced, since Okio.sink truncates.
        final File file = new File(getDownloadsFolder(activity), new File(entry.name).getName());
        request(authorization -> {
            try (Response response = client.newCall(new Request.Builder().url(entry.url).header("Authorization", authorization).build()).execute()) {
                // The body is written only for a 2xx answer; other codes leave any file already
                // there untouched.
                if (response.isSuccessful()) {
                    try (BufferedSink out = Okio.buffer(Okio.sink(file))) {
                        out.writeAll(response.body().source());
                    }
                }
                return response.code();
            }
        }, code -> {
            if (!succeeded(code)) {
                failed("Не удалось скачать файл", code);
                return;
            }
            // Other screens are told about the new file before it is opened.
            MainThreadRunner.post(MSG_DOWNLOADS_CHANGED, 0, 0, file);
            openFile(activity, file);
        });
    }

    /**
     * Uploads the picked file into the folder shown, under its own name.
     */
    public void upload(final Uri uri) {
        final ContentResolver resolver = activity.getContentResolver();
        // The last path segment serves as the name only when the provider gives no display name or
        // the query fails.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
        // The folder is fixed when the upload starts, so leaving the folder does not change where
        // the file goes.
        final String folder = currentUrl;
        final String target = child(folder, name, false);
        final MediaType type = MediaType.parse(CameraUtils.getMimeType(uri, resolver, "application/octet-stream"));
        request(authorization -> {
            byte[] data;
            try (InputStream in = resolver.openInputStream(uri)) {
                // The whole file is read into memory before the PUT. A retry after 401 reads it
                // again from the provider.
                data = Okio.buffer(Okio.source(in)).readByteArray();
            }
            Request put = new Request.Builder().url(target).header("Authorization", authorization).put(RequestBody.create(data, type)).build();
            try (Response response = client.newCall(put).execute()) {
                return response.code();
            }
        }, code -> {
            if (!succeeded(code)) {
                failed("Не удалось загрузить файл", code);
                return;
            }
            Toast.makeText(activity, "Файл загружен", Toast.LENGTH_SHORT).show();
            changed(folder);
        });
    }

    private void delete(final FileEntry entry) {
        final String folder = currentUrl;
        // The listing reloaded is the one shown when the delete started.
        request(authorization -> send(entry.url, "DELETE", authorization, null, null), code -> {
            if (!succeeded(code)) {
                failed("Не удалось удалить", code);
                return;
            }
            changed(folder);
        });
    }

    /**
     * Sends a request with no body. Destination and Overwrite are added only when a destination is
     * given, as for COPY and MOVE.
     */
    private static int send(String url, String method, String authorization, String destination, String overwrite) throws IOException {
        Request.Builder request = new Request.Builder().url(url).header("Authorization", authorization).method(method, null);
        if (destination != null) {
            request.header("Destination", destination).header("Overwrite", overwrite);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return response.code();
        }
    }

    private void askFolderName() {
        final EditText name = new EditText(activity);
        // The typed name is trimmed before makeFolder checks it.
        new AlertDialog.Builder(activity).setTitle("Новая папка").setView(name)
                .setPositiveButton("Создать", (dialog, which) -> makeFolder(name.getText().toString().trim()))
                .setNegativeButton("Отмена", null).show();
    }

    private void makeFolder(String name) {
        if (name.length() == 0) {
            Toast.makeText(activity, "Имя папки не может быть пустым", Toast.LENGTH_LONG).show();
            return;
        }
        final String folder = currentUrl;
        final String target = child(folder, name, true);
        request(authorization -> send(target, "MKCOL", authorization, null, null), code -> {
            // A 405 answer to MKCOL is taken to mean the folder already exists.
            if (code == 405) {
                Toast.makeText(activity, "Такая папка уже есть", Toast.LENGTH_LONG).show();
            } else if (!succeeded(code)) {
                failed("Не удалось создать папку", code);
            } else {
                changed(folder);
            }
        });
    }

    /**
     * The file or folder to copy or move into the folder that will be shown; null ends it.
     */
    private void setPending(FileEntry entry, boolean move) {
        // A null entry hides the copy bar through showFolder; a non-null one sets the bar's text
        // to copy or move plus the entry name.
        pending = entry;
        pendingMove = move;
        if (entry != null) {
            ((TextView) copyMoveLayout.findViewById(R.id.webdavPublicFilesCopyMoveCaptionText))
                    .setText((move ? "Перемещение: " : "Копирование: ") + entry.name);
        }
        showFolder();
    }

    /**
     * Copies or moves the pending one into the folder shown; a name the folder has asks whether
     * to replace it, take another name or leave it.
     */
    private void paste(final String name, final boolean overwrite) {
        // Entry, mode and folder are captured so the outcome and the retries use the values of
        // this paste.
        final FileEntry source = pending;
        final boolean move = pendingMove;
        final String folder = currentUrl;
        // A folder keeps its trailing "/" at the target address.
        final String target = child(folder, name, source.folder);
        // "F" asks the share not to replace an existing target. The dialog's replace choice
        // repeats the call with "T".
        request(authorization -> send(source.url, move ? "MOVE" : "COPY", authorization, target, overwrite ? "T" : "F"), code -> {
            // Result 0 replaces, result 1 pastes under a free name, and any other result leaves
            // the entry pending with the bar still shown.
            if (code == 412) {
                CopyMoveConfirmationDialog.show(activity, "Такое имя уже есть", "В этой папке уже есть \u00ab" + name + "\u00bb", result -> {
                    if (result == 0) {
                        paste(name, true);
                    } else if (result == 1) {
                        paste(freeName(name), false);
                    }
                });
                return;
            }
            if (!succeeded(code)) {
                failed(move ? "Не удалось переместить" : "Не удалось скопировать", code);
                return;
            }
            // A move also changes the source's folder, so both folders are announced.
            setPending(null, false);
            changed(folder);
            if (move) {
                changed(parentOf(source.url));
            }
        });
    }

    /**
     * The name with a number the folder shown has no name with: "a.txt" gives "a (2).txt".
     */
    private String freeName(String name) {
        // Names are taken from the listing shown and compared ignoring case. An untaken name comes
        // back unchanged, and "a.txt" with "a.txt" and "a (2).txt" taken gives "a (3).txt".
        HashSet<String> taken = new HashSet<String>();
        for (FileEntry entry : entries) {
            taken.add(entry.name.toLowerCase(Locale.ROOT));
        }
        // A dot at the start does not split off an extension: ".bashrc" gives ".bashrc (2)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 2; taken.contains(candidate.toLowerCase(Locale.ROOT)); i++) {
            candidate = base + " (" + i + ")" + extension;
        }
        return candidate;
    }
}
