package com.velnenor.home.desktop;

import com.velnenor.home.ui.pageview.PageView;

/**
 * Listens to taps on the delete button of a desktop page.
 */
public interface DeletePageListener {

    /**
     * Called when the delete button of a page has been clicked.
     *
     * @param pageView The page whose delete button was clicked.
     */
    void onDeletePageClicked(PageView pageView);
}
