package com.velnenor.home.apptray;

import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AddSyncable;
import com.velnenor.home.model.AddSyncableApps;
import com.velnenor.home.model.AddSyncableCallback;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.RemoveSyncable;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppTrayModel extends Model {

    private ResourceHandler.LoadRequest mPendingLoadRequest;

    /**
     * The maximum number of items on each page.
     */
    private int mMaxPageItemCount = 20;

    private final StatisticsManager mStatisticsManager;

    /**
     * Handler used to manage values stored in app tray preferences which affect the
     * initialization of this data model.
     */
    private final AppTrayPreferenceManager mPreferences;

    /**
     * True if a resource update was requested before it could be started.
     */
    private boolean mNeedsResourceUpdate = false;

    /**
     * Handles updating resources for all items loaded by the batch loader.
     * Will be called after all packages has been loaded and included in the model.
     */
    private final ResourceHandler.OnResourceBatchLoadedCallback mOnResourceBatchLoadedCallback =
            new ResourceHandler.OnResourceBatchLoadedCallback() {

        @Override
        public void onResourceBatchLoaded() {
            // Sort alphabetically if the preferences ask for it.
            if (mPreferences.shouldOwnOrderBeSortedAlphabetically()) {
                // The flag is cleared before sorting so the alphabetical sort happens only once,
                // on the first completed batch.
                mPreferences.setShouldOwnOrderBeSortedAlphabetically(false);
                sortAlphabeticallyAndUpdateModel();
            }
            // add the listener that we couldn't add earlier
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
            notifyOnModelChanged();
            // Cleared before calling updateResources below, which would otherwise see a pending
            // request, set the flag again and never start the update.
            mPendingLoadRequest = null;
            // Check if resources should be updated after batch is finished
            if (mNeedsResourceUpdate) {
                mNeedsResourceUpdate = false;
                updateResources();
            }
        }
    };

    private final RemoveSyncable mRemoveSyncable = new RemoveSyncable() {
        @Override
        public boolean removeDuringSync(Item item) {
            return removeItem(item);
        }
    };
    private final AddSyncable mAddSyncable;

    public AppTrayModel(Context context, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, StatisticsManager statisticsManager,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator) {
        super("apptray", storage, packageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);
        mStatisticsManager = statisticsManager;
        mPreferences = new AppTrayPreferenceManager(context);
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
        mAddSyncable = new AddSyncableApps(mItems, mFolderManager, new AddSyncableCallback() {
            @Override
            public boolean addItem(Item item) {
                // Always reports success; the item's own location is replaced by the next free
                // slot at the end.
                addItemLast(item);
                return true;
            }
        });
    }

    private int getLastPage() {
        // Returns 0 for an empty model, so new items start on the first page.
        int lastPage = 0;
        for (Item item : mItems) {
            if (item.getLocation().page > lastPage) {
                lastPage = item.getLocation().page;
            }
        }
        return lastPage;
    }

    public static int getMinimumNumberOfPages() {
        return 1;
    }

    private ItemLocation getNewLocation() {
        int page = getLastPage();
        // The new position equals the item count on the last page, so it lands right after the
        // last item only when that page has no gaps. With 20 per page and 20 items on page 1, the
        // result is page 2, position 0. An empty model gives page 0, position 0.
        int pos = getPageItemCount(page);
        if (pos >= mMaxPageItemCount) {
            page++;
            pos = 0;
        }
        return new ItemLocation(page, pos);
    }

    private int getPageItemCount(int page) {
        int count = 0;
        for (Item item : mItems) {
            if (item.getLocation().page == page) {
                count++;
            }
        }
        return count;
    }

    /**
     * Assign all located items with new locations with no gaps,
     * thus removing any potential gaps and empty pages.
     *
     * @return True if changes has been made, otherwise false.
     */
    private boolean removeGapsAndEmptyPages(List<Item> items) {
        boolean changed = false;
        int prevPage = -1;
        // Starts at -1 so the first item always opens page 0; an empty list leaves everything
        // untouched and returns false.
        int page = -1;
        int position = 0;
        for (Item item : items) {
            ItemLocation loc = item.getLocation();
            // Expects items in page/position order. A new output page starts when the input page
            // changes or the current one reaches mMaxPageItemCount. Pages 0 {0,3} and 2 {1} with
            // 20 per page become page 0 {0,1} and page 1 {0}.
            if (loc.page != prevPage || position >= mMaxPageItemCount) {
                prevPage = loc.page;
                position = 0;
                page++;
            }
            // The location is rewritten whether or not it differed; the flag only records if any
            // value moved.
            changed = changed || page != loc.page || position != loc.position;
            loc.page = page;
            loc.position = position;
            position++;
        }
        return changed;
    }

    private void sortAlphabeticallyAndUpdateModel() {
        // sort all items without regard for current page
        final Map<Item, ResourceItem> resources = mResourceHandler.getResources();
        Collections.sort(
                mItems, AppComparators.getAlphabeticalComparator(resources));

        // update location to match new sorting
        // with at most mMaxPageItemCount items on each page
        for (int i = 0; i < mItems.size(); i++) {
            ItemLocation loc = mItems.get(i).getLocation();
            // Fills pages in sorted order: with 20 per page, index 45 lands on page 2, position 5.
            // A max of zero makes this throw ArithmeticException.
            loc.position = (i % mMaxPageItemCount);
            loc.page = (i / mMaxPageItemCount);
        }

        // update the model to match
        updateModel();
    }

    private void syncBadges() {
        // Badges are synced only when both a badge manager and a package handler are present.
        if (mBadgeManager != null && mPackageHandler != null) {
            mBadgeManager.sync(mPackageHandler);
        }
    }

    /**
     * Sort all items by page and then position. All items are consequently
     * given a new position in the model following the determined order.
     *
     * @return True if any change is done for any item or page, otherwise false.
     */
    private boolean updateItemLocations() {
        Comparator<Item> comp = new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                ItemLocation lhsLoc = lhs.getLocation();
                ItemLocation rhsLoc = rhs.getLocation();
                // Orders by page, then position; equal locations compare as 0, and
                // Collections.sort is stable, so such items keep their list order.
                if (lhsLoc.page < rhsLoc.page ||
                        (lhsLoc.page == rhsLoc.page && lhsLoc.position < rhsLoc.position)) {
                    return -1;
                }
                if (lhsLoc.page == rhsLoc.page && lhsLoc.position == rhsLoc.position) {
                    return 0;
                }
                return 1;
            }
        };
        Collections.sort(mItems, comp);
        return removeGapsAndEmptyPages(mItems);
    }

    @Override
    public boolean acceptItem(Item item) {
        // Only activities and folders belong in the app tray.
        return item != null && (item instanceof ActivityItem || item instanceof FolderItem);
    }

    @Override
    public boolean addItem(Item item) {
        // Rejects null, an item already present and a location already taken.
        if (item != null && !mItems.contains(item) && isVacant(item.getLocation(), mItems)) {
            mItems.add(item);
            return true;
        }
        return false;
    }

    /**
     * Adds an item to this list last in the data model. The target location of the item
     * will be overwritten by a destination suitable for appending it last.
     *
     * @param item The item to be added.
     */
    public void addItemLast(Item item) {
        // Any location the caller set is overwritten.
        item.setLocation(getNewLocation());
        item.setPageViewName("apptray");
        mItems.add(item);
    }

    @Override
    public void configureModel(Config config, final OnConfigCompletedCallback callback) throws ConfigException {
        // No configuration for this model
    }

    @Override
    public boolean contains(Item item) {
        // Every ActivityItem counts as contained even when absent from mItems; other items must be
        // in the list.
        return item != null && (item instanceof ActivityItem || mItems.contains(item));
    }

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new OnPackageChangeListener() {

            private void updatePackageItems(String packageName, UserHandle user) {
                Set<ActivityItem> items = mPackageHandler.getActivityItemSet(packageName, user);
                Set<UserPackage> packages = mPackageHandler.getUnavailableApps();
                ArrayList<Item> itemsSynced = new ArrayList<Item>();
                boolean modelChanged = SyncHelper.syncPackageChanged(mRemoveSyncable,
                        mAddSyncable, mItems, items, packages,
                        new HashSet<UserComponentName>(), new HashSet<ComponentName>(),
                        packageName, user, itemsSynced);
                // Resources are reloaded for the package's items even when the model itself did
                // not change.
                mResourceHandler.loadResources(new ArrayList<Item>(items));
                if (modelChanged) {
                    updateModel(itemsSynced);
                }
            }

            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
                Set<ActivityItem> items = mPackageHandler.getActivityItemSet(packageName, user);
                // A package with no activities leaves the model unchanged.
                if (items.isEmpty()) {
                    // No activities in package => ignore
                    return;
                }

                boolean modelChanged = SyncHelper.syncPackageAdded(mAddSyncable, mItems, items);
                mResourceHandler.loadResources(new ArrayList<Item>(items));
                if (modelChanged) {
                    updateModel();
                }
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                updatePackageItems(packageName, user);
                syncBadges();
            }

            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
                ArrayList<Item> itemsRemoved = new ArrayList<Item>();
                boolean modelChanged = SyncHelper.syncPackageRemoved(mRemoveSyncable, mItems,
                        packageName, user, itemsRemoved);
                if (modelChanged) {
                    updateModel(itemsRemoved);
                }
                syncBadges();
            }

            @Override
            public void onPackagesAvailable(String[] packages, UserHandle user) {
                for (String packageName : packages) {
                    updatePackageItems(packageName, user);
                }

                notifyOnModelChanged();
            }

            @Override
            public void onPackagesUnavailable(String[] packages, UserHandle user) {
                // Items of unavailable packages are kept; views are only told to refresh.
                notifyOnModelChanged();
            }
        };
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
                // In safe mode statistics and badges are not synced.
                if (!mPackageHandler.isSafeMode()) {
                    // statistics and badges are not synced in safe mode
                    mStatisticsManager.syncStatisticsData();
                    syncBadges();
                }
                // sync items in the model with the package handler
                ArrayList<Item> removedItems = new ArrayList<Item>();
                boolean changed = syncItems(removedItems);

                // make sure all items get resources
                HashSet<Item> loadedItems = new HashSet<Item>(mItems);
                // Takes the items in the list plus every activity item the package handler knows,
                // so items not placed at top level also get resources.
                loadedItems.addAll(mPackageHandler.getActivityItemSet());

                // A resource update asked for before loading finished is done here as a full
                // update instead of a plain load.
                if (mNeedsResourceUpdate) {
                    mNeedsResourceUpdate = false;
                    mPendingLoadRequest = mResourceHandler.updateResources(loadedItems, mOnResourceBatchLoadedCallback, mMainThreadHandler);
                } else {
                    mPendingLoadRequest = mResourceHandler.loadResources(loadedItems, mOnResourceBatchLoadedCallback, mMainThreadHandler);
                }

                // Remove gaps and empty pages for current items.
                changed = removeGapsAndEmptyPages(mItems) || changed;

                // The model is marked loaded before folder changes are listened to, and storage is
                // written only when something changed.
                setModelLoaded();
                mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
                if (changed) {
                    // Write the new data model, but only if it has changed
                    writeModelToStorage(removedItems);
                }
            }
        };
    }

    @Override
    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resourceItem) {
                notifyOnModelItemChanged(item);
            }
        };
    }

    @Override
    protected List<Item> doLoadModel() {
        // Preferences are read before stored items so alphabetical sorting can be requested for
        // this load.
        readPreferences();
        initPreconditions();
        return mStorage.getPageViewItems(mPageViewName);
    }

    @Override
    protected void doStoreModel(List<Item> items, List<Item> removedItems) {
        storePreferences();
        mStorage.syncPageViewItems(mPageViewName, items, removedItems);
    }

    /**
     * Get all activityitems in the app tray, including nested items in folders.
     *
     * @param existingList
     *            optional list of pre existing instances of activityitems. for each item, if an
     *            instance is found in the pre existing list it will be returned instead of a newly
     *            created copy.
     */
    public List<Item> getActivityItems(List<Item> existingList) {
        List<Item> activityItems = new ArrayList<Item>();
        // Before loading finishes an empty list is returned.
        if (!isLoaded()) {
            // We are not ready yet
            return activityItems;
        }
        for (Item item : mItems) {
            if (item instanceof ActivityItem) {
                // Top-level activity items are returned as the same instances.
                activityItems.add(item);
            } else if (item instanceof FolderItem) {
                List<Item> folderItems = mFolderManager.getFolderItems((FolderItem) item);
                // A folder with no item list adds nothing.
                if (folderItems != null) {
                    for (Item folderItem : folderItems) {
                        if (folderItem instanceof ActivityItem) {
                            ActivityItem activityItem = null;
                            int existingItemIndex = -1;
                            if (existingList != null) {
                                // A match is found through equals, and that existing instance is
                                // returned instead of a new copy.
                                existingItemIndex = existingList.indexOf(folderItem);
                            }
                            if (existingItemIndex != -1) {
                                activityItem = (ActivityItem) existingList.get(existingItemIndex);
                            } else {
                                // Items inside folders are copied and tagged for the app tray, so
                                // the folder's own instances are not changed.
                                activityItem = new ActivityItem((ActivityItem) folderItem);
                                activityItem.setPageViewName("apptray");
                            }
                            activityItems.add(activityItem);
                        }
                    }
                }
            }
        }
        return activityItems;
    }

    AppTrayPreferenceManager getPreferences() {
        return mPreferences;
    }

    protected void initPreconditions() {
        // Statistics are read synchronously so they are available before items are loaded.
        mStatisticsManager.readStatisticsDataFromStorageSync();
        if (mBadgeManager != null) {
            mBadgeManager.readFromStorage();
        }
    }

    @Override
    protected boolean isWithinBounds(ItemLocation loc) {
        // Only the position is bounded; any page number is accepted.
        return loc.position < mMaxPageItemCount;
    }

    protected void readPreferences() {
        mPreferences.read();
    }

    public void setMaxPageItemCount(int maxPageItemCount)  {
        mMaxPageItemCount = maxPageItemCount;
        // The items move onto pages of the new size, in their order.
        updateItemLocations();
    }

    protected void storePreferences() {
        mPreferences.store();
    }

    public void storePreferencesAsync() {
        // Store the preferences on a background thread (so that we don't
        // have to block the calling thread.)
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on the storage executor so the calling thread is not blocked.
                storePreferences();
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }
    /**
     * Merge the data in this model with the package handler.
     * Removes items that no longer exist and adds items for new packages.
     *
     * @param removedItems
     *            set where items that are removed will be stored
     * @return true if new items were either added or removed otherwise false.
     */
    @Override
    protected boolean syncItems(Collection<Item> removedItems) {
        return SyncHelper.sync(mRemoveSyncable, mAddSyncable, mItems,
                mPackageHandler, mFolderManager, removedItems);
    }

    @Override
    public void updateModel(List<Item> removedItems) {
        // Items are sorted and compacted before the base class stores and notifies.
        updateItemLocations();
        super.updateModel(removedItems);
    }

    public void updateModelAndItems(List<Item> items, List<Item> removedItems) {
        // Replaces the list as given; locations are not sorted or compacted.
        mItems.clear();
        mItems.addAll(items);

        notifyOnModelChanged();

        updateModelToStorage(removedItems);
    }

    public void updateResources() {
        if (mIsDestroyed) {
            return;
        }

        // postpone resource update until batch load is finished
        if (!isLoaded() || mPendingLoadRequest != null) {
            mNeedsResourceUpdate = true;
            return;
        }
        // remove the default add listener before starting the update, we will be notified in
        // onResourceBatchLoaded
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        // update all packages and items. don't use load to make sure that updated items that are
        // no longer in the list are updated
        HashSet<Item> loadedItems = new HashSet<Item>(mItems);
        loadedItems.addAll(mPackageHandler.getActivityItemSet());
        mPendingLoadRequest = mResourceHandler.updateResources(loadedItems, mOnResourceBatchLoadedCallback, mMainThreadHandler);
    }

}
