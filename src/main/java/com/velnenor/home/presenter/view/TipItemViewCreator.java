/*
 * Builds TipItemView instances and copies the title and info labels from a TipResource into them.
 * Creation returns null when no resource item is given; update with a null resource only logs an
 * error.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.TipResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * ItemViewCreator implementation for PageItemView instances representing Tip widgets.
 */
public class TipItemViewCreator extends ItemViewCreatorBase {

    /**
     * Creates a TipItemViewCreator instance.
     *
     * @param resourceManager The ResourceManager
     * @param userSettings the UserSettings instance
     */
    public TipItemViewCreator(ResourceManager resourceManager, UserSettings userSettings) {
        super(resourceManager, userSettings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener itemViewListener) {
        // This stays null when resourceItem is null, so callers receive no view.
        TipItemView tipItemView = null;

        if (resourceItem != null) {
            tipItemView = new TipItemView(scene, item, itemViewListener);
            updatePageItemView(tipItemView, item, resourceItem);
        }

        return tipItemView;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item, ResourceItem resourceItem) {
        if (resourceItem != null) {
            // Both casts expect a TipResource and a TipItemView; any other types throw
            // ClassCastException.
            TipResource tipResource = (TipResource) resourceItem;
            TipItemView tipItemView = (TipItemView) pageItemView;
            tipItemView.setTitle(tipResource.getTitleLabel());
            tipItemView.setInfo(tipResource.getInfoLabel());
        } else {
            // The view is left unchanged, keeping whatever text it already had.
            Log.e("TipItemViewCreator", "Updating TipItemView " + pageItemView
                    + " when resource item is null");
        }
    }
}
