package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.FolderIconUtils;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A Java representation of folder resources.
 */
public class FolderResource implements ResourceItem {

    /**
     * The constructor copies the caller's list into this one. getFolderItems hands out this list
     * itself, so changes made through it show here.
     */
    private final List<Item> mFolderItems;
    private final String mLabel;
    private final UserSettings mUserSettings;
    private String mBadgeLabel = null;
    private Bitmap mBitmap;
    private boolean mHasGeneratedIcon = false;
    private final boolean mIsDefaultResource;
    /**
     * Held only until the first getBitmap, which combines them into the folder icon and then drops
     * them.
     */
    private List<Bitmap> mFolderItemBitmaps;
    private final String mContentDescription;
    private final FolderIconUtils mFolderIconUtils;

    /**
     * Creates an empty (New) FolderResource.
     *
     * @param context A context.
     * @param label The label of this folder.
     * @param bitmap The icon that represents this folder.
     * @param userSettings The user settings.
     */
    public FolderResource(Context context, String label, Bitmap bitmap, UserSettings userSettings) {
        // Default resource: no children, and no child bitmaps, so getBitmap always returns the
        // given bitmap unchanged.
        mFolderItems = new ArrayList<Item>();
        mLabel = label;
        mUserSettings = userSettings;
        // The label is inserted into the localized accessibility format string.
        mContentDescription = String.format(context
                .getString(R.string.home_accessibility_folder_tapped), label);
        mBitmap = bitmap;
        mIsDefaultResource = true;
        mFolderIconUtils = FolderIconUtils.getInstance(context, userSettings);
    }

    /**
     * Creates a FolderResource.
     *
     * @param context A context.
     * @param label The label of the folder.
     * @param childItemBitmaps A list with bitmaps that represents the folder icons.
     * @param itemsList A list of all child items.
     * @param badge The badge label of the folder.
     * @param userSettings The user settings.
     */
    public FolderResource(Context context, String label, List<Bitmap> childItemBitmaps,
            List<Item> itemsList, String badge, UserSettings userSettings) {
        mFolderItems = new ArrayList<Item>();
        mLabel = label;
        mUserSettings = userSettings;
        mContentDescription = String.format(context
                .getString(R.string.home_accessibility_folder_tapped), label);
        mBadgeLabel = badge;
        mFolderItemBitmaps = childItemBitmaps;
        mFolderIconUtils = FolderIconUtils.getInstance(context, userSettings);

        if (itemsList != null) {
            mFolderItems.addAll(itemsList);
        }
        // The background copy stays as the icon if generating the folder icon later returns null.
        mBitmap = mFolderIconUtils.getDefaultFolderBackgroundCopy();
        mIsDefaultResource = false;
    }

    /**
     * Gets the badge for this item.
     *
     * @return A String holding the badge label of the item.
     */
    public String getBadge() {
        return mBadgeLabel;
    }

    /**
     * Gets the icon to represent the item.
     *
     * @return A Bitmap.
     */
    public Bitmap getBitmap() {
        // Generation runs at most once. Even when it returns null, the flag prevents retries and
        // the child bitmaps are dropped.
        if (!mHasGeneratedIcon && mFolderItemBitmaps != null) {
            Bitmap newFolderBitmap = mFolderIconUtils.generateFolderIcon(mUserSettings,
                    mFolderItemBitmaps);
            if (newFolderBitmap != null) {
                mBitmap = newFolderBitmap;
            }
            mHasGeneratedIcon = true;
            mFolderItemBitmaps = null;
        }

        return mBitmap;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
    }

    /**
     * Gets a list with all items belonging to this folder.
     *
     * @return The list of items in this folder.
     */
    public List<Item> getFolderItems() {
        return mFolderItems;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefaultResource;
    }

    public void setBadge(String badgeLabel) {
        mBadgeLabel = badgeLabel;
    }
}
