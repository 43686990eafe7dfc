package com.velnenor.home.configuration.parser;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Config data holder class for ordinal folder items.
 */
public class FolderConfigData extends ItemConfigData {

    private final String mName;

    private final String mCategory;

    /**
     * Tracks whether the category attribute was present, apart from its value. isFolderDataValid
     * requires a category only when this is true.
     */
    private final boolean mIsCategorySet;

    private final List<Item> mFolderItems;

    /**
     * Constructor.
     *
     * @param itemLocation the item location.
     * @param layer the layer which item should be put in.
     * @param name folder name.
     * @param category folder category.
     * @param isCategorySet did config contain category attribute.
     * @param folderItems folder content.
     */
    public FolderConfigData(final ItemLocation itemLocation,
                            final String layer,
                            final String name,
                            final String category,
                            final boolean isCategorySet,
                            final List<Item> folderItems) {
        // Folders carry no user handle or intent, so both base fields are null. The intent rule in
        // the base validity check does not apply because isItemConfigDataValid is overridden.
        super(itemLocation, layer, null, null);
        mName = name;
        mCategory = category;
        mIsCategorySet = isCategorySet;
        mFolderItems = folderItems;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FolderConfigData)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final FolderConfigData that = (FolderConfigData) obj;
        if (mIsCategorySet != that.mIsCategorySet) {
            return false;
        }
        if (mCategory != null ? !mCategory.equals(that.mCategory) : that.mCategory != null) {
            return false;
        }
        // mFolderItems and mName are dereferenced without null checks, so equals and hashCode
        // expect both to be non-null.
        if (!mFolderItems.equals(that.mFolderItems)) {
            return false;
        }
        return mName.equals(that.mName);
    }

    /**
     * Gets the folder category.
     *
     * @return category.
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * Gets the folder content.
     *
     * @return the folder items
     */
    public List<Item> getFolderItems() {
        return mFolderItems;
    }

    /**
     * Gets the name of the folder.
     *
     * @return name.
     */
    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
        result = 31 * result + (mIsCategorySet ? 1 : 0);
        result = 31 * result + mFolderItems.hashCode();
        return result;
    }

    /**
     * Did config contain category attribute.
     * @return true if config contained category attribute.
     */
    public boolean isCategorySet() {
        return mIsCategorySet;
    }

    /**
     * Checks validity of the item config data.
     * @return true if valid.
     */
    @Override
    public boolean isItemConfigDataValid() {
        // Unlike the base check, no intent is needed. Only a location and the folder fields are
        // required.
        return getItemLocation() != null && isFolderDataValid();
    }

    /**
     * Verifies that name, and category when set, are configured.
     * @return true if the needed values are configured.
     */
    private boolean isFolderDataValid() {
        // A name is always required, and a category only when the attribute was present. For
        // example, isCategorySet false with a null category is valid.
        return mIsCategorySet ? mCategory != null && mName != null : mName != null;
    }

    @Override
    public String toString() {
        return "FolderConfigData{"
                + "mName='" + mName + '\''
                + ", mCategory='" + mCategory + '\''
                + ", mIsCategorySet=" + mIsCategorySet
                + ", mFolderItems=" + mFolderItems
                + "} "
                + super.toString();
    }
}
