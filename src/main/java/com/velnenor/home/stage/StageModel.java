package com.velnenor.home.stage;

import android.util.Log;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.ListModel;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;

/**
 * The base model for the {@link StagePresenter}. It takes care of keeping track
 * of the {@link Item}:s, provides a way to listen to differences in them and
 * also to load the resources for the items.
 */
public abstract class StageModel extends ListModel {

    private static final String TAG = StageModel.class.getSimpleName();

    /**
     * Constructor.
     *
     * @param pageViewName The name of the page view this model is used on.
     * @param storage The storage to use.
     * @param packageHandler The package handler to use for getting
     *            package changes.
     * @param resourceHandler Handler to load resources for the items.
     * @param badgeManager BadgeManager to let us access badge resources and
     *            listen to changes of badges.
     * @param folderManager FolderManager to convert categories into folders
     *            lazily.
     * @param itemCreator Item creator to crate items
     * @param maxNbrOfItems Maximum nbr of items allowed on this model.
     */
    public StageModel(String pageViewName, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator, int maxNbrOfItems) {
        super(pageViewName, storage, packageHandler, resourceHandler, badgeManager, folderManager,
                itemCreator, maxNbrOfItems);
    }

    /**
     * Two locations match when page and position agree. Any other fields of ItemLocation are
     * ignored.
     */
    private boolean isLocationEqual(ItemLocation i1, ItemLocation i2) {
        return i1.page == i2.page && i1.position == i2.position;
    }

    @Override
    public boolean acceptItem(Item item) {
        // Only these four item types can be placed on the stage.
        return (item instanceof ActivityItem
                || item instanceof ShortcutItem
                || item instanceof FolderItem
                || item instanceof InternalFunctionItem);
    }

    /**
     * Tries to add the item from its current position, moving on to the next
     * position (wrapping around) until an add could be performed or every
     * position has been tried.
     *
     * @param item The item to add.
     */
    public void addItemInNextAvailablePosition(Item item) {

        boolean added = false;
        // Tries each of the mMaxNbrOfItems positions at most once, wrapping by modulo. With 5
        // slots and a start at 3, the order is 3, 4, 0, 1, 2. If every try fails, the position has
        // advanced mMaxNbrOfItems times and is back at its start (taken modulo the size). With
        // zero slots the loop never runs, so no modulo by zero happens.
        for (int i = 0; i < mMaxNbrOfItems && !added; i++) {
            added = addItem(item);
            if (!added) {
                int newPosition = (item.getLocation().position + 1) % mMaxNbrOfItems;
                item.getLocation().position = newPosition;
            }
        }
        // Listeners are notified even when the add failed. Unlike addItemToStage, nothing is
        // written to storage here.
        notifyOnModelOrderChanged();
        if (!added) {
            Log.e(TAG, "Failed to add item back to stage. Item missing now!.");
        }
    }

    public boolean addItemToStage(Item item) {
        final boolean added = addItem(item);
        // Listeners are notified and storage is written only when the add succeeded.
        if (added) {
            notifyOnModelChanged();
            writeModelToStorage();
        }
        return added;
    }

    @Override
    public void configureModel(Config config, OnConfigCompletedCallback callback)
            throws ConfigException {
        if (!(config instanceof StageConfig)) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException("Wrong config type"),
                    TAG, config);
        }
        configureModel(config.getItems(), null, callback);
    }

    @Override
    public Config createConfig() {
        StageConfig config = new StageConfig(mMaxNbrOfItems, getPageViewName());
        config.addItems(getConfigItems());
        return config;
    }

    public abstract int getMaximumMovementRange();

    @Override
    public Item getItemAtLocation(ItemLocation location) {
        Item ret = null;
        Item item;
        // Linear scan. With duplicate locations, the first item in list order wins. Returns null
        // when the slot is empty.
        final int size = mItems.size();
        for (int i = 0; i < size; i++) {
            item = mItems.get(i);
            if (isLocationEqual(item.getLocation(), location)) {
                ret = item;
                break;
            }
        }
        return ret;
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    public boolean isFull() {
        // Uses >=, so a model holding more than its maximum still reports full.
        return mItems.size() >= mMaxNbrOfItems;
    }

    public void notifyOrderChanged() {
        notifyOnModelOrderChanged();
    }

    /**
     * Packs the items represented by this model.
     */
    public void packItems() {
        // Passes -1 as movedTo. How that value is handled is up to the subclass.
        packItems(-1);
    }

    /**
     * Packs the items represented by this model.
     *
     * @param movedTo The position to leave free for an item being dragged in, or -1 for none.
     */
    public abstract void packItems(int movedTo);

    @Override
    public void setResourceHandler(ResourceHandler resourceHandler) {
        // Detach from the old handler first so it stops calling back into this model.
        if (mResourceHandler != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }

        // Resources are requested only once the model is loaded. Before that, the new handler is
        // stored but no callback is registered here.
        if (resourceHandler != null && isLoaded()) {
            resourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                    mMainThreadHandler);
            // Passes a copy of the list, so later changes to mItems do not alter what the handler
            // received.
            resourceHandler.loadResources(new ArrayList<>(this.mItems));
        }
        // Stored even when null, which clears the handler.
        mResourceHandler = resourceHandler;
    }
}
