package com.velnenor.home.model;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.UserHandle;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.statistics.TrackingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Class containing methods for doing synchronization of added and removed items.
 */
public class SyncHelper {
    private static final String TAG = SyncHelper.class.getSimpleName();

    /**
     * @param packageHandler
     *            Package handler to query for info
     * @param item
     *            Item to check
     * @return True if the item corresponds to a valid widget.
     */
    private static boolean isAppWidgetValid(PackageHandler packageHandler, WidgetItem item) {
        // Valid widgets return at once; only an invalid one is logged and reported as a tracking
        // event.
        if (packageHandler.isValidAppWidget(item)) {
            return true;
        }

        int appWidgetId = item.getAppWidgetId();
        // The sentinel id is written as "invalid" rather than as its number, so the message tells
        // a missing id apart from a real one.
        String msg = "Invalid widget: id "
                + (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? "invalid" : appWidgetId)
                + ", " + item.getPackageName() + "/" + item.getClassName();
        TrackingUtil.sendEvent("General", "ErrorLoadingWidget", msg, 0);
        Log.w(TAG, msg);

        return false;
    }

    /**
     * Returns whether an item should be removed.
     *
     * @param item
     *            The item to check.
     * @param packageHandler
     *            PackageHandler
     * @param activityItemSet
     *            set of existing ActivityItems
     * @param unavailableApps
     *            set of UserPackages corresponding to installed apps that are
     *            not currently available, for example in work profile locked
     *            mode.
     * @param installedWidgetSet
     *            set of existing installed widgets.
     * @param advWidgetSet
     *            set of existing installed AdvWidgetItems
     * @param folderManager
     *            FolderManager to query for folder info
     * @return True if item should be removed at sync.
     */
    private static boolean shouldItemBeRemovedAtSync(Item item, PackageHandler packageHandler,
            Set<ActivityItem> activityItemSet,
            Collection<UserPackage> unavailableApps,
            Collection<UserComponentName> installedWidgetSet,
            Collection<ComponentName> advWidgetSet,
            FolderManager folderManager) {
        // A null item is always kept.
        if (item == null) {
            return false;
        }

        String packageName = item.getPackageName();
        if (item instanceof ActivityItem) {
            UserHandle user = item.getUser();
            // An activity item with no user is always removed.
            if (user == null) {
                return true;
            }
            // Apps that are installed but unavailable, for example in a locked work profile, are
            // kept even though their activities are missing from activityItemSet.
            if (unavailableApps.contains(new UserPackage(packageName, user))) {
                return false;
            }
            return !activityItemSet.contains(item);
        } else if (item instanceof WidgetItem) {
            WidgetItem widgetItem = (WidgetItem) item;
            UserHandle user = widgetItem.getUser();
            if (user == null) {
                return true;
            }
            String className = widgetItem.getClassName();
            // A widget with no class name skips this check and falls through to the
            // package-installed check at the end.
            if (className != null) {
                final UserComponentName component =
                        new UserComponentName(packageName,
                                className,
                                user);
                // Short-circuit: isAppWidgetValid, which logs and tracks, runs only when the
                // component is installed for this user.
                return !installedWidgetSet.contains(component)
                        || !isAppWidgetValid(packageHandler, widgetItem);
            }
        } else if (item instanceof AdvWidgetItem) {
            String className = ((AdvWidgetItem) item).getClassName();
            // Advanced widgets are matched by component only, with no user. A null class name
            // falls through to the package check.
            if (className != null) {

                final ComponentName key =
                        new ComponentName(packageName,
                                className);
                return !advWidgetSet.contains(key);
            }
        } else if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            UserHandle user = item.getUser();
            if (user == null) {
                return true;
            }
            else if (packageName != null && unavailableApps.contains(new UserPackage(packageName, user))) {
                return false;
            } else if (shortcutItem.isLauncherShortcut()) {
                String className = shortcutItem.getClassName();
                if (packageName != null && className != null) {
                    return !activityItemSet.contains(new ActivityItem(
                            packageName, className, user));
                }
            }
        } else if (item instanceof FolderItem) {
            // Without a folder manager, folders are always kept. Otherwise a folder is removed
            // only when it is empty.
            if (folderManager != null) {
                FolderItem folder = (FolderItem) item;
                return folderManager.isFolderEmpty(folder);
            }
            return false;
        } else if (item instanceof TipItem || item instanceof InternalFunctionItem) {
            return false;
        }

