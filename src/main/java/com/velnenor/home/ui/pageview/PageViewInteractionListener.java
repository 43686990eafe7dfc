package com.velnenor.home.ui.pageview;

/**
 * Listens to when a {@link PageViewGroup} starts and stops being scrolled, by touch or by a scroll
 * animation.
 */
public interface PageViewInteractionListener {

    /**
     * Called when a scroll interaction starts.
     */
    void onInteractionStart();

    /**
     * Called when a scroll interaction has ended.
     */
    void onInteractionEnd();
}
