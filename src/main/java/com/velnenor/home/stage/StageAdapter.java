package com.velnenor.home.stage;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.LayoutUtils;

/**
 * A base adapter for the stage, which consists of a single page.
 */
public abstract class StageAdapter extends PageViewBaseAdapter {

    protected final StageModel mModel;

    protected final Scene mScene;

    protected final PageItemViewListener mPageItemViewListener;

    /**
     * -1 means no hole. When set, items at or after this position shift one slot to make room.
     */
    protected int mHolePosition = -1;

    protected int mCols;

    protected int mRows;

    protected boolean mLandscape = false;

    protected abstract void doConfigurationUpdate(Grid grid);

    /**
     * @param model to use as model
     * @param scene to use when creating views
     * @param listener to use as a listener for the views
     * @param grid to use for layout
     */
    public StageAdapter(StageModel model, Scene scene, PageItemViewListener listener, Grid grid) {
        mModel = model;
        mScene = scene;
        mPageItemViewListener = listener;
        updateConfiguration(grid);
    }

    /**
     * Get the position of the specified item
     * @param location used to determine position in the grid
     * @return position
     */
    private int getPosition(ItemLocation location) {
        int position = location.position;
        // With a hole at 2, positions 0 and 1 stay put while position 2 maps to 3 and 5 maps to 6.
        if (position >= mHolePosition && mHolePosition >= 0) {
            position += 1;
        }
        return position;
    }

    /**
     * Get the column of the specified item
     * @param location used to determine column in the grid
     * @return column
     */
    public int getCol(ItemLocation location) {
        // mCols must be non-zero. With 4 columns, position 5 lands in column 1.
        return getPosition(location) % mCols;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    @Override
    public int getHomePage() {
        // Stage only has one page
        return 0;
    }

    @Override
    public int getIndex(long id) {
        // Linear scan over the model, which returns -1 when no item has this id.
        for (int i = 0; i < getItemCount(); i++) {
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
    public long getItemId(int position) {
        return mModel.getItem(position).getUniqueId();
    }

    @Override
    public PageItemView getItemView(int position) {
        // Out-of-range positions give null instead of throwing.
        if (mModel == null || position < 0 || position >= mModel.getCount()) {
            return null;
        }
        ResourceItem res = mModel.getResource(position);
        Item item = mModel.getItem(position);
        PageItemView itemView = PageItemViewFactory.getFactory().createPageItemView(
                item, res, mScene, mPageItemViewListener);
        boolean uninstallOptionEnabled = isUninstallOptionEnabled(item);
        refreshItemViewOptions(itemView, uninstallOptionEnabled);
        return itemView;
    }

    @Override
    public void getLocation(int position, PageLocation outLocation) {
        ItemLocation location = mModel.getItem(position).getLocation();
        outLocation.page = location.page;
        outLocation.col = getCol(location);
        outLocation.row = getRow(location);
        // Stage items always take a single cell.
        outLocation.colSpan = 1;
        outLocation.rowSpan = 1;
    }

    /**
     * Get the location of the item at the column and row in the grid
     * @param col column in the grid
     * @param row row in the grid
     * @return location
     */
    public abstract ItemLocation getLocationForColRow(int col, int row);

    @Override
    public int getMaximumNumberOfPages() {
        // Stage only has one page
        return 1;
    }

    @Override
    public int getMinimumNumberOfPages() {
        // Stage only has one page
        return 1;
    }

    @Override
    public int getPageCount() {
        // Stage only has one page
        return 1;
    }

    @Override
    public int[] getPages() {
        // Stage only has one page
        return new int[] {0};
    }

    /**
     * Get the row of the specified item
     * @param location used to determine row in the grid
     * @return row
     */
    public int getRow(ItemLocation location) {
        int position = getPosition(location);
        // With 4 columns, position 9 is row 2.
        int row = position / mCols;
        if (mLandscape) {
            // Landscape flips rows bottom-up. With 4 rows, row 0 becomes 3 and row 3 becomes 0.
            row = Math.abs(row - (mRows - 1));
        }
        return row;
    }

    public boolean isFull() {
        // Counts as full at or beyond the model's maximum, not just when equal.
        return getItemCount() >= mModel.getMaxNumberOfItems();
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        // Stage items are never reported as picked up
        return false;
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
            // Every equal item is notified, so duplicates in the model each get an update.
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

    /**
     * Updates the adapter with information needed for the new configuration, i.e rows, cols etc.
     * @param grid layout of the new configuration
     */
    public void updateConfiguration(Grid grid) {
        // This also runs from the constructor, so doConfigurationUpdate executes before subclass
        // field initializers. mScene must already be set for the landscape check.
        mCols = grid.getNumCols();
        mRows = grid.getNumRows();
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);
        doConfigurationUpdate(grid);
    }

    @Override
    public void updateItemView(PageItemView itemView, int position) {
        ResourceItem res = mModel.getResource(position);
        Item item = mModel.getItem(position);
        PageItemViewFactory.getFactory().updatePageItemView(itemView, item, res);
        boolean uninstallOptionEnabled = isUninstallOptionEnabled(item);
        refreshItemViewOptions(itemView, uninstallOptionEnabled);
    }
}
