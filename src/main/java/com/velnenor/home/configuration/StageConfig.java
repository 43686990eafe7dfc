/*
 * Stage configuration holding an item limit and a page view name on top of the base Config fields;
 * equality and hashing use only the base fields and the item limit.
 */
package com.velnenor.home.configuration;

/**
 * Holds configuration info for a stage.
 */
public class StageConfig extends Config {

    private final int mMaxNumberOfItems;

    private final String mPageViewName;

    /**
     * Constructs a new StageConfig.
     *
     * @param maxNumberOfItems The maximum number of items that can be put in the stage.
     */
    public StageConfig(int maxNumberOfItems, String pageViewName) {
        mMaxNumberOfItems = maxNumberOfItems;
        mPageViewName = pageViewName;
    }

    @Override
    public boolean equals(Object obj) {
        // Two stage configs with equal base fields and item limits are equal whatever their page
        // view names.
        boolean sameObj;
        if (this == obj) {
            sameObj = true;
        } else if (!(obj instanceof StageConfig)) {
            sameObj = false;
        } else if (!super.equals(obj)) {
            sameObj = false;
        } else {
            StageConfig other = (StageConfig) obj;
            if (mMaxNumberOfItems != other.mMaxNumberOfItems) {
                sameObj = false;
            } else {
                sameObj = true;
            }
        }
        return sameObj;
    }

    public int getMaxNumberOfItems() {
        return mMaxNumberOfItems;
    }

    public String getPageViewName() {
        return mPageViewName;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the item limit with the base hash, using the same fields as equals, so equal
        // objects give equal hashes.
        return result * 31 + mMaxNumberOfItems;
    }

    @Override
    public String toString() {
        // The page view name is not printed; mItems comes from the base class.
        return "StageConfig " + "[NumberOfItems = " + mMaxNumberOfItems
                + ", items = " + mItems + "]";
    }
}
