/*
 * Provides resources for advanced widget items. It loads a HomeAdvWidget through the manager from
 * HomeWidgetManagerFactory and pairs it with the label of the item's component. getResource
 * returns null when the manager is missing or loading fails. deleteResource removes and
 * releaseResource destroys the widget by its UUID id, and both report true whether or not a
 * manager exists. The loader keeps no state of its own.
 */
package com.velnenor.home.presenter.resource;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.xmarshmallow.home.R;

import java.util.UUID;

/**
 * Loader for creating resources for adv widgets.
 */
public class AdvWidgetResourceLoader implements ResourceLoader {
    private static final String TAG = AdvWidgetResourceLoader.class.getSimpleName();

    /**
     * Removes the widget by the item's id when a manager exists, and returns true even when none
     * is available. The item must be an AdvWidgetItem.
     */
    @Override
    public boolean deleteResource(Item item, ResourceItem resource,
                                  ResourcePreloader resourcePreloader) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            advWidgetManager.removeWidget(advWidgetItem.getId());
        }
        return true;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // The placeholder carries no widget, an empty label and the default flag.
        return new AdvWidgetResource(null, "", true);
    }

    @Override
    public int getLoaderId() {
        return R.id.advwidget_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
                                    ResourcePreloader resourcePreloader) {
        // Stays null unless a widget loads. The label is computed first, even when it ends up
        // unused.
        AdvWidgetResource res = null;

        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        String label = getLabel(context, advWidgetItem);
        HomeAdvWidget widget = null;
        HomeAdvWidgetManager homeAdvWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (homeAdvWidgetManager != null) {
            widget = getHomeAdvWidget(advWidgetItem.getPackageName(),
                    advWidgetItem.getClassName(), advWidgetItem.getId(), context,
                    homeAdvWidgetManager);
        } else {
            // A missing manager is only logged, and the method then returns null.
            Log.w(TAG, "get adv widget resource failed, advWidgetManager is null: " + advWidgetItem);
        }
        if (widget != null) {
            res = new AdvWidgetResource(widget, label, false);
        }

        return res;
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Destroys rather than removes the widget, ignores isPackageReplaced and always reports true.
     */
    @Override
    public boolean releaseResource(boolean isPackageReplaced, Item item, ResourceItem resource,
                                   ResourcePreloader resourcePreloader) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            advWidgetManager.destroyWidget(advWidgetItem.getId());
        }
        return true;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {

    }

    @Override
    public ResourceItem updateResource(Context context, Item item,
                                          ResourceItem currentResource) {
        // Advanced widget resources have no fields to refresh, so the current resource is returned
        // unchanged.
        return currentResource;
    }

    /**
     * Any exception from loadWidgetSync is reported through AdvWidgetExceptionHandler and turned
     * into a null result. Callers therefore see a failed load only as null.
     */
    private HomeAdvWidget getHomeAdvWidget(String packageName, String className, UUID widgetId,
                                           Context context,
                                           HomeAdvWidgetManager homeAdvWidgetManager) {
        HomeAdvWidget widget = null;
        try {
            widget = homeAdvWidgetManager.loadWidgetSync(packageName, className, widgetId);
        } catch (Exception e) {
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget",
                    context, packageName,
                    className, "Error loading advanced widget: ", e);
        }
        return widget;
    }

    /**
     * The label comes from the activity info for the item's package and class, queried with no
     * flags and loaded through PackageManager.
     */
    private String getLabel(Context context, Item item) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        final int flags = 0;

        PackageManager pm = context.getPackageManager();
        String label;
        try {
            label = pm.getActivityInfo(
                    new ComponentName(advWidgetItem.getPackageName(), advWidgetItem.getClassName()),
                    flags).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException exc) {
            Log.e(TAG, "Failed fetching widget activity info"
                    + " for " + advWidgetItem.getClassName());
            // In the worst case, the default label is the class name.
            label = advWidgetItem.getClassName();
        }
        return label;
    }
}
