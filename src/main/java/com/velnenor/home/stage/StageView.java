package com.velnenor.home.stage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.util.LayoutUtils;
import com.xmarshmallow.home.R;

/**
 * The view for the stage, which displays all 'favorite' shortcuts and widgets.
 */
public abstract class StageView extends PageViewGroup {

    protected final Image mBackground;

    protected boolean mLandscape;

    protected PageView mPageView;

    // Keeps track of how many item views have been asked to be added to the ViewGroup but
    // have not yet been added to it.
    protected int mPendingItemCount;

    // Keeps track of the count during a updateConfiguration call. Used to check how many PageItemViews that
    // have been started to be destroyed.
    protected int mItemsPendingRemovalCounter;

    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * Creates a new stage view.
     *
     * @param scene The scene the view belongs to.
     * @param grid The main grid this view should be based on.
     * @param userSettings User setting values.
     */
    public StageView(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene, grid, userSettings);

        setId(R.id.stage);
        setName(getClass().getSimpleName());

        setSortingEnabled(true);

        mBackground = new Image(mScene);
        mBackground.setName("Background");
        addChild(mBackground);
        // With sorting enabled, the order of -1 sorts the background ahead of children with a
        // higher order, so the items are drawn over it.
        mBackground.setOrder(-1);

        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onShowLabelsInStageChanged() {
                onContentChanged();
            }
        };

        // This listener is removed again in onDestroy; the two calls must stay paired.
        userSettings.addUserSettingsListener(mUserSettingsListener);
    }

    private void updateBackground() {
        Resources r = getScene().getContext().getResources();
        // The stage sits at the bottom when the screen is landscape but the layout is not a
        // landscape layout.
        boolean bottom = !LayoutUtils.useLandscapeLayout(mScene) && LayoutUtils.isLandscape(mScene);
        int resId = bottom
                ? R.drawable.home_stage_at_bottom_in_landscape_bg
                : R.drawable.home_stage_bg_v4;
        // Without a usable resource the bitmap is dropped and the background is hidden instead of
        // showing a stale image.
        if (!ResourceManager.isNullResource(r, resId)) {
            Bitmap bitmap = BitmapFactory.decodeResource(r, resId);
            mBackground.setBitmap(bitmap);
            mBackground.setVisible(true);

            if (mLandscape && !bottom) {
                // Always fill height when landscape layout
                mBackground.setPivotPoint(0.5f, 0.5f);
                // Scales only vertically, for example a 1080 high stage and a 540 high bitmap give
                // a vertical scale of 2.
                mBackground.setScaling(1, getHeight() / bitmap.getHeight());
            } else {
                // Fill width otherwise
                mBackground.setPivotPoint(0.5f, 1.0f);
                mBackground.setScaling(getWidth() / bitmap.getWidth(), 1);
            }
        } else {
            mBackground.setBitmap(null);
            mBackground.setVisible(false);
        }
    }

    @Override
    protected PageView createPage(Scene scene, int index, float pageWidth, float pageHeight,
                                  float gridWidth, float gridHeight) {
        // The stage has a single page, which is kept in mPageView. It is assigned before
        // pageViewResized because subclasses read mPageView there.
        mPageView = new PageView(scene, index);
        pageViewResized(gridWidth, gridHeight);
        return mPageView;
    }

    protected abstract float getHintPivotX();

    protected abstract float getHintPivotY();

    @Override
    protected void updateFromTouch(boolean active) {
    }

    /**
     * @return The current page, always 0.
     */
    @Override
    public int getCurrentPage() {
        return 0;
    }

    public float getHorizontalOffset() {
        // This is zero in landscape. Otherwise it is the page's world x plus its left edge point.
        return mLandscape ? 0 : mPageView.getWorldX() + mPageView.getPointX(0);
    }

    /**
     * @return The contained PageView instance.
     */
    public PageView getPageView() {
        return mPageView;
    }

    public float getVerticalOffset() {
        // This is zero outside landscape. In landscape it is the page's world y minus its bottom
        // edge point.
        return mLandscape ? mPageView.getWorldY() - mPageView.getPointY(1.0f) : 0;
    }

    /**
     * Layouts the background, making sure it is filling the stage width/height and always anchored
     * to the bottom of the panel that the stage is anchoring to.
     */
    protected void layoutStageBackground() {
        if (mLandscape) {
            Layouter.place(
                    mBackground, 1.0f, 0.5f,
                    this, 1.0f, 0.5f);
            Layouter.snapToPixel(this, 0.5f, 0.5f);
        } else {
            Layouter.place(
                    mBackground, 0.5f, 1.0f,
                    this, 0.5f, 1.0f);
            Layouter.snapToPixel(this, 0.5f, 0.5f);
        }
    }

    /**
     * Notifies that an item has been removed.
     */
    public void notifyItemRemoved() {
        // This is reset to zero by updateConfiguration and by subclasses when they recompute the
        // content size.
        mItemsPendingRemovalCounter++;
    }

    @Override
    protected PageView updatePage(Scene scene, PageView page, int index, float pageWidth,
                                  float pageHeight, float gridWidth, float gridHeight) {
        pageViewResized(gridWidth, gridHeight);
        // The page argument is ignored, because the single page is always reused.
        return mPageView;
    }

    @Override
    public void onAddedTo(Component parent) {
        // Initiate the correct size and layout of the stage.
        updateConfiguration(mGrid);
    }

    @Override
    protected void onContentChangedUpdateFinished() {
        updateContentSize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This unregisters the listener added in the constructor, so a destroyed stage no longer
        // reacts to label setting changes.
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    protected abstract void onPendingItemAdded();

    /**
     * Called when the page view has been resized.
     *
     * @param width The new width.
     * @param height The new height.
     */
    protected abstract void pageViewResized(float width, float height);

    /**
     * Sets the number of pending items that will be inserted into the stage.
     *
     * @param count The number of items that be inserted.
     */
    public void setPendingItemCount(int count) {
        mPendingItemCount = count;
        // This replaces the previous count rather than adding to it.
        onPendingItemAdded();
    }

    @Override
    public void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);
        // Order matters here. Sizes depend on mLandscape, and the content size depends on
        // updateSize. updateBackground reads the final width and height, and the background is
        // placed last.
        mItemsPendingRemovalCounter = 0;
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);

        updateSize();
        updateContentSize();
        updateBackground();

        layoutStageBackground();
    }

    public abstract void updateContentSize();

    /**
     * Updates the size of the stage.
     */
    protected abstract void updateSize();
}
