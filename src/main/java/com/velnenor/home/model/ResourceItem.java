package com.velnenor.home.model;

/**
 * The loaded resources, such as label and icon, of an item.
 */
public interface ResourceItem {

    /**
     * Gets the label of the item.
     *
     * @return the label.
     */
    String getLabel();

    /**
     * Gets the content description used for accessibility.
     *
     * @return the content description.
     */
    String getContentDescription();

    /**
     * Tells if this is a default (placeholder) resource that is to be replaced when the real
     * resource has been loaded.
     *
     * @return true if this is a default resource.
     */
    boolean isDefault();
}
