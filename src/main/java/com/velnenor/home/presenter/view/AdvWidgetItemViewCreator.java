/*
 * Creates and refreshes AdvWidgetItemViews from advanced widget resources. Both paths pass the
 * resource's widget, its default flag and the package handler's current safe-mode state to
 * setAdvancedWidget, which chooses between the live widget and a placeholder. A missing resource
 * still yields a view, set up with a null widget as a non-default item so that it shows a
 * placeholder. That case is also reported through the exception handler with the item's package
 * and class names. Configuration updates and destruction need no work here.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.AdvWidgetResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;

/**
 * Responsible for UI creation for advanced home widget items.
 */
public class AdvWidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    /**
     * Passed to each view so that it can initialize its widget.
     */
    private final HomeAdvWidgetManager mAdvWidgetManager;
    /**
     * Queried for safe mode on every create and update rather than cached, so each call sees the
     * current state.
     */
    private final PackageHandler mPackageHandler;

    /**
     * Creates a new advanced home widget item view creator.
     *
     * @param advWidgetManager the {@link HomeAdvWidgetManager} used to initialize widgets.
     * @param packageHandler The package handler used to check safe mode.
     */
    public AdvWidgetItemViewCreator(HomeAdvWidgetManager advWidgetManager,
            PackageHandler packageHandler) {
        mAdvWidgetManager = advWidgetManager;
        mPackageHandler = packageHandler;
    }

    @Override
    public void updateConfiguration(ResourceManager resourceManager) {
        // do nothing
    }

    @Override
    public void onDestroy() {
        // do nothing
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener listener) {
        AdvWidgetItemView widgetItemView;
        // Unlike the activity creator, this never returns null, because a missing resource still
        // produces a placeholder view.
        if (resourceItem != null) {
            AdvWidgetResource advWidgetRes = (AdvWidgetResource) resourceItem;
            widgetItemView = new AdvWidgetItemView(scene, item, listener);
            widgetItemView.setAdvancedWidget(advWidgetRes.getWidget(), mAdvWidgetManager,
                    advWidgetRes.isDefault(), mPackageHandler.isSafeMode());
        } else {
            widgetItemView = new AdvWidgetItemView(scene, item, listener);
            // A false default flag makes the placeholder blocking and lets setAdvancedWidget track
            // the error unless the device is in safe mode.
            widgetItemView.setAdvancedWidget(null, mAdvWidgetManager, false,
                    mPackageHandler.isSafeMode());

            // The cast requires the item to be an AdvWidgetItem, because its package and class
            // names go into the report.
            AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget", scene.getContext(),
                    advWidgetItem.getPackageName(),
                    advWidgetItem.getClassName(), "Error creating advanced widget item view: ",
                    new RuntimeException("resourceItem is null"));
        }
        return widgetItemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item,
            ResourceItem resourceItem) {
        // Null inputs are logged and ignored, so unlike creation, a missing resource here leaves
        // the current widget in place.
        if ((resourceItem == null) || (itemView == null)) {
            Log.e("AdvWidgetItemViewCreate",
                    "Updating AdvWidgetItemView " + itemView + " with resource item " + resourceItem + " failed");
            return;
        }
        AdvWidgetItemView advWidgetItemView = (AdvWidgetItemView) itemView;
        AdvWidgetResource advWidgetRes = (AdvWidgetResource) resourceItem;
        // If the widget's host view is the one already shown, setAdvancedWidget returns early and
        // the view stays as it is.
        advWidgetItemView.setAdvancedWidget(advWidgetRes.getWidget(), mAdvWidgetManager,
                advWidgetRes.isDefault(), mPackageHandler.isSafeMode());
    }
}
