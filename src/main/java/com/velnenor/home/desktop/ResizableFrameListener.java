package com.velnenor.home.desktop;

import com.velnenor.grid.GridRect;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Listens to the user's interaction with a {@link ResizableFrame} around an item view.
 */
public interface ResizableFrameListener {

    /**
     * Called when a handle of the frame is pressed.
     *
     * @param resizableFrame The frame.
     * @param pageItemView The item view the frame surrounds.
     */
    void onResizableFramePressed(ResizableFrame resizableFrame, PageItemView pageItemView);

    /**
     * Called when a handle of the frame is released.
     *
     * @param resizableFrame The frame.
     * @param pageItemView The item view the frame surrounds.
     */
    void onResizableFrameReleased(ResizableFrame resizableFrame, PageItemView pageItemView);

    /**
     * Called when the frame is closed because a touch reached none of its handles.
     *
     * @param resizableFrame The frame.
     * @param pageItemView The item view the frame surrounds.
     */
    void onResizableFrameExited(ResizableFrame resizableFrame, PageItemView pageItemView);

    /**
     * Called when a resize changes the cells that the frame covers.
     *
     * @param resizableFrame The frame.
     * @param pageItemView The item view the frame surrounds.
     * @param cellBounds The cells now covered by the frame.
     */
    void onResizableFrameCellBoundsChanged(ResizableFrame resizableFrame,
            PageItemView pageItemView, GridRect cellBounds);
}
