package com.velnenor.home.stage;

import android.content.Context;

import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.xmarshmallow.home.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * Customizations for fixed stage.
 */
public class StageFixedCustomization extends StageCustomization {

    /**
     * Creates a StageFixedCustomization.
     *
     * @param context The context to perform resource lookup in
     * @param packageHandler The package handler
     * @param folderManager The folder manager
     * @param storage The storage
     * @param resourceManager The resource manager
     */
    public StageFixedCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resourceManager) {
        // Capacity comes from max_stage_items, separate from the dynamic stage's resource.
        super(context, packageHandler, folderManager, storage,
                resourceManager.getInteger(R.integer.max_stage_items));
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_stage);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.stage_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_stage);
    }

    @Override
    public String getPageViewName() {
        return "stage";
    }

    @Override
    protected boolean onAddItem(Item item) {
        // Position -1 means no slot was assigned, so the item is appended. Any other value puts
        // the item into that slot. The result of set or add is returned as the success flag.
        int slot = item.getLocation().position;
        return slot != -1 ?
                mSlotList.set(slot, item) :
                mSlotList.add(item);
    }
}
