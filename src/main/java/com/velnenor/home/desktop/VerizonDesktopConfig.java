package com.velnenor.home.desktop;

import com.velnenor.home.data.Item;

import java.util.Collections;
import java.util.List;

/**
 * Holds information about the desktop configuration
 */
public class VerizonDesktopConfig {

    private final List<Item> mItems;

    private final int mNumberOfPages;

    /**
     * Constructor
     * @param items the list of items.
     * @param numPages the number of pages.
     */
    public VerizonDesktopConfig(List<Item> items, int numPages) {
        // An unmodifiable view of the list. Later changes to the list passed in still show through
        // it.
        mItems = Collections.unmodifiableList(items);
        mNumberOfPages = numPages;
    }

    /**
     * Get all the items for the desktop.
     * @return the list of items.
     */
    public List<Item> getItems() {
        // Attempts to modify the returned list throw UnsupportedOperationException.
        return mItems;
    }

    /**
     * Get the number of pages in this desktop config.
     * @return the desktop page count.
     */
    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("DesktopConfig [numberOfPages=").append(mNumberOfPages)
                .append(", items=").append(mItems).append("]");
        return stringBuilder.toString();
    }
}
