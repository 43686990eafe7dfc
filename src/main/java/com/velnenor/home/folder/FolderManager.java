package com.velnenor.home.folder;

import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.RemoveSyncable;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.MathUtil;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The FolderManager is used to read and edit the content of folders.
 */
public class FolderManager {

    /**
     * The folder cache. Each list is also the lock for its own contents: code that reads or
     * changes a folder's items does so inside synchronized on that list, so the same list instance
     * must stay in the map while the folder is in use.
     */
    private final Storage mStorage;
    private final Worker mWorker;
    private final PackageHandler mPackageHandler;
    private final ObserverList<FolderChangeListener> mFolderChangeListeners = new ObserverList<>();
    private final ConcurrentMap<Long, List<Item>> mFolderList
            = new ConcurrentHashMap<Long, List<Item>>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final OnPackageChangeListener mOnPackageChangeListener;
    private final int mMaxNumberOfMiniatures;

    private BadgeManager mBadgeManager;

    private BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;

    /**
     * Creates a new FolderManager. Registers itself as a listener for package changes.
     * @param storage The storage to persist the content of the folders.
     * @param packageHandler The PackageHandler to manage packages changes.
     * @param worker Used to do database write operations in a worker thread.
     * @param badgeManager The manager to handle badge notifications.
     * @param maxNumberOfMiniatures The maximum number of folder items to fetch.
     */
    public FolderManager(Storage storage, PackageHandler packageHandler, Worker worker,
            BadgeManager badgeManager, int maxNumberOfMiniatures) {
        mStorage = storage;
        mPackageHandler = packageHandler;
        mWorker = worker;
        mBadgeManager = badgeManager;
        mMaxNumberOfMiniatures = maxNumberOfMiniatures;

        // Package events only act on folders already in the cache. Folders not loaded yet are
        // synced from storage when first read.
        mOnPackageChangeListener = new OnPackageChangeListener() {
            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
                // Do nothing
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                for (Map.Entry<Long, List<Item>> entry : mFolderList.entrySet()) {
                    long uniqueFolderId = entry.getKey();
                    List<Item> items = entry.getValue();
                    syncFolderItemsPackageChanged(uniqueFolderId, items, packageName, user);
                }
            }

            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
                for (Map.Entry<Long, List<Item>> entry : mFolderList.entrySet()) {
                    long uniqueFolderId = entry.getKey();
                    List<Item> items = entry.getValue();
                    syncFolderItemsPackageRemoved(uniqueFolderId, items, packageName, user);
                }
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle user) {
                for (String packageName:packageNames) {
                    handleAvailabilityChange(packageName, user);
                }
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle user) {
                for (String packageName:packageNames) {
                    handleAvailabilityChange(packageName, user);
                }
            }

