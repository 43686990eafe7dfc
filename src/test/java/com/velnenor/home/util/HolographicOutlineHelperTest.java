/*
 * Checks that the helper, given an 80x80 bitmap holding a 20x20 red square, fills the square with
 * white, gives it a soft blue-only glow just outside, and leaves distant pixels transparent.
 */
package com.velnenor.home.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The glow that a dragged item's outline is drawn with.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, qualifiers = "xhdpi")
public class HolographicOutlineHelperTest {

    @Test
    public void theShapeIsFilledAndGetsASoftEdgeOfTheOutlineColour() {
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas shape = new Canvas(bitmap);
        // The clip confines drawColor to x and y 30 to 49, so everything else starts transparent.
        shape.clipRect(30, 30, 50, 50);
        shape.drawColor(Color.RED);

        // The canvas is not drawing into the bitmap yet; the helper sets it.
        HolographicOutlineHelper.obtain(RuntimeEnvironment.getApplication())
                .applyMediumExpensiveOutlineWithBlur(bitmap, new Canvas(), Color.WHITE,
                        Color.BLUE);

        assertEquals(Color.WHITE, bitmap.getPixel(40, 40));
        // Pixel 53 lies four pixels right of the square's last column, 49, inside the glow.
        int edge = bitmap.getPixel(53, 40);
        assertTrue(Color.alpha(edge) > 0);
        assertEquals(0, Color.red(edge));
        assertEquals(0, Color.green(edge));
        // Corner (2,2) is far beyond any glow radius, so it stays empty.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(2, 2));
    }
}
