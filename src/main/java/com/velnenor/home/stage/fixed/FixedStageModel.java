package com.velnenor.home.stage.fixed;

import android.content.Context;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.storage.Storage;
import com.xmarshmallow.home.R;

/**
 * Stage model for the fixed stage, which never packs its items.
 */
public class FixedStageModel extends StageModel {

    private final static String ID = "stage";

    /**
     * Constructor.
     *
     * @param storage database access provider
     * @param packageHandler package access provider
     * @param resourceHandler animation resource provider
     * @param badgeManager badge provider
     * @param folderManager folder provider and folder container
     * @param itemCreator creator of desktop items.
     * @param context the context
     */
    public FixedStageModel(Storage storage, PackageHandler packageHandler, ResourceHandler resourceHandler,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator, Context context) {
        // Item capacity comes from the max_stage_items integer resource.
        super(ID, storage, packageHandler, resourceHandler, badgeManager, folderManager, itemCreator, context
                .getResources().getInteger(R.integer.max_stage_items));
    }

    @Override
    public int getMaximumMovementRange() {
        // One less than the item capacity. With room for 4 items the range is 3.
        return getMaxNumberOfItems() - 1;
    }

    @Override
    public void packItems(int movedTo) {
        // Never pack items on stage.
    }
}
