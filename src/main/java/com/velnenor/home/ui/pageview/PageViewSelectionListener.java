package com.velnenor.home.ui.pageview;

/**
 * Listens to selection (tapping) of a {@link PageView}.
 */
public interface PageViewSelectionListener {

    /**
     * Called when a page view has been selected.
     *
     * @param pageIndex The index of the selected page.
     */
    void onPageViewSelected(int pageIndex);
}
