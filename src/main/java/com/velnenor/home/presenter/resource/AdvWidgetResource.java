package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.ui.widget.HomeAdvWidget;

/**
 * The static Java representation of an advanced widget resource
 */
public class AdvWidgetResource implements ResourceItem {

    private final String mLabel;
    private final HomeAdvWidget mWidget;
    private final boolean mIsDefault;

    /**
     * Creates a AdvWidgetResource
     *
     * @param widget the HomeAdvWidget associated to the resource
     * @param label the label of the resource
     * @param isDefault if this resource has default content or not.
     */
    public AdvWidgetResource(HomeAdvWidget widget, String label, boolean isDefault) {
        mWidget = widget;
        // A null label is stored as "", so getLabel and getContentDescription never return null.
        if (label != null) {
            mLabel = label;
        } else {
            mLabel = "";
        }
        mIsDefault = isDefault;
    }

    @Override
    public String getContentDescription() {
        // The label doubles as the content description.
        return mLabel;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    /**
     * Returns the AdvWidget
     *
     * @return The widget
     */
    public HomeAdvWidget getWidget() {
        return mWidget;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}
