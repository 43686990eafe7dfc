package com.velnenor.home.desktop;

/**
 * Listener for desktop related events.
 */
public interface DesktopListener {

    /**
     * Shows the app tray.
     */
    void showApptray(boolean animate, boolean showAllApps);
}
