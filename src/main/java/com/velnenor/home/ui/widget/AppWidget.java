package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;

/**
 * Package and class name are fixed at construction. The host view stays null and the id stays 0
 * until their setters are called.
 */
public class AppWidget {

    //The package which this App Widget belongs to.
    private final String mPackageName;

    //The Class name responsible for this App Widget.
    private final String mClassName;

    //The App Widget host view.
    private AppWidgetHostView mAppWidgetHostView;

    //The Id that is given when the widget is allocated.
    private int mAppWidgetId;

    public AppWidget(String packageName, String className) {
        mPackageName = packageName;
        mClassName = className;
    }

    public AppWidgetHostView getAppWidgetHostView() {
        return mAppWidgetHostView;
    }

    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setAppWidgetHostView(AppWidgetHostView appWidgetHostView) {
        mAppWidgetHostView = appWidgetHostView;
    }

    public void setAppWidgetId(int appWidgetId) {
        mAppWidgetId = appWidgetId;
    }
}
