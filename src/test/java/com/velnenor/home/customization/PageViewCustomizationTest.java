/*
 * Checks that the stage and the desktop are filled from settings XML in two ways: through a full
 * first start, and by feeding hand-built XML straight to one customization and reading back what
 * it stored. The helpers build the XML as a settings root holding groups of key/value settings.
 * They load the package handler so installed apps can be resolved, run clear, apply and store in
 * that order, and map each stored item of a page view to its location. setUp must run first, since
 * it starts the process and installs the apps, including the video app, that the settings name.
 */
package com.velnenor.home.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.ManualDesktopCustomization;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.stage.StageFixedCustomization;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * The page views are laid out from the settings XML at the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class PageViewCustomizationTest {
    /**
     * The four stage apps, in the order a first start places them at positions 0 to 3; the others
     * are desktop and folder apps. The asserts compare items with equals, so these constants match
     * the items the customizations build.
     */
    private static final ActivityItem PHONE = new ActivityItem("com.android.dialer",
            "com.android.dialer.DialtactsActivity");
    private static final ActivityItem MESSAGING = new ActivityItem("com.android.messaging",
            "com.android.messaging.ui.conversationlist.ConversationListActivity");
    private static final ActivityItem BROWSER = new ActivityItem("com.android.browser",
            "com.android.browser.BrowserActivity");
    private static final ActivityItem CAMERA = new ActivityItem("com.android.camera2",
            "com.android.camera.CameraLauncher");
    private static final ActivityItem CALCULATOR = new ActivityItem("com.android.calculator2",
            "com.android.calculator2.Calculator");
    private static final ActivityItem CLOCK = new ActivityItem("com.android.deskclock",
            "com.android.deskclock.DeskClock");
    private static final ActivityItem SETTINGS = new ActivityItem("com.android.settings",
            "com.android.settings.Settings");
    /** An app whose launcher activity is reached through an alias name. */
    private static final String VIDEO = "com.google.android.youtube";
    /**
     * The installed activity of the video app, which differs from the name the settings use below
     * (VIDEO plus .HomeActivity), per the alias note above.
     */
    private static final ActivityItem VIDEO_TARGET = new ActivityItem(VIDEO,
            VIDEO + ".app.honeycomb.Shell$HomeActivity");

    private HomeApplication mApp;
    /**
     * The app's storage, read back after each customization to see what it wrote.
     */
    private Storage mStorage;

    @Before
    public void setUp() {
        // Starts a fresh home process before the app and its storage are fetched from it.
        HomeHost.newProcess();
        mApp = HomeHost.app();
        mStorage = StorageManager.getStorage(mApp);
        HomeHost.installApps();
        // The video app is installed under its target activity name with the label Video, so only
        // the alias links it to the settings entries.
        HomeHost.installApp(VIDEO, VIDEO_TARGET.getName(), "Video");
    }

    /** Settings XML: groups of the given type, one group per array of key/value pairs. */
    private static XmlPullParser settings(String... groups) throws Exception {
        // Wraps the groups in one settings root after an XML declaration; the parser reads
        // straight from the string, so no resource file is needed.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<?xml version=\"1.0\" encoding=\"utf-8\"?><settings>"
                + String.join("", groups) + "</settings>"));
        return parser;
    }

    /**
     * Each array holds alternating keys and values and must have an even length, or group[i + 1]
     * runs past its end. Values are appended unescaped, so they must hold no XML markup
     * characters. For example groups("folders", {"id", "games"}) gives <groups
     * type="folders"><group><setting key="id">games</setting></group></groups>.
     */
    private static String groups(String type, String[]... groups) {
        StringBuilder xml = new StringBuilder("<groups type=\"" + type + "\">");
        for (String[] group : groups) {
            xml.append("<group>");
            for (int i = 0; i < group.length; i += 2) {
                xml.append("<setting key=\"").append(group[i]).append("\">").append(group[i + 1])
                        .append("</setting>");
            }
            xml.append("</group>");
        }
        return xml.append("</groups>").toString();
    }

    /**
     * Loads the package handler and blocks until it reports loaded, so the customization can
     * resolve the installed apps.
     */
    private PackageHandler loadedPackageHandler() {
        PackageHandler packageHandler = mApp.getPackageHandler();
        packageHandler.load();
        HomeHost.waitUntil(packageHandler::isLoaded);
        return packageHandler;
    }

    /** Runs one customization over the XML as the customization process does, but for its store. */
    private void customize(PageViewCustomization customization, XmlPullParser xml) {
        // Clear, apply, store, in this order; if applyCustomization returns false the test fails
        // before anything is stored.
        customization.clearData();
        assertTrue(customization.applyCustomization(xml));
        customization.storeData();
    }

    private Map<Item, ItemLocation> stored(String pageViewName) {
        // Lookups rely on Item equality, so a constant such as PHONE finds the stored item for
        // that activity.
        Map<Item, ItemLocation> items = new HashMap<>();
        for (Item item : mStorage.getPageViewItems(pageViewName)) {
            items.put(item, item.getLocation());
        }
        return items;
    }

    @Test
    public void firstStartLaysOutTheStageAndTheDesktopFromTheSettings() throws Exception {
        // A full start reads the settings XML that comes with the app and lays out both page views
        // from it.
        HomeHost.startHome();

        List<Item> stage = mApp.getStageModel().getItems();
        assertEquals(Arrays.asList(PHONE, MESSAGING, BROWSER, CAMERA), stage);
        // Positions run 0, 1, 2, 3 in list order with no gaps.
        for (int i = 0; i < stage.size(); i++) {
            assertEquals(i, stage.get(i).getLocation().position);
        }
        Model desktop = mApp.getDesktopModel();
        // The first three ItemLocation arguments are page, column and row, as the carrier icon at
        // panel 0, x 1, y 1 shows: Contacts sits on page 1, column 0, row 4.
        Item contacts = desktop.getItemAtLocation(new ItemLocation(1, 0, 4, 1, 1));
        assertEquals(new ActivityItem("com.android.contacts",
                "com.android.contacts.activities.PeopleActivity"), contacts);
        // The folder in column 3 of the same row is identified by its customization id and holds
        // the calculator and then the clock.
        FolderItem tools = (FolderItem) desktop.getItemAtLocation(new ItemLocation(1, 3, 4, 1, 1));
        assertEquals("tools", tools.getCustId());
        assertEquals(Arrays.asList(CALCULATOR, CLOCK), desktop.getFolderItems(tools));
    }

    @Test
    public void stageSettingsKeepPositionsInsideTheStageAndRemoveByNameOrAlias() throws Exception {
        PackageHandler packageHandler = loadedPackageHandler();
        FolderManager folderManager = StorageManager.getFolderManager(mApp, packageHandler,
                mApp.getWorker());
        // A name starting with a dot is taken relative to the package: .DialtactsActivity under
        // com.android.dialer matches PHONE. The camera gives its full name because its class lies
        // outside the com.android.camera2 package.
        customize(new StageFixedCustomization(mApp, packageHandler, folderManager, mStorage,
                HomeApplication.getResourceManager(mApp)), settings(
                groups("activities",
                        new String[] {"package-name", "com.android.dialer",
                                "name", ".DialtactsActivity", "position", "0"},
                        new String[] {"package-name", "com.android.messaging",
                                "name", ".ui.conversationlist.ConversationListActivity",
                                "position", "3"},
                        new String[] {"package-name", "com.android.browser",
                                "name", ".BrowserActivity", "position", "4"},
                        new String[] {"package-name", "com.android.camera2",
                                "name", "com.android.camera.CameraLauncher"},
                        new String[] {"package-name", VIDEO,
                                "name", VIDEO + ".HomeActivity", "position", "2"},
                        new String[] {"package-name", "com.example.missing",
                                "name", ".Main", "position", "3"}),
                groups("remove-activities",
                        new String[] {"package-name", "com.android.messaging",
                                "name", ".ui.conversationlist.ConversationListActivity"},
                        new String[] {"package-name", VIDEO, "name", VIDEO + ".HomeActivity"})));

        Map<Item, ItemLocation> stage = stored("stage");
        // Two remain. The browser asked for position 4, outside the stage. The missing package is
        // not installed. Messaging and the video app are listed under remove-activities, the video
        // app by its alias name.
        assertEquals(2, stage.size());
        assertEquals(0, stage.get(PHONE).position);
        // Without a position the app takes the first free place.
        assertEquals(1, stage.get(CAMERA).position);
    }

    @Test
    public void desktopSettingsDropItemsOutsideTheGridAndFillFolders() throws Exception {
        PackageHandler packageHandler = loadedPackageHandler();
        FolderManager folderManager = StorageManager.getFolderManager(mApp, packageHandler,
                mApp.getWorker());
        // Activities name the games folder by its id. Pane, x and y become page, column and row:
        // the folder at pane 0, x 1, y 1 is expected at ItemLocation(0, 1, 1, 1, 1).
        customize(new ManualDesktopCustomization(mApp, packageHandler, folderManager, mStorage,
                HomeApplication.getResourceManager(mApp), true), settings(
                groups("folders", new String[] {"id", "games", "name", "Games",
                        "pane", "0", "x", "1", "y", "1"}),
                groups("activities",
                        new String[] {"package-name", "com.android.dialer",
                                "name", ".DialtactsActivity", "pane", "0", "x", "0", "y", "0"},
                        new String[] {"package-name", "com.android.camera2",
                                "name", "com.android.camera.CameraLauncher",
                                "pane", "0", "x", "4", "y", "0"},
                        new String[] {"package-name", "com.android.messaging",
                                "name", ".ui.conversationlist.ConversationListActivity",
                                "pane", "3", "x", "0", "y", "0"},
                        new String[] {"package-name", "com.android.browser",
                                "name", ".BrowserActivity", "pane", "0", "x", "0", "y", "0"},
                        new String[] {"package-name", "com.android.calculator2",
                                "name", ".Calculator", "folder", "games"},
                        new String[] {"package-name", "com.android.deskclock",
                                "name", ".DeskClock", "folder", "games"},
                        new String[] {"package-name", "com.android.settings",
                                "name", ".Settings", "folder", "games"}),
                groups("remove-activities", new String[] {"package-name",
                        "com.android.deskclock", "name", ".DeskClock", "folder", "games"})));

        Map<Item, ItemLocation> desktop = stored("desktop");
        // The browser took the dialer's cell; the camera and messaging were off the grid.
        assertEquals(2, desktop.size());
        assertEquals(new ItemLocation(0, 0, 0, 1, 1), desktop.get(BROWSER));
        // The one stored folder is found by type; the only other stored item is the browser.
        FolderItem games = null;
        for (Item item : desktop.keySet()) {
            if (item instanceof FolderItem) {
                games = (FolderItem) item;
            }
        }
        assertEquals("Games", games.getName());
        assertEquals(new ItemLocation(0, 1, 1, 1, 1), games.getLocation());
        // The clock was added to the folder and then removed by remove-activities, so the folder
        // keeps the calculator and settings in their listed order.
        assertEquals(Arrays.asList(CALCULATOR, SETTINGS), mStorage.getFolderItems(games));
    }
}
