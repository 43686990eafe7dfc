package com.velnenor.home.ui.pageview;

import android.util.ArrayMap;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.resources.ResourceManager;

import java.util.Map;

/**
 * Factory that is responsible for generating views for the different types of {@link Item}.
 * After the view has been generated using it's corresponding view creator this
 * factory does nothing with it, so the created {@link PageItemView} is not bound to the factory.
 */
public final class PageItemViewFactory {

    /**
     * Creator interface for an item view
     */
    public interface ItemViewCreator {
        /**
         * Create a {@link PageItemView} to represent the provided item.
         *
         * @param item The model for the item which view should be generated.
         * @param resItem The resources needed for the given item.
         * @param scene The scene that will eventually contain the created view.
         * @param listener The listener for the created view.
         * @return A generated page item view.
         */
        public PageItemView createPageItemView(Item item, ResourceItem resItem, Scene scene,
                PageItemViewListener listener);

        /**
         * This method is called when the creator is unregistered or replaced.
         */
        void onDestroy();

        /**
         * This method is called when the configuration is changed. Should then load new resources.
         *
         * @param resourceManager - The resourceManager
         */
        void updateConfiguration(ResourceManager resourceManager);

        public void updatePageItemView(PageItemView view, Item item, ResourceItem resItem);
    }

    /**
     * Created on the first call to getFactory and shared after that.
     */
    private static PageItemViewFactory sFactory = null;

    /**
     * The map of {@link ItemViewCreator} used to generate the {@code PageItemView} of the different
     * item types.
     */
    private final Map<Class<? extends Item>, ItemViewCreator> mCreators;

    /**
     * This is a private constructor since this class implements a singleton pattern
     */
    private PageItemViewFactory() {
        // Keyed by the exact item class.
        mCreators = new ArrayMap<>();
    }

    /**
     * @return The factory that creates the item views
     */
    public static PageItemViewFactory getFactory() {
        if (sFactory == null) {
            sFactory = new PageItemViewFactory();
        }
        return sFactory;
    }

    /**
     * Creates an view corresponding to the provided item.
     *
     * @param item The model for the item which view should be generated.
     * @param resItem The resources needed for the given item.
     * @param scene The scene that will eventually contain the created view.
     * @param listener The listener for the created view.
     * @return A generated page item view or null if the model is not registered in this factory.
     */
    public PageItemView createPageItemView(Item item, ResourceItem resItem, Scene scene,
            PageItemViewListener listener) {
        // The lookup uses the runtime class, so a subclass of a registered class finds no creator
        // and gets null. A null item throws.
        ItemViewCreator creator = mCreators.get(item.getClass());
        return creator != null ? creator.createPageItemView(item, resItem, scene,
                listener) : null;
    }

    /**
     * Register an creator to use for an item type. Any previous creator for the given type is
     * replaced and destroyed.
     *
     * @param itemModelClass The class of the item.
     * @param creator The creator to create the item view.
     */
    public void registerItemViewCreator(Class<? extends Item> itemModelClass,
            ItemViewCreator creator) {
        // The replaced creator is destroyed after the new one is in place. Registering the same
        // instance again calls onDestroy on the creator that stays registered.
        ItemViewCreator old = mCreators.put(itemModelClass, creator);
        if (old != null) {
            old.onDestroy();
        }
    }

    /**
     * Unregisters all registered creators.
     */
    public void unregisterAllItemViewCreators() {
        // Every creator gets onDestroy before the map is emptied, so none stays registered after
        // its destroy callback.
        for (ItemViewCreator creator : mCreators.values()) {
            creator.onDestroy();
        }
        mCreators.clear();
    }

    /**
     * Unregisters a registered creator for a specific type of item. If no creator is registered for
     * the given type, this method does nothing.
     *
     * @param itemModelClass The class of the item.
     */
    public void unregisterItemViewCreator(Class<? extends Item> itemModelClass) {
        ItemViewCreator old = mCreators.remove(itemModelClass);
        if (old != null) {
            old.onDestroy();
        }
    }

    /**
     * Call {@code updateConfiguration} to all view creators.
     */
    public void updateConfiguration(ResourceManager resourceManager) {
        for (ItemViewCreator creator : mCreators.values()) {
            creator.updateConfiguration(resourceManager);
        }
    }

    /**
     * Updates an view corresponding to the provided item.
     *
     * @param pageItemView The view to be updated
     * @param model The model for the item which view should be updated.
     * @param resItem The resources needed for the given item.
     */
    public void updatePageItemView(PageItemView pageItemView, Item model, ResourceItem resItem) {
        ItemViewCreator creator = mCreators.get(model.getClass());
        // Items whose class has no registered creator are left unchanged, with no error.
        if (creator != null) {
            creator.updatePageItemView(pageItemView, model, resItem);
        }
    }
}
