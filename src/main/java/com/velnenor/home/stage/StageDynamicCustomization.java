package com.velnenor.home.stage;

import android.content.Context;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.xmarshmallow.home.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * Customizations for dynamic stage.
 */
public class StageDynamicCustomization extends StageCustomization {

    /**
     * Creates a StageDynamicCustomization.
     *
     * @param context The context to perform resource lookup in
     * @param packageHandler The package handler
     * @param folderManager The folder manager
     * @param storage The storage
     * @param resourceManager The resource manager
     */
    public StageDynamicCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resourceManager) {
        // Capacity comes from max_stage_items_dynamic, separate from the fixed stage's
        // max_stage_items.
        super(context, packageHandler, folderManager, storage,
                resourceManager.getInteger(R.integer.max_stage_items_dynamic));
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_stage_dynamic);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.stage_dynamic_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_stage_dynamic);
    }

    @Override
    public String getPageViewName() {
        return "stage_dynamic";
    }

    @Override
    protected boolean onAddItem(Item item) {
        // An activity item is listed at most once. Every existing entry is removed, so re-adding
        // it moves it to the end. Other items are appended without this check.
        if (item instanceof ActivityItem) {
            // Remove any existing entries of the activity item before appending it.
            while (removeItem(item)) {
                // Removal happens in the loop condition.
            }
        }
        // The position is set after the removals to the index the item gets when appended. For
        // example, with 3 entries left it gets position 3.
        item.getLocation().position = mSlotList.size();
        return mSlotList.add(item);
    }
}
