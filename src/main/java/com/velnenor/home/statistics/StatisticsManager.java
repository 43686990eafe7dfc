package com.velnenor.home.statistics;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of the application starts in the system.
 */
public class StatisticsManager {

    private final PackageHandler mPackageHandler;
    private OnPackageChangeListener mPackageChangeListener;
    private final Storage mStorage;
    /**
     * Concurrent because entries are read on storage-executor threads (doInBackground) and changed
     * on the main thread (onPostExecute and callers).
     */
    private final ConcurrentMap<StatisticsKey, StatisticsItem> mStatisticsItems =
            new ConcurrentHashMap<StatisticsKey, StatisticsItem>();
    /**
     * Guards the one-time database load. syncStatisticsData does nothing until it is true.
     */
    private final AtomicBoolean mIsLoaded = new AtomicBoolean(false);
    /**
     * Plain list, not synchronized. Observers are notified from onPostExecute on the main thread.
     */
    private final List<StatisticsObserver> mStatisticsObservers = new ArrayList<StatisticsObserver>();

    /**
     * Represents the key value of the HashMap
     */
    public static class StatisticsKey {
        private final String mPackageName;
        private final String mName;
        private final UserHandle mUser;

        public StatisticsKey(String packageName, String className, UserHandle user) {
            mPackageName = packageName;
            mName = className;
            mUser = user;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StatisticsKey that = (StatisticsKey) o;

            // Equality covers all three fields, and two nulls are equal. hashCode must hash the
            // same three fields to stay consistent.
            if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
            if (mPackageName != null ? !mPackageName.equals(that.mPackageName) : that.mPackageName != null)
                return false;
            if (mUser != null ? !mUser.equals(that.mUser) : that.mUser != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over the same fields equals compares; a null field
            // contributes 0.
            int result = mPackageName != null ? mPackageName.hashCode() : 0;
            result = 31 * result + (mName != null ? mName.hashCode() : 0);
            result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
            return result;
        }
    }

    public static interface StatisticsObserver {

        /**
         * An item was started.
         *
         * @param item the item.
         */
        void onStatisticsItemChanged(StatisticsItem item);
    }

