/*
 * Answers whether a home item can be disabled or uninstalled by asking PackageHandler about its
 * activity. Shortcut items are first converted to their launcher activity through ShortcutUtils,
 * folders count as uninstallable, and any other item, or a shortcut with no activity, yields
 * false.
 */
package com.velnenor.home;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.shortcut.ShortcutUtils;

public class ItemViewOptionChecker {
    private final PackageHandler mPackageHandler;

    public ItemViewOptionChecker(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    private boolean isActivityItemUninstallable(ActivityItem activityItem) {
        // An activity that is not installed also counts as uninstallable, even if the package
        // handler would not report it as removable.
        return mPackageHandler.isActivityUninstallable(activityItem)
                || !mPackageHandler.isActivityInstalled(activityItem);
    }

    public boolean isDisableable(Item item) {
        boolean disableable = false;
        if (item instanceof ActivityItem) {
            ActivityItem activityItem = (ActivityItem) item;
            disableable = mPackageHandler.isActivityDisableable(activityItem);
        } else if (item instanceof ShortcutItem) {
            ActivityItem activityItem = ShortcutUtils.createLauncherActivityFromShortcut((ShortcutItem) item);
            // A shortcut that has no resolvable launcher activity is reported as not disableable.
            if (activityItem != null) {
                disableable = mPackageHandler.isActivityDisableable(activityItem);
            }
        }
        return disableable;
    }

    public boolean isUninstallable(Item item) {
        boolean isUninstallable = false;
        if (item instanceof ActivityItem) {
            ActivityItem activityItem = (ActivityItem) item;
            isUninstallable = isActivityItemUninstallable(activityItem);
        } else if (item instanceof ShortcutItem) {
            ActivityItem activityItem = ShortcutUtils.createLauncherActivityFromShortcut((ShortcutItem) item);
            if (activityItem != null) {
                isUninstallable = isActivityItemUninstallable(activityItem);
            }
        } else if (item instanceof FolderItem) {
            // Folders are reported as uninstallable without consulting the package handler.
            isUninstallable = true;
        }
        return isUninstallable;
    }

}
