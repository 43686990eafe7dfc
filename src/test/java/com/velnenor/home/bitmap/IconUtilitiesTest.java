/*
 * Checks how createIconBitmap fits a source bitmap into a target box: larger icons are scaled down
 * keeping their aspect ratio, padding is added on each side, smaller ones keep their size unless
 * the last flag asks to fill the box, and a bitmap's own density is converted to the target
 * density first.
 */
package com.velnenor.home.bitmap;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * How app icons are fitted to the icon size of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class IconUtilitiesTest {

    private static final int DPI = DisplayMetrics.DENSITY_XHIGH;

    /**
     * A solid green bitmap marked at the target density, so no density scaling applies and any
     * transparent pixel in the result is padding.
     */
    private static Bitmap icon(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        bitmap.setDensity(DPI);
        return bitmap;
    }

    @Test
    public void largeIconsShrinkToFitKeepingTheirShapeAndSmallOnesGrowOnlyWhenAsked() {
        // 200x100 into 100x100 scales to 100x50, and padding 4 on every side gives 108x58; the
        // centre pixel (54, 29) is the icon and (1, 1) the padding.
        Bitmap wide = IconUtilities.createIconBitmap(icon(200, 100), DPI, 100, 100, 4, false);
        assertEquals(108, wide.getWidth());
        assertEquals(58, wide.getHeight());
        assertEquals(Color.TRANSPARENT, wide.getPixel(1, 1));
        assertEquals(Color.GREEN, wide.getPixel(54, 29));

        Bitmap small = IconUtilities.createIconBitmap(icon(40, 40), DPI, 100, 100, 0, false);
        assertEquals(40, small.getWidth());
        Bitmap filled = IconUtilities.createIconBitmap(icon(40, 40), DPI, 100, 100, 0, true);
        assertEquals(100, filled.getWidth());
        assertEquals(100, filled.getHeight());

        // An icon made for another density is drawn at this one's size: 48 px at mdpi is 96 at
        // xhdpi.
        Bitmap mdpi = icon(48, 48);
        mdpi.setDensity(DisplayMetrics.DENSITY_MEDIUM);
        assertEquals(96, IconUtilities.createIconBitmap(mdpi, DPI, 114, 114, 0, false)
                .getWidth());
    }
}
