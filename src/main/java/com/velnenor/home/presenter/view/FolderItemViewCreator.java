/*
 * Builds and refreshes page views for folders from a folder resource, setting the icon bitmap,
 * label, badge and view parameters. createPageItemView constructs the view and then calls
 * updatePageItemView, so new and refreshed views are set up by the same code.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.FolderResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * A page item  view creator for creating {@link FolderItemView}.
 */
public class FolderItemViewCreator extends ItemViewCreatorBase {

    /**
     * Creates a folder item view creator based on the resource manager and user settings.
     *
     * @param resourceManager The resource manager to use.
     * @param userSettings    The user settings to use.
     */
    public FolderItemViewCreator(ResourceManager resourceManager, UserSettings userSettings) {
        super(resourceManager, userSettings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resItem, Scene scene,
            PageItemViewListener listener) {
        // With no resource item no view is built and null is returned, so callers must handle a
        // missing view.
        FolderItemView view = null;
        if (resItem != null) {
            view = new FolderItemView(scene, item, includedLabel(item), listener);
            updatePageItemView(view, item, resItem);
        }
        return view;
    }

    @Override
    public void updatePageItemView(PageItemView iconView, Item item, ResourceItem resItem) {
        if (iconView != null && resItem != null) {
            // The casts expect an IconLabelView and a FolderResource; other types throw
            // ClassCastException.
            IconLabelView iconLabelView = (IconLabelView) iconView;
            FolderResource folderResource = (FolderResource) resItem;
            updateIconLabelView(iconLabelView, item, folderResource, folderResource.getBitmap());
            // A null badge removes any badge view already shown, because setBadge drops its badge
            // view and restores the plain description.
            iconLabelView.setBadge(folderResource.getBadge());
            updateViewParameters(item.getPageViewName(), iconLabelView);
        } else {
            // A failed update is only logged; the view keeps its previous state.
            Log.e("FolderItemViewCreator", "Updating FolderItemView " + iconView
                    + " with resource item " + resItem + " failed");
        }
    }
}
