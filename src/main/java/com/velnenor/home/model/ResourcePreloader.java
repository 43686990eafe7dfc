package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Gives a {@link ResourceLoader} access to the resources of other items, for example the items
 * shown in a folder icon.
 */
public interface ResourcePreloader {

    /**
     * Gets the resource of an item, or its default resource if it is not loaded yet.
     *
     * @param item the item.
     * @return the resource of the item.
     */
    ResourceItem getResource(Item item);

    /**
     * Releases the resource of an item that was fetched with {@link #getResource(Item)}.
     *
     * @param isPackageReplaced true if the package of the item was replaced.
     * @param item the item.
     */
    void releaseResource(boolean isPackageReplaced, Item item);
}
