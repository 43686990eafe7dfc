/*
 * Builds and refreshes AppWidgetItemView instances from AppWidgetResource data, passing in the
 * shared widget manager and the package handler's safe-mode flag. Creation always returns a view:
 * it is bound to a widget only when both the resource and its widget are present, and otherwise an
 * unbound AppWidgetItemView is returned. Updating sets the content description and widget again,
 * or logs an error when the resource is null. Configuration changes and destruction need no work
 * here. A nested container subclass passes its context straight to ViewWrapper's container.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.AppWidgetResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;

/**
 * ItemViewCreator.
 *
 * Used to update widgets on the screen.
 */
public class WidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    private final HomeAppWidgetManager mAppWidgetManager;
    private final PackageHandler mPackageHandler;

    /**
     * Constructor of the WidgetItemViewCreator.
     *
     * @param appWidgetManager The HomeAppWidgetManager.
     * @param packageHandler The PackageHandler.
     */
    public WidgetItemViewCreator(HomeAppWidgetManager appWidgetManager,
            PackageHandler packageHandler) {
        mAppWidgetManager = appWidgetManager;
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(
            Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener itemViewListener) {
        // Three outcomes: a bound view, an unbound view when the resource has no widget, or an
        // unbound view when there is no resource at all.
        PageItemView result;

        if (resourceItem != null) {
            AppWidgetResource widgetResource = (AppWidgetResource) resourceItem;

            AppWidget appWidget = widgetResource.getWidget();
            if (appWidget != null) {
                AppWidgetItemView widgetItemView = new AppWidgetItemView(scene, item,
                                                                         itemViewListener);
                // The content description is set before the widget is bound.
                widgetItemView.setAppWidgetContentDescription(
                        widgetResource.getContentDescription());
                // The default flag comes from the resource and the safe-mode flag from the package
                // handler, and both are read again at every bind.
                widgetItemView.setAppWidget(appWidget, mAppWidgetManager,
                                            widgetResource.isDefault(),
                                            mPackageHandler.isSafeMode());
                result = widgetItemView;
            } else {
                result = new AppWidgetItemView(scene, item, itemViewListener);
            }
        } else {
            result = new AppWidgetItemView(scene, item, itemViewListener);
        }

        return result;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item, ResourceItem resourceItem){
        // Casting null is legal in Java, so a null resource reaches the else branch without an
        // exception; a non-null resource of another type throws ClassCastException here.
        AppWidgetResource widgetResource = (AppWidgetResource) resourceItem;

        if (resourceItem != null) {
            // The view must be an AppWidgetItemView, as createPageItemView always produces.
            AppWidgetItemView widgetItemView = (AppWidgetItemView) pageItemView;
            widgetItemView.setAppWidgetContentDescription(widgetResource.getContentDescription());
            widgetItemView.setAppWidget(widgetResource.getWidget(), mAppWidgetManager,
                                        widgetResource.isDefault(), mPackageHandler.isSafeMode());
        } else {
            // The view keeps its current widget and description.
            Log.e("WidgetItemViewCreator",
                    "Updating WidgetItemView: " + pageItemView + " when resource item is null");
        }
    }

    /**
     * Nothing here depends on configuration resources.
     */
    @Override
    public void updateConfiguration(ResourceManager resourceManager) {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Container for a wrapped View.
     */
    public static class FindBlockingContainer extends ViewWrapper.ViewWrapperContainer {
        /**
         * Creates a container View.
         *
         * @param context
         *            the context this View is running in, through which it can access the current theme, resources, etc.
         */
        public FindBlockingContainer(Context context) {
            super(context);
        }
    }
}
