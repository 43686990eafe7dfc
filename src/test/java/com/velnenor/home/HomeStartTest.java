/*
 * A Robolectric test that installs the apps and starts the home screen, waiting until its scene
 * holds the desktop, the stage and the app tray button, and checks that all three are visible. It
 * then writes two files under target/: a PNG of the window drawn over a solid background, and the
 * lines logged under the Home tag after a PRINT_SCENE broadcast. The test needs a working
 * directory that contains a writable target folder; otherwise opening either file throws.
 */
package com.velnenor.home;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.host.HomeHost;
import com.xmarshmallow.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * Starts the home screen as the platform does and shows it: writes target/home-screen.png and
 * target/home-scene.txt (the scene's components, as the program's own PRINT_SCENE prints them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeStartTest {

    @Test
    public void startShowsTheDesktopTheStageAndTheAppTrayButton() throws Exception {
        HomeHost.installApps();
        // The start condition holds only once an active HomeFragment has a scene with all three
        // ids; it checks for null at each step, since neither the fragment nor the scene need
        // exist yet.
        Activity home = HomeHost.startHome(() -> {
            Scene scene = HomeFragment.getActiveInstance() == null ? null
                    : HomeFragment.getActiveInstance().getMainView().getScene();
            return scene != null && scene.findById(R.id.desktop) != null
                    && scene.findById(R.id.stage) != null
                    && ((Component) scene.findById(R.id.app_tray_button)) != null;
        }).get();

        // The scene is read again after the start; the condition above has already made sure it
        // exists.
        Scene scene = HomeFragment.getActiveInstance().getMainView().getScene();
        Component desktop = scene.findById(R.id.desktop);
        Component stage = scene.findById(R.id.stage);
        Component appTrayButton = scene.findById(R.id.app_tray_button);
        assertNotNull(desktop);
        assertNotNull(stage);
        assertNotNull(appTrayButton);
        // All three components must be visible at once.
        assertTrue(desktop.isVisible() && stage.isVisible() && appTrayButton.isVisible());

        View root = home.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The window is transparent: the system wallpaper (the host's, a plain dark one) shows
        // through it.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // An opaque background colour is painted first, and the screen drawn over it with no
        // paint, so transparent pixels take the background colour.
        canvas.drawColor(0xFF203040);
        canvas.drawBitmap(screen, 0, 0, null);
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            // PNG is lossless; the quality argument of 100 is ignored for it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The log is cleared so that only lines from the coming broadcast are collected.
        ShadowLog.clear();
        // Sent with the test-mode permission as the receiver permission, like the test-mode
        // broadcast.
        home.sendBroadcast(new Intent("com.velnenor.home.action.PRINT_SCENE"),
                "com.velnenor.home.permission.TEST_MODE");
        HomeHost.idle();
        // Only lines under the Home tag are kept, written one per line in UTF-8.
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("Home");
        try (PrintWriter out = new PrintWriter("target/home-scene.txt", "UTF-8")) {
            for (ShadowLog.LogItem line : lines) {
                out.println(line.msg);
            }
        }
        // At least four lines must be logged.
        assertTrue(lines.size() > 3);
    }
}
