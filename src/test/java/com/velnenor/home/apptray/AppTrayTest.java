/*
 * Robolectric tests that drive the app tray through its button, options menu, sort dialog,
 * confirmation dialogs and drags, and check the order of the items it shows. labels walks the
 * visible component tree below a root, keeps the PageItemViews and sorts them by top edge and then
 * by left edge, so the list reads row by row as a user sees it; hidden subtrees are skipped.
 * chooseOption and sortBy tap the options button and then answer the latest popup menu or alert
 * dialog through its shadow. Each test opens the tray itself.
 */
package com.velnenor.home.apptray;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.bounds;
import static com.velnenor.home.host.HomeHost.drag;
import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.moveTo;
import static com.velnenor.home.host.HomeHost.pickUp;
import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.settle;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.home.folder.OpenFolderHeaderView;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.ui.pageview.PageItemView;
import com.xmarshmallow.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app tray as a user works it: its sort modes, moving apps and making folders in its own
 * order, dragging apps to the desktop, uninstalling and disabling apps and removing folders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppTrayTest {

    /**
     * The nine default apps in alphabetical order; the move test shows this is also the tray's
     * starting own order.
     */
    private static final List<String> ALPHABETICAL = Arrays.asList("Browser", "Calculator",
            "Camera", "Clock", "Contacts", "Gallery", "Messaging", "Phone", "Settings");

    /**
     * Set by openTray once the home screen has started.
     */
    private AppTrayView mTray;

    /** Starts the home screen and opens the app tray with its button. */
    private void openTray() throws Exception {
        HomeHost.startHome();
        mTray = find(AppTrayView.class);
        tap(scene().findById(R.id.app_tray_button));
    }

    /** Chooses an entry of the tray's options menu. */
    private static void chooseOption(int id) {
        tap(scene().findById(R.id.app_tray_options_button));
        // The menu just shown by the tap; its click listener is called directly with the item
        // found by id.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        settle();
    }

    /** Chooses a sort mode in the sort dialog of the options menu. */
    private static void sortBy(String mode) {
        chooseOption(R.id.app_tray_menu_option_sort_mode);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks the dialog item whose label equals the mode; a label that is not in the dialog
        // gives index -1.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(mode));
        settle();
    }

    /** Answers the dialog shown last with its positive button, and returns its message. */
    private static String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the positive button is pressed.
        String message = shadowOf(dialog).getMessage().toString();
        HomeHost.press(dialog, AlertDialog.BUTTON_POSITIVE);
        return message;
    }

    private static String text(int id) {
        return app().getString(id);
    }

    /** The labels of the shown items below a component, row by row. */
    private static List<String> labels(Component root) {
        List<PageItemView> items = new ArrayList<PageItemView>();
        collect(root, items);
        // Rows come first: items are compared by top edge, and items in the same row by left edge.
        Collections.sort(items, (a, b) -> {
            RectF boundsA = bounds(a);
            RectF boundsB = bounds(b);
            return boundsA.top != boundsB.top ? Float.compare(boundsA.top, boundsB.top)
                    : Float.compare(boundsA.left, boundsB.left);
        });
        List<String> labels = new ArrayList<String>();
        for (PageItemView item : items) {
            labels.add(item.getName());
        }
        return labels;
    }

    private static void collect(Component root, List<PageItemView> items) {
        // An invisible component is skipped together with all its children, so items on hidden
        // pages or in closed views are left out.
        if (root.isVisible()) {
            if (root instanceof PageItemView) {
                items.add((PageItemView) root);
            }
            for (int i = 0; i < root.getNbrChildren(); i++) {
                collect(root.getChild(i), items);
            }
        }
    }

    private static void setInstallTime(String packageName, long time) {
        // firstInstallTime is set in the package manager's info, where the recently-installed
        // order reads it from.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(packageName)
                .firstInstallTime = time;
    }

    /** Drags an app of the tray, which is in edit mode, onto the middle of another. */
    private static void dropOn(String app, String target) {
        // The drop point is the exact centre of the target, which the folder tests use to make a
        // folder.
        RectF bounds = bounds(view(target));
        drag(view(app), bounds.centerX(), bounds.centerY());
    }

    @Test
    public void turnedToLandscapeTheTrayFillsPagesOfItsNewGrid() throws Exception {
        // Twelve more apps on top of the nine defaults make 21 in the tray.
        for (int i = 0; i < 12; i++) {
            HomeHost.installApp("com.example.app" + i, "com.example.app" + i + ".Main", "App " + i);
        }
        openTray();
        // Landscape at 640x360dp is 1280x720 pixels at xhdpi.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
        // The configuration change is followed by visible and settle, so the tray is laid out on
        // its new grid before it is read.
        HomeHost.home().configurationChange();
        HomeHost.home().visible();
        settle();

        // The landscape grid has 6 columns and 3 rows: 18 of the 21 apps fill the first page.
        List<PageItemView> items = new ArrayList<PageItemView>();
        collect(mTray, items);
        int onFirstPage = 0;
        for (PageItemView item : items) {
            // An item counts as being on the first page when its world x lies strictly between 0
            // and the scene width.
            if (item.getWorldX() > 0 && item.getWorldX() < scene().getWidth()) {
                onFirstPage++;
                // Each of those items must also lie above the bottom edge of the scene.
                assertTrue(item.getName(), item.getWorldY() < scene().getHeight());
            }
        }
        // The 6 columns times 3 rows give 18 items.
        assertEquals(18, onFirstPage);
    }

    @Test
    public void eachSortModeOrdersTheTrayAsItSays() throws Exception {
        openTray();
        for (String[] app : HomeHost.APPS) {
            // Every default app gets install time 1000; then Clock (3000) and Camera (2000) are
            // made the newest.
            setInstallTime(app[0], 1000);
        }
        setInstallTime("com.android.deskclock", 3000);
        setInstallTime("com.android.camera2", 2000);
        // Two taps on Phone and one on Gallery start those apps, giving usage counts of 2 and 1;
        // all other apps have 0.
        tap(view("Phone"));
        tap(view("Phone"));
        tap(view("Gallery"));

        sortBy("Most used");
        // By use: Phone (2), then Gallery (1), then the apps that were never used, in alphabetical
        // order.
        assertEquals(Arrays.asList("Phone", "Gallery", "Browser", "Calculator", "Camera", "Clock",
                "Contacts", "Messaging", "Settings"), labels(mTray));
        sortBy("Recently installed");
        // Newest first: Clock (3000), Camera (2000), then the apps tied at 1000, in alphabetical
        // order.
        assertEquals(Arrays.asList("Clock", "Camera", "Browser", "Calculator", "Contacts",
                "Gallery", "Messaging", "Phone", "Settings"), labels(mTray));
        sortBy("Alphabetical");
        assertEquals(ALPHABETICAL, labels(mTray));
    }

    @Test
    public void aSortedTrayAsksBeforeAnAppIsMoved() throws Exception {
        openTray();
        sortBy("Alphabetical");
        chooseOption(R.id.app_tray_menu_option_manage_mode);

        // The drop point (280, 640) is in pixels; in a sorted tray the move is answered with a
        // dialog.
        drag(view("Camera"), 280, 640);
        // Even though the dialog is confirmed, the alphabetical order stays.
        assertEquals(text(R.string.home_apptray_cannot_customize_txt), confirm());
        assertEquals(ALPHABETICAL, labels(mTray));
    }

    @Test
    public void inOwnOrderAnAppMovesWhereDroppedAndOneDroppedOnAnotherMakesAFolder()
            throws Exception {
        openTray();
        chooseOption(R.id.app_tray_menu_option_manage_mode);
        // Dropped on the left part of an app, it goes in before that app.
        RectF browser = bounds(view("Browser"));
        // Dropping 20 pixels inside Browser's left edge puts Settings in front of it.
        drag(view("Settings"), browser.left + 20, browser.centerY());
        assertEquals(Arrays.asList("Settings", "Browser", "Calculator", "Camera", "Clock",
                "Contacts", "Gallery", "Messaging", "Phone"), labels(mTray));

        // The folder takes Calculator's place, and Camera leaves its own.
        dropOn("Camera", "Calculator");
        assertEquals(Arrays.asList("Settings", "Browser", "Folder", "Clock", "Contacts",
                "Gallery", "Messaging", "Phone"), labels(mTray));
        tap(view("Folder"));
        // The open folder lists the target first and the dropped app after it.
        assertEquals(Arrays.asList("Calculator", "Camera"),
                labels(scene().findById(R.id.open_folder)));
    }

    @Test
    public void removingAFolderPutsItsAppsBackInTheTray() throws Exception {
        openTray();
        chooseOption(R.id.app_tray_menu_option_manage_mode);
        dropOn("Camera", "Calculator");
        // In edit mode the folder opens with a delete button beside its name.
        tap(view("Folder"));
        // The delete button is the header's AccessibleButton that is not the header button; if
        // there are several, the loop keeps the last, and if there is none, delete stays null.
        OpenFolderHeaderView header = find(OpenFolderHeaderView.class);
        Component delete = null;
        for (int i = 0; i < header.getNbrChildren(); i++) {
            Component child = header.getChild(i);
            if (child instanceof AccessibleButton
                    && child.getId() != R.id.open_folder_header_button) {
                delete = child;
            }
        }
        // The delete button asks for confirmation before the folder is removed.
        tap(delete);

        assertEquals(text(R.string.home_apptray_folder_uninstall_txt), confirm());
        // The folder's apps come back at the end of the tray, in the order they had inside it.
        assertEquals(Arrays.asList("Browser", "Clock", "Contacts", "Gallery", "Messaging", "Phone",
                "Settings", "Calculator", "Camera"), labels(mTray));
    }

    @Test
    public void anAppDraggedOutOfTheTrayGoesOnTheDesktopAndStaysInTheTray() throws Exception {
        openTray();
        // The drag starts from the tray without manage mode, using the default straight-to-desktop
        // setting.
        pickUp(view("Calculator"));
        moveTo(440, 333);
        assertFalse("the tray closes as the drag starts", mTray.isVisible());
        up();
        // The app lands on page 1, the desktop page shown at start.
        assertEquals(1, item("com.android.calculator2").getLocation().page);
        tap(scene().findById(R.id.app_tray_button));
        assertNotNull("the tray keeps the app", view("Calculator"));
    }

    @Test
    public void withStraightDragsOffAnAppGoesToTheDesktopOverTheStripAtTheTop()
            throws Exception {
        openTray();
        // Turned off in the settings once they have loaded, as a user does: a write while they
        // load can meet the program's first write of their defaults.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("user_settings_straight_to_desktop_mode", false).commit();
        // The test waits until the app's user settings reflect the written value before it starts
        // the drag.
        HomeHost.waitUntil(() -> !app().getUserSettings().isInStraightToDesktopMode());
        pickUp(view("Calculator"));
        // With straight drags off, moving within the tray keeps the drag there and shows the drop
        // strip.
        moveTo(360, 600);
        assertTrue("the drag stays in the tray", mTray.isVisible());
        Component strip = scene().findById(R.id.dropzone);
        assertTrue(strip.isVisible());

        RectF bounds = bounds(strip);
        // Moving over the strip's centre closes the tray, so the drag can go on over the desktop.
        moveTo(bounds.centerX(), bounds.centerY());
        assertFalse("the strip closes the tray", mTray.isVisible());
        // The same desktop point as in the straight drag, so both tests expect page 1.
        moveTo(440, 333);
        up();
        assertEquals(1, item("com.android.calculator2").getLocation().page);
    }

    @Test
    public void theSortDialogOfTheWorkTrayHasNoModeChosen() throws Exception {
        // The work mode, which lists only the apps of the work profile, as a customization of the
        // tray leaves it.
        app().getSharedPreferences("apptray", 0).edit()
                .putString("sort_order", "work").commit();
        // The completed-customization key is set to the tray customization's id as well.
        app().getSharedPreferences("cust_shared_prefs", 0).edit()
                .putInt("cust_completed", app().getResources()
                        .getInteger(R.integer.apptray_customization_id)).commit();
        openTray();
        // No work profile is set up, so the work tray shows no items.
        assertEquals(Collections.emptyList(), labels(mTray));

        chooseOption(R.id.app_tray_menu_option_sort_mode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No mode is checked in the dialog: the checked position is INVALID_POSITION.
        assertEquals(ListView.INVALID_POSITION, dialog.getListView().getCheckedItemPosition());
        // Any mode chosen there lists all apps again.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems())
                .indexOf("Alphabetical"));
        settle();
        // After a mode is chosen, the tray lists all nine default apps again, alphabetically.
        assertEquals(ALPHABETICAL, labels(mTray));
    }
}
