package com.velnenor.home.ui.pageview;

import com.velnenor.home.data.Item;

/**
 * Provides the Views and their location to manage them on the grid.
 */
public interface PageViewAdapter {

    /**
     * Returns the default page to go to when opening.
     *
     * @return The current default page.
     */
    int getDefaultPage();

    /**
     * Returns the home page.
     *
     * @return The current home page.
     */
    int getHomePage();

    /**
     * Returns in what index is the {@link Item} related an item.
     *
     * @param id The id of the item to search.
     * @return The index in where {@link Item} is located.
     */
    int getIndex(long id);

    /**
     * Total number of items on the pages this adapter handles.
     *
     * @return The number of grid item on all pages.
     */
    int getItemCount();

    /**
     * Returns the {@link Item} id based on the index.
     *
     * @param index The index to look for.
     * @return The {@link Item} id found.
     */
    long getItemId(int index);

    /**
     * Returns a {@link PageItemView} based on its index.
     *
     * @param index The index to look for.
     * @return A {@link PageItemView}.
     */
    PageItemView getItemView(int index);

    // TODO: Investigate if a return value would be more convenient than inout-parameter.
    void getLocation(int index, PageLocation outPageLocation);

    /**
     * Together with getMinimumNumberOfPages(), gives the bounds for the page count.
     */
    int getMaximumNumberOfPages();

    int getMinimumNumberOfPages();

    int getPageCount();

    int[] getPages();

    /**
     * Checks if an item is picked up.
     *
     * @param item The {@link Item} to look for.
     * @return True for the {@link Item} to found and is picked up.
     */
    boolean isItemPickedUp(Item item);

    /**
     * Reports whether the page at the given index has no items.
     */
    boolean isPageEmpty(int index);

    /**
     * Register an observer to the adapter.
     */
    void registerObserver(PageViewObserver pageViewObserver);

    /**
     * Releases the {@link PageItemView}'s.
     */
    void releaseView(PageItemView view);

    /**
     * Unregister an observer of the adapter.
     */
    void unregisterObserver(PageViewObserver pageViewObserver);

    /**
     * Counterpart of releaseView(): PageView.release() hands views back for reuse, and this binds
     * a view to the item at the given index.
     */
    void updateItemView(PageItemView pageItemView, int index);
}
