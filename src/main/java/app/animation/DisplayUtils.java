/*
 * Collects measurements of the display and helpers that shrink and re-encode bitmaps.
 * getDisplaySize reads the area the app may use, and getRealDisplaySize reads the full panel.
 * getNavigationBarOffsets compares the two to find the system bar. The screen size name and
 * category read the size bits of the application context's configuration, and the category falls
 * back to dp thresholds when those bits match no bucket. The bitmap helpers decode a whole stream,
 * scale it so its longer side fits a limit, and compress it at quality 100 into an in-memory
 * stream, giving null on failure.
 */
package app.animation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import logging.Logger;
import styling.ViewStyler;

import ru.talvovan.app_288000005791.ApplicationCustom;

public class DisplayUtils
    {
    /**
     * Steps of an update still to be done; -1 while no update is under way. The "new version"
     * badges and the font test screen show it.
     */
    static int updateState = -1;

    public static int getUpdateState()
        {
        return updateState;
        }

    /**
     * Returns the display size without the areas reserved for the system.
     */
    public static Point getDisplaySize(Context context)
        {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        Point size = new Point();

        display.getSize(size);

        return size;
        }

    /**
     * Yields (0, 0) when the activity is null or the lookup throws; the exception is logged, so
     * callers must read a zero size as unknown.
     */
    public static Point getActivityDisplaySize(Activity activity)
        {
        Point size = new Point(0, 0);

        try
            {
            if (activity != null)
                {
                WindowManager wm = activity.getWindowManager();

                Display display = wm.getDefaultDisplay();

                display.getSize(size);
                }
            }
        catch(Exception e)
            {
            Logger.logException(e);
            }

        return size;
        }

    public static String getDisplaySizeDescription()
        {
        Context context = ApplicationCustom.getAppContext();

        if (context != null)
            {
            try
                {
                // Uses the real size, system bars included, not the usable size that
                // getDisplaySize gives.
                Point size = getRealDisplaySize(context);

                return String.format("display size x=%d y=%d", size.x, size.y);
                }
            catch(Exception e)
                {
                Logger.logException(e);

                return "display size not available";
                }
            }
        else
            return "display size not available";
        }

    // Возвращает размеры скрытых частей дисплея (ширина и высота navigationBar) и ширину экрана
    public static int[] getNavigationBarOffsets(Context context)
        {
        int[] offsets = new int[3];

        Point screenDimensions = getDisplaySize(context);

        Point realScreenDimensions = getRealDisplaySize(context);

        int screenWidth = screenDimensions.x;
        int screenHeight = screenDimensions.y;

        int realScreenWidth = realScreenDimensions.x;
        int realScreenHeight = realScreenDimensions.y;

        offsets[2] = screenWidth;

        // Only one of the first two slots is set. For example, usable 2148x1080 against real
        // 2280x1080 gives {132, 0, 2148}, and usable 1080x2148 against real 1080x2280 gives {0,
        // 132, 1080}. When the widths differ, any height difference is ignored.
        if (screenWidth < realScreenWidth)
            {
            offsets[0] = realScreenWidth - screenWidth; // navigationBarWidth
            offsets[1] = 0;                             // navigationBarHeight
            }
        else
            {
            offsets[0] = 0;
            offsets[1] = realScreenHeight - screenHeight;
            }

        return offsets;
        }

    public static Point getRealDisplaySize(Context context)
        {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        Point size = new Point();

        display.getRealSize(size);

        return size;
        }

    /**
     * The image is decoded in full before scaling. If decodeStream returns null, the getWidth call
     * throws, and the exception is caught, logged and turned into a null result.
     */
    public static Bitmap scaleBitmap(InputStream inputStream, int width, Bitmap.CompressFormat format)
        {
        if (inputStream == null)
            return null;

        try
            {
            Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            int x, y;

            // Shrinks only when the longer side exceeds a positive limit, keeping the aspect ratio
            // with integer division. For example, 4000x3000 with width 1000 gives x=1000 and
            // y=3000*1000/4000=750. A limit of zero or less, or an image already within it, keeps
            // the decoded size.
            if ((Math.max(h, w) > width) && (width > 0))
                {
                if(w > h)
                    {
                    x = width;
                    y = h * width / w;
                    }
                else
                    {
                    y = width;
                    x = w * width / h;
                    }
                }
            else
                {
                x = w;
                y = h;
                }

            return Bitmap.createScaledBitmap(bitmap, x, y, true);
            }
        catch (Exception e)
            {
            Logger.logException(e);

            return null;
            }
        }

    /**
     * Scales exactly as scaleBitmap does, then buffers the whole encoded image in a byte array, so
     * memory use grows with the image.
     */
    public static InputStream scaleImageToStream(InputStream inputStream, int w, Bitmap.CompressFormat type)
        {
        if (inputStream == null)
            return null;

        try
            {
            Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();

            int w1, h1;

            // For example, a 1200x1600 image with w=800 is taller than wide, so h1=800 and
            // w1=1200*800/1600=600.
            if ((Math.max(height, width) > w) && (w > 0))
                {
                if (width > height)
                    {
                    w1 = w;
                    h1 = height * w / width;
                    }
                else
                    {
                    h1 = w;
                    w1 = width * w / height;
                    }
                }
            else
                {
                w1 = width;
                h1 = height;
                }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w1, h1, true);

            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

            // A quality of 100 asks for the least lossy output; for PNG the value has no effect.
            scaledBitmap.compress(type, 100, byteOutputStream);

            InputStream is = new ByteArrayInputStream(byteOutputStream.toByteArray());

            return is;
            }
        catch (Exception e)
            {
            Logger.logException(e);

            // On failure the caller gets null.
            return null;
            }
        }

    // Вернуть текстовое имя размера экрана
    public static String getScreenSizeName()
        {
        try
            {
            Context context = ApplicationCustom.getAppContext();

            if (context != null)
                {
                // The mask keeps only the size bits of screenLayout. Any value outside the four
                // cases, such as an undefined size, falls through to "undefined screen".
                int screenSizeConstant = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

                switch (screenSizeConstant)
                    {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        return "small screen";
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        return "normal screen";
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        return "large screen";
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        return "extra large screen";
                    }

                }
            }
        catch (Exception e)
            {
            Logger.logException(e);
            }

        return "undefined screen";
        }

    // Вернуть категорию размера экрана (0=normal, 1 = large, 2= extra large)
    // -1=ошибка или размер меньше нормального
    public static int getScreenSizeCategory()
        {
        try
            {
            Context context = ApplicationCustom.getAppContext();

            if (context != null)
                {
                // Same size bits as getScreenSizeName; a value in none of the four cases goes on
                // to the dp estimate below.
                int screenSizeConstant = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

                switch (screenSizeConstant)
                    {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        return -1;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        return 0;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        return 1;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        return 2;
                    }

                // Если размер не определён, оцениваем его по размерам экрана в dp

                Point size = DisplayUtils.getRealDisplaySize(context);

                float width = ViewStyler.convertPxToDp(size.x, context);
                float height = ViewStyler.convertPxToDp(size.y, context);

                // The thresholds compare the longer side with major and the shorter with minor, so
                // orientation does not matter. For example, a 393x829 dp screen fails 960x720 and
                // 640x480 (393 < 480) but meets 470x320, giving 0.
                float major = Math.max(width, height);
                float minor = Math.min(width, height);

                if ((major >= 960) && (minor >= 720))
                    return 2;
                else
                if ((major >= 640) && (minor >= 480))
                    return 1;
                else
                if ((major >= 470) && (minor >= 320))
                    return 0;
                }
            }
        catch(Exception e)
            {
            Logger.logException(e);
            }

        // Reached with no context, after an exception, or when the dp size is under 470x320.
        return -1;
        }

    /**
     * Encodes at quality 100 into memory. Unlike the other helpers, a failure here returns null
     * without logging.
     */
    public static InputStream bitmapToStream(Bitmap bitmap, Bitmap.CompressFormat type)
        {
        if (bitmap == null)
            return null;

        try
            {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

            bitmap.compress(type, 100, byteOutputStream);

            InputStream inputStream = new ByteArrayInputStream(byteOutputStream.toByteArray());

            return inputStream;
            }
        catch (Exception e)
            {
            return null;
            }
        }
    }
