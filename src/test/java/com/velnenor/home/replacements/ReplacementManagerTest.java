package com.velnenor.home.replacements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.storage.StorageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Desktop items of apps that are gone are replaced by the apps that the shipped replacements XML
 * names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReplacementManagerTest {

    @Test
    public void aGoneAppIsReplacedByTheInstalledAppInItsCellWhenTheHomeScreenStarts()
            throws Exception {
        HomeHost.newProcess();
        HomeApplication app = HomeHost.app();
        // The home screen was set up before, and its desktop holds the camera of an earlier
        // platform, whose package is gone.
        HomeHost.customizationsDone(app);
        ActivityItem oldCamera = new ActivityItem("com.android.camera",
                "com.android.camera.Camera");
        oldCamera.setLocation(new ItemLocation(1, 2, 3, 1, 1));
        oldCamera.setPageViewName("desktop");
        StorageManager.getStorage(app).insertPageViewItems("desktop",
                Arrays.<Item>asList(oldCamera));

        HomeHost.startHome();
        HomeHost.await(() -> HomeHost.item("com.android.camera2") != null);

        Item camera = HomeHost.item("com.android.camera2");
        assertEquals("com.android.camera.CameraLauncher", ((ActivityItem) camera).getName());
        assertEquals(new ItemLocation(1, 2, 3, 1, 1), camera.getLocation());
        assertNull(HomeHost.item("com.android.camera"));
    }
}
