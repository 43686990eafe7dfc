/*
 * Stage customization keeps items in a slot list sized to the stage, where each slot index is the
 * item's position. getItems turns the filled slots into page 0 items, store saves them under the
 * page view name, and clearData erases that saved data.
 */
package com.velnenor.home.stage;

import android.content.Context;

import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LimitedSlotList;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes sure the stage is customized as intended.
 */
public abstract class StageCustomization extends PageViewCustomization {

    /**
     * The slot list used to add items on specific positions on the stage
     */
    protected final LimitedSlotList<Item> mSlotList;

    /**
     * supportsGroup returns true only for these group names.
     */
    private static final String[] SUPPORTED_TAGS = {
        "activities",
        "remove-activities",
        "shortcuts",
        "remove-shortcuts",
        "internal-functions",
        "folders",
        "remove-folders"
    };

    private final Storage mStorage;

    private final int mSize;

    public StageCustomization(Context ctx, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, int size) {
        super(ctx, packageHandler, folderManager);
        mSize = size;
        mStorage = storage;
        // The slot list's capacity is mSize, the same limit isWithinBounds checks.
        mSlotList = new LimitedSlotList<Item>(mSize);
    }

    @Override
    public void clearData() {
        mStorage.clear(getPageViewName());
    }

    @Override
    protected List<Item> getItems() {
        ArrayList<Item> output = new ArrayList<Item>();
        for (int i = 0; i < mSlotList.size(); i++) {
            Item item = mSlotList.get(i);
            if (item != null) {
                // The location is rebuilt from the slot index, and empty slots are skipped, so
                // positions can have gaps. For example, slots 0 and 3 filled give positions 0 and
                // 3.
                item.setLocation(new ItemLocation(0, i));
                output.add(item);
            }
        }
        return output;
    }

    @Override
    protected boolean isWithinBounds(ItemLocation loc) {
        // Position -1 is accepted as well. With size 5, positions -1 through 4 pass.
        return (loc.position >= 0 && loc.position < mSize) || loc.position == -1;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        return mSlotList.remove(item);
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        int position = item.getLocation().position;
        // A position of -1 has no slot, so nothing is removed; otherwise the slot at that index is
        // cleared by index.
        if (position != -1) {
            mSlotList.remove(position);
        }
    }

    @Override
    protected void store() {
        mStorage.insertPageViewItems(getPageViewName(), getItems());
    }

    @Override
    protected boolean supportsGroup(String groupName) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, groupName);
    }
}
