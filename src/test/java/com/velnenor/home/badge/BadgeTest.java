/*
 * Exercises the badge path from broadcast to screen: an update intent names a package, an activity
 * and a message, the badge manager decides whether the message is kept, writes kept ones to
 * Storage and removes the rest, and the stage model's resource for the matching item then shows
 * the message as its badge label. Each test reads both the live side (manager or model) and the
 * stored side, so the two are checked to agree. sync is run only after the package handler has
 * loaded.
 */
package com.velnenor.home.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.model.Model;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Badges that apps send by broadcast, and the rules the badge manager keeps for them.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    /**
     * Every badge extra key is this prefix followed by a name such as PACKAGE_NAME or MESSAGE.
     */
    private static final String EXTRA = "com.sonyericsson.home.intent.extra.badge.";

    private HomeApplication mApp;
    private Storage mStorage;

    @Before
    public void setUp() {
        HomeHost.newProcess();
        HomeHost.installApps();
        mApp = HomeHost.app();
        mStorage = StorageManager.getStorage(mApp);
    }

    /**
     * Builds the broadcast a badging app sends; a null message leaves the MESSAGE extra out
     * entirely, while a null activity name is still put as a null value, which is how the
     * no-activity case below is sent.
     */
    private static Intent badge(String packageName, String activityName, String message) {
        Intent intent = new Intent("com.velnenor.home.action.UPDATE_BADGE");
        intent.putExtra(EXTRA + "PACKAGE_NAME", packageName);
        intent.putExtra(EXTRA + "ACTIVITY_NAME", activityName);
        if (message != null) {
            intent.putExtra(EXTRA + "MESSAGE", message);
        }
        return intent;
    }

    /**
     * Returns "none" when the model has no resource for the item, so a missing resource cannot
     * pass for a cleared badge: the wait after the "0" broadcast needs a resource whose label is
     * null.
     */
    private static String badgeOn(Model model, Item item) {
        ActivityResource resource = (ActivityResource) model.getResource(item);
        return resource == null ? "none" : resource.getBadgeLabel();
    }

    @Test
    public void badgeBroadcastShowsTheCountOnTheAppIconUntilItIsCleared() throws Exception {
        HomeHost.startHome();
        Model stage = mApp.getStageModel();
        ActivityItem phone = new ActivityItem("com.android.dialer",
                "com.android.dialer.DialtactsActivity");
        // The resource is asked for with the stage's own item, found through indexOf, which relies
        // on a fresh ActivityItem with the same package and class being equal to it.
        Item phoneOnStage = stage.getItems().get(stage.getItems().indexOf(phone));

        HomeHost.deliver(badge("com.android.dialer", "com.android.dialer.DialtactsActivity", "7"));
        HomeHost.await(() -> "7".equals(badgeOn(stage, phoneOnStage)));
        assertEquals("7", mStorage.getBadges().get(phone));

        HomeHost.deliver(badge("com.android.dialer", "com.android.dialer.DialtactsActivity", "0"));
        // A "0" count clears the badge rather than showing 0: the label becomes null and the
        // stored entry is removed.
        HomeHost.await(() -> badgeOn(stage, phoneOnStage) == null);
        assertFalse(mStorage.getBadges().containsKey(phone));
    }

    @Test
    public void onlyPositiveCountsAreKeptAndTheStoredBadgesOutliveTheManager() {
        String mail = "com.example.mail";
        ActivityItem inbox = new ActivityItem(mail, mail + ".Inbox");
        BadgeManager manager = new BadgeManager(mApp, mStorage);
        final List<Item> changed = new ArrayList<>();
        // Changes are posted through a main-looper handler, so the listener runs only when the
        // looper is idled near the end; nothing is counted before that.
        manager.addOnBadgeChangeListener(changed::add, new Handler(Looper.getMainLooper()));

        assertFalse("no activity", manager.onReceive(badge(mail, null, "3")));
        assertTrue(manager.onReceive(badge(mail, mail + ".Inbox", "3")));
        assertFalse("unchanged", manager.onReceive(badge(mail, mail + ".Inbox", "3")));
        assertEquals("3", manager.getBadgeMessage(inbox));
        // A new manager, as after a restart, reads the badge back from storage.
        assertEquals("3", new BadgeManager(mApp, mStorage).getBadgeMessage(inbox));

        // A negative count, a non-numeric message and a count sent with SHOW_MESSAGE false each
        // return true, since each removes a badge that was kept, and each leaves no message
        // behind.
        assertTrue(manager.onReceive(badge(mail, mail + ".Inbox", "-2")));
        assertNull(manager.getBadgeMessage(inbox));
        assertTrue(manager.onReceive(badge(mail, mail + ".Inbox", "4")));
        assertTrue(manager.onReceive(badge(mail, mail + ".Inbox", "many")));
        assertNull(manager.getBadgeMessage(inbox));
        assertTrue(manager.onReceive(badge(mail, mail + ".Inbox", "4")));
        assertTrue(manager.onReceive(badge(mail, mail + ".Inbox", "5")
                .putExtra(EXTRA + "SHOW_MESSAGE", false)));
        assertNull(manager.getBadgeMessage(inbox));
        assertFalse(mStorage.getBadges().containsKey(inbox));

        HomeHost.idle();
        // Six calls returned true (3, -2, 4, "many", 4, and 5 with SHOW_MESSAGE false), one change
        // each; the two calls that returned false add nothing.
        assertEquals(6, changed.size());
        assertEquals(inbox, changed.get(0));
    }

    @Test
    public void syncDropsTheBadgesOfAppsThatAreGone() {
        // sync reads the package handler's app list, so the handler is loaded and awaited first.
        mApp.getPackageHandler().load();
        HomeHost.waitUntil(() -> mApp.getPackageHandler().isLoaded());
        String mail = "com.example.mail";
        BadgeManager manager = new BadgeManager(mApp, mStorage);
        manager.handleNewBadge(mail, mail + ".Inbox", android.os.Process.myUserHandle(), true, "2");
        manager.handleNewBadge("com.android.dialer", "com.android.dialer.DialtactsActivity",
                android.os.Process.myUserHandle(), true, "1");

        List<ActivityItem> gone = new ArrayList<>();
        // sync removes the mail badge and adds its item to gone, while the dialer badge, whose
        // activity the stage shows, stays; storage is updated later than sync returns, hence the
        // wait.
        manager.sync(mApp.getPackageHandler(), gone);
        HomeHost.waitUntil(() -> !mStorage.getBadges().containsKey(new ActivityItem(mail,
                mail + ".Inbox")));

        assertTrue(gone.contains(new ActivityItem(mail, mail + ".Inbox")));
        assertFalse(gone.contains(new ActivityItem("com.android.dialer",
                "com.android.dialer.DialtactsActivity")));
        assertNull(manager.getBadgeMessage(new ActivityItem(mail, mail + ".Inbox")));
        assertFalse(mStorage.getBadges().containsKey(new ActivityItem(mail, mail + ".Inbox")));
        assertEquals("1", manager.getBadgeMessage(new ActivityItem("com.android.dialer",
                "com.android.dialer.DialtactsActivity")));
    }
}
