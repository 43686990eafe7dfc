package com.velnenor.home.model;

/**
 * Item for holding resource stored in the cache.
 */
public class ResourceCacheItem {

    /**
     * Identifies the loader that produced the resource; release and delete look the loader up
     * again by this id.
     */
    private final int mLoaderId;
    private ResourceItem mResource;

    /**
     * Creates a new ResourceCacheItem
     * @param resourceItem the resource item to be cached
     * @param loaderId the resourceLoaderId for the loader which loaded the item
     */
    public ResourceCacheItem(ResourceItem resourceItem, int loaderId) {
        mResource = resourceItem;
        mLoaderId = loaderId;
    }

    public int getLoaderId() {
        return mLoaderId;
    }

    /**
     * The same monitor is taken by callers that read the resource and then release it, so a read
     * and a release never interleave.
     */
    public synchronized ResourceItem getResource() {
        return mResource;
    }
}
