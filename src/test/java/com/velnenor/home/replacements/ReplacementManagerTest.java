package com.velnenor.home.replacements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.storage.StorageManager;
import com.xmarshmallow.home.R;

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
        Resources res = app.getResources();
        // The home screen was set up before, and its desktop holds the camera of an earlier
        // platform, whose package is gone.
        app.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE).edit()
                .putInt("cust_completed", res.getInteger(R.integer.application_customization_id)
                        | res.getInteger(R.integer.desktop_customization_id)
                        | res.getInteger(R.integer.desktop_automatic_customization_id)
                        | res.getInteger(R.integer.stage_customization_id)
                        | res.getInteger(R.integer.stage_dynamic_customization_id)
                        | res.getInteger(R.integer.apptray_customization_id)
                        | res.getInteger(R.integer.search_suggestions_customization_id)
                        | res.getInteger(R.integer.badge_customization_id)).commit();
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
