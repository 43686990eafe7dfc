package com.velnenor.home.ui.pageview;

/**
 * The PageItemViewListener listens to clicks and long presses on {@link PageItemView}s.
 */
public interface PageItemViewListener {
    /**
     * Called when a {@link PageItemView} has been clicked.
     * @param pageItemView The view affected.
     */
    void onClicked(PageItemView pageItemView);

    /**
     * Called when a {@link PageItemView} has been long pressed.
     * @param pageItemView The view affected.
     * @param x The X position of the long press.
     * @param y The Y position of the long press.
     */
    void onLongPress(PageItemView pageItemView, float x, float y);
}
