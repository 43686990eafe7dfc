package com.velnenor.home.ui.pageview;

/**
 * Receives gestures from PageViewTouchArea. Each callback gets the position in Flix units and in
 * raw screen pixels. A touch area holds at most one listener, and setting another replaces it.
 */
public interface PageViewTouchAreaListener {

    /**
     * Called when there is a long press on the virtual touch area.
     * <p>
     * Flix units for x and y is relative to the distance from the camera in world units.
     *
     * @param xInUnits the x position of touch in Flix units
     * @param yInUnits the y position of touch in Flix units
     * @param xInPixels the x position of touch in pixels
     * @param yInPixels the y position of touch in pixels
     * @return true if the event is consumed, false otherwise
     */
    boolean onLongPress(float xInUnits, float yInUnits, float xInPixels, float yInPixels);

    /**
     * Called when there is a click on the virtual area.
     *
     * @param xInUnits the x position of touch in Flix units
     * @param yInUnits the y position of touch in Flix units
     * @param xInPixels the x position of touch in pixels
     * @param yInPixels the y position of touch in pixels
     */
    void onClick(float xInUnits, float yInUnits, float xInPixels, float yInPixels);

    /**
     * Called when there is a secondary click on the virtual area. (Usually by a mouse)
     *
     * @param xInUnits the x position of touch in Flix units
     * @param yInUnits the y position of touch in Flix units
     * @param xInPixels the x position of touch in pixels
     * @param yInPixels the y position of touch in pixels
     */
    void onSecondaryClick(float xInUnits, float yInUnits, float xInPixels, float yInPixels);
}
