/*
 * Works the home screen through HomeHost's simulated touches (long press, tap, drag, release) and
 * finds menu entries in the scene's component tree by their label. setUp starts the home; each
 * test opens the menu, walks into submenus by tapping entries, and checks the outcome on the
 * desktop's items and views or in what Robolectric records: activities started, results delivered,
 * and the system wallpaper bitmap. Widget providers and shortcut makers are registered through
 * Robolectric shadows of the package manager and AppWidgetManager before the menu is opened, and
 * the screen is fixed by qualifiers so touch points land on the same spots in each run.
 */
package com.velnenor.home.cui;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.bounds;
import static com.velnenor.home.host.HomeHost.drag;
import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.home;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.longPress;
import static com.velnenor.home.host.HomeHost.pickUp;
import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.settle;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.velnenor.flix.components.Component;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.presenter.view.AppWidgetItemView;
import com.velnenor.home.settings.HomeSettingsActivity;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The customization menu as a user works it: a long press on the desktop (or its add button)
 * opens it, and its menus add apps, shortcuts, widgets and wallpapers by tap or drag.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomizationMenuTest {

    /** The id of the category label string in the widget provider's package. */
    private static final int CATEGORY_LABEL = 0x7f0e0001;

    @Before
    public void setUp() throws Exception {
        HomeHost.startHome();
    }

    /** Long-presses an empty spot of the desktop page and lets go. */
    private static void openMenu() {
        longPress(360, 300);
        up();
    }

    /** The shown menu entry with this label, or null. */
    private static CuiGridItemView entry(String label) {
        // Searches the whole scene, unlike entries(), which reads only the visible menu.
        return find(scene(), CuiGridItemView.class, label);
    }

    /** The labels of the entries of the menu on top, in menu order. */
    private static List<String> entries() {
        List<String> labels = new ArrayList<String>();
        CuiGridView menu = null;
        // Any menu serves to reach the layer that holds all menus; of that layer's visible
        // children the last one wins and is taken as the menu on top.
        Component layer = find(CuiGridView.class).getParent();
        for (int i = 0; i < layer.getNbrChildren(); i++) {
            if (layer.getChild(i).isVisible()) {
                menu = (CuiGridView) layer.getChild(i);
            }
        }
        // The entries are made once the menu's model has loaded.
        if (menu.hasItems()) {
            // All entries share one parent, so the first entry's parent yields every label in menu
            // order.
            Component items = menu.getItem(0).getParent();
            for (int i = 0; i < items.getNbrChildren(); i++) {
                labels.add(items.getChild(i).getName());
            }
        }
        return labels;
    }

    @Test
    public void longPressOpensTheMenuAndTappingAnAppAddsItToTheDesktop() {
        openMenu();
        assertNotNull(entry("Wallpapers"));
        assertNotNull(entry("Settings"));

        tap(entry("Widgets & apps"));
        tap(entry("Apps"));
        // Listed in label order; the calculator is not yet on the desktop, so the tap below is
        // what adds it.
        assertEquals("the apps, by label", Arrays.asList("Browser", "Calculator", "Camera",
                "Clock", "Contacts", "Gallery", "Messaging", "Phone", "Settings"), entries());
        assertNull(item("com.android.calculator2"));

        tap(entry("Calculator"));
        assertNotNull(view(item("com.android.calculator2")));
    }

    @Test
    public void theAddButtonOfTheEditModeOpensTheMenu() {
        // A long press let go where it began puts the desktop in edit mode.
        pickUp(view("Contacts"));
        up();
        Component addButton = scene().findById(R.id.cui_fab);
        // Edit mode shows the add button while the menu itself is still closed.
        assertTrue(addButton.isVisible());
        assertNull(entry("Wallpapers"));

        tap(addButton);
        assertNotNull(entry("Wallpapers"));
    }

    @Test
    public void draggingAnAppFromTheMenuPutsItWhereItIsDropped() {
        openMenu();
        tap(entry("Widgets & apps"));
        tap(entry("Apps"));

        drag(entry("Clock"), 440, 333);
        GridRect cell = item("com.android.deskclock").getLocation().grid;
        // The cell under the drop point, not the first free one that a tap takes.
        assertEquals(2, cell.col);
        assertEquals(1, cell.row);
    }

    /**
     * Installs a widget provider. Providers of the launcher's own vendor may name a category, and
     * their place in it, in their meta-data; the others stand alone.
     */
    private static void installWidget(String packageName, String className, String label,
            String category, int order) {
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = packageName;
        receiver.name = className;
        receiver.nonLocalizedLabel = label;
        receiver.applicationInfo = new ApplicationInfo();
        receiver.applicationInfo.packageName = packageName;
        // Only categorized providers get meta-data: the category id, a label resource id and an
        // order. The label id is resolved in the provider's own package, so the string "Clocks" is
        // registered under that package.
        if (category != null) {
            receiver.metaData = new Bundle();
            receiver.metaData.putString("com.sonyericsson.widget.category.id", category);
            receiver.metaData.putInt("com.sonyericsson.widget.category.label", CATEGORY_LABEL);
            receiver.metaData.putInt("com.sonyericsson.widget.category.order", order);
            shadowOf(app().getPackageManager()).addStringResource(packageName,
                    CATEGORY_LABEL, "Clocks");
        }
        shadowOf(app().getPackageManager()).addOrUpdateReceiver(receiver);

        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(packageName, className);
        info.providerInfo = receiver;
        info.minWidth = 100;
        info.minHeight = 100;
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        // The provider is listed for the profile of the current process's user.
        shadowOf(AppWidgetManager.getInstance(app()))
                .addInstalledProvidersForProfile(Process.myUserHandle(), info);
    }

    @Test
    public void theWidgetMenuGroupsTheWidgetsOfACategoryAndATapAddsOne() {
        // The two clock widgets give the category ids "Clocks" and "clocks" with orders 2 and 1,
        // yet appear under a single Clocks entry, Analog first; Weather, without a category,
        // stands alone beside Apps and Shortcuts.
        installWidget("com.velnenor.clocks", "com.velnenor.clocks.Digital", "Digital",
                "Clocks", 2);
        installWidget("com.velnenor.clocks", "com.velnenor.clocks.Analog", "Analog",
                "clocks", 1);
        installWidget("com.android.weather", "com.android.weather.Forecast", "Weather",
                null, 0);

        openMenu();
        tap(entry("Widgets & apps"));
        assertEquals(Arrays.asList("Apps", "Shortcuts", "Clocks", "Weather"), entries());

        // A group lists its widgets in the order they give.
        tap(entry("Clocks"));
        assertEquals(Arrays.asList("Analog", "Digital"), entries());

        // Allowing binding lets the new widget id be bound without asking, so the tap places the
        // widget at once.
        shadowOf(AppWidgetManager.getInstance(app())).setAllowedToBindAppWidgets(true);
        tap(entry("Digital"));
        AppWidgetItemView widget = find(find(DesktopView.class), AppWidgetItemView.class);
        assertEquals("com.velnenor.clocks.Digital",
                ((WidgetItem) widget.getItem()).getClassName());
    }

    @Test
    public void aShortcutFromTheMenuIsMadeByItsAppAndPlacedOnTheDesktop() {
        ComponentName maker = new ComponentName("com.example.notes",
                "com.example.notes.NewNoteShortcut");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = maker.getPackageName();
        activity.name = maker.getClassName();
        activity.nonLocalizedLabel = "New note";
        // The maker is exported and answers ACTION_CREATE_SHORTCUT in the default category, so the
        // Shortcuts menu lists it under its label "New note".
        activity.exported = true;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = maker.getPackageName();
        PackageManager pm = app().getPackageManager();
        shadowOf(pm).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(maker, filter);

        openMenu();
        tap(entry("Widgets & apps"));
        tap(entry("Shortcuts"));
        tap(entry("New note"));

        // Tapping the maker starts it for a result from the home activity; the request is checked
        // to target the maker with the create-shortcut action.
        ShadowActivity.IntentForResult request =
                shadowOf(home().get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.getAction());
        assertEquals(maker, request.intent.getComponent());

        // Plays the maker's answer: the shortcut's own intent and its name, which becomes the
        // desktop item's label once the result is handled and the host has settled.
        Intent made = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("content://com.example.notes/list/7")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Shopping list");
        shadowOf(home().get()).receiveResult(request.intent, Activity.RESULT_OK, made);
        settle();
        assertEquals("Shopping list", item(HomeHost.desktop(), ShortcutItem.class).getLabel());
        assertNotNull(view(item(HomeHost.desktop(), ShortcutItem.class)));
    }

    /** Waits until the system wallpaper has the colour of a shipped wallpaper image. */
    private static boolean showsWallpaper(int imageId) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(app());
        // Only the top-left pixel of the decoded image is compared with the same pixel of the
        // system wallpaper, so the shipped images are told apart by that corner colour.
        int color = BitmapFactory.decodeResource(app().getResources(), imageId)
                .getPixel(0, 0);
        // The wallpaper is set later than the tap, so the check is retried until it holds, and
        // waitUntil's answer is returned for the caller to assert.
        return HomeHost.waitUntil(() -> {
            Bitmap wallpaper = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
            return wallpaper != null && wallpaper.getPixel(0, 0) == color;
        });
    }

    @Test
    public void aTappedWallpaperIsSetAndMoreOpensThePickers() {
        openMenu();
        tap(entry("Wallpapers"));
        assertEquals(Arrays.asList("More", "Midnight", "Lagoon", "Plum"), entries());

        tap(entry("Lagoon"));
        assertTrue(showsWallpaper(R.drawable.cui_wallpaper_lagoon));

        // More sets nothing itself; it starts the system chooser wrapping an ACTION_SET_WALLPAPER
        // intent, recorded on the application.
        tap(entry("More"));
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void aWallpaperDraggedOntoTheDesktopIsSet() {
        openMenu();
        tap(entry("Wallpapers"));
        // The drag carries the wallpaper's preview, made from its thumbnail file.
        drag(entry("Plum"), 360, 300);
        assertTrue(showsWallpaper(R.drawable.cui_wallpaper_plum));
    }

    @Test
    public void anAppInstalledWhileTheAppsMenuIsOpenShowsUpInIt() {
        openMenu();
        tap(entry("Widgets & apps"));
        tap(entry("Apps"));

        // The app is installed and then announced through the LauncherApps package-added callback;
        // the menu list updates later than that call, hence the wait, and Notes takes its
        // alphabetical place.
        HomeHost.installApp("com.example.notes", "com.example.notes.Notes", "Notes");
        shadowOf(app().getSystemService(LauncherApps.class))
                .notifyPackageAdded("com.example.notes");
        HomeHost.waitUntil(() -> entries().contains("Notes"));
        assertEquals(Arrays.asList("Browser", "Calculator", "Camera", "Clock", "Contacts",
                "Gallery", "Messaging", "Notes", "Phone", "Settings"), entries());
    }

    @Test
    public void settingsInTheMenuOpensTheHomeSettings() {
        openMenu();
        // Checked before the tap, so the portrait run and the landscape run below both require the
        // main entries to be reachable.
        assertAllMainEntriesOnTheScreen();
        tap(entry("Settings"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomeSettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Runs the same steps with landscape qualifiers, which for this method replace the class's
     * portrait ones.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void inLandscapeTheMenuColumnShowsSettingsOnTheScreen() {
        settingsInTheMenuOpensTheHomeSettings();
    }

    /** The main menu does not scroll, so each of its entries has to lie within the screen. */
    private static void assertAllMainEntriesOnTheScreen() {
        // The screen rectangle comes from the scene's size, and each entry must be found and its
        // whole bounds lie inside it.
        RectF screen = new RectF(0, 0, scene().getWidth(), scene().getHeight());
        for (String label : Arrays.asList("Widgets & apps", "Wallpapers", "Themes", "Settings")) {
            CuiGridItemView entry = entry(label);
            assertTrue(label + " on the screen", entry != null && screen.contains(bounds(entry)));
        }
    }

    @Test
    public void themesInTheMenuOpensTheSystemsThemePicker() {
        openMenu();
        tap(entry("Themes"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        // Only the action's ending is checked, so any package prefix passes.
        assertTrue(started.getAction().endsWith(".theme.intent.action.SET_RUNTIME_THEME"));
    }
}
