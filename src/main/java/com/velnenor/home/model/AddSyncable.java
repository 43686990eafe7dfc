package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Model that can add items found missing while syncing with the installed packages.
 */
public interface AddSyncable {

    /**
     * Called during sync for an installed app that is not in the model.
     *
     * @param item the item to add.
     * @return true if the item was added.
     */
    boolean addDuringSync(Item item);
}
