package com.velnenor.home.model;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds apps to the model during sync, as long as they are not part of folders.
 *
 */
public class AddSyncableApps implements AddSyncable {

    private final List<Item> mItems;

    private final FolderManager mFolderManager;

    private final AddSyncableCallback mAddSyncableCallback;

    /**
     * @param items List of items to look for folders in.
     * @param folderManager FolderManager to calculate the items in folders.
     * @param addSyncableCallback Callback for notifying when a new item is added.
     */
    public AddSyncableApps(List<Item> items, FolderManager folderManager,
            AddSyncableCallback addSyncableCallback) {
        mItems = items;
        mFolderManager = folderManager;
        mAddSyncableCallback = addSyncableCallback;
    }

    /**
     * Each call rebuilds the folder list, so a check costs one pass over mItems plus one
     * containment test per folder.
     */
    private boolean existsInFolder(Item item) {
        for (FolderItem folder : getFolders()) {
            if (mFolderManager.folderContainsItem(folder, item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The list is collected fresh on each call, so folders added to mItems after construction are
     * included.
     */
    private List<FolderItem> getFolders() {
        List<FolderItem> folders = new ArrayList<FolderItem>();

        for (Item item : mItems) {
            if (item instanceof FolderItem) {
                folders.add((FolderItem)item);
            }
        }

        return folders;
    }

    @Override
    public boolean addDuringSync(Item toAddItem) {
        if (toAddItem instanceof ActivityItem) {
            // The callback receives a copy, never the caller's instance. The folder check also
            // runs on that copy.
            ActivityItem activityItem = new ActivityItem((ActivityItem)toAddItem);

            if (!existsInFolder(activityItem)) {
                return mAddSyncableCallback.addItem(activityItem);
            }
        }

        // Non-activity items and apps already inside a folder are never added. In both cases the
        // result is false.
        return false;
    }
}
