/*
 * Provides resources for app widget items. It asks the manager from HomeWidgetManagerFactory for
 * the registered AppWidget matching the item's id, package and class. The resulting
 * AppWidgetResource carries the class name as its label, and the widget's loaded label, badged for
 * non-main users, as its content description. deleteResource removes and releaseResource destroys
 * the widget by its int id, and both return true. The only state kept is the user the process runs
 * as.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.xmarshmallow.home.R;

/**
 * Loads resources for some {@link com.velnenor.home.data.Item} from
 * a certain source that is specific to the implementation.
 */
public class AppWidgetResourceLoader implements ResourceLoader {
    /**
     * The user the process runs as, read once at construction. It is compared against each item's
     * user to decide whether to badge the label.
     */
    private final UserHandle mMainUser;

    /**
     * Creates a new AppWidgetResourceLoader instance.
     */
    public AppWidgetResourceLoader() {
        mMainUser = Process.myUserHandle();
    }

    /**
     * Returns null when the manager is missing or no registered widget matches.
     */
    private AppWidgetResource getAppWidgetResource(Context context, int appWidgetId,
                                                   String packageName, String className,
                                                   UserHandle user) {
        AppWidgetResource res = null;
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            AppWidget appWidget = appWidgetManager.getRegisteredAppWidget(appWidgetId,
                    packageName, className);
            if (appWidget != null) {
                CharSequence label = appWidgetManager.loadLabel(appWidgetId);
                // Example: with a loaded label and a null user, or one equal to mMainUser, the
                // plain label is used. A different user gets PackageManager.getUserBadgedLabel. A
                // null loaded label falls back to className.
                String contentDescription = label != null
                        ? (user != null && !user.equals(mMainUser)
                        ? context.getPackageManager().getUserBadgedLabel(label, user).toString()
                        : label.toString()) : className;
                // The label passed to the resource is the class name; the loaded label only feeds
                // the content description.
                res = new AppWidgetResource(appWidget, className, contentDescription);
            }
        }
        return res;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource, ResourcePreloader preloader) {
        // The item must be a WidgetItem. Removal is skipped without a manager, yet true is still
        // returned.
        WidgetItem widgetItem = (WidgetItem) item;
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            appWidgetManager.removeAppWidget(widgetItem.getAppWidgetId());
        }
        return true;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Placeholder with an empty label and description, no widget and the default flag set.
        return new AppWidgetResource();
    }

    @Override
    public int getLoaderId() {
        return R.id.appwidget_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preloader) {
        AppWidgetResource resource = null;
        final WidgetItem widgetItem = (WidgetItem) item;
        // Casting a null item gives null, so this check makes getResource return null instead of
        // throwing.
        if (widgetItem != null) {
            String className = widgetItem.getClassName();
            resource = getAppWidgetResource(context, widgetItem.getAppWidgetId(),
                    widgetItem.getPackageName(),
                    className, widgetItem.getUser());
        }
        return resource;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean releaseResource(boolean isPackageReplaced, Item item, ResourceItem resource,
                                   ResourcePreloader preloader) {
        // Destroys the widget regardless of isPackageReplaced and always reports true.
        WidgetItem widgetItem = (WidgetItem) item;
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            appWidgetManager.destroyAppWidget(widgetItem.getAppWidgetId());
        }
        return true;
    }

    @Override
    public void resourceUnavailable(ResourceItem resource) {
    }

    @Override
    public ResourceItem updateResource(Context context, Item item,
                                          ResourceItem currentResource) {
        // Nothing is refreshed for app widgets, so the given resource is returned.
        return currentResource;
    }
}
