package com.velnenor.home;

import android.app.Activity;

/**
 * An interface for a class that handles HomeFragment functions.
 * @see HomeFragment
 */
public interface FragmentHandler {

    /**
     * Gets the activity context.
     *
     * @return activity
     */
    Activity getActivityContext();

    /**
     * Checks if a dialog is open.
     *
     * @return if a dialog is open
     */
    boolean hasOpenDialog();

    /**
     * Checks if the status bar is visible.
     *
     * @return true if status bar is visible
     */
    boolean isStatusBarShown();

    /**
     * Shows / hides the status bar.
     *
     * @param show true if status bar is shown
     */
    void showStatusBar(boolean show);
}
