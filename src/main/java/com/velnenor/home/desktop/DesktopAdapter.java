package com.velnenor.home.desktop;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.presenter.view.AdvWidgetItemView;
import com.velnenor.home.presenter.view.AppWidgetItemView;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageLocation;

/**
 * Adapter for the items of the desktop model, shown by the DesktopView. The pages are the page ids
 * of the model, so they may be negative.
 */
public class DesktopAdapter extends PageViewBaseAdapter {

    private final Scene mScene;

    private final DesktopModel mModel;

    /**
     * Listener of the item views.
     */
    private final DesktopPresenter mPresenter;

    /**
     * Told by the widget item views when a touch is consumed by a scrollable inside the widget.
     */
    private final DesktopTouchConsumedHandler mTouchConsumedHandler;

    /**
     * The item picked up for a transfer, until it is dropped or the pickup is cleared. The model
     * no longer holds it during the transfer.
     */
    private Item mPickedUpItem;

    /**
     * @param scene The scene in which the item views are used.
     * @param model The desktop model.
     * @param presenter The desktop presenter, listener of the item views.
     * @param touchConsumedHandler The handler told of touches consumed by scrollables in widgets.
     */
    public DesktopAdapter(Scene scene, DesktopModel model, DesktopPresenter presenter,
            DesktopTouchConsumedHandler touchConsumedHandler) {
        mScene = scene;
        mModel = model;
        mPresenter = presenter;
        mTouchConsumedHandler = touchConsumedHandler;
    }

    /**
     * Marks an item as picked up for a transfer.
     *
     * @param item The picked up item.
     */
    public void pickup(Item item) {
        mPickedUpItem = item;
    }

    /**
     * Clears the picked up item.
     */
    public void clearPickup() {
        mPickedUpItem = null;
    }

    /**
     * Tells the adapter that an item has been dropped; it is no longer picked up.
     *
     * @param item The dropped item.
     */
    public void dropItem(Item item) {
        mPickedUpItem = null;
    }

    /**
     * @return The home page if the model is loaded, otherwise Integer.MAX_VALUE (no default page).
     */
    @Override
    public int getDefaultPage() {
        return mModel.getPages() != null ? mModel.getHomePageId() : Integer.MAX_VALUE;
    }

    @Override
    public int getHomePage() {
        return mModel.getHomePageId();
    }

    @Override
    public int getIndex(long id) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mModel.getCount();
    }

    @Override
    public long getItemId(int index) {
        return mModel.getItem(index).getUniqueId();
    }

    @Override
    public PageItemView getItemView(int index) {
        Item item = mModel.getItem(index);
        ResourceItem resourceItem = mModel.getResource(index);
        PageItemView itemView = PageItemViewFactory.getFactory().createPageItemView(
                item, resourceItem, mScene, mPresenter);
        if (itemView != null) {
            refreshItemViewOptions(itemView, isUninstallOptionEnabled(item));
            setTouchOnScrollableConsumedListener(itemView);
        }
        return itemView;
    }

    @Override
    public void getLocation(int index, PageLocation outPageLocation) {
        Item item = mModel.getItem(index);
        GridRect grid = item.getLocation().grid;
        outPageLocation.page = item.getLocation().page;
        outPageLocation.col = grid.col;
        outPageLocation.row = grid.row;
        outPageLocation.colSpan = grid.colSpan;
        outPageLocation.rowSpan = grid.rowSpan;
    }

    @Override
    public int getMaximumNumberOfPages() {
        return mModel.getMaxNumberOfPages();
    }

    @Override
    public int getMinimumNumberOfPages() {
        return DesktopModel.getMinimumNumberOfPages();
    }

    @Override
    public int getPageCount() {
        return mModel.getPageCount();
    }

    /**
     * @return The page ids from left to right, or null before the model is loaded.
     */
    @Override
    public int[] getPages() {
        return mModel.getPages();
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return mPickedUpItem != null && mPickedUpItem.getUniqueId() == item.getUniqueId();
    }

    @Override
    public boolean isPageEmpty(int page) {
        return mModel.isPageEmpty(page);
    }

    @Override
    public void onModelChanged() {
        notifyContentChanged();
    }

    @Override
    public void onModelItemChanged(Item item) {
        for (Item modelItem : mModel.getItems()) {
            if (modelItem.equals(item)) {
                notifyPageItemChanged(modelItem.getUniqueId());
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
        notifyContentChanged();
    }

    @Override
    public void releaseView(PageItemView view) {
        if (view != null) {
            view.release();
        }
    }

    @Override
    public void updateItemView(PageItemView pageItemView, int index) {
        Item item = mModel.getItem(index);
        ResourceItem resourceItem = mModel.getResource(index);
        PageItemViewFactory.getFactory().updatePageItemView(pageItemView, item, resourceItem);
        refreshItemViewOptions(pageItemView, isUninstallOptionEnabled(item));
        setTouchOnScrollableConsumedListener(pageItemView);
    }

    /**
     * Hands the touch consumed handler to widget item views. Their widget view may be created
     * when the view is created or updated, so this runs after both.
     */
    private void setTouchOnScrollableConsumedListener(PageItemView pageItemView) {
        if (pageItemView instanceof AppWidgetItemView) {
            ((AppWidgetItemView) pageItemView).setTouchOnScrollableConsumedListener(
                    mTouchConsumedHandler);
        } else if (pageItemView instanceof AdvWidgetItemView) {
            ((AdvWidgetItemView) pageItemView).setTouchOnScrollableConsumedListener(
                    mTouchConsumedHandler);
        }
    }
}
