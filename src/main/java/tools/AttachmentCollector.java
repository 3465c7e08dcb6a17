package tools;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.app_288000005791.utils.CameraUtils;

/**
 * Collects the picture a camera or a gallery returned: its Uri with its content type.
 */
public class AttachmentCollector {

    /**
     * Puts the picture's Uri with its content type ("image/jpeg" when unknown) into images; for
     * the camera the file CameraUtils made for cameraRequestCode. The number put, -1 for none.
     */
    public static int collect(Activity activity, LinkedHashMap<Object, String> images, Intent data, boolean fromCamera, int cameraRequestCode) {
        HashMap<Object, String> picked = new HashMap<Object, String>();
        int count = ImagePicker.extractPickedImage(activity, picked, data, fromCamera, cameraRequestCode);
        for (Map.Entry<Object, String> entry : picked.entrySet()) {
            images.put(entry.getKey(), CameraUtils.getMimeType((android.net.Uri) entry.getKey(), activity.getContentResolver(), "image/jpeg"));
        }
        return count;
    }

    /**
     * What to tell the user of a collect result: "" when a picture came.
     */
    public static String errorMessage(int result) {
        return result > 0 ? "" : "Не удалось получить изображение";
    }
}
