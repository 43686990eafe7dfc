package com.velnenor.home.model;

import com.velnenor.home.data.Item;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton implementation of a ResourceLoaderFactory.
 * Loaders can be added and the factory select the right one depending on the parameter class.
 */
public final class ResourceLoaderFactory {

    private static ResourceLoaderFactory sFactory = null;

    private final ConcurrentHashMap<Class<? extends Item>, ResourceLoader> mLoaders =
            new ConcurrentHashMap<Class<? extends Item>, ResourceLoader>();

    private ResourceLoaderFactory() {
    }

    /**
     * Returns a singleton instance of the factory.
     * @return an instance of the ResourceLoaderFactory factory.
     */
    public static synchronized ResourceLoaderFactory getFactory() {
        // Created lazily on first use. The method lock makes sure only one instance is ever
        // created.
        if (sFactory == null) {
            sFactory = new ResourceLoaderFactory();
        }
        return sFactory;
    }

    /**
     * Returns a ResourceLoader for a specific id.
     * @param loaderId the id of the loader to get.
     * @return returns a ResourceLoader or null if none are registered with the id.
     */
    public ResourceLoader getResourceLoader(int loaderId) {
        ResourceLoader resourceLoader = null;
        // Linear scan over the registered loaders. If several loaders share an id, the first one
        // in the map's iteration order wins.
        for (ResourceLoader loader : mLoaders.values()) {
            if (loader.getLoaderId() == loaderId) {
                resourceLoader = loader;
                break;
            }
        }
        return resourceLoader;
    }

    /**
     * Returns a ResourceLoader for a specific item and null if none is registered.
     * @param itemClass the Item for which a ResourceLoader should be returned.
     * @return the ResourceLoader or null if none exist for this item.
     */
    public ResourceLoader getResourceLoader(Class<? extends Item> itemClass) {
        // Matches the exact class only. A loader registered for a superclass is not found for its
        // subclasses.
        return mLoaders.get(itemClass);
    }

    /**
     * Registers a ResourceLoader with the factory.
     * @param itemClass The item for which the loader should be used.
     * @param loader The loader to be registered.
     */
    public void registerLoader(Class<? extends Item> itemClass, ResourceLoader loader) {
        // At most one loader per class. A loader that is replaced is destroyed after it has been
        // swapped out.
        ResourceLoader previous = mLoaders.put(itemClass, loader);
        if (previous != null) {
            previous.onDestroy();
        }
    }

    /**
     * Unregisters all loaders.
     */
    public void unregisterAllLoaders() {
        // Each loader is destroyed before the map is cleared, so lookups during teardown can still
        // return it.
        for (ResourceLoader loader : mLoaders.values()) {
            loader.onDestroy();
        }

        mLoaders.clear();
    }

    /**
     * Unregisters a loader for a specific item type.
     * @param itemClass Item for which the loader should be removed.
     */
    public void unregisterLoader(Class<? extends Item> itemClass) {
        ResourceLoader loader = mLoaders.remove(itemClass);
        if (loader != null) {
            loader.onDestroy();
        }
    }
}
