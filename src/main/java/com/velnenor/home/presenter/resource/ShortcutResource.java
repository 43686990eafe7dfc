package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.model.ResourceItem;

/**
 * A ShortcutResource is the resource for a ShortcutItem.
 *
 * @see com.velnenor.home.model.ResourceItem
 */
public class ShortcutResource implements ResourceItem {

    private final String mLabel;

    private final Bitmap mBitmap;

    private final boolean mIsDefault;

    /**
     * The badge label is the only field that can change after construction. The loader's
     * updateResource sets it on the existing instance instead of building a new one.
     */
    private String mBadgeLabel;

    /**
     * Constructs a ShortcutResource.
     *
     * @param label The label of the resource.
     * @param bitmap The bitmap of the resource, may be null.
     * @param isDefault If this is a default resource.
     * @param badgeLabel The badge label, may be null.
     */
    public ShortcutResource(String label, Bitmap bitmap, boolean isDefault,
            String badgeLabel) {
        mLabel = label;
        mBitmap = bitmap;
        mIsDefault = isDefault;
        mBadgeLabel = badgeLabel;
    }

    /**
     * Updates the badge label for this resource.
     *
     * @param badgeLabel The new badge label.
     */
    public void setBadgeLabel(String badgeLabel) {
        mBadgeLabel = badgeLabel;
    }

    /**
     * @return The badge label, may be null.
     */
    public String getBadgeLabel() {
        return mBadgeLabel;
    }

    /**
     * Gets the bitmap.
     *
     * @return The bitmap icon of this resource if any, null otherwise.
     */
    public Bitmap getBitmap() {
        // Returns the stored bitmap itself. A null result means no icon was available when the
        // resource was built.
        return mBitmap;
    }

    @Override
    public String getContentDescription() {
        return mLabel;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

}
