package com.velnenor.home.desktop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * The first start after an upgrade from a build with another grid fits the desktop into this
 * grid and tells the user so; a first start on a new device does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpgradeGridSizeTest {

    private static final String DIALOG =
            DialogFactory.Action.UPGRADE_CHANGE_GRID_SIZE.getTag();

    /**
     * The program's process on a device that an earlier build of another grid used: its grid,
     * its desktop compression stored as done, its completed customization and its desktop of
     * five columns are there when the process starts, and the program opens that database anew.
     */
    public static class ApplicationAfterAnotherGrid extends HomeApplication {
        @Override
        public void onCreate() {
            HomeHost.newProcess();
            getSharedPreferences("home_config_preference", MODE_PRIVATE).edit()
                    .putString("current_grid_state", "5x5").commit();
            getSharedPreferences("home_upgrade_preferences", MODE_PRIVATE).edit()
                    .putBoolean("compress_desktop_items", false).commit();
            HomeHost.customizationsDone(this);
            StorageManager.getStorage(this).insertPageViewItems("desktop", Arrays.<Item>asList(
                    onDesktop("com.android.contacts",
                            "com.android.contacts.activities.PeopleActivity", 0),
                    onDesktop("com.android.settings", "com.android.settings.Settings", 4)));
            ReflectionHelpers.setStaticField(StorageManager.class, "sWrapper", null);
            super.onCreate();
        }

        private static Item onDesktop(String packageName, String name, int col) {
            ActivityItem item = new ActivityItem(packageName, name);
            item.setLocation(new ItemLocation(1, col, 0, 1, 1));
            item.setPageViewName("desktop");
            return item;
        }
    }

    @Test
    @Config(application = ApplicationAfterAnotherGrid.class)
    public void anUpgradeFromAnotherGridFitsTheDesktopAndShowsTheGridSizeDialog()
            throws Exception {
        HomeHost.startHome();
        assertNotNull(HomeHost.dialog(DIALOG));
        // The app of the fifth column now has a cell of the four.
        assertTrue(HomeHost.item("com.android.settings").getLocation().grid.col < 4);
        assertNotNull(HomeHost.item("com.android.contacts"));
    }

    @Test
    public void aFirstStartShowsNoGridSizeDialog() throws Exception {
        HomeHost.startHome();
        HomeHost.idle();
        assertNull(HomeFragment.getActiveInstance().getFragmentManager()
                .findFragmentByTag(DIALOG));
    }
}
