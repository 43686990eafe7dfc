package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.model.ResourceItem;

/**
 * A InternalFunctionResource is the resource for a InternalFunctionItem.
 *
 * @see com.velnenor.home.model.ResourceItem
 */
public class InternalFunctionResource implements ResourceItem {

    /**
     * All fields are final, so changing the label or icon needs a new resource. The label also
     * serves as the content description.
     */
    private final String mLabel;

    private final Bitmap mBitmap;

    private final boolean mIsDefault;

    /**
     * Constructs a InternalFunctionResource.
     *
     * @param label The label of the resource.
     * @param bitmap The bitmap of the resource, may be null.
     * @param isDefault If this is a default resource.
     */
    public InternalFunctionResource(String label, Bitmap bitmap, boolean isDefault) {
        mLabel = label;
        mBitmap = bitmap;
        mIsDefault = isDefault;
    }

    /**
     * Gets the bitmap.
     *
     * @return The bitmap icon of this resource if any, null otherwise.
     */
    public Bitmap getBitmap() {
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
