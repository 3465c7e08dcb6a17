/*
 * Robolectric tests of CameraUtils: temporary image files kept under the app's external Pictures
 * folder, MIME-type detection for a content Uri, and starting the camera or the gallery for a
 * result. Native graphics mode is on, so Bitmap.compress writes real image bytes that the shared
 * file and the type check can rely on. The camera test ties the pieces together: the camera's
 * output Uri must be the FileProvider Uri of the file that CameraUtils remembered for request 12.
 * The clearing test also shows which files clearAllTempImages deletes and which it leaves.
 */
package ru.talvovan.app_288000005791.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.messages.BaseFragment;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraUtilsTest {

    private static File pictures() {
        // The app's external Pictures folder, which all the temporary folders below sit in.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void tempImagesAreMadeInTheirFoldersAndClearedTogether() throws Exception {
        // A file for request 12 goes to "request_shared", is named from the request code, and its
        // path is remembered for that code.
        File request = CameraUtils.createImageFileForRequest(12);
        assertEquals(new File(pictures(), "request_shared"), request.getParentFile());
        assertTrue(request.getName().startsWith("file_12_"));
        assertEquals(request.getAbsolutePath(), CameraUtils.getPathForRequest(12));

        // The bitmap is written out, so the file must be non-empty. A null bitmap gives null
        // instead of a file.
        File shared = CameraUtils.createTempFileFromBitmapForSharing(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertEquals(new File(pictures(), "temporary_shared"), shared.getParentFile());
        assertTrue(shared.length() > 0);
        assertNull(CameraUtils.createTempFileFromBitmapForSharing(null));

        File chooser = CameraUtils.createImageFileForChooser();
        assertEquals(new File(pictures(), "temporary_chooser"), chooser.getParentFile());

        // "file_3_old.jpg" sits in the Pictures root with the request-file prefix. "photo.jpg" and
        // a subfolder of a temporary folder are created to check what survives the clear.
        File oldCapture = new File(pictures(), "file_3_old.jpg");
        File keptPicture = new File(pictures(), "photo.jpg");
        File nested = new File(shared.getParentFile(), "nested");
        assertTrue(oldCapture.createNewFile() && keptPicture.createNewFile() && nested.mkdir());

        CameraUtils.clearAllTempImages();

        // The files in all three temporary folders are deleted, along with the prefixed file in
        // the root.
        assertFalse(request.exists() || shared.exists() || chooser.exists() || oldCapture.exists());
        assertTrue(keptPicture.exists());
        // Only files go: the unprefixed picture and the subfolder both remain.
        assertTrue(nested.exists());
    }

    @Test
    public void mimeTypeComesFromTheImageHeaderThenTheExtensionThenTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // With no Uri, the result is null, not the default.
        assertNull(CameraUtils.getMimeType(null, resolver, "x/default"));

        // PNG bytes under a ".bin" name must still be read as image/png, so the header is checked
        // before the extension.
        File png = new File(context.getFilesDir(), "picture.bin");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("image/png", CameraUtils.getMimeType(Uri.fromFile(png), resolver, "x/default"));

        // The content is not an image, so its type comes from the ".pdf" extension.
        File pdf = new File(context.getFilesDir(), "report.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        assertEquals("application/pdf", CameraUtils.getMimeType(Uri.fromFile(pdf), resolver, "x/default"));

        // Neither the bytes nor the made-up extension give a type, so the default is returned.
        File unknown = new File(context.getFilesDir(), "data.zzzq");
        Files.write(unknown.toPath(), new byte[] {1, 2, 3});
        assertEquals("x/default", CameraUtils.getMimeType(Uri.fromFile(unknown), resolver, "x/default"));
    }

    @Test
    public void cameraAndGalleryAreStartedForResultWithTheFileProvidersUri() {
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The camera is started with request code 12, and its output Uri comes from the app's
        // FileProvider authority.
        CameraUtils.openCameraFromActivity(activity, "test", "screen");
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(12, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ru.talvovan.app_288000005791.android.fileprovider", output.getAuthority());
        // The Uri handed to the camera must be the one for the file remembered under request 12,
        // so the result can be found after the camera returns.
        assertEquals(output, CameraUtils.getUriForFile(new File(CameraUtils.getPathForRequest(12))));

        // The gallery keeps whatever request code the caller passes.
        CameraUtils.openGalleryFromActivity(activity, 114, "test");
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(114, gallery.requestCode);

        BaseFragment tab = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag("contacts_fragment_code");
        // Started from the contacts tab's fragment, the gallery's start is recorded on the host
        // activity.
        CameraUtils.openGalleryFromFragment(tab, (short) 5, "test");
        assertEquals(Intent.ACTION_PICK, shadow.getNextStartedActivityForResult().intent.getAction());
    }
}
