package com.velnenor.home.customization;

/**
 * Interface for handling customization of the desktop configuration.
 */
public interface Customization {

    /**
     * Run before applyCustomization.
     * Use to do special handling before applying the customization.
     *
     * @param completedCustomizations
     *            A bit mask of completed customizations.
     */
    void preCustomization(int completedCustomizations);

    /**
     * Applies the customization.
     *
     * @return boolean <code>true</code> if execution was OK, <code>false
     * </code> if error occurred.
     */
    boolean applyCustomization();

    /**
     * Called when the customizations have been applied
     */
    void postCustomization();

    /**
     * Get the identifier for the current customization
     *
     * @return int representing the customization
     */
    int getCustomizationIdentifier();

    /**
     * Get the name of this customization
     *
     * @return <code>String</code> representing the name of the customization
     */
    String getName();

    /**
     * Clears data that was set by this customization earlier. If you need to
     * remove installed desktop items in this method, be sure to only remove
     * the items that you have placed there.
     */
    void clearData();

    /**
     * Stores data that will be applied to the installed items in the running
     * launcher. Use this method to commit changes to the model.
     */
    void storeData();

    /**
     * Do finalization of the customization. This is done after all
     * customizations have been run.
     */
    void finalizeCustomization();
}
