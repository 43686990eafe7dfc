/*
 * Runs the home screen with a resizable clock widget provider installed and allowed to bind, then
 * drives the desktop through taps, drags and broadcasts. It checks the live model and, where it
 * matters, what storage holds. The helpers work on the desktop as shown: enterEditMode
 * long-presses Contacts, nextPage swipes right to left, and dragBy moves an item's view from its
 * middle. folderAt, stored and noOverlaps inspect the result. The tests share the start layout:
 * page 1 is shown, with Contacts, the gallery and Settings in columns 0 to 2 and a Tools folder in
 * column 3 of row 4.
 */
package com.velnenor.home.desktop;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.await;
import static com.velnenor.home.host.HomeHost.deliver;
import static com.velnenor.home.host.HomeHost.desktop;
import static com.velnenor.home.host.HomeHost.dialog;
import static com.velnenor.home.host.HomeHost.down;
import static com.velnenor.home.host.HomeHost.drag;
import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.mainView;
import static com.velnenor.home.host.HomeHost.moveTo;
import static com.velnenor.home.host.HomeHost.packages;
import static com.velnenor.home.host.HomeHost.pickUp;
import static com.velnenor.home.host.HomeHost.point;
import static com.velnenor.home.host.HomeHost.press;
import static com.velnenor.home.host.HomeHost.swipe;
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

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Process;
import android.preference.PreferenceManager;

import com.velnenor.flix.components.Component;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageView;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

