package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.model.ResourceItem;

/**
 * A Java representation of activity resources.
 */
public class ActivityResource implements ResourceItem {
    private final Bitmap mBitmap;
    private final String mLabel;
    private final boolean mIsDefault;
    private final String mContentDescription;
    /**
     * The badge is the only field that can change after construction; label, icon and default flag
     * stay fixed.
     */
    private String mBadgeLabel;

    /**
     * Creates a new ActivityResource.
     *
     * @param label The label of the item.
     * @param contentDescription The string for ContentDescription.
     * @param bitmap The icon of the item.
     * @param badge The badge label for this icon.
     * @param isDefault Whether these resources are default resources
     */
    public ActivityResource(String label, String contentDescription, Bitmap bitmap, String badge,
                            boolean isDefault) {
        mLabel = label;
        mContentDescription = contentDescription;
        mBitmap = bitmap;
        mBadgeLabel = badge;
        mIsDefault = isDefault;
    }

    /**
     * Gets the badge for this item.
     *
     * @return A String holding the badge label of the item.
     */
    public String getBadgeLabel() {
        return mBadgeLabel;
    }

    /**
     * Gets the icon to represent the item.
     *
     * @return A Bitmap.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
    @Override
    public String getContentDescription() {
       return  mContentDescription;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     * Sets the badge label for the icon.
     *
     * @param badge The badge label.
     */
    public void setBadge(String badge) {
        // Lets a badge refresh reuse this resource without reloading the label or icon.
        mBadgeLabel = badge;
    }
}
