package com.velnenor.home.desktop;

/**
 * Interface for desktop preference queries
 */
public interface DesktopPreferences {

    /**
     * @return True if the user should be able to add apps to the desktop.
     * */
    public boolean allowUserToAddAppsToDesktop();

    /**
     * @return True if a desktop page that contains items may be deleted.
     * */
    public boolean allowDeletionOfPageContainingItems();

    /**
     * @return True if the app tray key should be visible according to the configuration.
     * */
    public boolean allowAppTrayKeyToBeVisible();

    /**
     * @return True if the items are allowed to be automatically
     *         reordered.
     */
    public boolean allowAutoPackingOfItems();

    /**
     * @return True if items should be pushed around to resolve collisions
     */
    public boolean allowPushingAroundItems();

    /**
     * @return id of tip that should be shown when entering desktop mode
     */
    public int getDesktopEnterTipId();
}
