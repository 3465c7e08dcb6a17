package app.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import animation.ConnectionHelper;
import logging.Logger;
import ru.talvovan.app_288000005791.ApplicationCustom;
import ru.talvovan.app_288000005791.BaseActivity;

/**
 * Pictures from the server by their URL, kept in memory once downloaded. A download that ends
 * tells the screens with message 86 (obj: the URL). A picture attached here is kept in the app's
 * files (uploads/) under the name it is uploaded with, and read back by its address (file:…).
 */
public class ImageLoader {
    public static final int MSG_IMAGE_LOADED = 86;
    private static final Map<String, Bitmap> images = new ConcurrentHashMap<String, Bitmap>();
    private static final Set<String> loading = ConcurrentHashMap.newKeySet();

    /**
     * The picture at the URL when it is here; else null, and it is downloaded in the background
     * (once at a time), then put as the background of target when target is a view (null: none).
     */
    public static Bitmap loadBitmap(final Object target, final String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        if (url.startsWith("file:")) {
            String path = Uri.parse(url).getPath();
            return path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        }
        Bitmap image = images.get(url);
        if (image != null || !loading.add(url)) {
            return image;
        }
        new BaseAsyncTask() {
            private Bitmap loaded = null;

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    ConnectionHelper.configure(connection);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            loaded = BitmapFactory.decodeStream(in);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("IMAGES", "not loaded: " + url, e);
                } finally {
                    Logger.closeConnection(connection);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                loading.remove(url);
                if (loaded == null) {
                    return;
                }
                images.put(url, loaded);
                if (target instanceof View) {
                    ((View) target).setBackground(new BitmapDrawable(((View) target).getResources(), loaded));
                }
                BaseActivity.sendToScreens(MSG_IMAGE_LOADED, 0, 0, url);
            }
        }.execute();
        return null;
    }

    /**
     * Keeps the picture's bytes for the area (e.g. "MARKS") of the element (category, id), its
     * owner there (e.g. the mark's local id) and its index; the address it is kept at.
     */
    public static String buildUploadName(String area, int categoryId, int elementId, int ownerId, int index, String contentType, byte[] data)
            throws IOException {
        String extension = contentType != null && contentType.toLowerCase(Locale.ROOT).contains("png") ? "png" : "jpg";
        File dir = new File(ApplicationCustom.getAppContext().getFilesDir(), "uploads");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no uploads folder");
        }
        File file = new File(dir, String.format(Locale.ROOT, "%s_%d_%d_%d_%d_%d.%s", area.toLowerCase(Locale.ROOT), categoryId, elementId,
                ownerId, index, System.currentTimeMillis(), extension));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file).toString();
    }
}
