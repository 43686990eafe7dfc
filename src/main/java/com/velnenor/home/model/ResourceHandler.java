package com.velnenor.home.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.iconpacks.IconPacksUtility;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.HomeDebug;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.NamingThreadFactory;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads, caches and releases resource items.
 */
public class ResourceHandler implements OnPackageChangeListener
        , PackageHandler.OnPrepareForPackageChangeListener {

    /**
     * Interface overriding the batch loaded method for the request callback.
     */
    public static interface OnResourceBatchLoadedCallback {

        /**
         * Callback on completion of a batched load.
         */
        public void onResourceBatchLoaded();
    }

    /**
     * Interface overriding the load complete method for the callback.
     */
    public static interface OnResourceLoadedCallback {

        /**
         * Callback on completion of a load.
         * @param item The Item object for which the resource was loaded.
         * @param resourceItem The resource item that was loaded.
         */
        public void onResourceLoaded(Item item, ResourceItem resourceItem);
    }

    /**
     * Load request class for ResourceHandler. Will be returned and used by loading methods and
     * send a callback when the request is fulfilled.
     */
    public static class LoadRequest implements Runnable {

        /** The callback that will be sent when the items are loaded */
        private final OnResourceBatchLoadedCallback mCallback;

        /** The handler to use for the callback */
        private final Handler mHandler;

        /**
         * Constructor.
         * @param callback The callback to send when the loading is done
         * @param handler The handler to use for sending (no callback is sent if null)
         */
        public LoadRequest(OnResourceBatchLoadedCallback callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
        }

        @Override
        public void run() {
            mCallback.onResourceBatchLoaded();
        }
    }

    /**
     * A Runnable the loads a set of items into the resource cache
     */
    private class ResourceItemsLoader implements Runnable {

        private final ArrayList<Item> mItems;

        /**
         * Creates a new ResourceItemsLoader
         * @param items The Items to load Resources for
         */
        public ResourceItemsLoader(List<Item> items) {
            mItems = new ArrayList<Item>(items);
        }

        @Override
        public void run() {
            for (Item item : mItems) {
                // Interruption comes from shutdownNow in onDestroy. Each remaining item is still
                // removed from pending so that its batch entry is cleared.
                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        doLoad(item);
                    } catch (Throwable e) {
                        // Catching Throwable keeps one failing item from stopping the rest of the
                        // batch. Clearing its pending state lets the batch callback still fire.
                        removePendingItem(item);
                        Log.w(TAG, "Couldn't load item " + item.getPackageName() + " - "
                                + e.toString());
                    }
                } else { // cancel pending loads
                    removePendingItem(item);
                }
            }
        }
    }

    private class ResourceHandlerPreloader implements ResourcePreloader {

        @Override
        public ResourceItem getResource(Item item) {
            ResourceItem resourceItem = fetchResource(item);
            if (resourceItem == null) {
                resourceItem = getDefaultResource(item);
            }

            return resourceItem;
        }

        @Override
        public void releaseResource(boolean isPackageReplaced, Item item) {
            ResourceCacheItem cacheItem = mResourceCache.getResource(item);
            if (cacheItem != null) {
                boolean removeFromCache = false;
                // Same monitor as the read in fetchResource, so a resource is not released while
                // it is being read there.
                synchronized (cacheItem) {
                    ResourceLoader resourceLoader =
                            mLoaderFactory.getResourceLoader(cacheItem.getLoaderId());
                    // A replaced package drops the entry without calling the loader's
                    // releaseResource, because the loader call is skipped by short-circuit
                    // evaluation. Otherwise the loader decides.
                    if (isPackageReplaced || (resourceLoader != null &&
                            resourceLoader.releaseResource(isPackageReplaced, item,
                                    cacheItem.getResource(), this))) {
                        removeFromCache = true;
                    }
                }

                // The cache removal happens outside the cacheItem lock.
                if (removeFromCache) {
                    mResourceCache.removeResource(item);
                }
            }
        }
    }

    private static final String TAG = HomeDebug.makeLogTag(ResourceHandler.class);

    private Context mContext;

    private final ObserverList<OnResourceLoadedCallback> mResourceLoadedCallbacks =
            new ObserverList<OnResourceLoadedCallback>();
    private final PackageHandler mPackageHandler;
    private final ThreadPoolExecutor mExecutor;
    private final ResourcePreloader mPreloader;
    private final ResourceCacheImpl mResourceCache;
    /**
     * Id of a loader whose results must not be cached right now. MIN_VALUE means no loader is
     * blocked, so a loader that itself uses that id is never blocked.
     */
    private int mDirtyLoaderId = Integer.MIN_VALUE;
    private final Object mDirtyLock = new Object();

    /** Keeps track of Items with loading status */
    private final HashMap<LoadRequest, List<Item>> mPendingItems =
            new HashMap<LoadRequest, List<Item>>();

    private final ResourceLoaderFactory mLoaderFactory;

    /**
     * Constructor.
     * @param context Acess to system services and memory etc
     * @param packageHandler The PackageHandler to use for getting package info
     * @param loaderFactory The ResourceLoaderFactory this will use
     */
    public ResourceHandler(Context context
            , PackageHandler packageHandler
            , ResourceLoaderFactory loaderFactory) {
        mResourceCache = new ResourceCacheImpl(100);
        mContext = context;
        mLoaderFactory = loaderFactory;
        mPreloader = new ResourceHandlerPreloader();
        // Single worker with an unbounded queue, so load tasks and icon pack loads run one at a
        // time in submission order.
        mExecutor = new ThreadPoolExecutor(1, 1, 120000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamingThreadFactory(getClass().getSimpleName()));
        mPackageHandler = packageHandler;
        mPackageHandler.addOnPackageChangeListener(this, new Handler(Looper.getMainLooper()));
        mPackageHandler.addOnPrepareForPackageChangeListener(this);
    }

    private synchronized List<Item> addPendingItems(Collection<Item> items, LoadRequest request) {
        List<Item> itemsToLoad = new ArrayList<Item>();
        for (Item item : items) {
            if (!mResourceCache.containsResource(item)) {
                itemsToLoad.add(item);
            }
        }

        if (!itemsToLoad.isEmpty()) {
            // Items pending under another request are not queued twice, but this request waits
            // for them too. Matching uses Item.equals. The copy detaches the pending list from
            // itemsToLoad, which startLoading later slices into subList views.
            List<Item> pendingItems = new ArrayList<Item>(itemsToLoad);
            itemsToLoad.removeAll(getPendingItems());
            mPendingItems.put(request, pendingItems);
        } else {
            // Every item is already cached, so the batch callback is posted at once and nothing is
            // queued.
            notifyResourceBatchLoaded(request);
        }

        return itemsToLoad;
    }

    private synchronized void clearPendingItems() {
        // Batch callbacks that were already posted but have not run yet are cancelled. The request
        // is the posted Runnable, so it can be removed by reference.
        for (LoadRequest request : mPendingItems.keySet()) {
            if (request.mHandler != null) {
                request.mHandler.removeCallbacks(request);
            }
        }
        mPendingItems.clear();
    }

    private ResourceItem doLoad(Item item) {

        ResourceItem resourceItem = null;
        ResourceLoader loader = mLoaderFactory.getResourceLoader(item.getClass());

        if (loader != null) {
            resourceItem = loader.getResource(mContext, item, mPreloader);
            boolean wasPending = hasItemPendingResourceLoad(item);

            // Holding mDirtyLock across the check, the cache update and the notify keeps
            // releaseAllResourcesForLoader from changing the dirty id in the middle. Results from
            // a loader that is being released are dropped.
            synchronized (mDirtyLock) {
                int id = loader.getLoaderId();
                if (wasPending && resourceItem != null
                        && (mDirtyLoaderId != id)) {
                    updateResourceCache(item, resourceItem, id);
                    notifyResourceLoaded(item, resourceItem);
                }
            }
            // Removed from pending once cached, so a batch told loaded finds the resource.
            removePendingItem(item);
        } else {
            removePendingItem(item);
        }

        return resourceItem;
    }

    private ResourceItem getDefaultResource(Item item) {
        ResourceLoader resourceLoader = mLoaderFactory.getResourceLoader(item.getClass());
        return resourceLoader != null ? resourceLoader.getDefaultResource(mContext, item) : null;
    }

    private synchronized List<Item> getPendingItems() {
        List<Item> pendingItems = new ArrayList<Item>();
        for (List<Item> items : mPendingItems.values()) {
            pendingItems.addAll(items);
        }
        return pendingItems;
    }

    private synchronized boolean hasItemPendingResourceLoad(Item item) {
        boolean result = false;

        for (List<Item> items : mPendingItems.values()) {
            if (items.contains(item)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private void notifyResourceBatchLoaded(LoadRequest request) {
        // No callback without both a callback and a handler. It always runs later on the handler's
        // thread, never inside the caller's lock.
        if (request.mCallback != null && request.mHandler != null) {
            request.mHandler.post(request);
        }
    }

    private void notifyResourceLoaded(final Item item, final ResourceItem resourceItem) {
        ObserverList.DispatchRunnable<OnResourceLoadedCallback> notifier = new ObserverList
                .DispatchRunnable<OnResourceLoadedCallback>() {
            @Override
            public void run(OnResourceLoadedCallback observer) {
                observer.onResourceLoaded(item, resourceItem);
            }
        };

        mResourceLoadedCallbacks.notifyObservers(notifier);
    }

    private void releaseResource(final Item item, final boolean isPackageReplaced) {
        ResourceCacheItem resource = mResourceCache.getResource(item);
        if (resource != null) {
            ResourceLoader resourceLoader = mLoaderFactory.getResourceLoader(resource.getLoaderId());
            if (resourceLoader != null && resourceLoader
                    .releaseResource(isPackageReplaced, item, resource.getResource(), mPreloader)) {
                mResourceCache.removeResource(item);
            }
        }
    }

    private synchronized boolean removePendingItem(Item item) {
        Collection<LoadRequest> pendingRequest = new HashSet<LoadRequest>();
        boolean resultFromRemoval = false;
        for (Map.Entry<LoadRequest, List<Item>> entry : mPendingItems.entrySet()) {
            List<Item> value = entry.getValue();
            resultFromRemoval |= value.remove(item);
            // An emptied list means the request has finished, either by loading or by
            // cancellation.
            if (value.isEmpty()) { // Remove list that have got empty when item was removed.
                pendingRequest.add(entry.getKey());
            }
        }
        // Requests are collected first and removed afterwards, so the map is not changed while its
        // entries are being iterated.
        for (LoadRequest request : pendingRequest) {
            notifyResourceBatchLoaded(request);
            mPendingItems.remove(request);
        }
        return resultFromRemoval;
    }

    private synchronized void removePendingItems(List<Item> items) {
        for (Item item : items) {
            removePendingItem(item);
        }
    }

    private LoadRequest startLoading(Collection<Item> items) {
        return startLoading(items, null, null);
    }

    private LoadRequest startLoading(Collection<Item> items, OnResourceBatchLoadedCallback callback
            , Handler handler) {
        LoadRequest request = new LoadRequest(callback, handler);

        List<Item> itemsToLoad = addPendingItems(items, request);

        // The divisor and loop count of 1 give a single task that holds the whole list. The tail
        // branch below only takes items the loop left over.
        int start = 0;
        int perTask = itemsToLoad.size() / 1;
        if (perTask > 0) {
            for (int i = 0; i < 1; i++) {
                List<Item> toLoad = itemsToLoad.subList(start, start + perTask);
                start += perTask;
                // ResourceItemsLoader copies the subList view, so later changes to itemsToLoad do
                // not reach the queued task.
                startLoading(new ResourceItemsLoader(toLoad));
            }
        }

        if (start < itemsToLoad.size()) {
            List<Item> toLoad = itemsToLoad.subList(start, itemsToLoad.size());
            startLoading(new ResourceItemsLoader(toLoad));
        }

        return request;
    }

    private void startLoading(ResourceItemsLoader loadTask) {
        try {
            mExecutor.execute(loadTask);
        } catch (Exception e) {
            removePendingItems(loadTask.mItems);
        }
    }

    private void stopLoadingIfNeeded(List<Item> items) {
        removePendingItems(items);
    }

    private boolean updateResourceCache(final Item item, ResourceItem resourceItem
            , int loaderId) {
        ResourceCacheItem cacheItem = new ResourceCacheItem(resourceItem, loaderId);
        return mResourceCache.addResource(item, cacheItem);
    }

    /**
     * Adds a callback to the list of callbacks waiting for resources to be loaded.
     * @param callback The callback to add.
     * @param handler {@link android.os.Handler} that target to receive callback on.
     */
    public void addOnResourceLoadedCallback(OnResourceLoadedCallback callback, Handler handler) {
        mResourceLoadedCallbacks.registerObserver(callback, handler);
    }

    /**
     * Clear the resource cache.
     */
    public void clearCache() {
        mResourceCache.clear();
    }

    /**
     * Clear resource cache of all icons.
     */
    public synchronized void clearIconCache() {
        Iterator<Item> iterator = mResourceCache.itemIterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (item instanceof ActivityItem
                    || item instanceof FolderItem
                    || item instanceof ShortcutItem) {
                // Dropping pending status first means a load of this item that is in flight will
                // discard its result instead of caching an old icon.
                removePendingItem(item);
                iterator.remove(); // remove from cache
            }
        }
    }

    /**
     * With no cache entry, the loader for the item's class is still asked to delete, with a null
     * resource.
     */
    public void deleteResource(Item item) {
        ResourceCacheItem cacheItem = mResourceCache.getResource(item);
        if (cacheItem != null) {
            ResourceLoader resourceLoader =
                    mLoaderFactory.getResourceLoader(cacheItem.getLoaderId());
            if (resourceLoader != null && resourceLoader.deleteResource(item,
                    cacheItem.getResource(), mPreloader)) {
                mResourceCache.removeResource(item);
            }
        } else {
            ResourceLoader resourceLoader = mLoaderFactory.getResourceLoader(item.getClass());
            if (resourceLoader != null) {
                resourceLoader.deleteResource(item, null, mPreloader);
            }
        }
    }

    /**
     * Normally method should not be used instead use getResource. This method requires release;
     * @param item item to fetch data for
     * @return resource item that was loaded or null if none was loaded or item doesn't exist.
     */
    public ResourceItem fetchResource(Item item) {
        ResourceItem resourceItem = null;
        // A null item returns null without loading.
        if (item == null) {
            return resourceItem;
        }

        ResourceCacheItem resourceCacheItem = mResourceCache.getResource(item);
        boolean load = true;

        if (resourceCacheItem != null) {
            synchronized (resourceCacheItem) {
                resourceItem = resourceCacheItem.getResource();
                // A missing or default resource is loaded synchronously on the calling thread.
                load = (resourceItem == null || resourceItem.isDefault());
            }
        }

        if (load) {
            try {
                resourceItem = doLoad(item);
            } catch (Throwable e) {
                Log.w(TAG, "Couldn't fetch item:" + item.getStorageId());
            }
        }
        return resourceItem;
    }

    /**
     * Return resource associated with Item.
     * @param item the item to return specific resource.
     * @return resource item or null if none found.
     */
    public ResourceItem getResource(Item item) {
        ResourceItem resourceItem = null;
        if (item == null) {
            return resourceItem;
        }

        ResourceCacheItem cacheItem = mResourceCache.getResource(item);
        if (cacheItem != null) {
            resourceItem = cacheItem.getResource();
        }

        // Returns the default right away and queues an asynchronous load, unless one is already
        // pending. The real resource arrives through OnResourceLoadedCallback.
        if (resourceItem == null) {
            resourceItem = getDefaultResource(item);
            if (!hasItemPendingResourceLoad(item)) {
                loadResources(item);
            }
        }

        return resourceItem;
    }

    /**
     * Returns all resources loaded so far.
     * @return map in which each cached item is mapped to its resource, or to its default
     * resource if the cached resource is null.
     */
    public Map<Item, ResourceItem> getResources() {
        return getResources(null);
    }

    public Map<Item, ResourceItem> getResources(final List<? extends Item> items) {
        final Map<Item, ResourceItem> resources = new HashMap<Item, ResourceItem>();
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item, ResourceCacheItem resourceCacheItem) {
                // A null item list means every cached item is included.
                if (item == null || (items != null && !items.contains(item))) {
                    return;
                }
                ResourceItem resourceItem = resourceCacheItem.getResource();
                // A cached entry whose resource is null is reported with its default resource.
                resourceItem = (resourceItem != null) ? resourceItem : getDefaultResource(item);
                resources.put(item, resourceItem);
            }
        });
        return resources;
    }

    /**
     * Checks if an item already has a resource in cache.
     * @param item the item to check.
     * @return true if a resource is present for the item. False otherwise.
     */
    public boolean hasResource(Item item) {
        return mResourceCache.containsResource(item);
    }

    /**
     * Load the icon pack associated to the {@link UserSettings}.
     * @param userSettings The {@link UserSettings}.
     */
    public void loadIconPack(final UserSettings userSettings) {
        final Context context = mContext;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the load executor, so the icon pack load and the cache clear are queued
                // after earlier resource loads.
                String packToLoad =
                        IconPacksUtility.getIconPackToLoad(context, userSettings);
                if (packToLoad != null) {
                    int iconSize =
                            userSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
                    IconPack iconPack = IconPack
                            .load(context.getPackageManager(), packToLoad, iconSize);
                    userSettings.setIconPack(iconPack);
                    // Cached icons were built without the new pack, so they are dropped and will
                    // load again on their next request.
                    clearIconCache();
                }
                // Update iconPack if changed theme without choose iconPack
                IconPacksUtility.updateIconPackFromThemeIfNeeded(context, userSettings);
            }
        });
    }

    /**
     * Starts loading resources for a specific item.
     * @param item Item to load resource for
     * @return Load request to gather loading status.
     */
    public LoadRequest loadResources(Item item) {
        List<Item> items = new ArrayList<Item>(1);
        items.add(item);
        return startLoading(items);
    }

    /**
     * Starts loading resources for a collection of items.
     * Items should be in the order they should be given priority in load order.
     * @param items Items to load resources for
     * @return Load request to gather loading status.
     */
    public LoadRequest loadResources(Collection<Item> items) {
        return startLoading(items);
    }

    /**
     * load resources for the specified items and call onResourceBatchLoaded() on callback when
     * loading is completed.
     *
     * Can be used instead of load method if callback needed.
     * @param items items to update
     * @param callback An interface to be a host of a callback.
     * @param handler thread on which a callback should be sent
     * @return Request for the loading operation
     */
    public LoadRequest loadResources(Collection<Item> items
            , OnResourceBatchLoadedCallback callback, Handler handler) {
        return startLoading(items, callback, handler);
    }

    /**
     * Call this method when resource cleanup should be made like handler callbacks etc.
     */
    public void onDestroy() {
        // Package listeners go first, so no package event arrives during teardown.
        mPackageHandler.removeOnPackageChangeListener(this);
        mPackageHandler.removeOnPrepareForPackageChangeListener(this);

        clearPendingItems();

        clearCache();

        mResourceLoadedCallbacks.unregisterAll();

        // Interrupts the worker. Its loop then drops the remaining items, and later execute calls
        // are rejected.
        mExecutor.shutdownNow();

        mContext = null;
    }

    @Override
    public void onPackageAdded(String packageName, UserHandle userHandle) {
    }

    @Override
    public void onPackageChanged(String packageName, UserHandle userHandle) {
    }

    @Override
    public void onPackageRemoved(String packageName, UserHandle userHandle) {
    }

    @Override
    public void onPackagesAvailable(String[] packageNames, UserHandle userHandle) {
    }

    @Override
    public void onPackagesUnavailable(final String[] unavailablePackages, final UserHandle user) {
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item, ResourceCacheItem resourceCacheItem) {
                // Only the loader is informed here. Cache entries stay, and the loader is looked
                // up by item class, not by the cached loader id.
                if (Objects.equals(user, item.getUser())
                        && HomeUtils.arrayContains(unavailablePackages, item.getPackageName())) {
                    ResourceLoader resourceLoader =
                            mLoaderFactory.getResourceLoader(item.getClass());
                    if (resourceLoader != null) {
                        resourceLoader.resourceUnavailable(resourceCacheItem.getResource());
                    }
                }
            }
        });
    }

    @Override
    public void onPrepareForPackageChange(String packageName) {
        releaseResources(packageName);
    }

    /**
     * Releases all cached resources loaded by the given loader.
     * @param loaderId the resourceLoaderId to release.
     */
    public void releaseAllResourcesForLoader(final int loaderId) {
        synchronized (mDirtyLock) {
            // Set before collecting items, so a load by this loader that finishes during the
            // release is not cached again.
            mDirtyLoaderId = loaderId;
        }

        final ArrayList<Item> itemsToRemove = new ArrayList<Item>();
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item, ResourceCacheItem resourceCacheItem) {
                if (resourceCacheItem.getLoaderId() == loaderId) {
                    itemsToRemove.add(item);
                }
            }
        });

        if (!itemsToRemove.isEmpty()) {
            // Removing pending status first makes loads already in flight for these items discard
            // their results.
            stopLoadingIfNeeded(itemsToRemove);
            for (Item item : itemsToRemove) {
                releaseResource(item);
            }
        }

        synchronized (mDirtyLock) {
            mDirtyLoaderId = Integer.MIN_VALUE;
        }
    }

    /**
     * Releasing the Item resource.
     * @param item the Item to release
     */
    public void releaseResource(Item item) {
        releaseResource(item, false);
    }

    /**
     * Releases resources associated to a package.
     * @param packageName The package name.
     */
    public void releaseResources(final String packageName) {

        // Remove items from cache and load list it hasn't done so
        final ArrayList<Item> itemsToRemove = new ArrayList<Item>();
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item, ResourceCacheItem resourceCacheItem) {
                // packageName must not be null. Items whose package name is null never match.
                if (packageName.equals(item.getPackageName())) {
                    itemsToRemove.add(item);
                }
            }
        });

        if (!itemsToRemove.isEmpty()) {
            stopLoadingIfNeeded(itemsToRemove);
            for (Item item : itemsToRemove) {
                // true marks a package replacement, and the loader is told so through
                // releaseResource.
                releaseResource(item, true);
            }
        }
    }

    /**
     * Remove the callback from the list of callbacks waiting for resources to be loaded.
     * @param callback The callback to remove.
     */
    public void removeOnResourceLoadedCallback(OnResourceLoadedCallback callback) {
        mResourceLoadedCallbacks.unregisterObserver(callback);
    }

    /**
     * Update dynamic resource.
     * @param item Item to update.
     */
    public void updateDynamicResource(Item item) {
        ResourceLoader resourceLoader = mLoaderFactory.getResourceLoader(item.getClass());
        ResourceItem resourceItem = null;
        ResourceCacheItem resourceCacheItem = mResourceCache.getResource(item);
        if (resourceCacheItem != null) {
            resourceItem = resourceCacheItem.getResource();
        }

        // Only resources already in the cache are updated. Items without a cache entry are
        // ignored.
        if (resourceLoader != null && resourceItem != null) {
            resourceItem = resourceLoader.updateResource(mContext, item, resourceItem);

            synchronized (mDirtyLock) {
                int id = resourceLoader.getLoaderId();
                if (resourceItem != null && mDirtyLoaderId != id) {
                    // Observers are notified only when the cache reports the entry as added.
                    if (updateResourceCache(item, resourceItem, id)) {
                        notifyResourceLoaded(item, resourceItem);
                    }
                }
            }
        }
    }

    /**
     * Clears stored resource for item and starts loading instead.
     * @param item item to update
     * @return LoadRequest for the update
     */
    public LoadRequest updateResources(Item item) {
        // If the loader keeps the entry cached, addPendingItems sees it as present and no reload
        // is queued.
        releaseResource(item, true);

        return loadResources(item);
    }

    /**
     * Clears stored resource for item and starts loading instead.
     * @param items items to update
     * @param callback The callback that is to be called when the items are loaded (optional)
     * @param handler handler to use for sending the callback (no callback is sent if null).
     * @return LoadRequest for the update
     */
    public LoadRequest updateResources(Collection<Item> items
            , OnResourceBatchLoadedCallback callback, Handler handler) {

        // All releases finish before loading starts, so items whose entries were removed are
        // queued again.
        for (Item item : items) {
            releaseResource(item, true);
        }

        return startLoading(items, callback, handler);
    }
}
