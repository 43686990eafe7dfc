/*
 * Maps each item to its cached resource in a ConcurrentHashMap, so lookups, additions and removals
 * can come from several threads. Iteration through itemIterator or iterate follows
 * ConcurrentHashMap's weakly consistent views and does not throw on concurrent change.
 */
package com.velnenor.home.model;

import com.velnenor.home.data.Item;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concrete implementation of a {@link ResourceCache}.
 */
public class ResourceCacheImpl implements ResourceCache {

    private final ConcurrentHashMap<Item, ResourceCacheItem> mResources;

    /**
     * Constructs a new ResourceCacheImpl with given initial capacity.
     * @param size the initial capacity
     */
    ResourceCacheImpl(final int size) {
        mResources = new ConcurrentHashMap<Item, ResourceCacheItem>(size);
    }

    public boolean addResource(final Item item, final ResourceCacheItem resource) {
        // Returns true only when an earlier resource for the same item was replaced, and false for
        // a first insertion.
        return mResources.put(item, resource) != null;
    }

    public void clear() {
        mResources.clear();
    }

    public boolean containsResource(final Item item) {
        return mResources.containsKey(item);
    }

    public ResourceCacheItem getResource(final Item item) {
        return mResources.get(item);
    }

    public Iterator<Item> itemIterator() {
        return mResources.keySet().iterator();
    }

    /**
     * Applies the action to each entry present while the map is walked. Entries added or removed
     * during the walk may or may not be seen.
     */
    public void iterate(final IteratorAction action) {
        for (Map.Entry<Item, ResourceCacheItem> entry : mResources.entrySet()) {
            action.executeAction(entry.getKey(), entry.getValue());
        }
    }

    public ResourceCacheItem removeResource(final Item item) {
        return mResources.remove(item);
    }

}
