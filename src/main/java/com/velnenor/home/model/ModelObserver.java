package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Observer of the content of a {@link Model}. All callbacks are made on the main thread.
 */
public interface ModelObserver {

    /**
     * The content of the model has changed; items may have been added, removed or moved.
     */
    void onModelChanged();

    /**
     * A single item of the model has changed, for example its resource or badge.
     *
     * @param item the item that changed
     */
    void onModelItemChanged(Item item);

    /**
     * The order of the items in the model has changed.
     */
    void onModelOrderChanged();
}
