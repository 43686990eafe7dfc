/*
 * Starts the home screen, drags the Contacts icon onto the delete area, and checks three things:
 * the area shows only during the drag, and both the item and its view are gone after the drop.
 */
package com.velnenor.home.deletearea;

import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.moveTo;
import static com.velnenor.home.host.HomeHost.pickUp;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.home.host.HomeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The delete area at the top of the desktop, shown while an icon is dragged. (A folder dropped
 * there is deleted only when the user agrees: see FolderTest.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeleteAreaTest {

    @Test
    public void anIconDroppedOnTheDeleteAreaIsRemoved() throws Exception {
        HomeHost.startHome();
        DeleteDropZoneView deleteArea = find(DeleteDropZoneView.class);
        assertFalse(deleteArea.isVisible());

        pickUp(view("Contacts"));
        // The qualifiers give a 720 by 1280 pixel screen (360 by 640 dp at xhdpi's factor of two).
        // Taken as pixels, 360, 80 is its horizontal middle near the top, where the delete area
        // lies.
        moveTo(360, 80);
        assertTrue("the delete area shows while an icon is dragged", deleteArea.isVisible());
        up();

        assertNull(item("com.android.contacts"));
        assertNull(view("Contacts"));
        assertFalse(deleteArea.isVisible());
    }
}
