/*
 * Builds a ResourceManager on the Robolectric application context and checks, in one pass,
 * configuration switching, reading a raw float value, decoding a nine-patch with its padding and
 * loading a plain bitmap, all against the app's packaged resources.
 */
package com.velnenor.home.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.TypedValue;

import com.xmarshmallow.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheDefaultConfigurationAndTheAppsOwnResources() {
        ResourceManager resourceManager = new ResourceManager(mContext);

        // A null name is asserted to give "6x6", and a later named load replaces the loaded
        // configuration, so the second assertion checks the switch and not the start-up value.
        resourceManager.loadConfiguration(null);
        assertEquals("6x6", resourceManager.getLoadedConfiguration());
        resourceManager.loadConfiguration("4x4");
        assertEquals("4x4", resourceManager.getLoadedConfiguration());

        // Float values stored as raw items, as the views read them.
        TypedValue value = new TypedValue();
        resourceManager.getValue(R.raw.camera_perspective_factor, value, true);
        assertTrue(value.getFloat() > 0);

        // A nine-patch backplate decodes with its padding; a real drawable is not the NULL one.
        Rect padding = new Rect();
        Bitmap backplate = resourceManager.getNinePatchBitmap(R.drawable.desktop_pane, padding);
        assertNotNull(backplate);
        // isNullResource is static and takes the platform Resources, so it is asked about the
        // context's own resources and not through the manager.
        assertFalse(ResourceManager.isNullResource(mContext.getResources(), R.drawable.desktop_pane));
        assertNotNull(resourceManager.getBitmap(R.drawable.home_apptray_normal));
    }
}
