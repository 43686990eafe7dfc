package com.velnenor.home.model;

import android.content.Context;

import com.velnenor.home.data.Item;

/**
 * A ResourceLoader is needed for loading resources for a specific ItemType.
 */
public interface ResourceLoader {

    /**
     * Clears a stored resource from the cache.
     * @param item the Item for which the resource is to be deleted.
     * @param resourceItem the resource item to delete.
     * @param preloader Preloader object to be used for fetching extra resources and cleanup.
     * @return true if resource should be removed from cache
     */
    public boolean deleteResource(Item item, ResourceItem resourceItem
            , ResourcePreloader preloader);

    /**
     * Returns default resource for item.
     * @param context System access for icon generation etc.
     * @param item Item to load into.
     * @return Resource item loaded with default values.
     */
    public ResourceItem getDefaultResource(Context context, Item item);

    /**
     * Returns the loader id.
     * @return the id of the loader.
     */
    public int getLoaderId();

    /**
     * Return a Resource for a specific item.
     *
     * @param context Context Context to generate/get data from.
     * @param item Item to generate resource for.
     * @param preloader Preloader object to be used for fetching extra resources.
     * @return The resource for the item or null if none could be created.
     */
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preloader);

    /**
     * Cleanup method to call if huge cleanup should be made.
     */
    public void onDestroy();

    /**
     * Extended cleanup method that preloader resource is sent too.
     * @param isPackageReplaced if the cleanup was made because the package representing item was
     * replaced.
     * @param item the Item.
     * @param resourceItem resource item to remove.
     * @param preloader Pure access to the preloader.
     * @return true if the item should be removed from the cache.
     */
    public boolean releaseResource(boolean isPackageReplaced, Item item,
            ResourceItem resourceItem, ResourcePreloader preloader);

    /**
     * Gets called when the resource could be removed due to package unavailability.
     * @param resourceItem the ResourceItem that should release
     */
    public void resourceUnavailable(ResourceItem resourceItem);

    /**
     * Returns a updated resourceItem.
     * @param context System access for icon generation etc.
     * @param item Item to update.
     * @param resourceItem ResourceItem to update.
     * @return ResourceItem with updated ResourceItem.
     */
    public ResourceItem updateResource(Context context, Item item,
            ResourceItem resourceItem);
}
