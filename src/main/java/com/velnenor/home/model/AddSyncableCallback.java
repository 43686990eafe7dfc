package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Callback used by {@link AddSyncableApps} to insert an app into the model.
 */
public interface AddSyncableCallback {

    /**
     * Adds the item to the model.
     *
     * @param item the item to add.
     * @return true if the item was added.
     */
    boolean addItem(Item item);
}
