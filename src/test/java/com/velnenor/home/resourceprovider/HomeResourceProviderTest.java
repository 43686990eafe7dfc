/*
 * Checks the home screen's badge content provider, which apps call to insert a badge count for a
 * package and activity and to query the stored counts back. setUp starts a fresh process with the
 * test apps installed. callFrom then sets the calling uid and rewrites the requested permissions
 * of that uid's package, so the provider judges each call as coming from that app. The tests cover
 * four things: a count showing on a stage icon, capping and clearing, refusal of bad values, and
 * the permissions that govern who may badge which launcher activity.
 */
package com.velnenor.home.resourceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.model.Model;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.storage.StorageManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/**
 * Apps put their badge counts into the home screen through its content provider, and read them
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeResourceProviderTest {
    private static final String PHONE_PACKAGE = "com.android.dialer";
    private static final String PHONE = "com.android.dialer.DialtactsActivity";
    /**
     * The permission to insert badges for the caller's own launcher activities.
     */
    private static final String INSERT = "com.velnenor.home.permission.PROVIDER_INSERT_BADGE";
    /**
     * The permission that lets a caller badge any launcher activity, even without INSERT.
     */
    private static final String PROXY = "com.velnenor.home.permission.PROVIDER_INSERT_BADGE_PROXY";
    /**
     * The permission needed to query badge counts.
     */
    private static final String READ = "com.velnenor.home.permission.PROVIDER_READ_BADGE";

    private HomeApplication mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        HomeHost.newProcess();
        HomeHost.installApps();
        mApp = HomeHost.app();
        mResolver = mApp.getContentResolver();
    }

    /** Makes the next provider calls come from an app with these permissions. */
    private void callFrom(int uid, String packageName, String... permissions) {
        // The package's record is changed in place, so each call replaces the permissions of any
        // earlier callFrom for that package.
        PackageInfo info = shadowOf(mApp.getPackageManager())
                .getInternalMutablePackageInfo(packageName);
        info.requestedPermissions = permissions;
        // Flags are parallel to the permissions array, and every entry is set to granted.
        info.requestedPermissionsFlags = new int[permissions.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags,
                PackageInfo.REQUESTED_PERMISSION_GRANTED);
        // The uid is mapped to the package so the provider can find the caller's package from
        // Binder's calling uid.
        shadowOf(mApp.getPackageManager()).setPackagesForUid(uid, packageName);
        ShadowBinder.setCallingUid(uid);
    }

    private void insert(String packageName, String activityName, Integer count) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("activity_name", activityName);
        // A null Integer is stored as a null value, which is how a missing count is sent.
        values.put("badge_count", count);
        mResolver.insert(BadgeProviderContract.CONTENT_URI, values);
    }

    private Map<String, Integer> query() {
        Map<String, Integer> badges = new HashMap<>();
        try (Cursor cursor = mResolver.query(BadgeProviderContract.CONTENT_URI, null, null, null,
                null)) {
            // Columns are read by index with a null projection; each entry is keyed as
            // "package/activity" and holds the count.
            while (cursor.moveToNext()) {
                badges.put(cursor.getString(0) + "/" + cursor.getString(1), cursor.getInt(2));
            }
        }
        return badges;
    }

    /**
     * fail() throws an AssertionError, which this catch does not take, so a call that is not
     * refused fails the test; the exact exception class must match, not a subclass.
     */
    private void assertRefused(Class<? extends RuntimeException> type, Runnable call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void appsBadgeCountShowsOnItsIconAndReadsBack() throws Exception {
        HomeHost.startHome();
        Model stage = mApp.getStageModel();
        Item phone = stage.getItems().get(stage.getItems().indexOf(
                new ActivityItem(PHONE_PACKAGE, PHONE)));
        callFrom(10050, PHONE_PACKAGE, INSERT, READ);

        insert(PHONE_PACKAGE, PHONE, 12);
        // The label is awaited because the provider's insert reaches the stage's icon resource
        // asynchronously.
        HomeHost.await(() -> "12".equals(
                ((ActivityResource) stage.getResource(phone)).getBadgeLabel()));
        assertEquals(Integer.valueOf(12), query().get(PHONE_PACKAGE + "/" + PHONE));
    }

    @Test
    public void countsAreCappedZeroClearsAndNegativeOrMissingCountsAreRefused() {
        callFrom(10050, PHONE_PACKAGE, INSERT, READ);
        ActivityItem phone = new ActivityItem(PHONE_PACKAGE, PHONE);

        // 1500 is capped: it is stored as the string "999" and reads back as 999.
        insert(PHONE_PACKAGE, PHONE, 1500);
        assertEquals("999", StorageManager.getStorage(mApp).getBadges().get(phone));
        assertEquals(Integer.valueOf(999), query().get(PHONE_PACKAGE + "/" + PHONE));

        // A count of 0 removes the row, so the query no longer has the key and no badge message is
        // left.
        insert(PHONE_PACKAGE, PHONE, 0);
        assertFalse(query().containsKey(PHONE_PACKAGE + "/" + PHONE));
        assertNull(StorageManager.getBadgeManager(mApp).getBadgeMessage(phone));

        assertRefused(IllegalArgumentException.class, () -> insert(PHONE_PACKAGE, PHONE, -1));
        assertRefused(IllegalArgumentException.class, () -> insert(PHONE_PACKAGE, PHONE, null));
        // A missing activity name is refused in the same way as a bad count.
        assertRefused(IllegalArgumentException.class, () -> insert(PHONE_PACKAGE, null, 1));
    }

    @Test
    public void onlyPermittedCallersBadgeTheirOwnLauncherActivities() {
        // With no badge permissions granted, both insert and query are refused.
        callFrom(10050, PHONE_PACKAGE);
        assertRefused(SecurityException.class, () -> insert(PHONE_PACKAGE, PHONE, 1));
        assertRefused(SecurityException.class, this::query);

        callFrom(10050, PHONE_PACKAGE, INSERT);
        // Not a launcher activity, or another app's activity.
        assertRefused(SecurityException.class,
                () -> insert(PHONE_PACKAGE, "com.android.dialer.CallLog", 1));
        assertRefused(SecurityException.class,
                () -> insert("com.android.messaging",
                        "com.android.messaging.ui.conversationlist.ConversationListActivity", 1));
        // An unknown path below the contract's URI gives IllegalArgumentException rather than
        // SecurityException, even though the caller holds INSERT.
        assertRefused(IllegalArgumentException.class,
                () -> mResolver.insert(BadgeProviderContract.CONTENT_URI.buildUpon()
                        .appendPath("x").build(), new ContentValues()));

        // The proxy permission lets a caller badge any launcher activity.
        callFrom(10050, PHONE_PACKAGE, PROXY);
        insert("com.android.messaging",
                "com.android.messaging.ui.conversationlist.ConversationListActivity", 3);
        assertEquals("3", StorageManager.getStorage(mApp).getBadges().get(new ActivityItem(
                "com.android.messaging",
                "com.android.messaging.ui.conversationlist.ConversationListActivity")));
    }
}
