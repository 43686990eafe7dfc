package com.velnenor.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.data.ItemLocation;

/**
 * Superclass for all configuration item data containers. Used to store pre-parsed data. This class
 * and its subclasses should be considered immutable.
 */
public class ItemConfigData {

    /**
     * May be null. isItemConfigDataValid then only requires a valid intent.
     */
    private final ItemLocation mItemLocation;

    private final UserHandle mUserHandle;

    private final String mLayer;

    private final Intent mIntent;

    /**
     * Constructor.
     *
     * @param itemLocation the item location.
     * @param layer the layer which item should be put in.
     * @param userHandle the user handle for the item.
     * @param intent parsed intent data.
     */
    public ItemConfigData(final ItemLocation itemLocation, final String layer,
                          final UserHandle userHandle, final Intent intent) {
        mItemLocation = itemLocation;
        mUserHandle = userHandle;
        mLayer = layer;
        mIntent = intent;
    }

    /**
     * Checks if intent is valid (i.e != null and access to component name).
     *
     * @return boolean - if intent is valid
     */
    private boolean isIntentValid() {
        // An intent without an explicit component counts as invalid.
        return mIntent != null && mIntent.getComponent() != null;
    }

    /**
     * Checks if item location is valid (i.e != null).
     *
     * @return boolean - if item location is valid
     */
    private boolean isLocationValid() {
        return mItemLocation != null;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Any subclass passes this check. Subclasses compare their own fields after calling
        // super.equals.
        if (!(obj instanceof ItemConfigData)) {
            return false;
        }
        final ItemConfigData that = (ItemConfigData) obj;
        // Each field pair matches when both are null or when they are equal by equals. Any
        // mismatch makes the result false.
        return !((mIntent != null ? !mIntent.equals(that.mIntent) : that.mIntent != null)
                || (mItemLocation != null ? !mItemLocation.equals(that.mItemLocation)
                        : that.mItemLocation != null)
                || (mLayer != null ? !mLayer.equals(that.mLayer) : that.mLayer != null)
                || (mUserHandle != null ? !mUserHandle.equals(that.mUserHandle)
                        : that.mUserHandle != null));
    }

    /**
     * Gets the config data intent.
     *
     * @return the intent
     */
    public Intent getIntent() {
        return mIntent;
    }

    /**
     * Gets the config data item location.
     *
     * @return the item location
     */
    public ItemLocation getItemLocation() {
        return mItemLocation;
    }

    /**
     * Gets the config data layer.
     *
     * @return the layer
     */
    public String getLayer() {
        return mLayer;
    }

    /**
     * Gets the config data user handle.
     *
     * @return the user handle
     */
    public UserHandle getUserHandle() {
        return mUserHandle;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, with null contributing 0, so equal objects hash
        // alike.
        int result = mItemLocation != null ? mItemLocation.hashCode() : 0;
        result = 31 * result + (mUserHandle != null ? mUserHandle.hashCode() : 0);
        result = 31 * result + (mLayer != null ? mLayer.hashCode() : 0);
        result = 31 * result + (mIntent != null ? mIntent.hashCode() : 0);
        return result;
    }

    /**
     * Checks validity of the item config data.
     * @return true if valid.
     */
    public boolean isItemConfigDataValid() {
        // A null location is allowed. In both branches the result comes down to isIntentValid(),
        // which requires an intent with a component.
        return mItemLocation != null ? isIntentValid() && isLocationValid() : isIntentValid();
    }

    @Override
    public String toString() {
        return "ItemConfigData{"
                + "mItemLocation=" + mItemLocation
                + ", mUserHandle=" + mUserHandle
                + ", mLayer='" + mLayer + '\''
                + ", mIntent=" + mIntent
                + '}';
    }
}
