package com.velnenor.home.deletearea.screenwrapper;

/**
 * Shows, hides and lays out the delete drop zone on a screen.
 */
public interface DeleteDropZoneScreenWrapper {

    /**
     * Shows the drop zone with an animation.
     *
     * @param showCancel True to offer cancel instead of remove.
     */
    void show(boolean showCancel);

    /** Hides the drop zone with an animation. */
    void hide();

    /**
     * @return True from a show until the next hide.
     */
    boolean isVisible();

    /** Places the drop zone on the screen. */
    void layout();

    /** Updates the drop zone size, for example if screen orientation changed. */
    void updateConfiguration();
}
