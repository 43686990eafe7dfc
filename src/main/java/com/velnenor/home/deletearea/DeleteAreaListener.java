package com.velnenor.home.deletearea;

import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Listener for items dropped on the delete area.
 */
public interface DeleteAreaListener {

    /**
     * Called when an item view has been dropped on the delete area, before the drop animation
     * runs.
     *
     * @param pageItemView The view of the dropped item.
     */
    void onDroppedOnDeleteArea(PageItemView pageItemView);
}
