package com.velnenor.home.desktop;

/**
 * Listens to taps on the select home page button of a desktop page.
 */
public interface SelectHomePageListener {

    /**
     * Called when the select home page button of a page has been clicked.
     *
     * @param pageIndex The index of the page whose button was clicked.
     */
    void onSelectAsHomePageClicked(int pageIndex);
}
