package com.velnenor.home.configuration;

import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for different configuration types.
 */
public abstract class Config {

    /**
     * getItems returns this live list, not a copy.
     */
    protected final List<Item> mItems = new ArrayList<Item>();

    protected boolean mIsConfigDone;

    /**
     * Add a list of item.
     *
     * @param items the items.
     */
    public void addItems(List<Item> items) {
        // A null list throws NullPointerException.
        mItems.addAll(items);
    }

    /**
     * Compares two objects.
     *
     * @param other the object to compare.
     * @return true if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // instanceof admits any subclass; DesktopConfig narrows this with a getClass check.
        if (!(other instanceof Config)) {
            return false;
        }

        Config config = (Config) other;
        if (mIsConfigDone != config.mIsConfigDone) {
            return false;
        }
        return mItems.equals(config.mItems);
    }

    public List<Item> getItems() {
        return mItems;
    }

    /**
     * Calculates the hash code of the object.
     *
     * @return the hash code.
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping the two consistent.
        return 31 * mItems.hashCode() + (mIsConfigDone ? 1 : 0);
    }

    /**
     * Tells if the configuration is done or not.
     *
     * @return true if the configuration is done, false otherwise.
     */
    public boolean isConfigDone() {
        return mIsConfigDone;
    }

    /**
     * Sets if the configuration is done or not.
     *
     * @param configDone true if the configuration is done, false otherwise.
     */
    public void setConfigDone(boolean configDone) {
        mIsConfigDone = configDone;
    }

}
