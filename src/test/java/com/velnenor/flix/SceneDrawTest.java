/*
 * Robolectric tests that draw the running home screen's window into a bitmap and compare pixels to
 * check three things: a scene component is drawn at its world position only while it is visible; a
 * test-mode broadcast puts a TestProxy view, tied to the component of the same id, over that
 * component; and an ImageButton decodes both of its images with the BitmapFactory options it is
 * given. setUp starts the home screen before each test and keeps its activity and scene.
 * drawScreen draws the decor view at its laid-out size. With native graphics and the fixed
 * 360x640dp xhdpi qualifiers, the screen is 720x1280 pixels, so pixel coordinates stay the same
 * from run to run.
 */
package com.velnenor.flix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.test.TestProxy;
import com.velnenor.home.host.HomeHost;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The scene graph of the running home screen: what it draws, and the test-mode views that mirror
 * its components for UI automation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SceneDrawTest {

    /**
     * The started home activity; its decor view is what gets drawn, and it is searched for views
     * by id.
     */
    private Activity mHome;

    /**
     * Used to look up components by resource id and as the owner scene of the ImageButtons built
     * in the tests.
     */
    private Scene mScene;

    @Before
    public void setUp() throws Exception {
        // The home screen is started again before each test, so each test gets its own activity
        // and scene.
        mHome = HomeHost.startHome().get();
        mScene = HomeHost.scene();
    }

    /**
     * Renders the whole window into a new ARGB_8888 bitmap of the decor view's size; the view must
     * already be laid out, since a zero width or height makes createBitmap throw.
     */
    private Bitmap drawScreen() {
        View root = mHome.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    @Test
    public void componentsAreDrawnWhereTheyAreAndOnlyWhileVisible() {
        Component contacts = HomeHost.view("Contacts");
        int x = (int) contacts.getWorldX();
        // The sample point is 20 pixels above the component's world position, which is its centre
        // (the test-mode test checks this against the proxy's centre), so the point stays on the
        // drawn component.
        int y = (int) contacts.getWorldY() - 20;
        // An empty spot of the desktop, between the tip and the icons.
        int emptyX = 360;
        // These are pixels, not dp: x 360 is the horizontal middle of the 720-pixel-wide screen.
        int emptyY = 600;

        Bitmap shown = drawScreen();
        // While the component is shown, its pixel differs from the desktop behind it.
        assertNotEquals(shown.getPixel(emptyX, emptyY), shown.getPixel(x, y));

        contacts.setVisible(false);
        // The scene is idled after each visibility change, before the window is drawn again.
        HomeHost.idle();
        Bitmap hidden = drawScreen();
        // Hidden, the sample point has the same colour as the empty spot, so nothing is drawn
        // there.
        assertEquals(hidden.getPixel(emptyX, emptyY), hidden.getPixel(x, y));

        contacts.setVisible(true);
        HomeHost.idle();
        // Shown again, the pixel matches the first frame exactly, so hiding and re-showing leaves
        // no trace.
        assertEquals(shown.getPixel(x, y), drawScreen().getPixel(x, y));
    }

    @Test
    public void testModeMirrorsComponentsWithIdsAsViewsOverThem() {
        // Before test mode, the view with the tray button's id is not a proxy; instanceof is also
        // false if no such view exists.
        assertFalse(mHome.findViewById(R.id.app_tray_button) instanceof TestProxy);

        // The permission is passed as the receiver permission, so the broadcast reaches only
        // receivers that hold it.
        mHome.sendBroadcast(new Intent("com.velnenor.home.action.TEST_MODE"),
                "com.velnenor.home.permission.TEST_MODE");
        HomeHost.idle();

        View proxy = mHome.findViewById(R.id.app_tray_button);
        assertTrue(proxy instanceof TestProxy);
        Component button = mScene.findById(R.id.app_tray_button);
        // The proxy refers to the very component the scene holds under that id, not to a copy.
        assertSame(button, ((TestProxy) proxy).getComponent());
        // A frame places the components on the screen.
        drawScreen();
        int[] location = new int[2];
        proxy.getLocationInWindow(location);
        // The proxy's centre in the window must lie within one pixel of the component's world
        // position, on each axis.
        assertEquals(button.getWorldX(), location[0] + proxy.getWidth() / 2f, 1f);
        assertEquals(button.getWorldY(), location[1] + proxy.getHeight() / 2f, 1f);
        // isShown is true only when the proxy and all its ancestors are visible and it is attached
        // to the window.
        assertTrue(proxy.isShown());
    }

    @Test
    public void anImageButtonDecodesItsBitmapsWithTheGivenOptions() {
        BitmapFactory.Options halfSize = new BitmapFactory.Options();
        halfSize.inSampleSize = 2;
        // Decoded with null options, at full size, this button gives the reference width.
        ImageButton plain = new ImageButton(mScene, R.drawable.close, R.drawable.close, null);
        ImageButton halved = new ImageButton(mScene, R.drawable.close, R.drawable.delete_badge,
                halfSize);
        int width = plain.getReleasedImage().getBitmap().getWidth();
        // An inSampleSize of 2 halves each dimension; for example, a 96-pixel-wide image decodes
        // 48 pixels wide.
        assertEquals(width / 2, halved.getReleasedImage().getBitmap().getWidth());
        // The pressed image comes from a different drawable but is checked against the same half
        // width, so the check relies on the two drawables having the same width.
        assertEquals(width / 2, halved.getPressedImage().getBitmap().getWidth());
    }
}
