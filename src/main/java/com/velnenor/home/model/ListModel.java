/*
 * Holds one page view's items as a list capped at a fixed maximum, loaded from and written to
 * storage under the page view name. The constructor installs three listeners. The packages-loaded
 * listener syncs items against installed packages, starts resource loading, marks the model
 * loaded, subscribes to folder changes and notifies observers. The package-change listener
 * re-syncs when one package changes or is removed. Storage is written only when a sync reports
 * changes, and only with the items that sync collected.
 */
package com.velnenor.home.model;

import android.content.ComponentName;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages a list of items which has a defined maximum length,
 * see {@link #getMaxNumberOfItems()}.
 */
public abstract class ListModel extends Model {

    /**
     * Maximum number of items in the list.
     */
    protected final int mMaxNbrOfItems;

    /**
     * Called by SyncHelper for each item a sync wants to drop. Items whose package is
     * "com.android.stk" are always kept; others go through removeItem, whose result is returned.
     */
    protected final RemoveSyncable mRemoveSyncable = new RemoveSyncable() {
        @Override
        public boolean removeDuringSync(final Item item) {
            if ("com.android.stk".equals(item.getPackageName())) {
                return false;
            }
            return removeItem(item);
        }
    };

    /**
     * Reacts to single-package installation events. Adding a package needs no work, and
     * availability changes only trigger a redraw.
     */
    protected class PackageChangeListener implements OnPackageChangeListener {

        @Override
        public void onPackageAdded(final String packageName, final UserHandle userHandle) {
            // Ignore
        }

        @Override
        public void onPackageChanged(final String packageName, final UserHandle userHandle) {
            // Re-syncs the list against the package's current activities and the unavailable apps.
            // The two empty sets passed to SyncHelper mean nothing else is excluded here.
            // Observers are notified even when nothing changed.
            Set<ActivityItem> packageItems = mPackageHandler.getActivityItemSet(
                    packageName, userHandle);
            Set<UserPackage> unavailable = mPackageHandler.getUnavailableApps();
            List<Item> updatedItems = new ArrayList<Item>();
            boolean changed = SyncHelper.syncPackageChanged(mRemoveSyncable, null,
                    mItems, packageItems, unavailable, new HashSet<UserComponentName>(),
                    new HashSet<ComponentName>(), packageName, userHandle,
                    updatedItems);
            notifyOnModelChanged();
            if (changed) {
                onPackageSyncItemsRemoved();
                writeModelToStorage(updatedItems);
            }
        }

        @Override
        public void onPackageRemoved(final String packageName, final UserHandle userHandle) {
            List<Item> updatedItems = new ArrayList<Item>();
            // Unlike onPackageChanged, observers are notified only when the sync actually removed
            // or updated something.
            boolean changed = SyncHelper.syncPackageRemoved(mRemoveSyncable,
                    mItems, packageName, userHandle, updatedItems);
            if (changed) {
                onPackageSyncItemsRemoved();
                notifyOnModelChanged();
                writeModelToStorage(updatedItems);
            }
        }

        @Override
        public void onPackagesAvailable(final String[] packages, final UserHandle userHandle) {
            notifyOnModelChanged();
        }

        @Override
        public void onPackagesUnavailable(final String[] packages, final UserHandle userHandle) {
            notifyOnModelChanged();
        }
    }

    /**
     * Creates a new ListModel.
     * @param pageViewName the name of the view in the page
     * @param storage the interface to use
     * @param packageHandler the package registry to use
     * @param resourceHandler the resource handler to use
     * @param badgeManager the badge manager to use
     * @param folderManager the folder manager to use
     * @param itemCreator the item creator
     * @param maxNbrOfItems the maximum number of items
     */
    public ListModel(final String pageViewName,
            final Storage storage,
            final PackageHandler packageHandler,
            final ResourceHandler resourceHandler,
            final BadgeManager badgeManager,
            final FolderManager folderManager,
            final ItemCreator itemCreator,
            final int maxNbrOfItems) {
        // The listener factories run after the super constructor, so the listeners are built once
        // the fields they read are set.
        super(pageViewName, storage, packageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);
        mMaxNbrOfItems = maxNbrOfItems;

        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new PackageChangeListener();
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
                List<Item> updatedItems = new ArrayList<Item>();
                // Sync runs first, so resource loading works on the already-reconciled list.
                boolean changed = syncItems(updatedItems);

                if (mResourceHandler != null) {
                    // The resource handler is optional. A copy of mItems is handed over, so later
                    // changes to the list do not reach the pending load.
                    mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                            mMainThreadHandler);
                    // Will initiate async resource loading
                    mResourceHandler.loadResources(new ArrayList<Item>(mItems));
                }

                // The model is marked loaded before observers are notified and before any storage
                // write.
                setModelLoaded();
                mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
                notifyOnModelChanged();
                if (changed) {
                    writeModelToStorage(updatedItems);
                }
            }
        };
    }

    @Override
    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(final Item item,
                    final ResourceItem resourceItem) {
                // Each loaded resource refreshes only its own item, not the whole model.
                notifyOnModelItemChanged(item);
            }
        };
    }

    @Override
    protected List<Item> doLoadModel() {
        // Items are loaded from, and stored to, storage under this model's page view name.
        return mStorage.getPageViewItems(mPageViewName);
    }

    @Override
    protected void doStoreModel(final List<Item> items, final List<Item> removedItems) {
        mStorage.syncPageViewItems(mPageViewName, items, removedItems);
    }

    /**
     * @return the maximum number of items in the list
     */
    public int getMaxNumberOfItems() {
        return mMaxNbrOfItems;
    }

    @Override
    protected boolean isWithinBounds(final ItemLocation itemLocation) {
        // Valid positions are 0 through mMaxNbrOfItems - 1; with a maximum of 5, positions 0–4
        // pass and 5 fails. Only the position field is checked.
        return itemLocation.position >= 0 && itemLocation.position < mMaxNbrOfItems;
    }

    /**
     * Called when sync items removed items explicitly during sync.
     */
    public void onPackageSyncItemsRemoved() {
    }

    /**
     * Public entry point that syncs and then passes whatever changed to updateModel.
     */
    public void syncItems() {
        List<Item> updatedItems = new ArrayList<Item>();
        syncItems(updatedItems);
        updateModel(updatedItems);
    }

    /**
     * Synchronize items.
     * @param updatedItems list of updated items to write to storage or null
     * @return true if sync updated items, false otherwise
     */
    protected boolean syncItems(final Collection<Item> updatedItems) {
        // Runs the full package sync over mItems, collecting changed items into updatedItems for
        // the caller to persist.
        return SyncHelper.sync(mRemoveSyncable, null, mItems, mPackageHandler, mFolderManager,
                    updatedItems);
    }
}
