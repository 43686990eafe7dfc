/*
 * Supplies the same hint tile for any tip item: each call builds a new TipResource from two fixed
 * string resources, a title and an information text, read from the given context. The loader keeps
 * no state and registers no listeners, so onDestroy has nothing to undo.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.xmarshmallow.home.R;

/**
 * A resource loader which provides a TipResource.
 */
public class TipResourceLoader implements ResourceLoader {

    /**
     * Strings are read on every call, so each new resource follows the context's current
     * configuration.
     */
    private ResourceItem createResource(Context context) {
        Resources res = context.getResources();
        String titleLabel = res.getString(R.string.home_hint_my_home_screen_title);
        String infoLabel = res.getString(R.string.home_hint_my_home_screen_info);
        return new TipResource(titleLabel, infoLabel);
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem,
            ResourcePreloader preloader) {
        return true;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        return createResource(context);
    }

    @Override
    public int getLoaderId() {
        return R.id.tip_resource_loader;
    }

    /**
     * The item is ignored and the result matches getDefaultResource.
     */
    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preloader) {
        return createResource(context);
    }

    @Override
    public void onDestroy() {
        // Do nothing
    }

    /**
     * Release needs no cleanup and always reports true, as deletion does.
     */
    @Override
    public boolean releaseResource(boolean isPackageReplaced, Item item,
            ResourceItem resourceItem, ResourcePreloader preloader) {
        return true;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Nothing to do
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resourceItem) {
        // Nothing to do for TipResources
        return resourceItem;
    }

}
