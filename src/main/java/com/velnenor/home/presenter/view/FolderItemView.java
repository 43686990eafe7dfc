package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * A view for folder view item.
 */
public class FolderItemView extends IconLabelView {

    public FolderItemView(Scene scene, Item item, boolean showLabel,
            PageItemViewListener listener) {
        super(scene, item, showLabel, listener);
    }

    @Override
    public void addDeleteBadge() {
        // A folder icon gets no delete badge.
    }

    /**
     * Drops the label and icon references instead of the base class's no-op release.
     */
    @Override
    public void onRelease() {
        mLabel = null;
        mIcon = null;
    }
}
