package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ShortcutResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Creates page item views for shortcut items.
 */
public class ShortcutItemViewCreator extends ItemViewCreatorBase {

    /** The package handler. */
    private final PackageHandler mPackageHandler;

    /**
     * Construct ShortcutItemViewCreator.
     *
     * @param resourceManager ResourceManager for resources.
     * @param packageHandler The package handler.
     * @param userSettings The user settings.
     */
    public ShortcutItemViewCreator(ResourceManager resourceManager, PackageHandler packageHandler,
            UserSettings userSettings) {
        super(resourceManager, userSettings);
        mPackageHandler = packageHandler;
    }

    /**
     * Create a scene component for the icon and label.
     *
     * @param item data item to represent
     * @param resource resources for the item
     * @param scene scene to create component in
     * @param listener listener for receiving gestures and state changes
     * @return PageItemView which represents the item
     */
    @Override
    public PageItemView createPageItemView(
            Item item, ResourceItem resource, Scene scene, PageItemViewListener listener) {
        // Stays null when there is no resource, so no view is made without an icon and label
        // source.
        PageItemView view = null;
        if (resource != null) {
            // Whether the label is included is fixed at creation, from the page view name and the
            // stage label setting.
            view = new ShortcutItemView(scene, item, includedLabel(item), listener);
            updatePageItemView(view, item, resource);
        }
        return view;
    }

    /**
     * Update an existing PageItemView.
     *
     * @param pageItemView previously created PageItemView by this factory
     * @param item data item
     * @param resourceItem resources for the item
     */
    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item,
            ResourceItem resourceItem) {
        // A null view or resource is only logged; the view is left as it was and nothing is
        // thrown.
        if (pageItemView == null || resourceItem == null) {
            Log.e("ShortcutItemViewCreator", "Updating ShortcutItemView " + pageItemView + " with resource item "
                    + resourceItem + " failed");
        } else {
            // The casts assume the resource is a ShortcutResource and the view an IconLabelView,
            // as made by createPageItemView.
            ShortcutResource shortcutResource = (ShortcutResource) resourceItem;
            IconLabelView shortcutItemView = (IconLabelView) pageItemView;
            Bitmap bitmap = shortcutResource.getBitmap();
            // The badge label is set again from the current resource on every update, before the
            // icon and label.
            shortcutItemView.setBadge(shortcutResource.getBadgeLabel());

            updateIconLabelView(shortcutItemView, item, resourceItem, bitmap);
            updateViewParameters(item.getPageViewName(), shortcutItemView);
            // Runs last and adds or removes the unavailable badge depending on whether the item's
            // package is unavailable for its user. mPackageHandler must be non-null whenever the
            // item has a package name.
            updateViewUnavailabilityBadge(shortcutItemView, item, mPackageHandler);
        }
    }
}
