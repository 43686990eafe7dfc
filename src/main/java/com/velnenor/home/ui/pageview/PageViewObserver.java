package com.velnenor.home.ui.pageview;

/**
 * Observes the content of a {@link PageViewAdapter}. Views register with
 * {@link PageViewAdapter#registerObserver(PageViewObserver)} to be told when to update.
 */
public interface PageViewObserver {

    /**
     * Called when the content of the adapter has changed and all pages and items need an update.
     */
    void onContentChanged();

    /**
     * Called when a single item has changed.
     *
     * @param itemId The unique id of the item that changed.
     */
    void onPageItemChanged(long itemId);

    /**
     * Called when the order of the items has changed.
     */
    void onPageItemOrderChanged();
}
