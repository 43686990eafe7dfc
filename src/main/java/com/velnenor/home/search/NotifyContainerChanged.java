package com.velnenor.home.search;

/**
 * Interface for notifying item(s) inserted/removed from a container.
 */
public interface NotifyContainerChanged {
    /**
     * Called when one or more items has been removed.
     * @param start The index where the removed items were at the beginning.
     * @param count The number of items that was removed.
     */
    void itemRangeRemoved(int start, int count);

    /**
     * Called when one or more items has been inserted.
     * @param start The updated index where the inserted items are.
     * @param count The number of items that was inserted.
     */
    void itemRangeInserted(int start, int count);

    /**
     * Called when data has changed in a drastic way and any previous data is now lost.
     */
    void dataSetChanged();
}
