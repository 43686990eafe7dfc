/*
 * Holds the items of one opened folder for display and keeps them in step with the folder's stored
 * contents. load(FolderItem) records the folder, copies its items from FolderManager, then
 * registers a resource-loaded callback and a folder change listener on the main-thread handler.
 * unload removes both registrations. Most accessors and writes dereference mClosedFolderItem, so
 * load(FolderItem) must run first. The base model's load and store hooks do nothing here;
 * removals, renames and item updates go straight to FolderManager.
 */
package com.velnenor.home.folder;

import android.os.Handler;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.storage.Storage;

import java.util.Collection;
import java.util.List;

/**
 * This class holds the base data for the open folder model and communicates with the database
 */
public class OpenFolderModel extends Model {
    
    /**
     * Null until load(FolderItem) sets it; onFolderChanged, getFolderName, removeItemWithId,
     * setFolderName and updateModelAndItems all dereference it.
     */
    private FolderItem mClosedFolderItem;

    /**
     * OpenFolderModel constructor
     *
     * @param storage             {@link com.velnenor.home.storage.Storage}
     * @param handler             PackageHandler
     * @param resourceHandler     ResourceHandler
     * @param badgeManager        BadgeManager
     * @param folderManager       FolderManager
     * @param creator             ItemCreator
     */
    public OpenFolderModel(Storage storage, PackageHandler handler, ResourceHandler resourceHandler,
                           BadgeManager badgeManager, FolderManager folderManager, ItemCreator creator) {
        super("open_folder", storage, handler, resourceHandler, badgeManager, folderManager, creator);
        // Built once so the same callback instance can be registered in load(FolderItem) and
        // removed in unload.
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    /**
     * Add folder change listener
     *
     * @param listener The listener
     * @param handler  the callbacks Handler
     */
    public void addFolderChangeListener(FolderManager.FolderChangeListener listener, Handler handler) {
        mFolderManager.addFolderChangeListener(listener, handler);
    }

    @Override
    public void configureModel(Config config, OnConfigCompletedCallback callback) throws ConfigException {

    }

    @Override
    protected void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {
            @Override
            public void onFolderAdded(String name) {

            }

            @Override
            public void onFolderChanged(long id) {
                // Changes to other folders are ignored; for this folder the list is replaced with
                // FolderManager's current items before observers are notified.
                if (id == mClosedFolderItem.getUniqueId()) {
                    List<Item> folderItems = mFolderManager.getFolderItems(mClosedFolderItem);
                    mItems.clear();
                    mItems.addAll(folderItems);
                    notifyOnModelChanged();
                }
            }

            @Override
            public void onFolderNameChanged(long id, String name) {

            }
        };
    }

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return null;
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return null;
    }

    @Override
    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resourceItem) {
                // Reports only the item whose resource finished loading.
                notifyOnModelItemChanged(item);
            }
        };
    }

    @Override
    protected List<Item> doLoadModel() {
        // Returns null; items come from FolderManager in load, not from this hook.
        return null;
    }

    @Override
    protected void doStoreModel(List<Item> items, List<Item> removedItems) {

    }

    /**
     * Return the the closed folder item
     *
     * @return the FolderItem
     */
    public FolderItem getClosedFolderItem() {
        return mClosedFolderItem;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Get the folder name
     *
     * @return the folder name
     */
    String getFolderName() {
        return mClosedFolderItem.getName();
    }

    @Override
    public ResourceItem getResource(int i) {
        final Item item = mItems.get(i);
        // A null entry yields a null resource rather than a call to the resource handler.
        return (item != null ? mResourceHandler.getResource(item) : null);
    }

    @Override
    public ResourceItem getResource(Item item) {
        return mResourceHandler.getResource(item);
    }

    @Override
    public boolean hasResource(Item item) {
        return mResourceHandler.hasResource(item);
    }

    @Override
    protected boolean isWithinBounds(ItemLocation itemLocation) {
        // Folder items are not limited to a grid area, so every location counts as within bounds.
        return true;
    }

    @Override
    public void load() {
        List<Item> folderItems = mFolderManager.getFolderItems(mClosedFolderItem);

        mItems.clear();
        // The model is marked loaded only when the folder has items; an empty folder just leaves
        // the list cleared.
        if (!folderItems.isEmpty()) {
            mItems.addAll(folderItems);
            setModelLoaded();
        }
    }

    /**
     * Loads the model and resources with the give folder
     *
     * @param folder the folder to get the content from
     */
    public void load(FolderItem folder) {
        mClosedFolderItem = folder;
        load();
        // Callbacks are registered after the first fill, and each call registers them again, so
        // callers should pair it with unload.
        mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
        mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
    }

    /**
     * Remove folder change listener
     *
     * @param listener The listener
     */
    public void removeFolderChangeListener(FolderManager.FolderChangeListener listener) {
        mFolderManager.removeFolderChangeListener(listener);
    }

    @Override
    public Item removeItemWithId(long itemId) {
        // Storage is updated only when the base class actually removed an item with that id.
        Item item = super.removeItemWithId(itemId);
       
        if (item != null) {
            mFolderManager.removeFolderItem(mClosedFolderItem, itemId);
            notifyOnModelChanged();
        }

        return item;
    }

    /**
     * Set the name on a folder in the database
     *
     * @param folderName the new folder name
     */
    public void setFolderName(String folderName) {
        mFolderManager.setFolderName(mClosedFolderItem, folderName);
    }

    @Override
    protected boolean syncItems(Collection<Item> collection) {
        return false;
    }

    /**
     * Unloads the model and resources
     */
    public void unload() {
        setModelUnloaded();
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
    }

    /**
     * Update model with new items
     */
    public void updateModelAndItems(List<Item> items) {
        mItems.clear();
        mItems.addAll(items);
        // The same list is written to storage under this folder's id. Unlike removeItemWithId, no
        // model-change notification is sent.
        mFolderManager.writeModelToStorage(mClosedFolderItem.getUniqueId(), items, null);
    }
}
