/*
 * Tests the install-shortcut broadcast end to end on a running home screen. Each test builds the
 * broadcast with installShortcut and hands it to send, which delivers it and blocks until the
 * desktop holds the expected number of shortcut items and a toast has appeared. The test then
 * inspects the list that shortcuts collects from the desktop model. setUp starts a new home before
 * every test, so the shortcut counts passed to send are counted from that fresh start.
 */
package com.velnenor.home.shortcut;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.desktop;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Apps ask the home screen to put a shortcut on the desktop with the install-shortcut broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutServiceTest {

    @Before
    public void setUp() throws Exception {
        // Each test needs a started home, because send waits on desktop() and on the toasts of the
        // running screen.
        HomeHost.startHome();
    }

    private static Intent installShortcut(String name, String uri) {
        // The launcher's install action: the shortcut's target is a VIEW intent of the given URI,
        // carried as the shortcut-intent extra, and its label goes in the shortcut-name extra.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri)));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        return intent;
    }

    /** Delivers the broadcast, runs the service it starts, and waits for the desktop to change. */
    private static List<ShortcutItem> send(Intent broadcast, int expectedShortcuts) {
        HomeHost.deliver(broadcast);
        // Both conditions are needed. On a refused duplicate the count does not change, so only
        // the toast marks that the service has finished. The count makes sure an accepted shortcut
        // is really on the desktop before the asserts run.
        HomeHost.waitUntil(() -> shortcuts().size() == expectedShortcuts
                && ShadowToast.getLatestToast() != null);
        return shortcuts();
    }

    /**
     * Filters by instanceof, so other desktop items such as apps, folders and the tip are skipped.
     * A new list is built on each call, so it reflects the model as it is now.
     */
    private static List<ShortcutItem> shortcuts() {
        List<ShortcutItem> shortcuts = new ArrayList<>();
        for (Item item : desktop().getItems()) {
            if (item instanceof ShortcutItem) {
                shortcuts.add((ShortcutItem) item);
            }
        }
        return shortcuts;
    }

    @Test
    public void installShortcutPutsItInTheFirstFreeCellOfTheHomePageOfTheCurrentMode() {
        List<ShortcutItem> shortcuts = send(installShortcut("News", "http://example.com/news"), 1);

        ShortcutItem news = shortcuts.get(0);
        assertEquals("News", news.getLabel());
        // Page 1 is the home page; its first two rows hold the tip.
        assertEquals(new ItemLocation(1, 0, 2, 1, 1), news.getLocation());
        assertNotNull(view(news));
        // Checks that the item also reached storage under the desktop page view, not only the
        // in-memory model.
        assertTrue(StorageManager.getStorage(app()).getPageViewItems("desktop").contains(news));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("News"));
        // The automatic desktop (second of the models) does not show it.
        assertNull(item(app().getDesktopModels().get(1), ShortcutItem.class));
    }

    @Test
    public void aDuplicateIsRefusedUnlessTheSenderAllowsDuplicates() {
        send(installShortcut("News", "http://example.com/news"), 1);
        // Clears the first install's toast, so the next send waits for the toast of the second
        // broadcast rather than finding the old one.
        ShadowToast.reset();

        // With duplicate set to false, the same name and URI is refused: the count stays at 1 and
        // the toast shows the already-exists text with the label filled in.
        List<ShortcutItem> shortcuts = send(installShortcut("News", "http://example.com/news")
                .putExtra("duplicate", false), 1);
        assertEquals(1, shortcuts.size());
        assertEquals(app().getString(com.xmarshmallow.home.R.string.home_shortcut_already_exists_txt,
                "News"), ShadowToast.getTextOfLatestToast());

        // Without the extra, the same shortcut is accepted. It takes the next free cell, which
        // differs from the first shortcut's location only in the second argument (0 becomes 1).
        shortcuts = send(installShortcut("News", "http://example.com/news"), 2);
        assertEquals(new ItemLocation(1, 1, 2, 1, 1), shortcuts.get(1).getLocation());
    }
}
