/*
 * Exposes badge counts through a content provider that has a single "badge" URI. Insert stores an
 * unread count for a launcher activity of the calling user, and query returns every stored
 * activity badge as a row. Each entry point first matches the URI with sUriMatcher, then checks
 * permissions through mPermissionValidator, and only then touches StorageManager. Writes go to the
 * badge manager and reads come from the storage's badge map, so the provider holds no state
 * besides the validator.
 */
package com.velnenor.home.resourceprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.UserHandle;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;

import java.util.Map;

/**
 * Provides access to Sony Mobile Homescreen's internal resources.
 */
public class HomeResourceProvider extends ContentProvider {

    private static final int URI_MATCH_BADGE = 0;

    /**
     * Matches only the "badge" path under this authority; every other URI yields NO_MATCH, which
     * each entry point turns into IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI("com.velnenor.home.resourceprovider", "badge", URI_MATCH_BADGE);
    }

    /**
     * Protected and non-final, so a subclass can swap it; every permission and launcher-activity
     * check goes through this object.
     */
    protected PermissionValidator mPermissionValidator = new PermissionValidator();

    /**
     * Null arguments are rejected before any lookup. The activity must appear in the launcher
     * activity list for the given user. The caller must also own the package or hold the proxy
     * permission, so a caller posting for another app's package passes only with the proxy
     * permission.
     */
    private void checkActivity(String packageName, String activityName, UserHandle user) {
        if (packageName == null) {
            throw new IllegalArgumentException("Package name is null");
        }

        if (activityName == null) {
            throw new IllegalArgumentException("Activity name is null");
        }

        if (user == null) {
            throw new IllegalArgumentException("User is null");
        }

        Context context = getContext();

        if (!mPermissionValidator.isLauncherActivity(context, packageName, activityName, user)) {
            throw new SecurityException(packageName + "/" + activityName + " " + user + " is "
                    + "not a launcher activity");
        }

        if (!mPermissionValidator.verifyPackageBelongsToCallingUid(context, packageName)
                && !mPermissionValidator.hasInsertBadgeProxyPermission(context)) {
            throw new SecurityException(packageName + " does not belong to calling uid");
        }
    }

    /**
     * The insert-or-proxy permission is checked before the values are read.
     */
    private Uri insertBadge(Uri uri, ContentValues values) {
        Context context = getContext();

        if (!mPermissionValidator.hasInsertBadgePermission(context)) {
            throw new SecurityException("Missing permission to insert badges");
        }

        String packageName = values.getAsString("package_name");
        String activityName = values.getAsString("activity_name");
        // The user comes from the binder call, not from the values, so a badge is always stored
        // for the caller's own user.
        UserHandle user = Binder.getCallingUserHandle();

        checkActivity(packageName, activityName, user);

        Integer badgeCount = values.getAsInteger("badge_count");
        if (badgeCount == null) {
            throw new IllegalArgumentException("Badge count is null");
        } else if (badgeCount < 0) {
            throw new IllegalArgumentException("Badge count is negative");
        }

        // Clamps large counts to three digits: 1500 becomes "999". A count of 0 gives badge "0"
        // with hasUnreadBadge false, which the badge manager receives as the cleared state.
        badgeCount = Math.min(badgeCount, 999);

        String badge = String.valueOf(badgeCount);
        boolean hasUnreadBadge = badgeCount != 0;

        context = context.getApplicationContext();
        StorageManager.getBadgeManager(context)
                .handleNewBadge(packageName, activityName, user, hasUnreadBadge, badge);

        return BadgeProviderContract.CONTENT_URI;
    }

    /**
     * Requires the read permission and always returns the same three columns, ignoring the
     * caller's projection.
     */
    private Cursor queryBadges(Uri uri) {
        Context context = getContext();

        if (!mPermissionValidator.hasReadBadgePermission(context)) {
            throw new SecurityException("Missing permission to read badges");
        }

        String[] projection = new String[]{
                "package_name",
                "activity_name",
                "badge_count"};

        MatrixCursor cursor = new MatrixCursor(projection);

        Map<Item, String> badges;
        String packageName;
        String activityName;
        String badgeValue;
        int badgeCount;

        context = context.getApplicationContext();
        badges = StorageManager.getStorage(context).getBadges();
        for (Map.Entry<Item, String> entry : badges.entrySet()) {
            // Entries whose key is not an ActivityItem are skipped, because only those keys carry
            // a package and an activity name.
            if (entry.getKey() instanceof ActivityItem) {
                ActivityItem item = (ActivityItem) entry.getKey();

                packageName = item.getPackageName();
                activityName = item.getName();

                badgeValue = entry.getValue();

                // A stored value that does not parse as an integer, such as "abc", drops that row
                // and logs it instead of failing the whole query.
                try {
                    badgeCount = Integer.parseInt(badgeValue);

                    cursor.newRow()
                            .add(packageName)
                            .add(activityName)
                            .add(badgeCount);
                } catch (NumberFormatException e) {
                    Log.e(HomeResourceProvider.class.getSimpleName(),
                            "queryBadges: discarding item: " + packageName + " / " + activityName
                                    + " due to malformatted badge value");
                }
            }
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting is not supported; badges are cleared by inserting a count of 0.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case URI_MATCH_BADGE:
                return "vnd.android.cursor.dir/vnd.com.sonymobile.home.resourceprovider.badge";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (sUriMatcher.match(uri)) {
            case URI_MATCH_BADGE:
                return insertBadge(uri, values);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here, because storage is fetched from StorageManager on each insert or
        // query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Selections and sorting are not supported
        switch (sUriMatcher.match(uri)) {
            case URI_MATCH_BADGE:
                return queryBadges(uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Updating is not supported; an insert for the same activity is the way to change its
        // count.
        throw new UnsupportedOperationException();
    }

}
