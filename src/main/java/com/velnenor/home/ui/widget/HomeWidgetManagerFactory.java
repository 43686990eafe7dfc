package com.velnenor.home.ui.widget;

import com.velnenor.home.model.PackageHandler;

/**
 * Holds the app's single HomeAppWidgetManager and HomeAdvWidgetManager. Access is synchronized on
 * the class, so a manager set on one thread is seen on every other.
 */
public class HomeWidgetManagerFactory {

    private static HomeAppWidgetManager sHomeAppWidgetManager = null;

    private static HomeAdvWidgetManager sHomeAdvWidgetManager = null;

    /**
     * @return the advanced widget manager, or null if none is set
     */
    public static synchronized HomeAdvWidgetManager getHomeAdvWidgetManagerInstance() {
        return sHomeAdvWidgetManager;
    }

    /**
     * @return the app widget manager, or null if none is set
     */
    public static synchronized HomeAppWidgetManager getHomeAppWidgetManagerInstance() {
        return sHomeAppWidgetManager;
    }

    /**
     * @param manager the advanced widget manager, or null to clear it
     */
    public static synchronized void setHomeAdvWidgetManagerInstance(
            HomeAdvWidgetManager manager) {
        sHomeAdvWidgetManager = manager;
    }

    /**
     * A non-null manager's host is given the package handler, so that the model hears of widget
     * provider changes.
     *
     * @param manager the app widget manager, or null to clear it
     * @param packageHandler the model's package handler
     */
    public static synchronized void setHomeAppWidgetManagerInstance(
            HomeAppWidgetManager manager, PackageHandler packageHandler) {
        sHomeAppWidgetManager = manager;
        if (manager != null) {
            manager.getHomeAppWidgetHost().setPackageHandler(packageHandler);
        }
    }
}