/**
 * The desktop, driven through the running home screen: its pages, edit mode, drag and drop,
 * and the widgets that other apps place on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesktopTest {
    /** The host id the home screen's widgets are bound with. */
    private static final int HOST_ID = 171808569;

    /**
     * The clock widget's provider, registered in setUp and named in the install broadcast.
     */
    private static final ComponentName CLOCK_WIDGET =
            new ComponentName("com.android.deskclock", "com.android.deskclock.AnalogClockWidget");

    private AppWidgetProviderInfo mClockWidget;

    private DesktopView mDesktopView;

    @Before
    public void setUp() throws Exception {
        // The clock app also offers a resizable widget.
        mClockWidget = new AppWidgetProviderInfo();
        // minWidth and minHeight of 100 give a one-column widget at first, as the resize test
        // checks; RESIZE_BOTH lets its frame widen it.
        mClockWidget.provider = CLOCK_WIDGET;
        mClockWidget.minWidth = 100;
        mClockWidget.minHeight = 100;
        mClockWidget.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        mClockWidget.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        mClockWidget.initialLayout = android.R.layout.simple_list_item_1;
        mClockWidget.providerInfo = new ActivityInfo();
        mClockWidget.providerInfo.packageName = CLOCK_WIDGET.getPackageName();
        mClockWidget.providerInfo.name = CLOCK_WIDGET.getClassName();
        mClockWidget.providerInfo.applicationInfo = new ApplicationInfo();
        // The provider is registered both in general and for this process's user profile, and
        // binding is allowed, so binding a widget id succeeds.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        widgets.addInstalledProvider(mClockWidget);
        widgets.addInstalledProvidersForProfile(Process.myUserHandle(), mClockWidget);
        widgets.setAllowedToBindAppWidgets(true);
        // The home screen starts only after the provider is registered.
        HomeHost.startHome();
        mDesktopView = find(DesktopView.class);
    }

    @Test
    public void editModeSetsTheHomePageAndAddsAndDeletesPages() {
        enterEditMode();
        nextPage();
        // Page 2 is the page after page 1, the one shown at start.
        PageView page2 = mDesktopView.findPage(2);
        tap(((SelectHomePageView) page2.findById(R.id.select_home_page_button)).getButton());
        // The select button on page 2 makes it the home page.
        assertEquals(2, desktop().getHomePageId());

        // An empty page goes at once.
        tap(((DeletePageButton) page2.findById(R.id.delete_page_button)).getButton());
        // Deleting home page 2 leaves pages 0 and 1, and the home page falls back to 1.
        assertArrayEquals(new int[] {0, 1}, desktop().getPages());
        assertEquals(1, desktop().getHomePageId());

        // Past the last page lies the page that adds a page.
        nextPage();
        nextPage();
        tap(mDesktopView.getCurrentPageView().findByName("AddPage"));
        assertArrayEquals(new int[] {0, 1, 2}, desktop().getPages());
    }

    @Test
    public void deletingAPageWithItemsAsksFirst() {
        enterEditMode();
        // Page 1 holds Contacts, so its delete button asks first.
        DeletePageButton delete = mDesktopView.findPage(1).findById(R.id.delete_page_button);

        tap(delete.getButton());
        AlertDialog ask = dialog("deletePageDialog");
        assertTrue(ask.isShowing());
        // Cancelling keeps all three pages and the Contacts item.
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(new int[] {0, 1, 2}, desktop().getPages());
        assertNotNull(item("com.android.contacts"));

        tap(delete.getButton());
        // Confirming deletes the page with its items; the stored desktop is then polled until
        // Contacts is gone from it too.
        press(dialog("deletePageDialog"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, desktop().getPageCount());
        assertNull(item("com.android.contacts"));
        await(() -> !packages(StorageManager.getStorage(app()).getPageViewItems("desktop"))
                .contains("com.android.contacts"));
    }

    @Test
    public void dragMovesAnItemAndPushesAsideTheOneInItsWay() {
        // One cell's size is taken from the Contacts view, so drags below are measured in cells.
        float cellWidth = view(item("com.android.contacts")).getWidth();
        float cellHeight = view(item("com.android.contacts")).getHeight();
        // From column 0, row 4, one cell right and two up lands on column 1, row 2 of page 1.
        dragBy("com.android.contacts", cellWidth, -2 * cellHeight);
        assertCell(1, 1, 2, item("com.android.contacts"));
        assertEquals("a drop on its own view keeps the item", 5, desktop().getItems().size());

        // Dropped on the edge of Settings (too far off its middle for a folder).
        dragBy("com.android.gallery3d", 0.7f * cellWidth, 0);
        // The gallery's middle at column 1.5 moves by 0.7 to 2.2, into the Settings column near
        // its left edge. The gallery takes column 2, row 4, and Settings is moved out of that
        // cell.
        assertCell(1, 2, 4, item("com.android.gallery3d"));
        GridRect settings = item("com.android.settings").getLocation().grid;
        assertFalse(settings.col == 2 && settings.row == 4);
        assertTrue(noOverlaps());
    }

    @Test
    public void itemHeldNearTheEdgeTintsTheNextPage() {
        Resources res = app().getResources();
        // Half the nudge offset to the left of the right switch margin's inner edge: the x at
        // which the test holds the item to tint page 2.
        float nudgeX = mainView().getWidth()
                - res.getDimension(R.dimen.desktop_page_switch_margin_right)
                - res.getDimension(R.dimen.desktop_page_switch_nudge_offset) / 2;
        // Page 2's backplate paint; a color filter on it is the tint.
        Paint nextPage = ((BackplatePageView) mDesktopView.findPage(2)).getBackplate().getPaint();

        float[] start = point(view(item("com.android.contacts")), 0.5f, 0.5f);
        pickUp(view(item("com.android.contacts")));
        moveTo(nudgeX, start[1]);
        assertNotNull(nextPage.getColorFilter());
        // Moving back clears the tint, and letting go there leaves page 1 shown.
        moveTo(start[0], start[1]);
        assertNull(nextPage.getColorFilter());
        up();
        assertEquals(1, mDesktopView.getCurrentPage());
    }

    @Test
    public void droppingAnItemOnAnotherMakesAFolder() {
        float cellWidth = view(item("com.android.gallery3d")).getWidth();
        // One cell to the right puts the gallery's middle over the middle of Settings, close
        // enough to merge the two into a folder.
        dragBy("com.android.gallery3d", cellWidth, 0);

        // The Tools folder is in column 3; the new one takes the column of Settings.
        await(() -> folderAt(2) != null);
        // Both apps left the desktop model and went into the folder.
        assertNull(item("com.android.gallery3d"));
        assertNull(item("com.android.settings"));
        List<String> inside = packages(StorageManager.getFolderManager(app(), null, null)
                .getFolderItems(folderAt(2)));
        assertTrue(inside.contains("com.android.gallery3d"));
        assertTrue(inside.contains("com.android.settings"));
    }

    @Test
    public void autoArrangeClosesGapsOnlyWhenTurnedOn() {
        // A desktop of the automatic mode, where the user setting turns auto-arrange on and off.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("user_settings_desktop_automatic_mode", true)
                .putString("user_settings_desktop_automatic_mode_source", "HomeDialog")
                .commit();
        // Waits until the desktop model is the automatic one and the home screen is shown.
        await(() -> desktop() instanceof AutomaticDesktopModel && HomeHost.isShown());
        for (String app : new String[] {"com.example.a", "com.example.b", "com.example.c"}) {
            HomeHost.installApp(app, app + ".Main", app);
            // Tells the launcher service the package was added, then waits for the desktop to
            // place it, one app at a time.
            shadowOf(app().getSystemService(LauncherApps.class)).notifyPackageAdded(app);
            await(() -> item(app) != null);
        }
        // The new apps land on page 2, the page after the shown one.
        nextPage();
        float cellHeight = view(item("com.example.a")).getHeight();
        setAutoArrange(true);

        // With auto-arrange on, moving a two rows down leaves a gap, and b and c move into columns
        // 0 and 1 of row 0.
        dragBy("com.example.a", 0, 2 * cellHeight);
        assertCell(2, 0, 0, item("com.example.b"));
        assertCell(2, 1, 0, item("com.example.c"));

        setAutoArrange(false);
        // With it off, moving b down three rows leaves its cell at column 0 empty and c where it
        // was.
        dragBy("com.example.b", 0, 3 * cellHeight);
        assertTrue(desktop().isVacant(new ItemLocation(2, 0, 0, 1, 1)));
        assertCell(2, 1, 0, item("com.example.c"));
    }

    @Test
    public void widgetIsPlacedAndResizedWithItsFrame() throws Exception {
        WidgetItem widget = installClockWidget();
        assertEquals(1, widget.getLocation().grid.colSpan);

        // Picking the widget up and letting go in place enters edit mode, as enterEditMode does;
        // the tap then shows the widget's resize frame.
        pickUp(view(widget));
        up();
        tap(view(widget));
        // The frame's handles: left, top, right and bottom.
        Component rightHandle = find(ResizableFrame.class).getChild(1).getChild(2);
        float[] handle = point(rightHandle, 0.5f, 0.5f);
        down(handle[0], handle[1]);
        // Dragging the right handle one widget width to the right widens the span from one column
        // to two.
        moveTo(handle[0] + view(widget).getWidth(), handle[1]);
        up();

        assertEquals(2, widget.getLocation().grid.colSpan);
        // The stored copy, found by storage id, is polled until it also spans two columns.
        await(() -> {
            Item stored = stored(widget);
            return stored != null && stored.getLocation().grid.colSpan == 2;
        });
    }

    @Test
    public void restoredWidgetIdsKeepTheWidgetAndItsAnimations() throws Exception {
        WidgetItem widget = installClockWidget();
        // A copy of the widget's cells, compared after the id changes.
        GridRect cells = new GridRect(widget.getLocation().grid);
        // The system has restored the widget of the desktop under a new id.
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(77, mClockWidget);

        // The restore broadcast for the home screen's host id maps the widget's old id to 77, the
        // id bound just above.
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED)
                .putExtra(AppWidgetManager.EXTRA_HOST_ID, HOST_ID)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS,
                        new int[] {widget.getAppWidgetId()})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {77}));

        await(() -> item(desktop(), WidgetItem.class).getAppWidgetId() == 77);
        WidgetItem now = item(desktop(), WidgetItem.class);
        // The widget keeps its cells and has a view under the new id.
        assertEquals(cells, now.getLocation().grid);
        assertNotNull(view(now));
        // The desktop turned its item animations off while the ids changed.
        assertTrue(mDesktopView.isItemAnimationsEnabled());
    }

    /** Asks the home screen to put the clock widget on the desktop, as other apps may. */
    private static WidgetItem installClockWidget() {
        // The broadcast names the provider by package and class. The method then waits until the
        // desktop model holds a widget item and checks that it is shown.
        deliver(new Intent("com.velnenor.home.action.INSTALL_WIDGET")
                .putExtra("com.velnenor.home.extra.PACKAGE_NAME", CLOCK_WIDGET.getPackageName())
                .putExtra("com.velnenor.home.extra.CLASS_NAME", CLOCK_WIDGET.getClassName()));
        await(() -> item(desktop(), WidgetItem.class) != null);
        WidgetItem widget = item(desktop(), WidgetItem.class);
        assertNotNull(view(widget));
        return widget;
    }

    private static FolderItem folderAt(int col) {
        // Returns the first folder in the given column among the desktop model's items, or null if
        // there is none, so await can poll for a new folder.
        for (Item item : desktop().getItems()) {
            if (item instanceof FolderItem && item.getLocation().grid.col == col) {
                return (FolderItem) item;
            }
        }
        return null;
    }

    /** @return The stored desktop item with the storage id of an item, or null. */
    private static Item stored(Item item) {
        for (Item storedItem : StorageManager.getStorage(app()).getPageViewItems("desktop")) {
            // Matches by storage id rather than by reference, so an item read from storage can be
            // paired with the live one.
            if (storedItem.getStorageId() == item.getStorageId()) {
                return storedItem;
            }
        }
        return null;
    }

    private static void setAutoArrange(boolean on) {
        // Commits the auto-arrange setting and waits until the app's user settings report it, so a
        // following drag runs under the new value.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("user_settings_auto_pack_desktop_items", on).commit();
        HomeHost.waitUntil(() -> app().getUserSettings().isAutoPackItemsEnabled() == on);
    }

    /** Long-presses an item and lets go where it lies: the desktop enters edit mode. */
    private static void enterEditMode() {
        pickUp(view(item("com.android.contacts")));
        up();
        assertTrue(DesktopPresenter.getInstance().isInEditMode());
    }

    /** Swipes the desktop to its next page. */
    private static void nextPage() {
        // From x 600 to 100 at the same height: a right-to-left swipe, which shows the next page.
        swipe(600, 500, 100, 500);
    }

    /** Drags the desktop item of a package by (dx, dy) from its middle. */
    private static void dragBy(String packageName, float dx, float dy) {
        Component view = view(item(packageName));
        // Starts from the view's middle, so (dx, dy) counts from there; a shift of one cell width
        // moves the item one column.
        float[] middle = point(view, 0.5f, 0.5f);
        drag(view, middle[0] + dx, middle[1] + dy);
    }

    private static boolean noOverlaps() {
        List<Item> items = desktop().getItems();
        for (Item a : items) {
            for (Item b : items) {
                // Each pair is checked both ways; an item is skipped only when compared with
                // itself by reference.
                if (a != b && a.getLocation().overlaps(b.getLocation())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void assertCell(int page, int col, int row, Item item) {
        ItemLocation location = item.getLocation();
        // Each message names the item, so a failure shows which item and which coordinate was off.
        assertEquals(item + " page", page, location.page);
        assertEquals(item + " col", col, location.grid.col);
        assertEquals(item + " row", row, location.grid.row);
    }
}
