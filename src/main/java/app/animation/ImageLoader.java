package app.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import ru.talvovan.app_288000005791.ApplicationCustom;

/**
 * The pictures attached in the app: each is kept in the app's files (uploads/) under the name it
 * is uploaded with, and read back by its address (file:…).
 */
public class ImageLoader {

    /**
     * Keeps the picture's bytes for the area (e.g. "MARKS") of the element (category, id), its
     * owner there (e.g. the mark's local id) and its index; the address it is kept at.
     */
    public static String buildUploadName(String area, int categoryId, int elementId, int ownerId, int index, String contentType, byte[] data)
            throws java.io.IOException {
        String extension = contentType != null && contentType.toLowerCase(Locale.ROOT).contains("png") ? "png" : "jpg";
        File dir = new File(ApplicationCustom.getAppContext().getFilesDir(), "uploads");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new java.io.IOException("no uploads folder");
        }
        File file = new File(dir, String.format(Locale.ROOT, "%s_%d_%d_%d_%d_%d.%s", area.toLowerCase(Locale.ROOT), categoryId, elementId,
                ownerId, index, System.currentTimeMillis(), extension));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * The picture kept at the address (owner: who asks, unused); null when it is not kept here.
     */
    public static Bitmap loadBitmap(Object owner, String url) {
        if (url == null || !url.startsWith("file:")) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        return path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }
}
