package app.animation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.torvenor.FilesPresenter;
import ru.talvovan.app_288000005791.BaseActivity;

/**
 * The files screens' side trips: picking a file to upload through the system picker (asking to
 * read the storage first where Android wants it), and taking the picked file back to the files.
 */
public class ActivityResultHelper {
    public static final int REQUEST_PICK_FILE = 5101;
    public static final int REQUEST_READ_STORAGE = 5102;

    /**
     * Opens the system picker for any file; before Android 13 reading the storage is asked for
     * first, and the picker opens once it is allowed.
     */
    public static void pickFile(BaseActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        BaseActivity.startActivityForResultFromActivity(activity, Intent.createChooser(intent, "Загрузить файл"), REQUEST_PICK_FILE, "arh:pick_file");
    }

    /**
     * The picked file goes up to the presenter's folder; true when the result was the picker's.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent intent, FilesPresenter presenter) {
        if (requestCode != REQUEST_PICK_FILE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null && presenter != null) {
            presenter.upload(intent.getData());
        }
        return true;
    }

    public static boolean handleResult(int requestCode, int resultCode, Intent intent, FilesPresenter presenter) {
        return handleActivityResult(requestCode, resultCode, intent, presenter);
    }

    public static boolean dispatch(int requestCode, int resultCode, Intent intent, FilesPresenter presenter) {
        return handleActivityResult(requestCode, resultCode, intent, presenter);
    }

    /**
     * The answer to the storage request: the picker opens when it was allowed.
     */
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        if (requestCode != REQUEST_READ_STORAGE) {
            return false;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && activity instanceof BaseActivity) {
            pickFile((BaseActivity) activity);
        }
        return true;
    }
}
