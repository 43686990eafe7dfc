/*
 * Keeps the item list of one page view, rejecting items whose locations overlap, and runs its
 * storage and resource work as background tasks on the shared storage executor. load() reads items
 * off the main thread, adds them back on the main thread and discards the ones that are rejected.
 * Runnables queued with addOnLoadedRunnable run only after a subclass calls setModelLoaded.
 * Changes go through addItem and the remove methods, then notifyOnModelChanged and
 * writeModelToStorage, which persists a snapshot of the list. Badge and folder listeners created
 * in the constructor keep items up to date until onDestroy unregisters them and sets mIsDestroyed,
 * which late async callbacks check.
 */
package com.velnenor.home.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.MutableInt;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Model {

    private static final String TAG = "Model";

    /**
     * Items placed in this page view. Entries added through addItem never overlap another entry's
     * location, and id lookups return the first entry whose id matches.
     */
    protected final List<Item> mItems;

    /**
     * Set to null by onDestroy, so package listeners can no longer be registered or removed
     * afterwards.
     */
    protected PackageHandler mPackageHandler;

    /**
     * May be null. Every use checks for null, and deleteItemResource falls back to the item
     * creator when there is no handler.
     */
    protected ResourceHandler mResourceHandler;

    protected FolderManager mFolderManager;

    protected BadgeManager mBadgeManager;

    protected final ItemCreator mItemCreator;

    protected final String mPageViewName;

    protected final Storage mStorage;

    /**
     * Read once from the package handler at construction. In safe mode, renames are not written,
     * updateModelToStorage does nothing, and writeModelToStorage only deletes widget, advanced
     * widget and tip items.
     */
    protected final boolean mIsSafeMode;

    protected FolderManager.FolderChangeListener mFolderChangeListener;

    private BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;

    protected PackageHandler.OnPackagesLoadedListener mOnPackagesLoadedListener;

    protected OnPackageChangeListener mOnPackageChangedListener;

    protected ResourceHandler.OnResourceLoadedCallback mOnResourceLoadedCallback;

    /**
     * Created lazily by addOnLoadedRunnable, then run once and set to null by
     * runOnLoadedRunnables.
     */
    private ArrayList<Runnable> mOnLoadedRunnables;

    /**
     * Atomic because load state is read and written through isLoaded, setModelLoaded and
     * setModelUnloaded, which the code does not tie to one thread.
     */
    private final AtomicBoolean mIsLoaded = new AtomicBoolean(false);

    protected final List<ModelObserver> mModelObservers = new ArrayList<>();

    /**
     * Checked by the onPostExecute callbacks of background tasks, so results that arrive after
     * onDestroy do not touch the model.
     */
    protected boolean mIsDestroyed = false;

    protected final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * configureModel calls saveOldState and then updateState before applying new items, and calls
     * restoreSavedState only if the new items could not all be placed.
     */
    protected interface ModelStateConfigurable {
        void saveOldState();
        void restoreSavedState();
        void updateState();
    }

    public Model(String pageViewName, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager, FolderManager folderManager,
            ItemCreator itemCreator) {
        mPackageHandler = packageHandler;
        mStorage = storage;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mItems = new ArrayList<>();
        mBadgeManager = badgeManager;
        mItemCreator = itemCreator;
        mPageViewName = pageViewName;
        // Safe mode is fixed for the lifetime of the model and is not read again from the package
        // handler.
        mIsSafeMode = packageHandler.isSafeMode();
        // Runs last, after every field is set, because the badge listener is registered at once
        // and its callback reads mItems and mResourceHandler.
        createBadgeListener();
        createFolderChangeListener();
    }

    /**
     * Removes the items from the list by id right away, deletes their stored rows on the storage
     * executor, and only then deletes their resources on the main thread. A failing delete is
     * logged and the loop moves on to the next item.
     */
    private void clearItemsFromModel(final List<Item> itemsToClear) {
        removeAll(itemsToClear);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                for (Item item : itemsToClear) {
                    try {
                        mStorage.deletePageViewItem(item);
                    } catch (Throwable t) {
                        Log.e(TAG, "Problem cleaning item: " + item);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Resources are not deleted once onDestroy has run.
                if (!mIsDestroyed) {
                    for (Item item : itemsToClear) {
                        deleteItemResource(item);
                    }
                }
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private void createBadgeListener() {
        // Refreshes and notifies for a changed item only if it is in this model. Shortcuts are
        // checked in either case, because a shortcut's badge follows the launcher activity it
        // points to.
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {
            @Override
            public void onBadgeChanged(Item item) {
                if (contains(item)) {
                    updateDynamicResource(item);
                    notifyOnModelItemChanged(item);
                }
                updateShortcutBadges(item);
            }
        };
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener, mMainThreadHandler);
    }

    private static boolean isActivityResource(Item item) {
        return item instanceof ActivityItem;
    }

    /**
     * A folder needs at least two items, so counts of 0 and 1 return true and 2 returns false.
     */
    public static boolean isBelowMinimumNumberOfItemsInFolder(int nbrOfItems) {
        return nbrOfItems < 2;
    }

    /**
     * A null location or a null list counts as not vacant, while an empty list makes any location
     * vacant. Items without a location never block. Overlap is tested, not equality, so a spanning
     * widget blocks every cell it covers.
     */
    public static boolean isVacant(ItemLocation location, List<Item> modelItems) {
        if (location == null || modelItems == null) {
            return false;
        }
        for (Item item : modelItems) {
            ItemLocation itemLocation = item.getLocation();
            if (itemLocation != null && location.overlaps(itemLocation)) {
                return false;
            }
        }
        return true;
    }

    private void releaseItemResource(Item item) {
        if (mResourceHandler != null) {
            mResourceHandler.releaseResource(item);
        }
    }

    private void removeCachedFolders(List<Item> items) {
        for (Item item : items) {
            if (item instanceof FolderItem) {
                mFolderManager.removeCachedFolder((FolderItem)item);
            }
        }
    }

    /**
     * Each queued runnable runs once and the queue is then dropped, so a later addOnLoadedRunnable
     * runs its runnable directly because the loaded flag is already set. After onDestroy the queue
     * is left unrun.
     */
    private void runOnLoadedRunnables() {
        if (!mIsDestroyed && mOnLoadedRunnables != null) {
            for (Runnable onLoadedRunnable : mOnLoadedRunnables) {
                onLoadedRunnable.run();
            }
            mOnLoadedRunnables.clear();
            mOnLoadedRunnables = null;
        }
    }

    private void updateDynamicResource(Item item) {
        if (mResourceHandler != null) {
            mResourceHandler.updateDynamicResource(item);
        }
    }

    /**
     * Scans every shortcut in the model, rebuilds the launcher activity it points to and compares
     * it with equals, so all shortcuts to the same activity are refreshed.
     */
    private void updateShortcutBadges(Item changedItem) {
        for (Item item : mItems) {
            if (item instanceof ShortcutItem) {
                ShortcutItem shortcutItem = (ShortcutItem)item;
                ActivityItem activityItem =
                        ShortcutUtils.createLauncherActivityFromShortcut(shortcutItem);
                if (activityItem != null && activityItem.equals(changedItem)) {
                    updateDynamicResource(shortcutItem);
                    notifyOnModelItemChanged(shortcutItem);
                }
            }
        }
    }

    /**
     * The counter is shared by the runnables registered on each model and starts at the list size.
     * Each model's load decrements it, and the callback runs when it reaches zero. For example,
     * with three models it runs after the third one loads. With an empty list nothing is
     * registered, so the callback never runs.
     */
    public static void waitForModelsToBeLoaded(
            List<Model> modelsToWaitFor, final Runnable onModelsLoadedCallback) {
        final MutableInt nbrOfModelsToWaitFor = new MutableInt(modelsToWaitFor.size());
        for (Model model : modelsToWaitFor) {
            model.addOnLoadedRunnable(new Runnable() {
                @Override
                public void run() {
                    nbrOfModelsToWaitFor.value = nbrOfModelsToWaitFor.value - 1;
                    if (nbrOfModelsToWaitFor.value == 0) {
                        onModelsLoadedCallback.run();
                    }
                }
            });
        }
    }

    public abstract void configureModel(Config config, OnConfigCompletedCallback onConfigCompletedCallback)
            throws ConfigException;

    protected abstract boolean isWithinBounds(ItemLocation location);

    protected abstract boolean syncItems(Collection<Item> items);

    protected abstract OnPackageChangeListener createOnPackageChangeListener();

    protected abstract PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener();

    protected abstract ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks();

    protected abstract List<Item> doLoadModel();

    protected abstract void doStoreModel(List<Item> itemsInModel, List<Item> itemsRemovedFromModel);

    /**
     * The base model accepts any non-null item.
     */
    public boolean acceptItem(Item item) {
        if (item != null) {
            return true;
        }
        return false;
    }

    /**
     * A drop onto an item is accepted only when the target is a folder and the dropped item is an
     * activity or a shortcut.
     */
    public boolean acceptItem(Item item, Item dropped) {
        return item != null && dropped != null
                && item instanceof FolderItem
                && (dropped instanceof ActivityItem || dropped instanceof ShortcutItem);
    }

    /**
     * Adds an item to the model.
     * @param item the item to add.
     * @return true if the item was added, false if its location is not vacant.
     */
    public boolean addItem(Item item) {
        // An item with a null location is always rejected, because isVacant returns false for a
        // null location.
        boolean add = isVacant(item.getLocation(), mItems);
        if (add) {
            mItems.add(item);
        }
        return add;
    }

    /**
     * Adds a list of items to the model.
     * @param itemsToAdd The list of items to add.
     * @return A list of items failed to be added to the model. The list is empty if all added OK.
     */
    public List<Item> addItems(List<Item> itemsToAdd) {
        // Items are placed in list order, so an item accepted earlier can block a later item in
        // the same list. The rejected items come back in their original order.
        List<Item> rejectedItems = new ArrayList<>();
        for (Item item : itemsToAdd) {
            if (!addItem(item)) {
                rejectedItems.add(item);
            }
        }
        return rejectedItems;
    }

    /**
     * The |= form tries every item, not just the ones before the first success. Observers are
     * notified and storage is written only when at least one item was added.
     */
    protected <E extends Item> boolean addItemsAndUpdatePersistentStorage(
                Collection<E> items, OnWriteCompletedCallback callback) {
        boolean isUpdated = false;
        for (E item : items) {
            isUpdated |= addItem(item);
        }
        if (isUpdated) {
            notifyOnModelChanged();
            writeModelToStorage(callback);
        }
        return isUpdated;
    }

    public void addModelObserver(ModelObserver obs) {
        mModelObservers.add(obs);
    }

    /**
     * Adds a Runnable to be executed on the UI thread when the model
     * has been loaded. If the model has already been loaded,
     * this method will execute the runnable immediately.
     */
    public void addOnLoadedRunnable(Runnable r) {
        // When the model is already loaded, the runnable runs synchronously on the caller's thread
        // instead of being posted.
        if (mIsLoaded.get()) {
            r.run();
        } else {
            if (mOnLoadedRunnables == null) {
                mOnLoadedRunnables = new ArrayList<>();
            }
            mOnLoadedRunnables.add(r);
        }
    }

    /**
     * A container can be made only from two launchable items, each of them an activity or a
     * shortcut.
     */
    public boolean canCreateContainer(Item i1, Item i2) {
        if (i1 != null
                && i2 != null
                && (i1 instanceof ActivityItem || i1 instanceof ShortcutItem)
                && (i2 instanceof ActivityItem || i2 instanceof ShortcutItem)) {
            return true;
        }
        return false;
    }

    public void clear() {
        // Passes a copy because clearItemsFromModel removes from mItems at once and then iterates
        // its list again on a background thread.
        clearItemsFromModel(new ArrayList<Item>(mItems));
    }

    /**
     * Both the new items and the callback are required. Items are created with resources on the
     * storage executor and then swapped in on the main thread, and the callback reports true only
     * after the write completes.
     */
    protected void configureModel(
            final List<Item> newItems, final ModelStateConfigurable modelStateConfigurable,
            final OnConfigCompletedCallback onConfigCompletedCallback) {
        if (newItems == null || onConfigCompletedCallback == null) {
            throw new IllegalArgumentException();
        }

        new AsyncTask<Void, Void, List<Item>>() {
            @Override
            protected List<Item> doInBackground(Void... params) {
                return mItemCreator.createItemsSync(newItems);
            }

            @Override
            protected void onPostExecute(List<Item> newItemsWithResources) {
                if (modelStateConfigurable != null) {
                    modelStateConfigurable.saveOldState();
                    modelStateConfigurable.updateState();
                }
                if (!updateModelItems(newItemsWithResources, new OnWriteCompletedCallback() {
                    @Override
                    public void onWriteCompleted() {
                        onConfigCompletedCallback.onConfigCompleted(true);
                    }
                })) {
                    if (modelStateConfigurable != null) {
                        modelStateConfigurable.restoreSavedState();
                    }
                    // The items created for this configuration were never placed, so their
                    // resources are deleted before reporting failure.
                    for (Item item : newItemsWithResources) {
                        deleteItemResource(item);
                    }
                    onConfigCompletedCallback.onConfigCompleted(false);
                }
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    public boolean contains(Item item) {
        return mItems.contains(item);
    }

    /**
     * Not supported by the base model, and a subclass must override it to export its
     * configuration.
     */
    public Config createConfig() {
        throw new UnsupportedOperationException();
    }

    protected void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {

            @Override
            public void onFolderAdded(String pageViewName) {
                if (mPageViewName.equals(pageViewName)) {
                    notifyOnModelChanged();
                }
            }

            @Override
            public void onFolderChanged(long folderId) {
                // Looks the folder up by id among the top-level items and casts it, so the id is
                // expected to belong to a FolderItem.
                for (Item item : mItems) {
                    if (item.getUniqueId() == folderId) {
                        FolderItem folderItem = (FolderItem)item;
                        int nbrOfItemsInFolder = mFolderManager.getNumberOfItemsInFolder(folderItem);

                        if (isBelowMinimumNumberOfItemsInFolder(nbrOfItemsInFolder)) {
                            // A folder left with one child is replaced by that child. A folder
                            // with a count of 0 is removed only if the folder manager also reports
                            // it as empty.
                            if (nbrOfItemsInFolder == 1) {
                                removeFolderIfItContainsOnlyOneItem(folderItem);
                            } else if (mFolderManager.isFolderEmpty(folderItem)) {
                                removeEmptyFolder(folderItem);
                            }
                        } else if (mResourceHandler != null) {
                            // A folder with two or more children stays, and only its resources are
                            // refreshed.
                            mResourceHandler.updateResources(item);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onFolderNameChanged(long folderId, String newName) {
                // The new name is set in memory and observers are notified. The single item is
                // written to storage unless the model is in safe mode.
                for (Item item : mItems) {
                    if (item.getUniqueId() == folderId) {
                        ((FolderItem) item).setName(newName);
                        notifyOnModelItemChanged(item);
                        if (!mIsSafeMode) {
                            updateStorage(item);
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * The item is removed by id, but its resource is deleted even when no item with that id was in
     * the model.
     */
    public void deleteItem(Item item) {
        removeItemWithId(item.getUniqueId());
        deleteItemResource(item);
    }

    protected void deleteItemResource(Item item) {
        if (mResourceHandler != null) {
            mResourceHandler.deleteResource(item);
        } else {
            mItemCreator.destroyItem(item);
        }
    }

    public List<Item> getConfigItems() {
        // The copy is shallow, and each folder is replaced by a copy that also carries its
        // children as temporary items, so the configuration holds folder contents while mItems
        // stays unchanged.
        ArrayList<Item> itemListForConfig = new ArrayList<>(mItems);
        int size = itemListForConfig.size();
        for (int i = 0; i < size; i++) {
            Item item = itemListForConfig.get(i);
            if (item instanceof FolderItem) {
                FolderItem folderItem = ((FolderItem)item);
                FolderItem folderForConfig = new FolderItem(folderItem);
                folderForConfig.addTemporaryItems(mFolderManager.getFolderItems(folderItem));
                itemListForConfig.set(i, folderForConfig);
            }
        }
        return itemListForConfig;
    }

    public int getCount() {
        // Reports 0 until the model is loaded, even when items have already been added.
        return isLoaded() ? mItems.size() : 0;
    }

    public List<Item> getFolderItems(FolderItem folderItem) {
        return mFolderManager.getFolderItems(folderItem);
    }

    public Item getItem(int index) {
        // Unlike getResource, this does not check whether the model is loaded.
        return mItems.get(index);
    }

    public Item getItemAtLocation(ItemLocation location) {
        if (location != null) {
            int size = mItems.size();
            for (int i = 0; i < size; i++) {
                Item item = mItems.get(i);
                // Matches only an exactly equal location, not an overlapping one as isVacant does.
                if (location.equals(item.getLocation())) {
                    return item;
                }
            }
        }
        return null;
    }

    public Item getItemWithId(long id) {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Item item = mItems.get(i);
            if (id == item.getUniqueId()) {
                return item;
            }
        }
        return null;
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(mItems);
    }

    public List<Item> getItemsOnPage(int pageNo) {
        List<Item> pageItems = new ArrayList<>();
        for (Item item : mItems) {
            // Compares only the page number of each item's location.
            if (item.getLocation().page == pageNo) {
                pageItems.add(item);
            }
        }
        return pageItems;
    }

    public int getNumberOfItemsInFolder(FolderItem folderItem) {
        return mFolderManager != null ? mFolderManager.getNumberOfItemsInFolder(folderItem) : 0;
    }

    public String getPageViewName() {
        return mPageViewName;
    }

    /**
     * Returns null when the model is not loaded, when there is no resource handler, or when the
     * list entry is null.
     */
    public ResourceItem getResource(int index) {
        ResourceItem res = null;
        if (isLoaded() && mResourceHandler != null) {
            Item item = mItems.get(index);
            if (item != null) {
                res = mResourceHandler.getResource(item);
            }
        }
        return res;
    }

    public ResourceItem getResource(Item item) {
        return isLoaded() && mResourceHandler != null ? mResourceHandler.getResource(item) : null;
    }

    public boolean hasResource(Item item) {
        return isLoaded() && mResourceHandler != null && mResourceHandler.hasResource(item);
    }

    public boolean isLoaded() {
        return mIsLoaded.get();
    }

    public boolean isPageEmpty(int pageNo) {
        return getItemsOnPage(pageNo).isEmpty();
    }

    /**
     * Checks if a location is available in the model.
     * @param location The location to check.
     * @return True if location is available.
     */
    public boolean isVacant(ItemLocation location) {
        return isVacant(location, mItems);
    }

    public boolean itemExistsInItemListOrInFolder(Item item) {
        boolean exists = false;
        int size = mItems.size();

        // The loop stops at the first hit. Each top-level item is compared with equals, and each
        // folder is asked whether it contains the item.
        for (int i = 0; !exists && i < size; i++) {
            Item currentItem = mItems.get(i);
            if (currentItem.equals(item)) {
                exists = true;
            } else if (currentItem instanceof FolderItem) {
                FolderItem folderItem = (FolderItem)currentItem;
                exists = mFolderManager.folderContainsItem(folderItem, item);
            }
        }
        return exists;
    }

    public void load() {
        // The load flag is not set here; it changes only through setModelLoaded.
        new AsyncTask<Void, Void, List<Item>>() {
            @Override
            protected List<Item> doInBackground(Void... params) {
                return doLoadModel();
            }

            @Override
            protected void onPostExecute(List<Item> loadedItems) {
                if (!mIsDestroyed) {
                    // A null result from doLoadModel is treated as an empty load.
                    if (loadedItems == null) {
                        loadedItems = new ArrayList<>();
                    }
                    List<Item> rejectedItems = addItems(loadedItems);
                    if (rejectedItems.size() > 0) {
                        // Stored items that overlap items placed before them are deleted from
                        // storage and have their resources released.
                        clearItemsFromModel(rejectedItems);
                    }
                    // Package listeners are registered only after the stored items are in place
                    // and use the main thread handler, so their callbacks see the loaded list.
                    if (mOnPackagesLoadedListener != null) {
                        mPackageHandler.addOnPackagesLoadedListener(
                                mOnPackagesLoadedListener, mMainThreadHandler);
                    }
                    if (mOnPackageChangedListener != null) {
                        mPackageHandler.addOnPackageChangeListener(
                                mOnPackageChangedListener, mMainThreadHandler);
                    }
                }
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    protected void notifyOnModelChanged() {
        for (ModelObserver obs : mModelObservers) {
            obs.onModelChanged();
        }
    }

    protected void notifyOnModelItemChanged(Item item) {
        // Observers are told about an item only while it is still in the model.
        if (contains(item)) {
            for (ModelObserver obs : mModelObservers) {
                obs.onModelItemChanged(item);
            }
        }
    }

    protected void notifyOnModelOrderChanged() {
        for (ModelObserver obs : mModelObservers) {
            obs.onModelOrderChanged();
        }
    }

    /**
     * Each listener is unregistered before its manager reference is set to null, and mIsDestroyed
     * is set last.
     */
    public void onDestroy() {
        // Remove package handler listener.
        if (mOnPackageChangedListener != null) {
            mPackageHandler.removeOnPackageChangeListener(mOnPackageChangedListener);
        }
        if (mOnPackagesLoadedListener != null) {
            mPackageHandler.removeOnPackagesLoadedListener(mOnPackagesLoadedListener);
        }
        mPackageHandler = null;

        // Remove resource loaded callback.
        if (mResourceHandler != null && mOnResourceLoadedCallback != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }

        // Remove observers.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        mModelObservers.clear();

        // Remove cached folders and clear all items.
        removeCachedFolders(mItems);

        mItems.clear();

        // Remove badge manager.
        mBadgeManager.removeOnBadgeChangeListener(mOnBadgeChangeListener);
        mBadgeManager = null;

        // Remove folder change listener.
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
        mFolderManager = null;
        mIsDestroyed = true;
    }

    public boolean removeAll(List<Item> items) {
        boolean removed = false;
        for (Item item : items) {
            // Removes at most one entry per item, matched by id, and returns true if any entry was
            // removed.
            removed |= removeItemWithId(item.getUniqueId()) != null;
        }
        return removed;
    }

    public boolean removeAllItems(Item item) {
        boolean removed = false;
        // Unlike removeItemWithId, this matches with equals and removes every equal entry.
        while (mItems.remove(item)) {
            removed = true;
        }
        return removed;
    }

    /**
     * Works like removeAllItems but adds each removed instance to removedItems when that list is
     * non-null.
     */
    public boolean removeAllOccurrences(Item item, List<Item> removedItems) {
        boolean removed = false;
        for (Iterator<Item> iter = mItems.iterator(); iter.hasNext();) {
            Item currentItem = iter.next();
            if (currentItem.equals(item)) {
                iter.remove();
                removed = true;
                if (removedItems != null) {
                    removedItems.add(currentItem);
                }
            }
        }
        return removed;
    }

    protected void removeEmptyFolder(FolderItem item) {
        // The folder is passed as the removed item, so the write deletes it while saving the rest
        // of the model.
        List<Item> folderItemList = new ArrayList<>();
        folderItemList.add(item);
        deleteItem(item);
        updateModel(folderItemList);
    }

    protected void removeFolderIfItContainsOnlyOneItem(FolderItem item) {
        // Checks the size again here rather than trusting the count passed to onFolderChanged.
        List<Item> folderItems = mFolderManager.getFolderItems(item);
        if (folderItems.size() == 1) {
            Item lastFolderItem = folderItems.get(0);
            Item replaceFolderItem = mItemCreator.createItem(lastFolderItem);
            if (replaceFolderItem != null) {
                // The replacement gets a copy of the folder's location, so changing it later does
                // not affect the deleted folder.
                ItemLocation copyOfLocation = ItemLocation.copy(item.getLocation());
                List<Item> folderItemList = new ArrayList<>();
                folderItemList.add(item);
                replaceFolderItem.setLocation(copyOfLocation);
                replaceFolderItem.setPageViewName(mPageViewName);

                // Remove the last item in folder from folder and delete folder.
                mFolderManager.removeFolderItem(item, lastFolderItem.getUniqueId());
                deleteItem(item);

                // Add the last item in folder to model on same position as folder
                // i.e. replacing folder item with folder's single item.
                addItem(replaceFolderItem);
                updateModel(folderItemList);
            }
        }
    }

    public boolean removeItem(Item item) {
        return removeItemWithId(item.getUniqueId()) != null;
    }

    /**
     * Storage is written and observers notified only if at least one equal entry was removed. The
     * item is passed as removed so its row is deleted.
     */
    public void removeItemAndUpdate(Item item) {
        if (removeAllItems(item)) {
            List<Item> removedItems = new ArrayList<>();
            removedItems.add(item);
            writeModelToStorage(removedItems);
            notifyOnModelChanged();
        }
    }

    /**
     * Removes and returns only the first entry with a matching id, or null if none matches.
     */
    public Item removeItemWithId(long id) {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            if (id == mItems.get(i).getUniqueId()) {
                return mItems.remove(i);
            }
        }
        return null;
    }

    public void removeModelObserver(ModelObserver obs) {
        mModelObservers.remove(obs);
    }

    /**
     * The flag is set at once, but queued runnables run later on the main thread through the
     * handler.
     */
    protected void setModelLoaded() {
        mIsLoaded.set(true);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnLoadedRunnables();
            }
        });
    }

    protected void setModelUnloaded() {
        mIsLoaded.set(false);
    }

    public void setResourceHandler(ResourceHandler resourceHandler) {
        mResourceHandler = resourceHandler;
    }

    protected void syncFolders() {
        for (Item item : mItems) {
            if (item instanceof FolderItem) {
                mFolderManager.syncFolder((FolderItem) item);
            }
        }
    }

    public void updateModel() {
        updateModel(Collections.<Item>emptyList());
    }

    public void updateModel(List<Item> removedItems) {
        notifyOnModelChanged();
        writeModelToStorage(removedItems);
    }

    /**
     * The swap is all or nothing. For example, if the second new item overlaps the first one, the
     * list is restored to the old items, false is returned and nothing is notified or written.
     */
    protected boolean updateModelItems(
            List<Item> newItems, OnWriteCompletedCallback callback) {
        ArrayList<Item> oldItems = new ArrayList<Item>(mItems);

        mItems.clear();
        boolean allItemsAdded = true;
        for (Item item : newItems) {
            if (!addItem(item)) {
                allItemsAdded = false;
                break;
            }
        }

        if (allItemsAdded) {
            // Check if old items are still needed, otherwise delete them from the resource handler.
            for (Item item : oldItems) {
                if (!newItems.contains(item)) {
                    deleteItemResource(item);
                } else if (!isActivityResource(item)) {
                    releaseItemResource(item);
                }
            }

            syncFolders();
            syncItems(oldItems);
            notifyOnModelChanged();
            // Every old item is passed as the removed list, and the callback runs after the
            // background write.
            writeModelToStorage(oldItems, callback);
            return true;
        } else {
            // Re-add old items to model if not all items could be added.
            mItems.clear();
            mItems.addAll(oldItems);
            return false;
        }
    }

    public void updateModelToStorage(List<Item> removeItems) {
        // Does nothing in safe mode. Copies of both lists are taken on the calling thread, then
        // the rows are deleted and the current items are inserted in the background.
        if (!mIsSafeMode) {
            final List<Item> itemsInModel = new ArrayList<>(mItems);
            final List<Item> deleteItems = new ArrayList<>(removeItems);

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    for (Item item : deleteItems) {
                        mStorage.deletePageViewItem(item);
                    }
                    mStorage.insertPageViewItems(mPageViewName, itemsInModel);
                    return null;
                }

            }.executeOnExecutor(StorageManager.getStorageExecutor());
        }
    }

    /**
     * Writes only this one item, on the storage executor.
     */
    protected void updateStorage(final Item item) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mStorage.updateItem(item);
                return null;
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    public void writeModelToStorage() {
        writeModelToStorage(Collections.<Item>emptyList(), null);
    }

    public void writeModelToStorage(OnWriteCompletedCallback callback) {
        writeModelToStorage(Collections.<Item>emptyList(), callback);
    }

    public void writeModelToStorage(List<Item> itemsRemovedFromModel) {
        writeModelToStorage(itemsRemovedFromModel, null);
    }

    public void writeModelToStorage(
            final List<Item> itemsRemovedFromModel, final OnWriteCompletedCallback callback) {
        // The snapshot is taken on the calling thread, so changes made after this call do not
        // affect this write.
        final List<Item> itemsInModel = new ArrayList<>(mItems);
        new AsyncTask<Void, Void, Void>() {
            private List<Item> getItemsToRemoveFromStorage(
                        List<Item> itemsRemoved, boolean isSafeMode) {
                List<Item> result = itemsRemoved;
                // In safe mode, only widget, advanced widget and tip items are kept for removal.
                // Other removed items stay in storage.
                if (isSafeMode) {
                    result = new ArrayList<Item>();
                    for (Item itemToDelete : itemsRemoved) {
                        if (itemToDelete instanceof WidgetItem
                                || itemToDelete instanceof AdvWidgetItem
                                || itemToDelete instanceof TipItem) {
                            result.add(itemToDelete);
                        }
                    }
                }
                return result;
            }

            @Override
            protected Void doInBackground(Void... params) {
                List<Item> itemsToRemove =
                        getItemsToRemoveFromStorage(itemsRemovedFromModel, mIsSafeMode);
                // In safe mode the model is stored only if at least one removal survives the
                // filter, but the callback still runs in every case.
                if (!mIsSafeMode || itemsToRemove.size() > 0) {
                    doStoreModel(itemsInModel, itemsToRemove);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onWriteCompleted();
                }
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }
}
