/*
 * Builds and refreshes the page item views for internal function items. createPageItemView makes
 * an InternalFunctionView and then calls updatePageItemView, so creation and later refreshes take
 * the same path. The update sets icon, label and content description from the resource, then
 * applies the sizes, colors and margins that the base class holds for the item's page view.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.InternalFunctionResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * The internal function item view creator.
 */
public class InternalFunctionItemViewCreator extends ItemViewCreatorBase {

    /** The class name. */
    @SuppressWarnings("hiding")
    private static final String TAG = InternalFunctionItemViewCreator.class.getSimpleName();

    /**
     * Construct InternalFunctionItemViewCreator.
     *
     * @param resourceManager The resource manager.
     * @param userSettings The user settings.
     */
    public InternalFunctionItemViewCreator(ResourceManager resourceManager, UserSettings userSettings) {
        // The base constructor registers a settings listener and loads the per-page-view
        // configuration before any view is created.
        super(resourceManager, userSettings);
    }

    /**
     * @see com.velnenor.home.ui.pageview.PageItemViewFactory.ItemViewCreator#createPageItemView(com.velnenor.home.data.Item, com.velnenor.home.model.ResourceItem, com.velnenor.flix.components.Scene, com.velnenor.home.ui.pageview.PageItemViewListener)
     */
    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        PageItemView pageItemView = null;

        // A null resource yields no view, and the caller gets null back.
        if (resourceItem != null) {
            // The cast requires an InternalFunctionItem; any other Item type throws
            // ClassCastException.
            pageItemView = new InternalFunctionView(scene, (InternalFunctionItem) item,
                    includedLabel(item), listener);
            updatePageItemView(pageItemView, item, resourceItem);
        }

        return pageItemView;
    }

    /**
     * @see com.velnenor.home.ui.pageview.PageItemViewFactory.ItemViewCreator#updatePageItemView(com.velnenor.home.ui.pageview.PageItemView, com.velnenor.home.data.Item, com.velnenor.home.model.ResourceItem)
     */
    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item,
            ResourceItem resourceItem) {

        if (pageItemView != null && resourceItem != null) {
            // Throws ClassCastException unless the resource is an InternalFunctionResource.
            InternalFunctionResource internalFunctionResource = (InternalFunctionResource) resourceItem;

            IconLabelView iconLabelView = (IconLabelView) pageItemView;
            updateIconLabelView(iconLabelView, item, resourceItem,
                    internalFunctionResource.getBitmap());
            // Page view names outside apptray, desktop and stage variants leave the visual
            // parameters unchanged.
            updateViewParameters(item.getPageViewName(), iconLabelView);
        } else {
            // A null view or resource is only logged; nothing is thrown and the view is left as it
            // was.
            Log.e(TAG, "Updating InternalFunctionView " + pageItemView + " with resource item "
                    + resourceItem + " failed");
        }
    }
}
