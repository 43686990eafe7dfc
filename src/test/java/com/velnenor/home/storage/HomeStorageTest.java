/*
 * Writes items and badges into the SQLite storage of a new process and reads them back. at sets a
 * location and a page view name on an item and returns it, so each fixture fits in one expression.
 * stored finds an item among a page view's stored items by equals, so the test can compare that
 * entry's fields with the original's. The first test covers each item kind, folder contents and a
 * sync; the second covers badge insert, replace, delete and a failing batch.
 */
package com.velnenor.home.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.host.HomeHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home layout and the badges as the SQLite storage keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStorageTest {

    private HomeApplication mApp;
    private Storage mStorage;

    @Before
    public void setUp() {
        HomeHost.newProcess();
        mApp = HomeHost.app();
        // Taken after newProcess, so it is the storage of the new application.
        mStorage = StorageManager.getStorage(mApp);
    }

    /**
     * Generic in T, so the caller keeps the concrete type, such as ActivityItem, without a cast.
     */
    private static <T extends Item> T at(T item, ItemLocation location, String pageViewName) {
        item.setLocation(location);
        item.setPageViewName(pageViewName);
        return item;
    }

    private Item stored(String pageViewName, Item item) {
        for (Item storedItem : mStorage.getPageViewItems(pageViewName)) {
            // Matches by equals on entries from the storage's own list, so location and id are
            // then read from what storage returned.
            if (storedItem.equals(item)) {
                return storedItem;
            }
        }
        return null;
    }

    @Test
    public void itemsOfEveryKindComeBackAsStoredAndAFolderTakesItsAppsAlong() throws Exception {
        ActivityItem app = at(new ActivityItem("com.android.dialer",
                "com.android.dialer.DialtactsActivity"), new ItemLocation(0, 1, 2, 1, 1), "desktop");
        ShortcutItem shortcut = at(new ShortcutItem("com.android.browser", "News",
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/news"))),
                new ItemLocation(1, 0, 0, 1, 1), "desktop");
        // The cast to Bitmap selects the setShortcutData overload that takes a Bitmap when null is
        // passed.
        shortcut.setShortcutData((android.graphics.Bitmap) null, "com.android.browser", "ic_news");
        InternalFunctionItem search = at(new InternalFunctionItem("search", mApp),
                new ItemLocation(1, 3, 0, 1, 1), "desktop");
        TipItem tip = at(new TipItem(3), new ItemLocation(2, 0, 0, 4, 2), "desktop");
        FolderItem folder = at(new FolderItem("Games", "games"),
                new ItemLocation(1, 2, 3, 1, 1), "desktop");
        List<Item> items = Arrays.asList(app, shortcut, search, tip, folder);
        // The five items go in with one call; the folder's apps are stored separately, against the
        // folder.
        mStorage.insertPageViewItems("desktop", items);
        ActivityItem first = at(new ActivityItem("com.android.camera2",
                "com.android.camera.CameraLauncher"), new ItemLocation(0, 0), "folder");
        ActivityItem second = at(new ActivityItem("com.android.gallery3d",
                "com.android.gallery3d.app.GalleryActivity"), new ItemLocation(0, 1), "folder");
        mStorage.insertFolderItems(folder, Arrays.asList(first, second));

        // All five come back, so no kind is dropped on read.
        assertEquals(5, mStorage.getPageViewItems("desktop").size());
        for (Item item : items) {
            Item back = stored("desktop", item);
            assertEquals(item.getLocation(), back.getLocation());
            // The storage id must survive the round trip as well as the location.
            assertEquals(item.getStorageId(), back.getStorageId());
        }
        ShortcutItem storedShortcut = (ShortcutItem) stored("desktop", shortcut);
        // The shortcut's intent comes back with its data URI.
        assertEquals("http://example.com/news", storedShortcut.getIntent().getDataString());
        // The folder's apps come back in the order they were inserted.
        assertEquals(Arrays.asList(first, second), mStorage.getFolderItems(folder));

        // A sync writes the moved app and deletes the removed folder with its apps.
        app.getLocation().set(2, -1, 3, 4, 1, 1);
        // The first list is written and the second deleted. Items in neither list, such as the
        // shortcut, stay as they are, which leaves four.
        mStorage.syncPageViewItems("desktop", Arrays.<Item>asList(app),
                Arrays.<Item>asList(folder));
        assertEquals(new ItemLocation(2, 3, 4, 1, 1), stored("desktop", app).getLocation());
        assertNull(stored("desktop", folder));
        // Deleting the folder also removes its two apps.
        assertTrue(mStorage.getFolderItems(folder).isEmpty());
        assertEquals(4, mStorage.getPageViewItems("desktop").size());
    }

    @Test
    public void badgesAreInsertedReplacedAndDeletedAndABatchIsOneTransaction() {
        String mail = "com.example.mail";
        ActivityItem inbox = new ActivityItem(mail, mail + ".Inbox");
        ActivityItem outbox = new ActivityItem(mail, mail + ".Outbox");

        // A second insert for the same package, activity and user replaces the badge, so 5
        // replaces 2.
        mStorage.insertBadge("2", mail, mail + ".Inbox", Process.myUserHandle());
        mStorage.insertBadge("5", mail, mail + ".Inbox", Process.myUserHandle());
        assertEquals("5", mStorage.getBadges().get(inbox));

        // The second badge of this batch fails: the first one is rolled back with it.
        BadgeData failing = new BadgeData("1", mail, mail + ".Outbox", Process.myUserHandle()) {
            @Override
            public String getPackageName() {
                throw new IllegalStateException("no package");
            }
        };
        // The exception is caught so the test can check the state it left behind.
        try {
            mStorage.insertBadges(Arrays.asList(
                    new BadgeData("9", mail, mail + ".Inbox", Process.myUserHandle()), failing));
        } catch (IllegalStateException expected) {
            // The failure reaches the caller.
        }
        // Inbox still shows 5, not 9, and there is no Outbox entry, so the whole batch was rolled
        // back.
        assertEquals("5", mStorage.getBadges().get(inbox));
        assertFalse(mStorage.getBadges().containsKey(outbox));

        // The same two badges, this time in a mutable ArrayList and without the failure, both go
        // in.
        mStorage.insertBadges(new ArrayList<>(Arrays.asList(
                new BadgeData("9", mail, mail + ".Inbox", Process.myUserHandle()),
                new BadgeData("1", mail, mail + ".Outbox", Process.myUserHandle()))));
        assertEquals("9", mStorage.getBadges().get(inbox));
        assertEquals("1", mStorage.getBadges().get(outbox));

        // deleteBadge returns the number of rows removed, one for each.
        assertEquals(1, mStorage.deleteBadge(mail, mail + ".Inbox", Process.myUserHandle()));
        assertEquals(1, mStorage.deleteBadge(mail, mail + ".Outbox", Process.myUserHandle()));
        assertFalse(mStorage.getBadges().containsKey(inbox));
    }
}
