package com.velnenor.home.stage.dynamic;

import android.content.Context;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.storage.Storage;
import com.xmarshmallow.home.R;

import java.util.Collections;
import java.util.Comparator;

/**
 * A stage model implementation that stores the dynamic version of the stage.
 *
 * <p>This {@link DynamicStageModel} is also responsible for organizing items stored on stage.
 */
public class DynamicStageModel extends StageModel {

    /**
     * Items that are null or have no location sort before the others. Otherwise items are ordered
     * by their stored position.
     */
    private final Comparator<Item> mItemSorter = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            if (item1 == null || item1.getLocation() == null) {
                return -1;
            }
            if (item2 == null || item2.getLocation() == null) {
                return 1;
            }
            return Integer.compare(item1.getLocation().position, item2.getLocation().position);
        }
    };

    /**
     * Creates a new DynamicStageModel.
     *
     * @param storage The data storage.
     * @param packageHandler The handler that provides package intents.
     * @param resourceHandler The handler that provides displayed resources for items.
     * @param badgeManager Badge manager used in the stage view.
     * @param folderManager Folder manager used in the stage view.
     * @param itemCreator Item creator to create items.
     * @param context A context reference.
     */
    public DynamicStageModel(Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator, Context context) {
        // The maximum number of stage items comes from a resource, so it can differ between
        // configurations.
        super("stage_dynamic", storage, packageHandler, resourceHandler, badgeManager,
                folderManager, itemCreator, context.getResources().getInteger(
                        R.integer.max_stage_items_dynamic));
    }

    @Override
    public int getMaximumMovementRange() {
        // An item can move anywhere from position 0 up to the current item count.
        return mItems.size();
    }

    @Override
    public void onPackageSyncItemsRemoved() {
        // This repacks the stage after package sync has removed items.
        packItems();
    }

    @Override
    public void packItems(int movedTo) {
        // Sorting first keeps the items in their existing relative order while they are
        // renumbered.
        Collections.sort(mItems, mItemSorter);

        // Give a new position to the items that does not equal the movedTo-position
        int newPosition = 0;

        // Positions become contiguous, skipping only movedTo. For example, with 3 items and
        // movedTo 1 they get 0, 2 and 3. A movedTo outside the range leaves plain 0 to n-1.
        for (int i = 0; i < mItems.size(); i++) {
            if (newPosition == movedTo) {
                newPosition++;
            }
            mItems.get(i).getLocation().position = newPosition++;
        }
        // Listeners are told only after every position has been rewritten.
        notifyOnModelOrderChanged();
    }
}
