package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Model that can remove items found invalid while syncing with the installed packages.
 */
public interface RemoveSyncable {

    /**
     * Called during sync for an item that is no longer valid.
     *
     * @param item the item to remove.
     * @return true if the item was removed.
     */
    boolean removeDuringSync(Item item);
}