            // Availability changes never remove items. A folder holding the package is only told
            // to redraw, so its items stay in place while the package is unavailable.
            private void handleAvailabilityChange(String packageName, UserHandle user) {
                for (Map.Entry<Long, List<Item>> entry : mFolderList.entrySet()) {
                    long uniqueFolderId = entry.getKey();
                    List<Item> items = entry.getValue();
                    synchronized (items) {
                        if (containsPackage(packageName, items)) {
                            notifyFolderChanged(uniqueFolderId);
                        }
                    }
                }

            }
        };
        mPackageHandler.addOnPackageChangeListener(mOnPackageChangeListener,
                mMainThreadHandler);
        // Badge callbacks go through the same main-looper handler as package callbacks.
        createBadgeListener();
    }

    private boolean containsPackage(String packageName, List<Item> items) {
        boolean result = false;
        for (Item item:items) {
            if (packageName.equals(item.getPackageName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Notifies every cached folder that holds the badged item, either directly or through a
     * shortcut that resolves to that launcher activity.
     */
    private void createBadgeListener() {
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {

            @Override
            public void onBadgeChanged(Item item) {
                for (Map.Entry<Long, List<Item>> entry : mFolderList.entrySet()) {
                    List<Item> items = entry.getValue();
                    long folderUniqueId = entry.getKey();
                    if (items != null) {
                        synchronized (items) {
                            if (folderContainsBadgeItem(items, item)) {
                                notifyFolderBadgeChanged(folderUniqueId);
                            }
                        }
                    }
                }
            }
        };
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener,
                mMainThreadHandler);
    }

    /**
     * Returns true when an item equals the badge item, or when a shortcut's launcher activity
     * does. An empty list returns false.
     */
    private boolean folderContainsBadgeItem(List<Item> items, Item badgeItem) {
        boolean result = true;
        for (Item item : items) {
            if (item.equals(badgeItem)) {
                return result;
            }
            if (item instanceof ShortcutItem) {
                ActivityItem aItem = ShortcutUtils
                        .createLauncherActivityFromShortcut((ShortcutItem) item);
                if (aItem != null && aItem.equals(badgeItem)) {
                    return result;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized on the manager so that two first reads of the same folder do not both load it.
     * putIfAbsent keeps any list already stored for this id, for example by insertFolder, so all
     * callers share, and lock, one instance.
     */
    private synchronized List<Item> getFolderContent(FolderItem folderItem) {
        long uniqueFolderId = folderItem.getUniqueId();
        List<Item> items = mFolderList.get(uniqueFolderId);
        if (items == null) {
            List<Item> newItems = getFolderItemsFromStorage(folderItem);
            items = mFolderList.putIfAbsent(uniqueFolderId, newItems);
            if (items == null) {
                items = newItems;
            }
        }
        return items;
    }

    /**
     * Loading also syncs the items with installed packages. During that sync the folder is not yet
     * in the map, so the replace in writeModelToStorage leaves the map unchanged, but listeners
     * are still notified and storage is still updated.
     */
    private List<Item> getFolderItemsFromStorage(FolderItem folderItem) {
        List<Item> items = mStorage.getFolderItems(folderItem);
        syncFolderItems(folderItem, items);
        return items;
    }

    private void notifyFolderAdded(final String pageViewName) {
        ObserverList.DispatchRunnable<FolderChangeListener> o =
                new ObserverList.DispatchRunnable<FolderChangeListener>() {
            @Override
            public void run(FolderChangeListener listener) {
                listener.onFolderAdded(pageViewName);
            }
        };
        mFolderChangeListeners.notifyObservers(o);
    }

    private void notifyFolderBadgeChanged(final long uniqueFolderId) {
        ObserverList.DispatchRunnable<FolderChangeListener> o =
                new ObserverList.DispatchRunnable<FolderChangeListener>() {
            @Override
            public void run(FolderChangeListener listener) {
                listener.onFolderChanged(uniqueFolderId);
            }
        };
        mFolderChangeListeners.notifyObservers(o);
    }

    private void notifyFolderChanged(final long uniqueFolderId) {
        ObserverList.DispatchRunnable<FolderChangeListener> o =
                new ObserverList.DispatchRunnable<FolderChangeListener>() {
            @Override
            public void run(FolderChangeListener listener) {
                listener.onFolderChanged(uniqueFolderId);
            }
        };
        mFolderChangeListeners.notifyObservers(o);
    }

    private void notifyFolderNameChanged(final long uniqueFolderId, final String name) {
        ObserverList.DispatchRunnable<FolderChangeListener> o =
                new ObserverList.DispatchRunnable<FolderChangeListener>() {
            @Override
            public void run(FolderChangeListener listener) {
                listener.onFolderNameChanged(uniqueFolderId, name);
            }
        };
        mFolderChangeListeners.notifyObservers(o);
    }

    private void syncFolderItemsPackageChanged(long uniqueFolderId, List<Item> items,
            String packageName, UserHandle user) {
        boolean hasChanged = false;
        List<Item> updated = new ArrayList<>();

        // Items from "com.android.stk" are never removed from a folder by this sync. Any other
        // item is taken out of the cached list, and the result of List.remove is reported.
        RemoveSyncable stksyncable = new RemoveSyncable() {
            @Override
            public boolean removeDuringSync(Item item) {
                if (!"com.android.stk".equals(item.getPackageName())) {
                    return items.remove(item);
                } else {
                    return false;
                }
            }
        };

        synchronized (items) {
            hasChanged |= SyncHelper.syncPackageChanged(stksyncable, null,
                            items, mPackageHandler.getActivityItemSet(packageName, user),
                            mPackageHandler.getUnavailableApps(), new HashSet<>(),
                            new HashSet<>(), packageName, user, updated);

            // When nothing was removed or updated but the folder holds the package, listeners are
            // still told so the folder is redrawn.
            if (hasChanged) {
                writeModelToStorage(uniqueFolderId, items, updated);
            } else if (containsPackage(packageName, items)) {
                notifyFolderChanged(uniqueFolderId);
            }
        }
    }

    /**
     * Same removal rule as for changed packages: "com.android.stk" items are kept.
     */
    private void syncFolderItemsPackageRemoved(long uniqueFolderId, List<Item> items,
            String packageName, UserHandle user) {
        RemoveSyncable stksyncable = new RemoveSyncable() {
            @Override
            public boolean removeDuringSync(Item item) {
                if (!"com.android.stk".equals(item.getPackageName())) {
                    return items.remove(item);
                } else {
                    return false;
                }
            }
        };

        List<Item> updated = new ArrayList<>();
        boolean hasChanged = false;
        synchronized (items) {
            hasChanged |= SyncHelper.syncPackageRemoved(stksyncable, items, packageName,
                    user, updated);
            if (hasChanged) {
                writeModelToStorage(uniqueFolderId, items, updated);
            }
        }
    }


    /**
     * Register a single listener to be called when a folder content changes.
     *
     * @param listener Listener to add.
     * @param handler Handler to access content changes.
     */
    public void addFolderChangeListener(FolderChangeListener listener,
            Handler handler) {
        mFolderChangeListeners.registerObserver(listener, handler);
    }

    /**
     * Add an item to the content of a specific folder. Changes this position of the item to be
     * last in the folder.
     *
     * @param folder Folder to add item to.
     * @param item Item to add to the folder.
     */
    public void addItem(FolderItem folder, Item item) {
        // The item is placed last. Its position is the size before the add, so a folder of 3 items
        // gives it position 3, and page 0.
        List<Item> items = getFolderContent(folder);
        synchronized (items) {
            List<Item> insertedFolderItems = new ArrayList<>(1);
            // Not a global page view, we always want 0 here
            item.setPageViewName("folder");
            item.setLocation(new ItemLocation(0, items.size()));
            insertedFolderItems.add(item);
            // In safe mode only the in-memory list changes. Nothing is persisted.
            if (!mPackageHandler.isSafeMode()) {
                mStorage.insertFolderItems(folder, insertedFolderItems);
            }

            items.add(item);

            long uniqueFolderId = folder.getUniqueId();
            // This puts back the same list instance, so the lock used by other callers stays
            // valid.
            mFolderList.put(uniqueFolderId, items);
        }
        notifyFolderChanged(folder.getUniqueId());
    }

    /**
    * Clear the content of the temporary folder.
    */
    public void clearTempFolder() {
        mStorage.clear("temp_folder");
    }

    /**
     * Looks up if folder contains a specific item.
     * @param folderItem The folder to query.
     * @param checkItem The item to search for.
     * @return True if the specified item is present.
     */
    public boolean folderContainsItem(FolderItem folderItem, Item checkItem) {
        boolean containsItem = false;
        // Searches a copy, so the folder lock is not held during the comparison. It loads the
        // folder if needed.
        for (Item item : getFolderItems(folderItem)) {
            if (item.equals(checkItem)) {
                containsItem = true;
                break;
            }
        }
        return containsItem;
    }

    /**
     * Query the total badge summary of all application items in the given folder.
     * @param folderId The id of the folder to query.
     * @return A string representing total badge count of all items in the folder.
     *         Returns null if there are no badges in the folders.
     */
    public String getBadge(long folderId) {

        String badgeString = null;
        int maxBadgeCount = BadgeManager.getMaximumBadgeCount();
        String maxBadgeText = BadgeManager.getMaximumBadgeText();

        int count = 0;
        String itemBadge;
        List<Item> items = mFolderList.get(folderId);
        if (items != null) {
            synchronized (items) {
                for (Item item : items) {
                    itemBadge = null;
                    if (item instanceof ShortcutItem) {
                        ActivityItem aItem = ShortcutUtils
                                .createLauncherActivityFromShortcut((ShortcutItem) item);
                        if (aItem != null) {
                            itemBadge = mBadgeManager.getBadgeMessage(aItem);
                        }
                    } else {
                        itemBadge = mBadgeManager.getBadgeMessage(item);
                    }

                    if (itemBadge != null) {
                        try {
                            // Badge counts are summed. With a maximum of 99, badges "60" and "50"
                            // reach 110 and the maximum text is returned at once, without reading
                            // further items.
                            count += Integer.parseInt(itemBadge);
                            if (count > maxBadgeCount) {
                                return maxBadgeText;
                            }
                        } catch (NumberFormatException e) {
                            // Non-numeric badges are not counted
                        }
                    }
                }
            }
            // Keeps a negative sum at 0, so no badge string is produced.
            count = MathUtil.clamp(count,
                    0,
                    BadgeManager.getMaximumBadgeCount());

            if (count > 0) {
                badgeString = Integer.toString(count);
            }
        }
        return badgeString;
    }

    /**
     * Query for a limited number of items in the specified folder.
     * Meant to be used for
     * miniatures when the whole list doesn't have to be fetched to save performance.
     * Please note that this can still fetch the full list from persistent storage.
     *
     * @param folderItem Folder item descriptor.
     * @return The items for the folder. DO NOT MODIFY THE RESULT LIST!
     * @see {@link FolderManager#getFolderItems(FolderItem)}
     */
    public List<Item> getFolderItemMiniatures(FolderItem folderItem) {
        List<Item> items = getFolderItems(folderItem);
        return items.subList(0, Math.min(items.size(), mMaxNumberOfMiniatures));
    }

    /**
     * Returns a list of the items in a folder.
     *
     * @param folderItem Folder item descriptor.
     * @return List of items in the folder <strong>by copy</strong>.
     * @see {@link FolderManager#getFolderItemMiniatures(FolderItem)}
     */
    public List<Item> getFolderItems(FolderItem folderItem) {
        // Returns a copy made under the lock, so callers can iterate without holding it.
        List<Item> items = getFolderContent(folderItem);

        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    /**
     * This is a relatively expensive operation to perform, so avoid calling this unless you
     * really need the number of items in a folder.
     *
     * @param folderItem Folder item descriptor.
     * @return The number of items in the folder.
     */
    public int getNumberOfItemsInFolder(FolderItem folderItem) {
        List<Item> items = getFolderContent(folderItem);

        synchronized (items) {
            return items.size();
        }
    }

    /**
     * Inserts a new folder.
     *
     * @param newFolderItem FolderItem that is created.
     * @param moveItems List of items to place in the folder.
     */
    public void insertFolder(FolderItem newFolderItem, List<Item> moveItems) {
        insertFolder(newFolderItem, moveItems, !mPackageHandler.isSafeMode());
    }

    /**
     * Inserts a new folder.
     *
     * @param newFolderItem FolderItem that is created.
     * @param moveItems List of items to place in the folder.
     * @param storeItems Indicates if items should be stored in persistent storage or not.
     */
    public void insertFolder(final FolderItem newFolderItem, final List<Item> moveItems,
            boolean storeItems) {
        String destination = newFolderItem.getPageViewName();
        List<Item> pageItems = new ArrayList<Item>();
        pageItems.add(newFolderItem);

        // The folder is written to its page view before its items.
        if (storeItems) {
            mStorage.insertPageViewItems(destination, pageItems);
            mStorage.insertFolderItems(newFolderItem, moveItems);
        }

        long uniqueFolderId = newFolderItem.getUniqueId();
        mFolderList.put(uniqueFolderId, moveItems);

        notifyFolderAdded(destination);
    }



    /**
     * Checks if the folder is empty.
     *
     * @param folderItem The folder to test.
     * @return True if the folder is empty.
     */
    public boolean isFolderEmpty(FolderItem folderItem) {
        boolean folderEmpty = false;
        List<Item> items = getFolderContent(folderItem);
        synchronized (items) {
            folderEmpty = items.size() == 0;
        }
        return folderEmpty;
    }

    /**
     * Remove item in-memory copy of the contents of a folder.
     *
     * @param folderItem Folder to remove cached data for.
     */
    public void removeCachedFolder(FolderItem folderItem) {
        mFolderList.remove(folderItem.getUniqueId());
    }

    /**
     * Unregister a single listener to be called when a folder content changes.
     *
     * @param listener Listener to remove.
     */
    public void removeFolderChangeListener(FolderChangeListener listener) {
        mFolderChangeListeners.unregisterObserver(listener);
    }

    /**
     * Removes an item with this id from the content of a specific folder.
     *
     * @param folder The folder to remove an item from.
     * @param uniqueId Id of the item to remove.
     *
     */
    public void removeFolderItem(FolderItem folder, long uniqueId) {
        long uniqueFolderId = folder.getUniqueId();
        List<Item> items = mFolderList.get(uniqueFolderId);
        if (items != null) {
            Item item;
            List<Item> removed;
            synchronized (items) {
                int count = items.size();
                for(int i = 0; i < count; i++) {
                    item = items.get(i);
                    if (item.getUniqueId() == uniqueId) {
                        removed = new ArrayList<>();
                        removed.add(item);
                        items.remove(i);

                        writeModelToStorage(uniqueFolderId, items, removed);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set the name of the folder.
     *
     * @param folderItem Folder to set name for.
     * @param name New name for the folder.
     */
    public void setFolderName(FolderItem folderItem, String name) {
        folderItem.setName(name);
        notifyFolderNameChanged(folderItem.getUniqueId(), name);
    }

    /**
     * Updates the content of the folder to match the content of the package manager.
     * Will also store changes in storage and notify folder content change if necessary.
     *
     * @param folderItem The descriptor of the folder.
     * @return True if the folder content changed.
     */
    public boolean syncFolder(FolderItem folderItem) {
        List<Item> items = getFolderContent(folderItem);

        boolean hasChanged = false;
        synchronized (items) {
            hasChanged = syncFolderItems(folderItem, items);
        }

        if (hasChanged) {
            notifyFolderChanged(folderItem.getUniqueId());
        }
        return hasChanged;
    }

    /**
     * Synchronizes the given folder content with the installed packages and
     * stores any changes.
     *
     * @return True if the content changed.
     */
    protected boolean syncFolderItems(final FolderItem folder, List<Item> items) {
        List<Item> updated = new ArrayList<>();

        RemoveSyncable stksyncable = new RemoveSyncable() {
            @Override
            public boolean removeDuringSync(Item item) {
                if (!"com.android.stk".equals(item.getPackageName()) || "apptray".equals(folder.getPageViewName())) {
                    return items.remove(item);
                } else {
                    return false;
                }
            }
        };

        boolean hasChanged = SyncHelper.sync(stksyncable, null, items, mPackageHandler, null,
                updated);

        if (hasChanged) {
            writeModelToStorage(folder.getUniqueId(), items, updated);
        }

        return hasChanged;
    }

    /**
     * Update the cached model with removed and changed items.
     *
     * @param uniqueFolderId The folder to be updated.
     * @param items Content with Item that should be retained. Warning! Data is not synchronized!
     * @param removed Content with Item that should be removed.
     */
    protected void writeModelToStorage(long uniqueFolderId, List<Item> items,
            List<Item> removed) {
        final List<Item> itemsUpdateCopy = new ArrayList<Item>(items);
        final List<Item> itemsRemoveCopy = removed != null ? new ArrayList<Item>(removed) : null;
        // Positions are renumbered 0..n-1 after removals. For example, removing position 1 from
        // items at 0, 1 and 2 leaves 0 and 2, which become 0 and 1.
        if (itemsRemoveCopy != null) {// Reindex if items where displaced.
            int index = 0;
            for (Item item : itemsUpdateCopy) {
                item.getLocation().position = index++;
            }
        }

        // replace only updates a folder id that is already present. It never adds a folder to the
        // cache.
        mFolderList.replace(uniqueFolderId, items);

        notifyFolderChanged(uniqueFolderId);

        if (!mPackageHandler.isSafeMode()) {
            // Storage writes run on the worker thread, with deletions done before the position
            // updates.
            mWorker.post(new Worker.Task() {
                @Override
                public void onExecute() {
                    if (itemsRemoveCopy != null) {
                        for (Item item : itemsRemoveCopy) {
                            mStorage.deleteFolderItem(item);
                        }
                    }
                    mStorage.updateFolderItems(itemsUpdateCopy);
                }
            });
        }
    }



    /**
     * Listener for changes in folder content.
     */
    public interface FolderChangeListener {
        /**
         * Called when a new folder has been added.
         *
         * @param pageViewName Name of the item view the folder was added to.
         */
        void onFolderAdded(String pageViewName);

        /**
         * Called when the content of a folder has been changed.
         *
         * @param uniqueId The folders uniqueId.
         */
        void onFolderChanged(long uniqueId);

        /**
         * Called when the name of a folder has been changed.
         *
         * @param uniqueId The folder's uniqueId.
         * @param name The new name of the folder.
         */
        void onFolderNameChanged(long uniqueId, String name);
    }
}