    /**
     * Constructs a statistics manager.
     *
     * @param storage the storage.
     * @param packageHandler the package manager.
     */
    public StatisticsManager(Storage storage, PackageHandler packageHandler) {
        // Package callbacks are delivered on the main looper, so the map cleanup they trigger
        // starts there.
        Handler uiThreadHandler = new Handler(Looper.getMainLooper());

        mStorage = storage;
        mPackageHandler = packageHandler;
        mPackageChangeListener = new OnPackageChangeListener() {
            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                // Keeps statistics only for activities the package still has. If the package
                // reports no activities, nothing is removed.
                Set<ActivityItem> items = mPackageHandler.getActivityItemSet(packageName, user);
                if (!items.isEmpty()) {
                    Set<String> activityNames = new HashSet<String>();
                    for (ActivityItem item : items) {
                        activityNames.add(item.getName());
                    }

                    removeStatisticsData(packageName, user, activityNames);
                }
            }

            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
                // Drops every entry for this package and user, both in storage and in memory.
                removeStatisticsData(packageName, user);
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle user) {
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle user) {
            }
        };
        mPackageHandler.addOnPackageChangeListener(mPackageChangeListener, uiThreadHandler);
    }

    /**
     * Static so it also works on snapshots returned by getStatisticsItems. A missing key counts as
     * 0.
     */
    public static int getStartCount(String packageName, String name, UserHandle user,
            Map<StatisticsKey, StatisticsItem> statsItems) {
        StatisticsKey key = new StatisticsKey(packageName, name, user);
        StatisticsItem item = statsItems.get(key);
        return (item != null) ? item.getStartCount() : 0;
    }

    private void notifyStatisticsItemChanged(StatisticsItem item) {
        for (StatisticsObserver statisticsObserver : mStatisticsObservers) {
            statisticsObserver.onStatisticsItemChanged(item);
        }
    }

    private void writeItemToStorage(final StatisticsKey key, final StatisticsItem item) {
        new AsyncTask<StatisticsItem, Void, Long>() {

            @Override
            protected Long doInBackground(StatisticsItem... params) {
                // params[0] is the same instance held in the map, so storage gets whatever count
                // it has when the task runs.
                StatisticsItem statsItem = params[0];
                return mStorage.insertStatisticsItem(statsItem);
            }

            @Override
            protected void onPostExecute(Long rowId) {
                // A null or -1 row id means the insert failed. The one increment is then rolled
                // back, and an entry left with no starts is dropped. remove(key, item) only
                // removes it if the key still maps to this same instance.
                if (rowId != null && rowId != -1) {
                    notifyStatisticsItemChanged(item);
                } else if (item.getStartCount() > 1) {
                    item.setStartCount(item.getStartCount() - 1);
                } else {
                    mStatisticsItems.remove(key, item);
                }
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor(), item);
    }

    /**
     * Adds an observer for observing application statistics changes.
     *
     * @param statisticsObserver the observer to add.
     */
    public void addStatisticsObserver(StatisticsObserver statisticsObserver) {
        mStatisticsObservers.add(statisticsObserver);
    }

    /**
     * Returns the count for the number of times the activityItem has been started.
     *
     * @param activityItem the item to get the count for.
     *
     * @return the start count.
     */
    public int getStartCount(ActivityItem activityItem) {
        String packageName = activityItem.getPackageName();
        String name = activityItem.getName();
        UserHandle user = activityItem.getUser();

        return getStartCount(packageName, name, user, mStatisticsItems);
    }

    /**
     * Returns the count for the number of times the Item with the packageName and name has been
     * started.
     *
     * @param packageName the packageName.
     * @param name the activity name or shortcut component.
     * @param user the user for the item.
     *
     * @return the start count.
     */
    public int getStartCount(String packageName, String name, UserHandle user) {
        return getStartCount(packageName, name, user, mStatisticsItems);
    }

    /**
     * Returns all the StatisticsItem for launched apps(activities) and shortcuts.
     *
     * @return a map of all StatisticsItem for all apps(activities) and shortcuts
     */
    public Map<StatisticsKey, StatisticsItem> getStatisticsItems() {
        // Snapshot of the map. The StatisticsItem values are the same instances the manager keeps
        // mutating.
        return new HashMap<StatisticsKey, StatisticsItem>(mStatisticsItems);
    }

    /**
     * Increments the number of times the item has been started. It doesn't start,
     * only increments the start number. If item is already in the list it's count is incremented,
     * if not a new item is added to the list.
     *
     * @param item the ActivityItem or ShortcutItem to increment the number for.
     */
    public void incrementStartCount(Item item) {
        // Only activities and shortcuts are counted; other item types are ignored.
        if (item instanceof ActivityItem) {
            ActivityItem activityItem = (ActivityItem) item;
            String packageName = activityItem.getPackageName();
            UserHandle user = activityItem.getUser();
            String className = activityItem.getName();

            incrementStartCount(packageName, className, user);
        } else if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            String packageName = shortcutItem.getPackageName();

            // Only launcher shortcuts with both a package and a class name are counted.
            if (packageName != null && shortcutItem.isLauncherShortcut()) {
                String className = shortcutItem.getClassName();
                UserHandle user = item.getUser();
                if (className != null) {
                    incrementStartCount(packageName, className, user);
                }
            }
        }
    }

    /**
     * Increments the number of times the item has been started. It doesn't start,
     * only increments the start number. If item is already in the list it's count is incremented,
     * if not a new item is added to the list.
     *
     * @param packageName the package name for the item.
     * @param name the class name of the item.
     * @param user the user for the package.
     */
    public void incrementStartCount(String packageName, String name, UserHandle user) {
        StatisticsKey key = new StatisticsKey(packageName, name, user);
        StatisticsItem item = mStatisticsItems.get(key);
        if (item == null) {
            item = new StatisticsItem(key.mPackageName, key.mName, key.mUser);

            mStatisticsItems.put(key, item);
        }

        // Incremented in place, so anyone holding this instance sees the new count at once.
        item.setStartCount(item.getStartCount() + 1);

        // Every single increment is written to storage.
        writeItemToStorage(key, item);
    }

    /**
     * Read from the db and populate the hash map with the data.
     */
    public void readStatisticsDataFromStorageSync() {
        // Blocks on the storage read. Rows read replace any in-memory entry with the same key.
        if (!mIsLoaded.get()) {
            List<StatisticsItem> items = mStorage.getApplicationStatistics();
            for (StatisticsItem item: items) {
                StatisticsKey key = new StatisticsKey(item.getPackageName(), item.getName(),
                        item.getUser());
                mStatisticsItems.put(key, item);
            }
            // Set only after every row is in the map.
            mIsLoaded.set(true);
        }
    }

    /**
     * Removes an item asynchronously from the database.
     *
     * @param statisticsItem the item to remove.
     */
    public void removeStatisticsData(final StatisticsItem statisticsItem) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The delete runs with a copy taken on the storage thread.
                StatisticsItem item = new StatisticsItem(statisticsItem);

                mStorage.deleteStatisticsItem(item);
                return null;
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Remove all items with the packageName and user.
     *
     * @param packageName the packageName.
     * @param user the user for the package.
     */
    public void removeStatisticsData(final String packageName, final UserHandle user) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The storage delete runs first. The map is cleaned in onPostExecute on the main
                // thread only after it finishes.
                mStorage.deleteStatistics(packageName, user);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Remove all corresponding values from the hash map.
                List<StatisticsKey> keysToDelete = new ArrayList<StatisticsKey>();

                for (StatisticsKey key : mStatisticsItems.keySet()) {
                    if ((key != null) && (key.mPackageName.equals(packageName)) &&
                            (user.equals(key.mUser))) {
                        keysToDelete.add(key);
                    }
                }

                for (StatisticsKey key : keysToDelete) {
                    mStatisticsItems.remove(key);
                }
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Keeps data from given activityNames and removes the rest for the packageName and user.
     *
     * @param packageName the packageName.
     * @param user the user for the package.
     * @param activityNames the names to keep.
     */
    public void removeStatisticsData(final String packageName, final UserHandle user, final Set<String> activityNames) {

        new AsyncTask<Void, Void, List<StatisticsKey>>() {

            @Override
            protected List<StatisticsKey> doInBackground(Void... params) {
                List<StatisticsKey> candidateKeysToDelete = new ArrayList<StatisticsKey>();
                List<StatisticsKey> keysToDelete = new ArrayList<StatisticsKey>();

                // Get everything that is for the package.
                for (StatisticsKey key : mStatisticsItems.keySet()) {
                    // Keys with a null user are never selected here.
                    if ((key != null) && (packageName.equals(key.mPackageName)) && (key.mUser != null)
                            && (key.mUser.equals(user))) {
                        candidateKeysToDelete.add(key);
                    }
                }

                // Filter out the key names that are not active in the system.
                for (StatisticsKey key : candidateKeysToDelete) {
                    // Names present in activityNames are kept; everything else for the package and
                    // user is removed.
                    if (!activityNames.contains(key.mName)) {
                        keysToDelete.add(key);
                    }
                }

                for (StatisticsKey key : keysToDelete) {
                    StatisticsItem item = mStatisticsItems.get(key);
                    if (item != null) {
                        // Storage rows go on the executor thread. Map entries are removed
                        // afterwards in onPostExecute.
                        mStorage.deleteStatisticsItem(item);
                    }
                }

                return keysToDelete;
            }

            @Override
            protected void onPostExecute(List<StatisticsKey> keysToDelete) {
                for (StatisticsKey key : keysToDelete) {
                    mStatisticsItems.remove(key);
                }
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Removes an observer that has been listening for statistics changes.
     *
     * @param statisticsObserver the observer remove.
     */
    public void removeStatisticsObserver(StatisticsObserver statisticsObserver) {
        mStatisticsObservers.remove(statisticsObserver);
    }

    /**
     * Makes sure that there are not items that don't exist in the system.
     */
    public void syncStatisticsData() {
        // Runs only after readStatisticsDataFromStorageSync has loaded the map.
        if (mIsLoaded.get()) {
            List<StatisticsKey> keysToBEremoved = new ArrayList<StatisticsKey>();
            for (StatisticsKey key : mStatisticsItems.keySet()) {
                StatisticsItem item = mStatisticsItems.get(key);
                String packageName = item.getPackageName();
                String name = item.getName();
                UserHandle user = item.getUser();

                // Check this against the package handler.
                if (!mPackageHandler.isActivityInstalled(packageName, name, user)) {
                    // The activity in that package no longer exist in the system.

                    // just check that the package is not unavailable
                    // (In FOTA or unmounted external sd card).
                    boolean isPackageUnavailable =
                            user != null && mPackageHandler.isPackageUnavailable(packageName, user);
                    // Entries for unavailable packages, such as those on unmounted external
                    // storage, are kept. A null user skips that check, so such entries are
                    // removed.
                    if (!isPackageUnavailable) {
                        keysToBEremoved.add(key);
                    }
                }
            }

            for (StatisticsKey key : keysToBEremoved) {
                // Removed from memory immediately, while the storage delete runs asynchronously.
                StatisticsItem item = mStatisticsItems.remove(key);
                removeStatisticsData(item);
            }
        }
    }
}
