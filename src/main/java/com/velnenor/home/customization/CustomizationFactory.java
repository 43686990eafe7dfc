package com.velnenor.home.customization;

import java.util.List;

/**
 * Creates the customizations to be run by the {@link CustomizationProcess}.
 */
public interface CustomizationFactory {

    /**
     * Gets the customizations to run.
     *
     * @return the customizations.
     */
    List<Customization> getCustomizations();
}
