package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetProviderInfo;

/**
 * Class used for containing information for an Advanced Widget.
 */
public class AdvWidgetProviderInfo extends AppWidgetProviderInfo {

    /**
     * Used for knowing if this widget should use hardware layers.
     */
    public boolean hardwareLayer;

    /**
     * Used for knowing if this Advanced Widget is scrollable or not.
     * The default value is true.
     */
    public boolean isScrollable = true;
}