        // Fallback for all remaining items: remove when the package is not installed. In safe mode
        // only system packages are checked, so safe mode never removes items of non-system
        // packages.
        if (packageName != null
                && (!packageHandler.isSafeMode() || packageHandler.isSystemApplication(packageName))) {
            UserHandle user = item.getUser();
            // Items without a user are checked against the main user.
            if (user == null) {
                user = packageHandler.getMainUser();
            }
            return !packageHandler.isPackageInstalled(packageName, user);
        }

        return false;
    }

    /**
     * Synchronizes the current items in the launcher with the storage.
     *
     * @param removeSyncable
     *            Object that is asked to remove items during sync.
     * @param addSyncable
     *            Object that is asked to add items during sync.
     * @param itemCollection
     *            Items currently in the launcher.
     * @param packageHandler
     *            PackageHandler
     * @param folderManager
     *            FolderManager will be used to query for folder info
     * @param removedItems
     *            Collection that is populated with removed items.
     *
     * @return True if items has been added or removed.
     */
    public static boolean sync(RemoveSyncable removeSyncable, AddSyncable addSyncable,
            Collection<Item> itemCollection, PackageHandler packageHandler, FolderManager folderManager,
            Collection<Item> removedItems) {
        boolean changed = false;
        // Both passes iterate this snapshot, so callbacks that change itemCollection do not
        // disturb the loops. Items removed in the first pass are still in the list during the add
        // pass.
        List<Item> list = new ArrayList<>(itemCollection);

        // Removal runs before adding.
        if (removeSyncable != null) {
            changed |= syncRemove(removeSyncable, list, packageHandler, folderManager,
                    removedItems);
        }
        if (addSyncable != null) {
            changed |= syncAdd(addSyncable, list, packageHandler);
        }
        return changed;
    }

    /**
     * Adds the items that are not already included in itemList to model during
     * sync.
     *
     * @param adder
     *            Object notified whether the activity item has been added.
     * @param itemCollection
     *            Items currently in the launcher.
     * @param packageHandler
     *            PackageHandler
     *
     * @return True if items has been added
     */
    private static boolean syncAdd(AddSyncable adder,
            Collection<Item> itemCollection, PackageHandler packageHandler) {
        // Every known activity that is not already present gets added. Because List.contains is
        // linear, 200 items and 100 activities cost up to 20,000 equals calls.
        final Set<ActivityItem> activityItemSet = packageHandler.getActivityItemSet();
        boolean added = false;
        for (ActivityItem activityItem : activityItemSet) {
            if (!itemCollection.contains(activityItem)) {
                added |= adder.addDuringSync(activityItem);
            }
        }
        return added;
    }

    /**
     * Adds the ActivityItems that are not already included in itemList to
     * model.
     *
     * @param adder
     *            Object notified whether the activity item has been added.
     * @param itemCollection
     *            Items currently in the launcher.
     * @param activityItems
     *            Set of activity items to be added if not included in itemList.
     *
     * @return True if items has been added
     */
    public static boolean syncPackageAdded(AddSyncable adder, Collection<Item> itemCollection,
            Collection<ActivityItem> activityItems) {
        boolean added = false;
        // Same loop as syncPackageChangedAdd, but typed as Item, so it accepts any collection of
        // activity items.
        for (Item activityItem : activityItems) {
            if (!itemCollection.contains(activityItem)) {
                added |= adder.addDuringSync(activityItem);
            }
        }
        return added;
    }

    /**
     * Synchronize the current collection of items in the launcher with the
     * storage.
     *
     * @param removeSyncable
     *            Object that is asked to remove items during sync.
     * @param addSyncable
     *            Object that is asked to add items during sync.
     * @param itemCollection
     *            items in the launcher.
     * @param activityItems
     *            set of added/changed ActivityItems
     * @param unavailableApps
     *            set of UserPackages corresponding to installed apps that are
     *            not currently available, for example in work profile locked
     *            mode.
     * @param pendingInstalledWidgetSet
     *            set of new installed widget items.
     * @param advWidgetItems
     *            set of new installed widget items.
     * @param packageName
     *            package name of the package that has changed
     * @param packageUser
     *            UserHandle corresponding to the UserManager user of the requested
     *            package.
     * @param removedItems
     *            Collection that is populated with removed items.
     *
     * @return True if items has been added or removed.
     */
    public static boolean syncPackageChanged(RemoveSyncable removeSyncable, AddSyncable addSyncable,
            Collection<Item> itemCollection, Collection<ActivityItem> activityItems,
            Collection<UserPackage> unavailableApps,
            Collection<UserComponentName> pendingInstalledWidgetSet,
            Collection<ComponentName> advWidgetItems,
            String packageName, UserHandle packageUser,
            Collection<Item> removedItems) {
        boolean changed = false;
        // A snapshot, for the same reason as in sync().
        List<Item> list = new ArrayList<>(itemCollection);

        if (removeSyncable != null) {
            changed |= syncPackageChangedRemove(removeSyncable, list, activityItems,
                    unavailableApps,
                    pendingInstalledWidgetSet,
                    advWidgetItems,
                    packageName, packageUser, removedItems);
        }
        if (addSyncable != null) {
            changed |= syncPackageChangedAdd(addSyncable, list, activityItems);
        }
        return changed;
    }

    /**
     * Adds the items that are not already included in itemList to model;
     *
     * @param adder
     *            Object that is asked to add items during sync.
     * @param itemCollection
     *            items in the launcher.
     * @param activityItems
     *            set of added/changed ActivityItems
     *
     * @return True if items has been added
     */
    private static boolean syncPackageChangedAdd(AddSyncable adder,
            Collection<Item> itemCollection, Collection<ActivityItem> activityItems) {
        boolean added = false;
        for (ActivityItem activityItem : activityItems) {
            if (itemCollection.contains(activityItem)) {
                continue;
            }
            added |= adder.addDuringSync(activityItem);
        }
        return added;
    }

    /**
     * @param removeSyncable
     *            Object that is asked to remove items during sync.
     * @param itemCollection
     *            items in the launcher.
     * @param activityItems
     *            set of added/changed ActivityItems
     * @param unavailableApps
     *            set of UserPackages corresponding to installed apps that are
     *            not currently available, for example in work profile locked
     *            mode.
     * @param pendingInstalledWidgetSet
     *            set of new installed widget items.
     * @param advWidgetItems
     *            set of new installed AdvWidgetItems.
     * @param packageName
     *            package name of the package that has changed
     * @param packageUser
     *            UserHandle corresponding to the UserManager user of the requested
     *            package.
     * @param removedItems
     *            Collection that is populated with removed items.
     * @return True if items has been removed.
     */
    private static boolean syncPackageChangedRemove(RemoveSyncable removeSyncable,
            Collection<Item> itemCollection, Collection<ActivityItem> activityItems,
            Collection<UserPackage> unavailableApps,
            Collection<UserComponentName> pendingInstalledWidgetSet,
            Collection<ComponentName> advWidgetItems,
            String packageName, UserHandle packageUser,
            Collection<Item> removedItems) {
        boolean removed = false;
        String pkgName = null;
        for (Item item : itemCollection) {
            // Only items whose package and user both equal the changed package are considered.
            // packageUser must be non-null, and items with a null user never match.
            pkgName = item.getPackageName();
            UserHandle itemUser = item.getUser();
            if (pkgName != null && pkgName.equals(packageName) && packageUser.equals(itemUser)) {
                if (item instanceof ActivityItem) {
                    // An activity is kept while it still exists or while its app is unavailable.
                    if (activityItems.contains(item)
                            || unavailableApps.contains(new UserPackage(pkgName, packageUser))){
                        continue;
                    }
                    boolean wasRemoved = removeSyncable.removeDuringSync(item);
                    if (wasRemoved) {
                        removedItems.add(item);
                    }
                    removed |= wasRemoved;
                } else if (item instanceof ShortcutItem
                            && ((ShortcutItem) item).isLauncherShortcut()
                            && !unavailableApps.contains(new UserPackage(pkgName, packageUser))) {
                    String className = ((ShortcutItem) item).getClassName();
                    // Launcher shortcuts of unavailable apps never reach this branch and are kept.
                    // A null class name also keeps the shortcut.
                    if (className == null || activityItems.contains(new ActivityItem(packageName,
                            className))) {
                        continue;
                    }
                    boolean wasRemoved = removeSyncable.removeDuringSync(item);
                    if (wasRemoved) {
                        removedItems.add(item);
                    }
                    removed |= wasRemoved;
                } else if (item instanceof WidgetItem) {
                    WidgetItem widgetItem = (WidgetItem) item;
                    String className = widgetItem.getClassName();
                    UserHandle widgetUser = widgetItem.getUser();
                    // A widget is kept when its component for its own user is in the pending
                    // installed set, or when it has no class name.
                    if (className == null || pendingInstalledWidgetSet.contains(
                            new UserComponentName(pkgName, className, widgetUser))) {
                        continue;
                    }
                    boolean wasRemoved = removeSyncable.removeDuringSync(widgetItem);
                    if (wasRemoved) {
                        removedItems.add(item);
                    }
                    removed |= wasRemoved;
                } else if (item instanceof AdvWidgetItem) {
                    AdvWidgetItem widgetItem = (AdvWidgetItem) item;
                    String className = widgetItem.getClassName();
                    // Advanced widgets are matched by component only, with no user.
                    if (className == null || advWidgetItems.contains(
                            new ComponentName(pkgName, className))) {
                        continue;
                    }
                    boolean wasRemoved = removeSyncable.removeDuringSync(widgetItem);
                    if (wasRemoved) {
                        removedItems.add(item);
                    }
                    removed |= wasRemoved;
                }
            }
        }
        return removed;
    }

    /**
     * Removes the items matching a removed package.
     *
     * @param removeSyncable
     *            Object that is asked to remove items during sync.
     * @param itemCollection
     *            items in the launcher.
     * @param packageName
     *            package name of the package that has been removed
     * @param user
     *            The UserHandle corresponding to the UserManager user of the requested
     *     package
     * @param removedItems
     *            Collection that will be add items removed from the model.
     *
     * @return True if items has been removed.
     */
    public static boolean syncPackageRemoved(RemoveSyncable removeSyncable,
            Collection<Item> itemCollection, String packageName, UserHandle user,
            Collection<Item> removedItems) {
        boolean removed = false;
        // Iterating a copy keeps the loop valid even if removeDuringSync changes itemCollection.
        Collection<Item> copy = new ArrayList<Item>(itemCollection);
        for (Item item : copy) {
            // packageName must be non-null. Items with no user match every user.
            if (packageName.equals(item.getPackageName())
                    && (item.getUser() == null || user.equals(item.getUser()))) {
                // Only items the callback actually removed are recorded and counted.
                boolean wasRemoved = removeSyncable.removeDuringSync(item);
                if (wasRemoved) {
                    removedItems.add(item);
                }
                removed |= wasRemoved;
            }
        }
        return removed;
    }

    /**
     * Removes the items that are includes in itemList but should no longer
     * be present.
     *
     * @param removeSyncable
     *            Object that is asked to remove items during sync.
     * @param itemCollection
     *            Items currently in the launcher.
     * @param packageHandler
     *            PackageHandler
     * @param folderManager
     *            FolderManager to query for Folder info
     * @param removedItems
     *            Collection that is populated with removed items.
     *
     * @return True if items has been removed
     */
    private static boolean syncRemove(RemoveSyncable removeSyncable,
            Collection<Item> itemCollection, PackageHandler packageHandler,
            FolderManager folderManager, Collection<Item> removedItems) {
        boolean removed = false;
        // The package state is fetched once for the whole pass, not once per item.
        Set<ActivityItem> activityItemSet = packageHandler.getActivityItemSet();
        Set<UserComponentName> installedWidgetSet = packageHandler.getWidgets();
        final Set<ComponentName> advWidgetSet = packageHandler.getAdvancedWidgets();
        Set<UserPackage> unavailableApps = packageHandler.getUnavailableApps();

        for (Item item : itemCollection) {
            if (shouldItemBeRemovedAtSync(item, packageHandler, activityItemSet,
                    unavailableApps, installedWidgetSet, advWidgetSet, folderManager)) {
                boolean wasRemoved = removeSyncable.removeDuringSync(item);
                if (wasRemoved) {
                    removedItems.add(item);
                }
                removed |= wasRemoved;
            }
        }
        return removed;
    }
}
