/*
 * Lays out the dynamic stage as a strip whose length grows with the number of items: a row in
 * portrait and a column in landscape. Cell sizes and the strip breadth come from dimension
 * resources in updateSize. updateContentSize sizes the single PageView as cell length times the
 * item count, which includes pending insertions. It is re-run when item views are added, when the
 * page is resized and when pending items overflow the current length.
 */
package com.velnenor.home.stage.dynamic;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.xmarshmallow.home.R;

/**
 * The view for the dynamic stage.
 */
public class DynamicStageView extends StageView {

    /**
     * Cell dimensions and strip thickness are read in updateSize and stay 0 until it has run.
     */
    private float mStageCellHeight;

    private float mStageCellWidth;

    private float mStageBreadth;

    /**
     * Resizes the content each time an item view is attached to the page, so the strip keeps up
     * with its items.
     */
    private final PageView.PageItemViewAddedListener mPageItemViewAddedListener =
            new PageView.PageItemViewAddedListener() {

        @Override
        public void onPageItemViewAdded(PageItemView pageItemView,
                PageView pageView) {
            updateContentSize();

        }
    };

    /**
     * Creates a new DynamicStageView.
     *
     * @param scene The current scene.
     * @param grid The current grid.
     * @param userSettings User setting values.
     */
    public DynamicStageView(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene, grid, userSettings);
    }

    /**
     * Adds the items announced through setPendingItemCount and subtracts removals noted since the
     * counter was last cleared.
     */
    private int getItemsCount() {
        return mPageView.getNumberOfPageViewItems() + mPendingItemCount
                - mItemsPendingRemovalCounter;
    }

    /**
     * Compares the page length along the stage axis with the cells needed. For example, in
     * landscape with a height of 300 and a cell height of 100, 4 items give 300 >= 400, which is
     * false.
     */
    private boolean hasRoomFor(int itemCount) {
        float containerLength = mLandscape ? mPageView.getHeight() : mPageView.getWidth();
        float cellLength = mLandscape ? mStageCellHeight : mStageCellWidth;
        return containerLength >= cellLength * itemCount;
    }

    private boolean needsToExpand() {
        return !hasRoomFor(getItemsCount());
    }

    @Override
    protected PageView createPage(Scene scene, int index, float pageWidth, float pageHeight,
            float gridWidth, float gridHeight) {
        PageView pageView = super.createPage(scene, index, pageWidth, pageHeight, gridWidth,
                gridHeight);
        pageView.setPageItemViewAddedListener(mPageItemViewAddedListener);
        return pageView;
    }

    @Override
    protected float getHintPivotX() {
        return 0.5f;
    }

    @Override
    protected float getHintPivotY() {
        return 0.5f;
    }

    @Override
    protected void onPageItemViewAdded(PageItemView pageItem) {
        super.onPageItemViewUpdated(pageItem);
        updateContentSize();
    }

    @Override
    protected void onPendingItemAdded() {
        // Only a larger count triggers a resize here, so the stage never shrinks at this point.
        if (needsToExpand()) {
            updateContentSize();
        }
    }

    @Override
    protected void pageViewResized(float width, float height) {
        updateContentSize();
    }

    @Override
    public void updateContentSize() {
        // Update the size of the stage content based on the number of items.
        mPageView.ensureAllPageItemsAreVisible();
        // The removal counter is cleared before the count is taken, so the size below covers page
        // items plus pending ones.
        mItemsPendingRemovalCounter = 0;
        if (mLandscape) {
            // In landscape the page is the breadth wide and one cell height per item tall, for
            // example 4 items of 100 give 400.
            mPageView.setSize(mStageBreadth, mStageCellHeight * getItemsCount());
        } else {
            mPageView.setSize(mStageCellWidth * getItemsCount(), mStageBreadth);
        }
        Layouter.snapToPixel(mPageView, 0.5f, 0.5f);
        if (mLandscape) {
            // Items are anchored to the bottom centre in landscape and to the left middle in
            // portrait.
            Layouter.placeDescendants(0.5f, 1.0f, mPageView, 0.5f, 1.0f, 2);
        } else {
            Layouter.placeDescendants(0.0f, 0.5f, mPageView, 0.0f, 0.5f, 2);
        }
    }

    @Override
    protected void updateSize() {
        Scene scene = getScene();
        ResourceManager resourceManager = HomeApplication.getResourceManager(scene.getContext());
        mStageCellHeight = resourceManager.getDimensionPixelSize(R.dimen.stage_cell_height);
        mStageCellWidth = resourceManager.getDimensionPixelSize(R.dimen.stage_cell_width);
        mStageBreadth = resourceManager.getDimensionPixelSize(R.dimen.stage_breadth);
        // In landscape the stage is a vertical bar spanning the scene height; in portrait it is a
        // horizontal bar spanning the scene width.
        if (mLandscape) {
            float height = scene.getHeight();
            setSize(mStageBreadth, height);
        } else {
            setSize(scene.getWidth(), mStageBreadth);
        }
    }
}
