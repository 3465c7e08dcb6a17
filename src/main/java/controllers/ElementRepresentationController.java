/*
 * Shows the regular files of the downloads folder, newest first, in a list backed by the shared
 * files list. bindViews must run first: it builds the adapter over that list and wires a tap to
 * open a file and the delete-all row to delete every listed file. loadFiles refills the list in
 * place and switches between the list and the empty state; onStart, onResume and handleMessage on
 * MSG_DOWNLOADS_CHANGED all call it, and deleteAll posts that message after deleting.
 */
package controllers;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.animation.MainThreadRunner;
import app.torvenor.FilesPresenter;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The files downloaded from the share, newest first: a tap opens one, "delete all" deletes them,
 * and without any the empty state shows.
 */
public class ElementRepresentationController {
    private final BaseActivity activity;
    /**
     * The adapter's own backing list; loadFiles clears and refills this same object, so the
     * adapter and the click listener always index the same files.
     */
    private final ArrayList<File> files = new ArrayList<File>();
    private ArrayAdapter<File> adapter;
    private LinearLayout deleteAllLayout;
    private ListView list;
    private LinearLayout noItemsLayout;

    public ElementRepresentationController(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindViews(LinearLayout totalLayout, LinearLayout listLayout, LinearLayout deleteAllLayout, TextView deleteAllCaption,
                          ListView list, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText) {
        this.deleteAllLayout = deleteAllLayout;
        this.list = list;
        this.noItemsLayout = noItemsLayout;
        adapter = new ArrayAdapter<File>(activity, R.layout.webdav_downloaded_file_item, files) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // A recycled row is reused and only its texts are set again.
                if (row == null) {
                    row = BaseActivity.getInflater(activity).inflate(R.layout.webdav_downloaded_file_item, parent, false);
                }
                File file = getItem(position);
                ((TextView) row.findViewById(R.id.webdavDownloadedFileItemName)).setText(file.getName());
                ((TextView) row.findViewById(R.id.webdavDownloadedFileItemInfo)).setText(String.format(Locale.ROOT, "%d Б  %s", file.length(),
                        new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(file.lastModified()))));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> FilesPresenter.openFile(activity, files.get(position)));
        deleteAllLayout.setOnClickListener(view -> deleteAll());
    }

    public void onStart() {
        loadFiles();
    }

    public void onResume() {
        loadFiles();
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == FilesPresenter.MSG_DOWNLOADS_CHANGED) {
            loadFiles();
        }
        return false;
    }

    public void loadFiles() {
        // Until bindViews has built the adapter, the views are null, so nothing is loaded.
        if (adapter == null) {
            return;
        }
        // listFiles returns null when the folder is missing or unreadable, which is turned into an
        // empty array below; the filter leaves out subfolders.
        File[] found = FilesPresenter.getDownloadsFolder(activity).listFiles(File::isFile);
        files.clear();
        files.addAll(Arrays.asList(found != null ? found : new File[0]));
        // Descending by modification time: a file stamped 200 sorts before one stamped 100.
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        adapter.notifyDataSetChanged();
        boolean empty = files.isEmpty();
        noItemsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        deleteAllLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void deleteAll() {
        for (File file : new ArrayList<File>(files)) {
            file.delete();
        }
        // The list is not changed here; it is refilled when this message reaches handleMessage.
        MainThreadRunner.post(FilesPresenter.MSG_DOWNLOADS_CHANGED, 0, 0, null);
    }
}
