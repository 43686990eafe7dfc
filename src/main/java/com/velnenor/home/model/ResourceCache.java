package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Interface for a cache used to keep track of resources linked to items.
 */
public interface ResourceCache {

    /**
     * Interface for an action that can be applied to each item in the cache.
     */
    public interface IteratorAction {

        /**
         * Executes an action.
         *
         * @param item the item to apply the action to.
         * @param resource the resource bound to the item.
         */
        void executeAction(final Item item, final ResourceCacheItem resource);

    }

}
