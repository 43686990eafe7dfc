/*
 * Checks that apps being removed and installed reach both the home screen's in-memory models and
 * its stored page-view items. Each test changes the shadow package manager first and then sends
 * the matching LauncherApps callback. It then waits until the model and the storage both reflect
 * the change, since the two are updated asynchronously. After that it asserts where the remaining
 * or new items sit. isStored reads storage back by page-view name: "stage", "desktop" or
 * "desktop_automatic".
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.LauncherApps;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen follows apps being installed and removed, and syncs its stored items.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageTrackingTest {

    private HomeApplication mApp;
    private Storage mStorage;
    private LauncherApps mLauncherApps;

    @Before
    public void setUp() throws Exception {
        // The home screen is started before the fields are read, so every test begins with a
        // running app whose models and storage are already loaded.
        HomeHost.startHome();
        mApp = HomeHost.app();
        mStorage = StorageManager.getStorage(mApp);
        mLauncherApps = mApp.getSystemService(LauncherApps.class);
    }

    /**
     * A freshly built item is looked up, so the match relies on Item equality rather than on the
     * stored instance.
     */
    private boolean isStored(String pageViewName, Item item) {
        return mStorage.getPageViewItems(pageViewName).contains(item);
    }

    @Test
    public void aRemovedAppLeavesTheStageAndTheDatabase() {
        ActivityItem browser = new ActivityItem("com.android.browser",
                "com.android.browser.BrowserActivity");
        Model stage = mApp.getStageModel();
        assertTrue(stage.contains(browser));

        // The package is first dropped from the package manager and only then announced as
        // removed, so the home screen sees it gone when it handles the callback.
        shadowOf(mApp.getPackageManager()).removePackage("com.android.browser");
        shadowOf(mLauncherApps).notifyPackageRemoved("com.android.browser");
        // The model and the storage can lag each other, so waiting on only one of them could let
        // the storage assertions below run too early.
        HomeHost.waitUntil(() -> !stage.contains(browser) && !isStored("stage", browser));

        assertFalse(mApp.getPackageHandler().isActivityInstalled(browser));
        assertFalse(stage.contains(browser));
        assertFalse(isStored("stage", browser));
        // Three items remain on the stage once the browser is gone.
        assertEquals(3, stage.getItems().size());
        // The others keep their places.
        List<Item> stored = mStorage.getPageViewItems("stage");
        // The camera's stored position is still 3 after the removal, so no item is shifted into
        // the browser's cell.
        assertEquals(3, stored.get(stored.indexOf(new ActivityItem("com.android.camera2",
                "com.android.camera.CameraLauncher"))).getLocation().position);
    }

    @Test
    public void aNewAppJoinsTheAutomaticDesktopOnItsLastPage() {
        ActivityItem notes = new ActivityItem("com.example.notes", "com.example.notes.Notes");
        // Index 1 is the automatic desktop, which is stored as "desktop_automatic"; index 0 is the
        // manual one, stored as "desktop".
        DesktopModel automatic = mApp.getDesktopModels().get(1);

        // The app is installed in the package manager before the added callback, so the handler
        // finds its launcher activity.
        HomeHost.installApp("com.example.notes", "com.example.notes.Notes", "Notes");
        shadowOf(mLauncherApps).notifyPackageAdded("com.example.notes");
        HomeHost.waitUntil(() -> automatic.contains(notes) && isStored("desktop_automatic", notes));

        assertTrue(mApp.getPackageHandler().isActivityInstalled(notes));
        Item added = automatic.getItems().get(automatic.getItems().indexOf(notes));
        // The new item goes onto the rightmost page of the automatic desktop.
        assertEquals(automatic.getRightPageId(), added.getLocation().page);
        assertTrue(isStored("desktop_automatic", notes));
        assertFalse("the manual desktop is left as the user made it",
                mApp.getDesktopModels().get(0).contains(notes));
        assertFalse(isStored("desktop", notes));
    }
}
