package com.velnenor.home.apptray;

/**
 * Listener for app tray related events.
 */
public interface AppTrayListener {

    /**
     * Closes the app tray and shows the desktop.
     *
     * @param animate True if the transition should be animated.
     */
    void closeAppTray(boolean animate);
}
