package com.velnenor.home.stage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.ItemViewOptionChecker;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.DesktopAndStageSearchHandler;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.search.SearchablePageViewPresenter;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.util.LayoutUtils;
import com.xmarshmallow.home.R;

import java.util.ArrayList;

/**
 * Presenter for the Stage in the UI. This presenter handles the editing of the
 * stage and allows {@link Item}:s to be removed or added to it.
 */
public class StagePresenter extends SearchablePageViewPresenter implements
        PageItemViewListener {

    private static final Interpolator ANIM_SHOW_INTERPOLATOR = new DecelerateInterpolator(2.5f);
    private static final Interpolator ANIM_HIDE_INTERPOLATOR = new AccelerateInterpolator(2.5f);

    /**
     * Static, so the count is shared by every presenter in the process and survives presenter
     * recreation.
     */
    private static int sSessionAppStartCount = 0;

    /**
     * Listener for changes related to stage.
     */
    public interface StagePresenterListener {
        /**
         * Method called when a item on stage is long pressed.
         */
        void onLongPressItem(Item item);

        /**
         * Method called when edit mode is entered.
         */
        void onEditModeEnter();

        /**
         * Method called when edit mode is exited.
         */
        void onEditModeExit();

        /**
         * Method called when transfer mode is entered.
         */
        void onTransferModeEnter();

        /**
         * Method called when transfer mode is exited.
         */
        void onTransferModeExit();
    }

    private final DragSource mDragSource = new DragSource() {

        @Override
        public void onTransferCanceled(Transferable transferable) {
            // The item was removed from the model on long press. A canceled drag puts it back, at
            // its own position or the next free one, and makes its view visible again.
            Component component = transferable.getComponent();
            Item item = transferable.getItem();

            if (component != null && item != null) {
                component.setVisible(true);

                mStageModel.addItemInNextAvailablePosition(item);
            } else {
                Log.e(StagePresenter.class.getSimpleName(), "Item + " + item + " couldn't be added back to the model"
                        + "  due to  comp " + component + " item " + item);
            }
            // Cleared on both paths, so isDragLocal() turns false after every cancel.
            mDragItem = null;
        }

        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            // Only a drop outside the stage deletes the item. The item is tracked with the
            // position it carries at that moment, and the model is then updated with the single
            // removed item.
            if (!dropEvent.isLocal && transferable != null) {

                Item item = transferable.getItem();

                ArrayList<Item> removedItems = new ArrayList<Item>();
                mStageModel.deleteItem(item);
                removedItems.add(item);
                final String label = TrackingUtil.getTrackingName(item);
                TrackingUtil.sendEvent(getTrackingCategory(), "ItemRemoved", label,
                        item.getLocation().position);

                mStageModel.updateModel(removedItems);
            }
            // Cleared for local drops as well, ending the stage's own drag.
            mDragItem = null;
        }
    };

    private final StageModel mStageModel;
    private final TransferHandler mTransferHandler;
    private final StageDropTarget mDropTarget;
    private ComponentAnimation mShowAnimation;
    private ComponentAnimation mHideAnimation;
    private Grid mGrid;
    private StageView mStageView;
    private StageAdapter mAdapter;
    private boolean mInTransferMode;
    private PageItemView mDragItem;
    private final ArrayList<StagePresenterListener> mListeners = new ArrayList<StagePresenterListener>();
    private boolean mLandscape;
    private boolean mIsInEditMode = false;
    private DesktopAndStageSearchHandler mSearchHandler;

    /**
     * Creates a new presenter to use with the specified scene, model, grid and
     * item creator.
     *
     * @param scene The scene to be used on StageView.
     * @param model The model instance to be used on StageView.
     * @param statisticsManager To log SessionStatistics.
     * @param grid The grid instance to be used on the StageView.
     * @param transferHandler Drag and drop handler for the Stage.
     * @param itemCreator Item creator to create items from stage.
     * @param packageHandler To handle package changes.
     * @param intentHandler Handler for checking what intents can be used
     * @param dialogHandler Handler to access dialogs.
     * @param fragmentHandler Handler to access fragments.
     * @param searchableModelsWrapper To search after modified model changes.
     * @param userSettings The user settings.
     */
    public StagePresenter(Scene scene, StageModel model, StatisticsManager statisticsManager, Grid grid,
            TransferHandler transferHandler, ItemCreator itemCreator, PackageHandler packageHandler,
            IntentHandler intentHandler, DialogHandler dialogHandler, FragmentHandler fragmentHandler,
            SearchableModelsWrapper searchableModelsWrapper, UserSettings userSettings) {
        super(scene, model, intentHandler, dialogHandler, fragmentHandler, packageHandler, statisticsManager,
                searchableModelsWrapper, userSettings);
        mStageModel = model;
        mTransferHandler = transferHandler;

        mDropTarget = new StageDropTarget(scene, mStageModel, itemCreator, this, userSettings);
        setOpenFolderListener(new StageOpenFolderListener());
        updateConfiguration(grid);
    }

    /**
     * Creates the grid for the stage.
     *
     * @param res The resource handler to get resources from.
     * @return The grid specification for the stage.
     */
    public static Grid createStageGrid(ResourceManager res) {
        int cols = res.getInteger(R.integer.stage_grid_columns);
        int rows = res.getInteger(R.integer.stage_grid_rows);
        int cellWidth = res.getDimensionPixelSize(R.dimen.stage_cell_width);
        int cellHeight = res.getDimensionPixelSize(R.dimen.stage_cell_height);
        // Grid takes rows before columns, the reverse of the order they are read above.
        return new Grid(rows, cols, cellWidth, cellHeight);
    }

    private static int doIncrementTrackSessionAppStartCount() {
        sSessionAppStartCount++;
        return sSessionAppStartCount;
    }

    private void layoutDropTarget() {
        // Aligns the top center of the drop target with the top center of the stage view.
        Layouter.place(mDropTarget, 0.5f, 0f, mStageView, 0.5f, 0f);
    }

    private void stopAnimationsIfNeeded() {
        // Both are removed, so a show and a hide never run on the view at the same time.
        stopShowAnimationIfNeeded();
        stopHideAnimationIfNeeded();
    }

    private void stopHideAnimationIfNeeded() {
        if (mHideAnimation != null) {
            mScene.removeTask(mHideAnimation);
            mHideAnimation = null;
        }
    }

    private void stopShowAnimationIfNeeded() {
        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
            mShowAnimation = null;
        }
    }

    public void addStagePresenterListener(StagePresenterListener listener) {
        mListeners.add(listener);
    }

    public void enterEditMode() {
        if (!mIsInEditMode) {
            // The uninstall count restarts for each edit session and is reported when edit mode is
            // exited.
            mTrackUninstallCount = 0;
            mAdapter.setItemViewOptionChecker(new ItemViewOptionChecker(mPackageHandler));
            mIsInEditMode = true;

            for (StagePresenterListener listener : mListeners) {
                listener.onEditModeEnter();
            }
        }
    }

    public void enterTransferMode() {
        if (!mInTransferMode) {
            mInTransferMode = true;
            // While in edit mode, transfer mode changes are not reported to listeners. Enter and
            // exit each check the edit-mode flag at their own call, so listeners see a matched
            // pair only if edit mode is unchanged in between.
            if (!mIsInEditMode) {
                for (StagePresenterListener listener : mListeners) {
                    listener.onTransferModeEnter();
                }
            }
        }
    }

    public void exitEditMode() {
        if (mIsInEditMode) {
            mAdapter.setItemViewOptionChecker(null);
            mIsInEditMode = false;
            for (StagePresenterListener listener : mListeners) {
                listener.onEditModeExit();
            }
            TrackingUtil.sendEvent(getTrackingCategory(), "EditMode", "", mTrackUninstallCount);
        }
    }

    public void exitTransferMode() {
        if (mInTransferMode) {
            mInTransferMode = false;

            if (!mIsInEditMode) {
                for (StagePresenterListener listener : mListeners) {
                    listener.onTransferModeExit();
                }
            }
        }
    }

    /**
     * Returns the column in stage grid for the supplied x position.
     *
     * @param x The component local x-position to get column from.
     * @return The column that position is at.
     */
    public int getCol(float x) {
        // The cast truncates toward zero. With offset 20 and cell width 100, x 250 gives column 2.
        // x 0 gives (int)(-0.2) = 0, so points just left of the grid also map to column 0.
        return (int) ((x - mStageView.getHorizontalOffset()) / mGrid.getCellWidth());
    }

    public Context getContext() {
        return mContext;
    }

    public PageItemView getCurrentDragItem() {
        return mDragItem;
    }

    public Grid getGrid() {
        return mGrid;
    }

    @Override
    protected PageViewGroup getPageViewGroupToOpenFolderOn(FolderItem folderItem) {
        return mSearchHandler.getPageViewGroupToOpenFolderOn(folderItem);
    }

    /**
     * Returns the row in stage grid for the supplied y position.
     *
     * @param y The component local y-position to get row from.
     * @return The row that position is at.
     */
    public int getRow(float y) {
        // Same rule as getCol, using the vertical offset and cell height.
        return (int) ((y - mStageView.getVerticalOffset()) / mGrid.getCellHeight());
    }

    @Override
    protected int incrementTrackSessionAppStartCount() {
        return doIncrementTrackSessionAppStartCount();
    }

    public boolean isDragLocal() {
        return mDragItem != null;
    }

    public boolean isInEditMode() {
        return mIsInEditMode;
    }

    public boolean isLandscape() {
        return mLandscape;
    }

    @Override
    protected void locateSearchItem(Item searchItem, Intent launchIntent) {
        mSearchHandler.locateSearchItem(searchItem, launchIntent);
    }

    @Override
    public void onClicked(PageItemView itemView) {
        if (itemView != null) {
            Item item = itemView.getItem();
            if (item != null) {
                if (mIsInEditMode) {
                    boolean isUninstallOptionEnabled = mAdapter.isUninstallOptionEnabled(item);
                    handleItemViewClickInEditMode(itemView, isUninstallOptionEnabled);
                } else {
                    handleItemViewClickInNormalMode(itemView, item);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The view is destroyed and listeners are dropped before the superclass teardown.
        mStageView.onDestroy();
        mListeners.clear();
        super.onDestroy();
    }

    @Override
    public void onLongPress(PageItemView itemView, float x, float y) {
        // Ignored while another transfer runs or when the view cannot be dragged.
        if (!mTransferHandler.isInTransfer() && itemView.isDraggable()) {
            // Cancels the touch on the scrollable content so it stops reacting while the item is
            // dragged.
            mScene.cancelTouch(mStageView.getScrollableContent());
            itemView.setVisible(false);
            // Removing the item frees its slot for the whole drag. A cancel re-adds it; a drop
            // outside the stage deletes it for good.
            mStageModel.removeItemWithId(itemView.getItem().getUniqueId());
            mStageView.notifyItemRemoved();
            // Marks the drag as starting from the stage; isDragLocal() depends on this field.
            mDragItem = itemView;
            StageTransferable transferable = new StageTransferable(itemView);
            mTransferHandler.startTransfer(mDragSource, 6, transferable, x,
                    y);

            for (StagePresenterListener listener : mListeners) {
                listener.onLongPressItem(itemView.getItem());
            }
            // Every new drag starts as not yet moved away from its original location.
            mDropTarget.setItemDraggedOutsideOriginalLocation(false);
        }
    }

    public void removeStagePresenterListener(StagePresenterListener listener) {
        mListeners.remove(listener);
    }

    public void setAdapter(StageAdapter adapter) {
        mAdapter = adapter;
        if (mDropTarget != null) {
            mDropTarget.setAdapter(adapter);
        }
    }

    public void setSearchHandler(DesktopAndStageSearchHandler searchHandler) {
        mSearchHandler = searchHandler;
    }

    /**
     * Sets the hint position calculator to use when calculating the position of
     * transfers on the {@link StageView}.
     *
     * @param hintPositionCalc The hint position calculator instance to use.
     */
    public void setStageHintPositionCalculator(StageHintPositionCalculator hintPositionCalc) {
        if (mDropTarget != null) {
            mDropTarget.setStageHintPositionCalculator(hintPositionCalc);
        }
    }

    /**
     * Sets the view for this presenter to feed with data and update based on
     * cues from the UI.
     *
     * @param stageView The view to use.
     */
    public void setView(StageView stageView) {
        setPageViewGroup(stageView);

        mStageView = stageView;
        mStageView.setProperty("DropTarget.DropTarget", mDropTarget);
        // Each size change resizes the drop target and places it again, so it stays anchored to
        // the stage.
        mStageView.getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                mDropTarget.setSize(width, 2 * height);
                layoutDropTarget();
            }
        });

        // The drop target becomes a child of the stage view and is placed once here, before any
        // size change arrives.
        mStageView.addChild(mDropTarget);
        layoutDropTarget();

        if (mDropTarget != null) {
            mDropTarget.setView(stageView);
        }
    }

    /**
     * Starts an hide animation on the stage.
     */
    public void startHideAnimation() {
        stopAnimationsIfNeeded();

        // Landscape slides along x, portrait along y. Hide starts where show ends and ends where
        // show starts. With screen width 1000, view width 200 and right offset 0, hide runs from
        // 400 to 600 and show from 600 to 400.
        mHideAnimation = new ComponentAnimation(mStageView, 100);
        if (mLandscape) {
            float screenWidth = mScene.getWidth();
            float viewWidth = mStageView.getWidth();
            mHideAnimation.setX(screenWidth / 2f - viewWidth / 2f - DisplayData.getRightOffset(),
                    screenWidth / 2f + viewWidth / 2);
        } else {
            float screenHeight = mScene.getHeight();
            float viewHeight = mStageView.getHeight();
            mHideAnimation.setY(screenHeight / 2f - viewHeight / 2 - DisplayData.getBottomOffset(),
                    screenHeight / 2f + viewHeight / 2);
        }
        mHideAnimation.setInterpolator(ANIM_HIDE_INTERPOLATOR);
        // The view is hidden when the animation ends. Show makes it visible at its start, so the
        // pair keep visibility consistent.
        mHideAnimation.setInvisibleOnEnd(true);
        mScene.addTask(mHideAnimation);
    }

    /**
     * Starts a show animation on the stage. The animation is stopped if it is
     * currently running.
     */
    public void startShowAnimation() {
        stopAnimationsIfNeeded();

        // Show animation
        mShowAnimation = new ComponentAnimation(mStageView, 100);
        if (mLandscape) {
            float screenWidth = mScene.getWidth();
            float viewWidth = mStageView.getWidth();
            mShowAnimation.setX(screenWidth / 2f + viewWidth / 2,
                    screenWidth / 2f - viewWidth / 2 - DisplayData.getRightOffset());
        } else {
            float screenHeight = mScene.getHeight();
            float viewHeight = mStageView.getHeight();
            mShowAnimation.setY(screenHeight / 2f + viewHeight / 2,
                    screenHeight / 2f - viewHeight / 2 - DisplayData.getBottomOffset());
        }
        mShowAnimation.setInterpolator(ANIM_SHOW_INTERPOLATOR);
        mShowAnimation.setVisibleOnStart(true);
        mScene.addTask(mShowAnimation);
    }

    /**
     * Updates the configuration programmatically.
     *
     * @param grid The new grid specification.
     */
    public void updateConfiguration(Grid grid) {
        mGrid = grid;
        // Recomputed from the scene on every update, including the call from the constructor.
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);
        // Null when called from the constructor, since the adapter is only set later through
        // setAdapter.
        if (mAdapter != null) {
            mAdapter.onModelOrderChanged();
        }
    }

    private class StageOpenFolderListener implements FolderOpener.OpenFolderListener {

        @Override
        public void onCannotUninstall(Item item) {
            showCannotUninstallDialog(item);
        }

        @Override
        public void onFolderClosed(boolean transferRequested) {
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
            // Transfer mode is re-entered only when it was requested and the stage is visible.
            if (transferRequested && mStageView.isVisible()) {
                enterTransferMode();
            }
        }

        @Override
        public void onFolderDeletePressed() {
            // no-op
        }

        @Override
        public void onFolderItemDropped(Item item, boolean onFolderItem) {
            // Switches the folder to this page view's uninstall mode when the item was not dropped
            // on a folder item and uninstall mode is not already on.
            if (!onFolderItem && !mFolderOpener.isInUninstallmode()) {
                int uninstallMode = FolderOpener.getOpenFolderUninstallMode(mStageModel
                        .getPageViewName());
                mFolderOpener.setMode(uninstallMode);
            }
        }

        @Override
        public void onFolderItemLongPressed(Item item) {
            // no-op
        }

        @Override
        public void onUninstall(Item item) {
            handleUninstall(item);
        }
    }

    private static class StageTransferable extends PageItemViewTransferable {
        public StageTransferable(PageItemView itemView) {
            super(itemView);
        }

        @Override
        public int getColSpan() {
            // Stage items always occupy a single cell in both directions.
            return 1;
        }

        @Override
        public int getRowSpan() {
            return 1;
        }
    }
}
