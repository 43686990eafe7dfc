package com.velnenor.home.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Image;
import com.velnenor.home.host.HomeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The icon of a folder on the running desktop shows its apps as miniatures on the folder
 * background, two to a row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FolderIconTest {

    @Test
    public void theToolsFolderShowsItsTwoAppsInTheTopRow() throws Exception {
        HomeHost.startHome();
        Bitmap icon = HomeHost.find(HomeHost.view("Tools"), Image.class, "Icon view").getBitmap();
        Bitmap background = FolderIconUtils.getInstance(RuntimeEnvironment.getApplication(), null)
                .getDefaultFolderBackgroundCopy();
        assertEquals(background.getWidth(), icon.getWidth());

        // Centres of the four miniature cells (6dp sides and top, 4dp between).
        int size = icon.getWidth();
        int left = size * 28 / 100;
        int right = size * 72 / 100;
        int top = size * 28 / 100;
        int bottom = size * 72 / 100;
        assertNotEquals(background.getPixel(left, top), icon.getPixel(left, top));
        assertNotEquals(background.getPixel(right, top), icon.getPixel(right, top));
        assertEquals(background.getPixel(left, bottom), icon.getPixel(left, bottom));
        assertEquals(background.getPixel(right, bottom), icon.getPixel(right, bottom));
    }
}
