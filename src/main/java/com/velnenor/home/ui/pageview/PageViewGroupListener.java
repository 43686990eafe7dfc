package com.velnenor.home.ui.pageview;

/**
 * Listens to the page count and scroll position of a {@link PageViewGroup}.
 */
public interface PageViewGroupListener {

    /**
     * Called when the pages have been rebuilt from the adapter.
     *
     * @param nbrPages The number of pages.
     * @param scrollPosRelativeToLeftmost The scroll position, counted in pages from the leftmost
     *        page.
     */
    void onNbrPagesChanged(int nbrPages, float scrollPosRelativeToLeftmost);

    /**
     * Called when the scroll position has changed.
     *
     * @param scrollPos The scroll position, in pages.
     * @param leftmostPage The index of the leftmost page.
     * @param rightmostPage The index of the rightmost page.
     */
    void onScroll(float scrollPos, float leftmostPage, float rightmostPage);
}
