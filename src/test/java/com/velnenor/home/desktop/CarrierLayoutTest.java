/*
 * Drives the carrier layout broadcasts on a started home screen. The set test sends a JSON layout,
 * waits until storage holds it for both desktop page views, and then checks the live model. The
 * get test registers a receiver, hands over a PendingIntent as the callback, and parses the JSON
 * the home screen sends back. The two helpers read stored items straight from storage and build
 * one icon entry with its launch intent.
 */
package com.velnenor.home.desktop;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.await;
import static com.velnenor.home.host.HomeHost.deliver;
import static com.velnenor.home.host.HomeHost.desktop;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.storage.StorageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The carrier's desktop layout, set and read through the configuration broadcasts
 * (com.velnenor.home.SET_HOME_SCREEN and GET_HOME_SCREEN).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CarrierLayoutTest {
    @Before
    public void setUp() throws Exception {
        HomeHost.startHome();
    }

    @Test
    public void setLayoutReplacesTheDesktopsOfBothModes() throws Exception {
        JSONArray icons = new JSONArray()
                .put(icon(0, 1, 1, "com.android.calculator2", "com.android.calculator2.Calculator"))
                // Out of the grid: left out.
                .put(icon(1, 9, 0, "com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity"));
        // numberOfPanels of 2 becomes pages 0 and 1 below, and the icon at panel 0, x 1, y 1
        // becomes ItemLocation(0, 1, 1, 1, 1).
        JSONObject layout = new JSONObject().put("type", "launcherConfiguration").put("version", 1)
                .put("numberOfPanels", 2).put("icons", icons);

        deliver(new Intent("com.velnenor.home.SET_HOME_SCREEN")
                .putExtra("configuration", layout.toString()));
        // Both desktops store the layout (each under its own page view) as their only item.
        await(() -> storesOnlyCalculator("desktop")
                && storesOnlyCalculator("desktop_automatic"));

        assertArrayEquals(new int[] {0, 1}, desktop().getPages());
        Item calculator = item("com.android.calculator2");
        assertEquals(new ItemLocation(0, 1, 1, 1, 1), calculator.getLocation());
        // Contacts belonged to the start layout; the new layout replaces it rather than adding to
        // it.
        assertNull(item("com.android.contacts"));
        assertNull(item("com.android.gallery3d"));
        // The calculator also has a view, so the layout reached the shown desktop as well as the
        // model.
        assertNotNull(view(calculator));
    }

    @Test
    public void getLayoutSendsTheDesktopToTheCaller() throws Exception {
        // A one-element array lets the anonymous receiver hand the answer back, since a captured
        // local must be effectively final.
        Intent[] answer = new Intent[1];
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent;
            }
        }, new IntentFilter("test.HOME_SCREEN"), Context.RECEIVER_EXPORTED);
        // FLAG_MUTABLE lets the home screen fill in the configuration extra when it sends the
        // callback; the receiver above catches it by the test.HOME_SCREEN action.
        PendingIntent callback = PendingIntent.getBroadcast(app(), 0,
                new Intent("test.HOME_SCREEN"), PendingIntent.FLAG_MUTABLE);

        deliver(new Intent("com.velnenor.home.GET_HOME_SCREEN")
                .putExtra("callback", callback));
        await(() -> answer[0] != null);

        JSONObject layout = new JSONObject(answer[0].getStringExtra("configuration"));
        // The started desktop has three pages of a 4 by 5 grid.
        assertEquals(3, layout.getInt("numberOfPanels"));
        assertEquals(4, layout.getJSONObject("dimensions").getInt("width"));
        assertEquals(5, layout.getJSONObject("dimensions").getInt("height"));
        // The apps of the home page; the folder and the tip are no part of the layout.
        JSONArray icons = layout.getJSONArray("icons");
        assertEquals(3, icons.length());
        for (int i = 0; i < icons.length(); i++) {
            JSONObject icon = icons.getJSONObject(i);
            // Each icon carries its launch intent as a URI. Its package names the live item, whose
            // page, column and row must equal panel, x and y.
            Intent intent = Intent.parseUri(icon.getString("intent"), 0);
            Item item = item(intent.getComponent().getPackageName());
            assertEquals(item.getLocation().page, icon.getInt("panel"));
            assertEquals(item.getLocation().grid.col, icon.getInt("x"));
            assertEquals(item.getLocation().grid.row, icon.getInt("y"));
        }
    }

    private static boolean storesOnlyCalculator(String desktop) {
        // Reads storage rather than the model, so it holds only once the layout has been written.
        List<Item> stored = StorageManager.getStorage(app()).getPageViewItems(desktop);
        return stored.size() == 1
                && "com.android.calculator2".equals(stored.get(0).getPackageName());
    }

    private static JSONObject icon(int panel, int x, int y, String packageName, String className)
            throws Exception {
        // A MAIN/LAUNCHER intent for the component, serialized with toUri(0) as the entry's intent
        // field; the get test reads such entries back with Intent.parseUri.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(packageName, className));
        return new JSONObject().put("panel", panel).put("x", x).put("y", y)
                .put("intent", launch.toUri(0));
    }
}
