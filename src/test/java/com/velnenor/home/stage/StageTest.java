/*
 * Drives the stage through simulated touches on a home screen started inside each test. pickUp,
 * moveTo and up make a drag, tap makes a click, and bounds gives on-screen rectangles to compare
 * layouts. The helpers stageView and stageItem look items up in the stage model by package and by
 * position, while item and view without a model work on the desktop. The portrait test moves items
 * in both directions, and the two landscape tests check where the stage, desktop and app tray sit
 * and that their icons start apps.
 */
package com.velnenor.home.stage;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.await;
import static com.velnenor.home.host.HomeHost.bounds;
import static com.velnenor.home.host.HomeHost.desktop;
import static com.velnenor.home.host.HomeHost.drag;
import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.moveTo;
import static com.velnenor.home.host.HomeHost.packages;
import static com.velnenor.home.host.HomeHost.pickUp;
import static com.velnenor.home.host.HomeHost.point;
import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.presenter.view.TipItemView;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.xmarshmallow.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixed stage of the manual desktop (Phone, Messaging, Browser, Camera), used through the
 * running home screen, in portrait and in landscape. (A tapped stage app starts: see
 * HomeScreenTest.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StageTest {

    @Test
    public void itemsMoveBetweenTheStageAndTheDesktop() throws Exception {
        HomeHost.startHome();
        // A desktop app dropped on a stage app makes a folder of both in its place.
        float[] phone = point(stageView("com.android.dialer"), 0.5f, 0.5f);
        pickUp(view(item("com.android.contacts")));
        // point gives screen coordinates at fractions of a view's size, here the centre of the
        // dialer's stage icon, so the drop lands on that icon.
        moveTo(phone[0], phone[1]);
        up();
        // The folder replaces the dialer at stage position 0. await lets the drop finish before
        // the folder's contents are read.
        await(() -> stageItem(0) instanceof FolderItem);
        // The stage app comes first in the new folder, followed by the dropped app.
        assertEquals(List.of("com.android.dialer", "com.android.contacts"), packages(
                StorageManager.getFolderManager(app(), null, null)
                        .getFolderItems((FolderItem) stageItem(0))));
        // item with only a package looks on the desktop, so null means contacts left it.
        assertNull(item("com.android.contacts"));

        // A stage app dragged onto the desktop leaves the stage.
        PageItemView browser = stageView("com.android.browser");
        // A point at 0.6 of the gallery icon's height; the move below aims above it rather than at
        // the gallery icon itself.
        float[] cell = point(view(item("com.android.gallery3d")), 0.5f, 0.6f);
        pickUp(browser);
        // The target is two browser-icon heights above that point, and the asserts only require
        // the browser to end up on desktop page 1.
        moveTo(cell[0], cell[1] - 2 * browser.getHeight());
        up();
        // The browser is gone from the stage model and is now on desktop page 1.
        assertNull(item(app().getStageModel(), "com.android.browser"));
        assertEquals(1, item("com.android.browser").getLocation().page);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void inLandscapeTheStageIsAColumnOfItsAppsAroundTheAppTrayButton() throws Exception {
        HomeHost.startHome();
        RectF stage = bounds(scene().findById(R.id.stage));
        // Insetting by -1 grows the rectangle by one pixel on each side, so float rounding at the
        // edges does not make contains fail.
        stage.inset(-1, -1);
        // In the stage's column, from the bottom up: the first two apps, the app-tray button, the
        // last two apps.
        Component[] column = {view("Phone"), view("Messaging"),
                scene().findById(R.id.app_tray_button), view("Browser"), view("Camera")};
        // Walks up the column. Each component must lie inside the stage with its bottom no lower
        // than the previous component's top, plus one pixel of slack. Starting from the stage's
        // bottom gives the first component the whole stage.
        float below = stage.bottom;
        for (Component component : column) {
            RectF cell = bounds(component);
            assertTrue(component.getName() + " " + cell + " in the stage " + stage,
                    stage.contains(cell) && cell.bottom <= below + 1);
            below = cell.top;
        }
        // Phone, Messaging, Browser and Camera are the host's first four apps.
        for (int i = 0; i < 4; i++) {
            // Each APPS row holds the package, the activity class and the label, as the
            // ComponentName and the view lookup below use them.
            String[] app = HomeHost.APPS[i];
            tap(view(app[2]));
            // getNextStartedActivity takes the recorded intent off the queue, so each tap is
            // checked against its own start.
            assertEquals(new ComponentName(app[0], app[1]),
                    shadowOf(app()).getNextStartedActivity().getComponent());
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void inLandscapeTheDesktopLiesLeftOfTheStageAndTheAppTrayOnTheScreen() throws Exception {
        HomeHost.startHome();
        RectF screen = new RectF(0, 0, scene().getWidth(), scene().getHeight());
        RectF leftOfStage = new RectF(screen);
        // Only the right edge moves, to the stage's left edge, so the rectangle covers the full
        // screen height to the left of the stage.
        leftOfStage.right = bounds(scene().findById(R.id.stage)).left;
        leftOfStage.inset(-1, -1);
        // The home page's apps, folder and first-use tip, with the tip's close button.
        List<Component> shown = new ArrayList<>();
        for (Item item : desktop().getItems()) {
            // Page 1 is the home page, whose items are visible at start.
            if (item.getLocation().page == 1) {
                shown.add(view(item));
            }
        }
        // The close button is the AccessibleImageButton found inside the TipItemView.
        Component close = find(find(TipItemView.class), AccessibleImageButton.class);
        shown.add(close);
        // The home page's five items plus the close button. Any other count means the home page
        // layout has changed.
        assertEquals(6, shown.size());
        for (Component component : shown) {
            assertTrue(component.getName() + " " + bounds(component) + " left of the stage",
                    leftOfStage.contains(bounds(component)));
        }
        tap(close);
        // Tapping close removes the tip item from the desktop model.
        assertNull(item(desktop(), TipItem.class));

        // An app moved to the top row, where the tip was, starts from there.
        RectF contacts = bounds(view("Contacts"));
        // Dragging up by four icon heights reaches row 0, which the tip had held.
        drag(view("Contacts"), contacts.centerX(), contacts.centerY() - 4 * contacts.height());
        assertEquals(0, item("com.android.contacts").getLocation().grid.row);
        tap(view("Contacts"));
        // APPS row 4 is the Contacts activity, so this checks that the moved icon still starts its
        // own app.
        assertEquals(HomeHost.APPS[4][1],
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The app tray's first page holds all apps, on the screen; one in its top row starts.
        tap(scene().findById(R.id.app_tray_button));
        Component tray = scene().findById(R.id.apptray);
        // Grown by one pixel, as above, to allow for rounding.
        screen.inset(-1, -1);
        for (String[] app : HomeHost.APPS) {
            // Searching by label inside the tray means the desktop's own icons for the same apps
            // are not matched.
            PageItemView view = find(tray, PageItemView.class, app[2]);
            assertTrue(app[2] + " on the screen", screen.contains(bounds(view)));
        }
        tap(find(tray, PageItemView.class, "Browser"));
        // APPS row 2 is the browser, matching the order Phone, Messaging, Browser, Camera.
        assertEquals(HomeHost.APPS[2][1],
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    private static PageItemView stageView(String packageName) {
        return view(item(app().getStageModel(), packageName));
    }

    /**
     * Linear scan for the stage item in the given slot; returns null when no item holds that
     * position.
     */
    private static Item stageItem(int position) {
        for (Item item : app().getStageModel().getItems()) {
            if (item.getLocation().position == position) {
                return item;
            }
        }
        return null;
    }
}
