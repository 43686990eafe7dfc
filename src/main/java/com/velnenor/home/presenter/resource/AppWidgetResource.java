package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.ui.widget.AppWidget;

/**
 * A static Java representation of an app widget resource.
 */
public class AppWidgetResource implements ResourceItem {

    private final String mLabel;
    private final String mContentDescription;
    private final AppWidget mWidget;
    private final boolean mIsDefault;

    /**
     * Creates an AppWidgetResource.
     */
    public AppWidgetResource() {
        mLabel = "";
        mContentDescription = "";
        mWidget = null;
        mIsDefault = true;
    }

    /**
     * Creates an AppWidgetResource
     *
     * @param appWidget The loaded widget
     * @param label The label of the widget (Can be class or package name if all else fails)
     * @param contentDescription of the widget label
     */
    public AppWidgetResource(AppWidget appWidget, String label, String contentDescription) {
        mLabel = label;
        mWidget = appWidget;
        mIsDefault = false;
        mContentDescription = contentDescription;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    /**
     * Returns the AppWidget
     *
     * @return The widget
     */
    public AppWidget getWidget() {
        return mWidget;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}
