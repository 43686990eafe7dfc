package com.velnenor.home.cui;

import android.appwidget.AppWidgetProviderInfo;
import android.os.Process;
import android.os.UserHandle;

/**
 * Widget data class.
 */
public class CuiGridWidgetLeafItem extends CuiGridWidgetBaseItem {

    /** AppWidgetProviderInfo object. */
    private final AppWidgetProviderInfo mAppWidgetInfo;

    /** The order of the widget. */
    private int mOrder = 50;

    /** The label to be used, or null. */
    private final String mLabel;

    /** The horizontal span when using the widget, in cells. */
    private int mSpanX;

    /** The vertical span when using the widget, in cells. */
    private int mSpanY;

    /** The widget type. */
    private final int mWidgetType;

    /**
     * @param className the class name
     * @param packageName the package name
     * @param appWidgetInfo AppWidgetProviderInfo object
     * @param widgetType The type of the widget
     */
    public CuiGridWidgetLeafItem(String className, String packageName,
            AppWidgetProviderInfo appWidgetInfo, int widgetType) {
        // Uses the current process's user and a null label, so getLabel falls back to the
        // provider's label.
        this(className, packageName, appWidgetInfo, widgetType, Process.myUserHandle(), null);
    }

    /**
     * @param className the class name
     * @param packageName the package name
     * @param appWidgetInfo AppWidgetProviderInfo object
     * @param widgetType The type of the widget
     * @param user the user to whom the widget belongs to
     * @param label the label to use for the widget
     */
    public CuiGridWidgetLeafItem(String className, String packageName,
            AppWidgetProviderInfo appWidgetInfo, int widgetType, UserHandle user, String label) {
        super(className, packageName, user);

        mAppWidgetInfo = appWidgetInfo;
        mLabel = label;
        mWidgetType = widgetType;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashing are left entirely to WidgetItem. Order, spans, label and widget
        // type are not compared.
        return super.equals(obj);
    }

    @Override
    public String getIconPackageName() {
        return mAppWidgetInfo.provider.getPackageName();
    }

    @Override
    public int getIconResourceId() {
        // A previewImage of 0 means no preview resource, and the provider icon is used instead.
        if (mAppWidgetInfo.previewImage != 0) {
            // If the AppWidgetProviderInfo does not contain a preview image,
            // we use its icon instead.
            return mAppWidgetInfo.previewImage;
        } else {
            return mAppWidgetInfo.icon;
        }
    }

    @Override
    public String getLabel() {
        // An explicit label takes precedence. The result can still be null, and items with a null
        // label are not shown in the grid.
        return mLabel != null ? mLabel : mAppWidgetInfo.label;
    }

    /**
     * Defaults to 50 unless set. The second-level model lists lower values first.
     */
    public int getOrder() {
        return mOrder;
    }

    /**
     * The span is 0 until setSpanX is called.
     */
    public int getSpanX() {
        return mSpanX;
    }

    public int getSpanY() {
        return mSpanY;
    }

    public int getWidgetType() {
        return mWidgetType;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public void setSpanX(int spanX) {
        mSpanX = spanX;
    }

    public void setSpanY(int spanY) {
        mSpanY = spanY;
    }
}
