package ru.talvovan.app_288000005791.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircularProgressBarTest {

    /** Draws a 100px ring (thickness 0.5) and reads the colour at (x, y). */
    private static int drawnAt(float percent, int x, int y) {
        CircularProgressBar bar = new CircularProgressBar(RuntimeEnvironment.getApplication(), null);
        bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 100, 100);
        bar.setCircleThicknessRatio(0.5f);
        bar.setBgColor(Color.BLACK);
        bar.setCircleColor(Color.WHITE);
        bar.setPercentRatio(percent);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void ringShowsTheRatioClockwiseAndClampsBelowZero() {
        // A quarter runs clockwise from 3 o'clock: the lower right part of the ring is drawn,
        // the upper right is not.
        assertEquals(Color.WHITE, drawnAt(0.25f, 80, 80));
        assertEquals(Color.BLACK, drawnAt(0.25f, 80, 20));
        // A negative ratio counts as 0, not as an arc drawn backwards.
        assertEquals(Color.BLACK, drawnAt(-0.25f, 80, 20));
        // Past 1 the whole ring is drawn.
        assertEquals(Color.WHITE, drawnAt(3f, 20, 20));
    }
}
