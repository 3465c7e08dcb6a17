package app.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import animation.ConnectionHelper;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;

/**
 * Pictures from the server by their URL, kept in memory once downloaded. A download that ends
 * tells the screens with message 86 (obj: the URL).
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
}
