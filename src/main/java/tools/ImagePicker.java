package tools;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.HashMap;

import logging.Logger;
import ru.talvovan.app_288000005791.utils.CameraUtils;

/**
 * Takes the image a camera or a picker returned to onActivityResult.
 */
public class ImagePicker {

    /**
     * Puts the image's Uri with its path or name into images: for the camera the file that
     * CameraUtils made for cameraRequestCode, else the Uri the picker returned. Returns the number
     * of images put, or -1 when there is none.
     */
    public static int extractPickedImage(Activity activity, HashMap<Object, String> images, Intent data, boolean fromCamera, int cameraRequestCode) {
        if (fromCamera) {
            String path = CameraUtils.getPathForRequest(cameraRequestCode);
            File file = path != null ? new File(path) : null;
            if (file == null || file.length() == 0) {
                return -1;
            }
            Uri uri = CameraUtils.getUriForFile(file);
            if (uri == null) {
                return -1;
            }
            images.put(uri, path);
            return 1;
        }
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            return -1;
        }
        images.put(uri, getName(activity, uri));
        return 1;
    }

    /** The picked image (extractPickedImage). */
    public static int extractImage(Activity activity, HashMap<Object, String> images, Intent data, boolean fromCamera, int cameraRequestCode) {
        return extractPickedImage(activity, images, data, fromCamera, cameraRequestCode);
    }

    /**
     * The picked file's name as its provider gives it, else the last part of the Uri.
     */
    private static String getName(Activity activity, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Logger.recordException(e);
            }
        }
        String name = uri.getLastPathSegment();
        return name != null ? name : uri.toString();
    }
}
