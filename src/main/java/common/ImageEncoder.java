package common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes an image's bytes (an encoded picture) and gives them as they are to be kept, turned by the
 * rotation set (degrees, clockwise); a turned picture is encoded again as JPEG.
 */
public class ImageEncoder {
    private byte[] source = new byte[0];
    private int rotation = 0;

    public void setSource(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        stream.close();
        source = out.toByteArray();
    }

    public void setRotation(int degrees) {
        rotation = degrees;
    }

    /**
     * The picture's bytes; an error when the source is no picture that can be turned.
     */
    public byte[] getEncodedData() {
        if (rotation % 360 == 0) {
            return source;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        if (bitmap == null) {
            throw new IllegalStateException("not an image");
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        turned.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
