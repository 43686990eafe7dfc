package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;

/**
 * The ResourceItem for the TipItems.
 *
 * @see com.velnenor.home.model.ResourceItem
 */
public class TipResource implements ResourceItem {

    private final String mTitleLabel;

    private final String mInfoLabel;

    /**
     * Constructs a TipResource
     *
     * @param titleLabel The label of the title.
     * @param infoLabel The label of the information text.
     */
    public TipResource(String titleLabel, String infoLabel) {
        mTitleLabel = titleLabel;
        mInfoLabel = infoLabel;
    }

    @Override
    public String getContentDescription() {
        // Label and content description are always empty; the text is carried only by the title
        // and info labels.
        return "";
    }

    /**
     * Gets the label for the information text of this resource.
     *
     * @return The information text.
     */
    public String getInfoLabel() {
        return mInfoLabel;
    }

    @Override
    public String getLabel() {
        return "";
    }

    /**
     * Gets the label for the title of this resource.
     *
     * @return The title.
     */
    public String getTitleLabel() {
        return mTitleLabel;
    }

    @Override
    public boolean isDefault() {
        // Never a default resource, because the loader builds the same resource for the default
        // and loaded cases.
        return false;
    }

}
