/*
 * Switches the home screen between the manual and automatic desktop through the settings activity
 * and checks what each mode shows. setUp starts the home screen in a new process with the host's
 * nine apps installed. chooseModeInSettings then replaces the active HomeFragment. After that,
 * desktop(), scene() and item() read the new instance, because they go through app() and
 * HomeFragment.getActiveInstance(). The first test depends on the order of its steps: Contacts is
 * tapped before the switch, so it counts as used when the automatic desktop sorts apps.
 */
package com.velnenor.home.desktop;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.await;
import static com.velnenor.home.host.HomeHost.bounds;
import static com.velnenor.home.host.HomeHost.desktop;
import static com.velnenor.home.host.HomeHost.dialog;
import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.longPress;
import static com.velnenor.home.host.HomeHost.mainView;
import static com.velnenor.home.host.HomeHost.packages;
import static com.velnenor.home.host.HomeHost.point;
import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.settle;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnenor.home.HomeFragment;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.settings.HomeSettingsActivity;
import com.velnenor.home.stage.dynamic.DynamicStageView;
import com.velnenor.home.storage.StorageManager;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

/**
 * The switch between the manual desktop (fixed stage) and the automatic desktop (dynamic stage),
 * made on the settings screen, and the automatic desktop's own rules. (New apps on the automatic
 * desktop: see PackageTrackingTest.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeModeTest {

    @Before
    public void setUp() throws Exception {
        // Waits until isShown holds, with all models loaded and every stage and desktop item
        // having its icon and label, and fails otherwise.
        HomeHost.startHome();
    }

    @Test
    public void modeChosenInSettingsShowsTheOtherDesktopAndStage() {
        // Contacts has been used, the other apps not.
        tap(view(item("com.android.contacts")));

        // From here on, the desktop and stage are those of the new HomeFragment that the mode
        // change created.
        chooseModeInSettings(true);
        assertTrue(desktop() instanceof AutomaticDesktopModel);
        assertTrue(scene().findById(R.id.stage) instanceof DynamicStageView);
        assertTrue(app().getStageModel().getItems().get(0) instanceof InternalFunctionItem);
        // The used app is on the automatic desktop, the others in the unused-apps folder on
        // its last page.
        await(() -> item(desktop(), FolderItem.class) != null);
        assertNotNull(view(item("com.android.contacts")));
        FolderItem unused = item(desktop(), FolderItem.class);
        assertNotNull(view(unused));
        // Three pages, indexed 0 to 2, so the folder on page 2 is on the last one.
        assertArrayEquals(new int[] {0, 1, 2}, desktop().getPages());
        assertEquals(2, unused.getLocation().page);
        Set<String> unusedApps = Set.of("com.android.gallery3d", "com.android.settings",
                "com.android.calculator2", "com.android.deskclock");
        // Folder contents come from storage, not from the drawn folder. They are compared as a
        // set, so their order inside the folder does not matter.
        assertEquals(unusedApps, new HashSet<>(packages(StorageManager.getFolderManager(app(),
                null, null).getFolderItems(unused))));
        // item(String) searches only the current desktop model, so null means the app sits in the
        // folder, not directly on the desktop.
        for (String app : unusedApps) {
            assertNull(item(app));
        }
        // No app-tray key covers the dynamic stage: a tap on its middle starts the app there.
        assertFalse(scene().findById(R.id.app_tray_button).isVisible());
        // Drains the queue of started activities, including the Contacts launch from the first
        // tap, so the next read returns only what the middle tap starts.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            continue;
        }
        // The point at half the stage's width and height, as last drawn.
        float[] middle = point(scene().findById(R.id.stage), 0.5f, 0.5f);
        tap(middle[0], middle[1]);
        Item middleApp = null;
        // Finds the stage item whose drawn bounds contain the tapped point; if several do, the
        // last one wins. The test presumes some item covers the middle.
        for (Item stageItem : app().getStageModel().getItems()) {
            if (bounds(view(stageItem)).contains(middle[0], middle[1])) {
                middleApp = stageItem;
            }
        }
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertNotNull("the tap starts an app", started);
        assertEquals(middleApp.getPackageName(), started.getComponent().getPackageName());

        // Switching back makes yet another HomeFragment, with the fixed stage and its app-tray
        // key.
        chooseModeInSettings(false);
        assertTrue(desktop() instanceof ManualDesktopModel);
        assertFalse(scene().findById(R.id.stage) instanceof DynamicStageView);
        assertTrue(scene().findById(R.id.app_tray_button).isVisible());
        // The used app is on page 1 of the manual desktop again.
        assertEquals(1, item("com.android.contacts").getLocation().page);
    }

    @Test
    public void eachDesktopDropsItsTipWhenFirstCustomized() {
        // The first customization of the manual desktop removes its tip from the model.
        longPressBackground();
        assertNull(item(desktop(), TipItem.class));
        // A tap on the desktop closes the customization menu.
        tap(mainView().getWidth() / 2f, mainView().getHeight() * 0.55f);
        assertTrue(DesktopPresenter.getInstance().isInNormalState());
        assertNull(find(CuiGridView.class));

        // The automatic desktop keeps its own tip even though the manual one is gone. Only its own
        // first customization drops it.
        chooseModeInSettings(true);
        assertNotNull(item(desktop(), TipItem.class));
        longPressBackground();
        assertNull(item(desktop(), TipItem.class));
    }

    /**
     * Long-presses the desktop's home page below its tip, where it has no items: the
     * customization menu opens.
     */
    private static void longPressBackground() {
        // 55% of the height, below the tip, on empty background. longPress holds the finger for
        // eight frames, past the long-press time, and up lifts it and settles.
        longPress(mainView().getWidth() / 2f, mainView().getHeight() * 0.55f);
        up();
        assertTrue(DesktopPresenter.getInstance().isInCuiMainMenuState());
        assertNotNull(find(CuiGridView.class));
    }

    /**
     * Opens the settings, taps the home screen mode, picks a mode in its dialog and applies it,
     * then waits for the home screen to show it.
     */
    private static void chooseModeInSettings(boolean automatic) {
        // Kept so the wait below can tell when a new instance has replaced it.
        HomeFragment before = HomeFragment.getActiveInstance();
        Activity settings = Robolectric.buildActivity(HomeSettingsActivity.class).setup().get();
        // Lets the settings activity's preference fragment attach and build its list.
        HomeHost.idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Clicks the list's first row, which opens the dialog tagged setHomeStyle. dialog() fails
        // the test if that fragment is not shown.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = dialog(settings, "setHomeStyle");
        RadioGroup modes = dialog.findViewById(R.id.home_mode_selection_radio_button_group);
        // Radio child 0 is the automatic mode and child 1 the manual one.
        modes.getChildAt(automatic ? 0 : 1).performClick();
        // The information text follows the chosen radio button before anything is applied.
        assertEquals(app().getString(automatic ? R.string.home_mode_automatic_information_text
                : R.string.home_mode_manual_information_text),
                ((TextView) dialog.findViewById(R.id.home_mode_toggle_information_text))
                        .getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for up to 20 s. It needs both a new active fragment and a fully shown home screen,
        // since the old fragment could still report itself shown.
        assertTrue(HomeHost.waitUntil(() -> HomeFragment.getActiveInstance() != before
                && HomeHost.isShown()));
        // Applying the mode finishes the settings activity itself.
        assertTrue(settings.isFinishing());
        // Twelve frames let the mode-change animations end before the caller's touches.
        settle();
    }
}
