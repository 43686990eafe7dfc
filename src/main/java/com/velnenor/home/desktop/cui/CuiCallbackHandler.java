package com.velnenor.home.desktop.cui;

import com.velnenor.home.cui.CuiGridHandler;
import com.velnenor.home.data.Item;

/**
 * Callback interface for the menu grid interactions triggered by the user. Provides callback events
 * which the model can hook into to be notified of user interaction.
 */
public interface CuiCallbackHandler {
    /**
     * Called when the z coordinate of a drop is updated.
     *
     * @return The new z coordinate.
     */
    float getZTransferCoordinate();


    /**
     * Takes no arguments, so an implementation cannot tell from this call alone which header or
     * menu was clicked; the current menu is reported separately through onMenuChanged.
     */
    void onGridHeaderClicked();

    /**
     * Called when a grid-item is dropped onto an item.
     *
     * @param item  The item to add.
     * @param spanX The item's column span.
     * @param spanY The item's row span.
     */
    void onItemClicked(Item item, int spanX, int spanY);

    /**
     * Called when an item is tapped or dropped onto another item.
     *
     * @param item  The item dropped on/tapped.
     *
     * @return whether this callback was consumed.
     */
    boolean onItemClicked(Item item, int spanX, int spanY, boolean resizable);

    /**
     * Called when the current menu changes.
     *
     * @param menu The menu which the current menu was changed to.
     */
    void onMenuChanged(CuiGridHandler.CuiGridType menu);
}
