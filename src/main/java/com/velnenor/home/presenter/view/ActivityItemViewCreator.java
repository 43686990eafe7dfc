/*
 * Builds and refreshes the icon-and-label views for activity items. createPageItemView constructs
 * an ActivityItemView only when a resource item is present, then hands it to updatePageItemView.
 * That update copies the resource's bitmap and badge label onto the view, applies the per-page
 * view parameters and finally sets the unavailability badge using the package handler. Creation
 * and later refreshes share this one update path, so a change to updatePageItemView affects both.
 */
package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Responsible for UI creation for activity items.
 */
public class ActivityItemViewCreator extends ItemViewCreatorBase {

    /**
     * Used only by the unavailability badge step at the end of each update.
     */
    private final PackageHandler mPackageHandler;

    /**
     * Creates a new ActivityItemViewCreator.
     *
     * @param resourceManager The resource manager used to decode resources.
     * @param packageHandler The package handler used to check availability of a package.
     * @param userSettings the model object holding user settings
     */
    public ActivityItemViewCreator(ResourceManager resourceManager,
            PackageHandler packageHandler, UserSettings userSettings) {
        super(resourceManager, userSettings);
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener pageItemViewListener) {
        // A null resource item yields a null view rather than an empty one, so callers must handle
        // null.
        PageItemView view = null;
        if (resourceItem != null) {
            view = new ActivityItemView(scene, item, includedLabel(item),
                    pageItemViewListener);
            updatePageItemView(view, item, resourceItem);
        }
        return view;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item,
            ResourceItem resourceItem) {
        // Null inputs are logged and ignored, which leaves the existing view unchanged.
        if ((itemView == null) || (resourceItem == null)) {
            Log.e("ActivityItemViewCreator",
                    "Updating ActivityItemView " + itemView + " with resource item " + resourceItem + " failed");
            return;
        }
        // These casts require an IconLabelView and an ActivityResource; any other type throws
        // ClassCastException.
        IconLabelView activityItemView = (IconLabelView) itemView;
        ActivityResource activityResource = (ActivityResource) resourceItem;
        Bitmap bitmap = activityResource.getBitmap();
        updateIconLabelView(activityItemView, item, resourceItem, bitmap);

        activityItemView.setBadge(activityResource.getBadgeLabel());

        updateViewParameters(item.getPageViewName(), activityItemView);
        updateViewUnavailabilityBadge(activityItemView, item, mPackageHandler);
    }

}
