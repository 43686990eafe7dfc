/*
 * Drives a paged home-screen desktop: it turns view gestures, drag-and-drop, resize-frame and
 * customization-menu events into changes on the desktop model, and keeps view state, page
 * indicator, status bar and wallpaper offsets in step. A four-value state machine set only through
 * setState decides zoom level, touchability and edit mode. Drags run through the inner drop
 * target, which enter() prepares and over() updates on every move until drop() or exit(). over()
 * reads the hovered cell, chooses between folder hinting and auto-moving neighbours, hints the
 * nearest vacant cell and schedules page switches near the screen edges. The drag source puts the
 * item back when a transfer is cancelled, or deletes it when the item lands elsewhere. Most
 * handlers dereference the view and adapter, so setView and setAdapter must run before events
 * arrive.
 */
package com.velnenor.home.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.DeletePageDialogFragment;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.ItemViewOptionChecker;
import com.velnenor.home.cui.CuiGridHandler;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.deletearea.screenwrapper.DeleteDropZoneScreenWrapper;
import com.velnenor.home.desktop.cui.CuiCallbackHandler;
import com.velnenor.home.desktop.cui.CuiPresenter;
import com.velnenor.home.desktop.cui.CuiPresenterListener;
import com.velnenor.home.desktop.search.ClosestVacantAreaSearcher;
import com.velnenor.home.desktop.search.DistanceBasedPageIterator;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderHintManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.itemorganizer.GroupItemMoveManager;
import com.velnenor.home.itemorganizer.ItemMoveManager;
import com.velnenor.home.itemorganizer.ItemOverlap;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.DropHintHelper;
import com.velnenor.home.presenter.view.TipItemView;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.DesktopAndStageSearchHandler;
import com.velnenor.home.search.HomeSearchManager;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.search.SearchablePageViewPresenter;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewGroupListener;
import com.velnenor.home.ui.pageview.PageViewInteractionListener;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.widget.AdvWidgetException;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AdvWidgetExceptionObserver;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Presenter of the desktop.
 */
public class DesktopPresenter extends SearchablePageViewPresenter implements ScaleGestureDetector.OnScaleGestureListener,
        DeletePageListener, DesktopModel.UpdateAppWidgetIdsListener, DesktopViewTouchListener, ResizableFrameListener,
        SelectHomePageListener, CuiCallbackHandler, PageItemViewListener, PageViewGroupListener,
        PageViewInteractionListener, PageViewSelectionListener, AdvWidgetExceptionObserver {

    /**
     * Assigned only in setView, so getInstance returns null until a presenter has been given its
     * view, and after that it returns the most recent presenter that got one.
     */
    private static DesktopPresenter sInstance;

    /**
     * The same model handed to the superclass; every item and page change made here goes through
     * it.
     */
    private final DesktopModel mDesktopModel;

    /**
     * The current state picks the zoom level in getZoomLevelFromState, whether status bar and item
     * views are enabled, and whether the view is in edit mode; only setState moves between values.
     */
    public enum DesktopState {

        /**
         * Plain browsing: zoom NONE, item views touchable, status bar shown while the desktop is
         * open.
         */
        NORMAL,

        /**
         * Edit mode entered by pinching in or by dropping an item back on its own cell; zoom LOW.
         */
        EDIT,

        /**
         * Customization main menu; zoom LOW, or HIGH in landscape when the scene uses the portrait
         * layout there.
         */
        CUI_MAIN_MENU,

        /**
         * Any customization menu other than the main grid, as reported by onMenuChanged; always
         * zoom HIGH.
         */
        CUI_SUB_MENU,
    }

    /**
     * Interface for listening to desktop presenter events.
     */
    public interface DesktopPresenterListener {

        /**
         * Called when the launcher enters transfer mode.
         */
        void onTransferModeEnter();

        /**
         * Called when the launcher exits transfer mode.
         */
        void onTransferModeExit();

        /**
         * Called when the Desktop state has changed.
         *
         * @param oldState the state changed from.
         * @param state the state changed to.
         */
        void onStateChanged(DesktopState oldState, DesktopState state);

        /**
         * Called when an item has started transferring by long pressing it.
         */
        void onLongPressItem(Item item);
    }

    /**
     * Receives wallpaper offsets, offset steps and tap commands; every call made on it here is one
     * of its async variants.
     */
    private final WallpaperWorker mWallpaperWorker;
    /**
     * Looked up by id in removeTipItem(int), which drops the desktop-enter tip when edit or CUI
     * states are entered.
     */
    private final TipManager mTipManager;
    /**
     * This presenter registers itself with it in the constructor and unregisters in onDestroy, so
     * widget crashes reach onCaughtException and onUncaughtException.
     */
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;
    private final HomeSearchManager mHomeSearchManager;
    /**
     * Kept in a field so onDestroy can unregister the same instance; when the auto-arrange setting
     * flips it rebuilds the auto-move manager.
     */
    private final UserSettings.UserSettingsListener mUserSettingsListener;
    /**
     * Bound to the main looper: item-creation results, deferred page deletion, listener removal
     * and the delayed status-bar reveal are all posted here.
     */
    private final Handler mMainThreadHandler;
    private final CuiPresenter mCuiPresenter;
    private final TransferHandler mTransferHandler;
    /**
     * Registered on the view under the property "DropTarget.DropTarget" in setView and removed
     * again in onDestroy.
     */
    private final DesktopDropTarget mDropTarget;

    /**
     * Null until setSearchHandler runs; locateSearchItem and getPageViewGroupToOpenFolderOn use it
     * without a check.
     */
    private DesktopAndStageSearchHandler mSearchHandler;

    /**
     * Read everywhere through isInNormalState and similar helpers; assigned only at the end of
     * setState, after the transition work is done.
     */
    private DesktopState mState = DesktopState.NORMAL;
    /**
     * Injected by setDeleteAreaScreenWrapper and used without a null check in
     * updateTopComponentsVisibility and enterTransferMode.
     */
    private DeleteDropZoneScreenWrapper mDeleteDropZoneScreenWrapper;
    private DesktopAdapter mAdapter;
    private DesktopView mDesktopView;
    private DesktopPageIndicatorView mPageIndicatorView;
    /**
     * Holds either the plain DesktopAutoMoveManager or, with auto-pack on, a GroupItemMoveManager
     * that wraps it; setupAutoMoveManager destroys and replaces it whenever the setting changes.
     */
    private ItemMoveManager mAutoMoveManager;

    /**
     * Float.MAX_VALUE marks "not yet recorded"; the first updateWallpaperOffsets with a window
     * seeds it with the current leftmost page, and the max below is seeded the same way.
     */
    private float mPreviousMinScrollPosition = Float.MAX_VALUE;
    private float mPreviousMaxScrollPosition = Float.MAX_VALUE;
    /**
     * Starts at Integer.MAX_VALUE so the first onNbrPagesChanged call always counts as a change
     * and sets up the indicator and wallpaper steps.
     */
    private int mNumberOfPages = Integer.MAX_VALUE;
    private Grid mGrid;
    /**
     * Recomputed in updateOrientation as height >= width, so a square scene counts as portrait; it
     * also decides the vertical wallpaper offset.
     */
    private boolean mIsPortrait = true;
    /**
     * True from onResume to onPause; gates pinch start, down-swipe search and every status-bar
     * change made from setState.
     */
    private boolean mIsOpen;
    /**
     * Lets enterTransferMode and exitTransferMode act once per transition even when called
     * repeatedly.
     */
    private boolean mInTransferMode;
    /**
     * Loaded from a boolean resource in updatePageIndicatorView and reapplied when the indicator
     * is shown again after being hidden.
     */
    private boolean mAutoHidePageIndicator;
    private Vibrator mVibrator;
    /**
     * Target state when the CUI back handling closes the menu; a background long press from NORMAL
     * sets it to NORMAL, and every setState into a non-edit, non-CUI state resets it to EDIT.
     */
    private DesktopState mCuiExitState = DesktopState.EDIT;
    /**
     * Read from a boolean resource; when true, setView shows a progress bar that the batch-loaded
     * callback hides.
     */
    private boolean mShowLoadingProgress;
    /**
     * Set only when the progress bar is used and cleared after the first loaded batch, so
     * onDestroy unregisters it only if it is still pending.
     */
    private ResourceHandler.OnResourceBatchLoadedCallback mOnResourceBatchLoadedCallback;

    /**
     * Notified of state changes, transfer mode changes and item long presses, in the order they
     * were added.
     */
    private final ArrayList<DesktopPresenterListener> mListeners = new ArrayList<DesktopPresenterListener>();

    /**
     * Snapshot of the item's grid rect taken when the resize frame is pressed; compared on release
     * to decide whether the model must be written.
     */
    private final GridRect mResizedItemOriginalCellBounds = new GridRect();

    /**
     * Keep track of how many apps have been started this session
     */
    private static int sSessionAppStartCount = 0;

    /**
     * Auto-moves change item locations in the model only, so each moved item's id is passed to the
     * adapter to refresh its view.
     */
    private final ItemMoveManager.AutoMoveEventListener mAutoMoveEventListener
            = new ItemMoveManager.AutoMoveEventListener() {

        @Override
        public void onItemsAutoMoved(List<Item> movedItems) {
            Iterator<Item> iterator = movedItems.iterator();
            while (iterator.hasNext()) {
                mAdapter.notifyPageItemChanged(iterator.next().getUniqueId());
            }
        }
    };

    /**
     * Adapts the generic folder-hint logic to the drop target: every getter and setter below reads
     * or writes the drop target's fields, so over(), drop() and resetFolderHint all see the same
     * hidden item and hint view.
     */
    private final class DesktopFolderHintManager extends FolderHintManager {

        public DesktopFolderHintManager(Scene scene) {
            // Passes the scene, a fixed 1.3F value and the presenter's user settings to the base
            // class unchanged.
            super(scene, 1.3F, DesktopPresenter.this.mUserSettings);
        }

        @Override
        protected long getHiddenItemId() {
            // -Long.MAX_VALUE here means no item view is hidden behind a folder hint.
            return mDropTarget.mHiddenItemId;
        }

        @Override
        protected void setFolderHintView(Image folderHintView) {
            mDropTarget.mFolderHintView = folderHintView;
        }

        @Override
        protected void setHiddenView(PageItemView hiddenView) {
            mDropTarget.mHiddenView = hiddenView;
        }

        @Override
        protected void setHiddenItemId(long hiddenItemId) {
            mDropTarget.mHiddenItemId = hiddenItemId;
        }

        @Override
        protected void setOverlappedFolderId(long overlappedFolderId) {
            mDropTarget.mOverlappedFolderId = overlappedFolderId;
        }

        @Override
        protected void moveToCurrentPage() {
            // Throws IllegalStateException if the desktop has no current page view.
            mDropTarget.moveHintViewToCurrentPage();
        }

        @Override
        protected boolean postDelayed(Runnable runnable, long delayMillis) {
            // Goes through the drop target's Postman, so pending hint runnables also set the flag
            // that switchPageIfNeeded checks before posting a page switch.
            return mDropTarget.mPostman.postDelayed(runnable, delayMillis);
        }

        @Override
        protected void removeCallbacks(Runnable runnable) {
            mDropTarget.mPostman.removeCallbacks(runnable);
        }

        @Override
        protected void reset() {
            // Passing true makes the hidden item view visible again once the hint is cancelled.
            mDropTarget.resetFolderHint(true);
        }
    }

    /**
     * Wrapper for accessing Handler's <code>postDelayed</code> and
     * <code>removeCallbacks</code>. This wrapper allows to keep track
     * of whether or not there are pending callbacks.
     */
    private static class Postman {

        /**
         * Handler on the main looper; Postman only forwards posts and removals to it.
         */
        private final Handler mHandler;
        /**
         * Set by any post and cleared by any removal, whatever the runnable; it is not cleared
         * when a posted runnable simply runs, which is why the page switcher removes itself at the
         * end of its run.
         */
        private boolean mHasCallbacks = false;

        private Postman(Handler handler) {
            mHandler = handler;
        }

        private boolean hasCallback() {
            return mHasCallbacks;
        }

        private boolean postDelayed(Runnable r, long delayMillis) {
            mHasCallbacks = true;
            // Returns the Handler's own result, which is false when the message could not be
            // queued.
            return mHandler.postDelayed(r, delayMillis);
        }

        private void removeCallbacks(Runnable r) {
            mHasCallbacks = false;
            mHandler.removeCallbacks(r);
        }
    }

    /**
     * Per-drag state machine: enter() resets hint and location, over() updates it on each move,
     * and drop() or exit() finish through cleanup(). mLocation holds the currently hinted cell; a
     * page of Integer.MAX_VALUE means no spot was found and null means no drag is active.
     */
    private class DesktopDropTarget implements DropTarget {

        private final DropHintHelper mDropHintHelper;
        private final DesktopFolderHintManager mFolderHintManager;
        /**
         * Null outside a drag because cleanup() clears it; drop() checks for null before reading
         * the page.
         */
        private ItemLocation mLocation = null;
        /**
         * Pixel margins and millisecond durations are loaded in updateConfiguration; they stay
         * zero until that first call.
         */
        private int mPageSwitchMarginLeft;
        private int mPageSwitchMarginRight;
        private int mPageSwitchMarginRightCui;
        private int mPageSwitchNudgeOffset;
        private int mMinPageSwitchDuration;
        private int mFirstPageSwitchShortWaitDuration;
        private int mFirstPageSwitchLongWaitDuration;
        /**
         * Delay used for the next posted page switch: a short or long wait for the first switch,
         * then the minimum once a switch has run.
         */
        private int mCurrentPageSwitchDuration;

        /**
         * Only keep track of pages we have automatically added.
         */
        private int mLeftMostPageAddedOnPageSwitch = Integer.MAX_VALUE;

        /**
         * Integer.MAX_VALUE means no page was appended on this side during the drag; otherwise it
         * names that page so isPageSwitchAllowed stops scrolling past it.
         */
        private int mRightMostPageAddedOnPageSwitch = Integer.MAX_VALUE;

        /**
         * Direction decided by switchPageIfNeeded from the touch edge and read by the page
         * switcher when it fires.
         */
        private boolean mLatestPageSwitchForward;

        /**
         * Long.MIN_VALUE means no existing container is hovered; storing the id keeps the folder
         * animation and accessibility announcement from repeating while the pointer stays on the
         * same one.
         */
        private long mOverlappedFolderId = Long.MIN_VALUE;

        /**
         * These three fields are written by DesktopFolderHintManager and read by resetFolderHint,
         * drop() and moveHintViewToCurrentPage.
         */
        Image mFolderHintView = null;
        PageItemView mHiddenView = null;
        long mHiddenItemId = -Long.MAX_VALUE;
        /**
         * Used temporary to store cartesian coordinates when converting from screen point to local item
         * parent coordinates.
         */
        private final float[] mCoordsOver = new float[2];
        /**
         * Becomes true the first time the touch cell differs from the item's stored location and
         * stays true until the next enter(); drop() uses it to tell a press-and-release from a
         * real move.
         */
        private boolean mIsItemDraggedOutsideOriginalLocation;
        /**
         * Cached between over() calls and rebuilt when it does not cover the current page or the
         * model's item count has changed.
         */
        private ClosestVacantAreaSearcher mSearcher = null;
        /**
         * Reused scratch locations: mSearchLocation receives search results and mTouchLocation the
         * cell under the pointer on every over() call.
         */
        private final ItemLocation mSearchLocation = new ItemLocation(Integer
                .MAX_VALUE, -1);
        private final ItemLocation mTouchLocation = new ItemLocation(Integer
                .MAX_VALUE, -1);
        /**
         * One-shot flag set by enableLongWaitDurationOnFirstPageSwitch and consumed by the next
         * enter().
         */
        private boolean mUseLongDurationOnFirstPageSwitch = false;

        /**
         * Fires after the edge wait. It acts only if a transfer is running and targets this drop
         * target; it moves one page in the last direction, appending or prepending a page when
         * already at the edge. Example: current page 3 equals the rightmost and forward is set, so
         * a page is appended and, if the model returns an id other than Integer.MAX_VALUE, the
         * view scrolls to it.
         */
        private final Runnable mPageSwitcher = new Runnable() {
            @Override
            public void run() {
                boolean inTransfer = mTransferHandler.isInTransfer()
                        && mTransferHandler.isOurTransfer(mDropTarget);
                if (inTransfer) {
                    final int currentPage = mDesktopView.getCurrentPage();

                    // On start the scroll backplate is shown in normal state and nudges are
                    // cleared; on finish the backplate fades over 400, an expand-bounds page the
                    // view landed on is turned into a real page, and the switch delay drops to the
                    // minimum so further hops go faster.
                    Animation.Listener listener = new Animation.Listener.Adapter() {
                        @Override
                        public void onStart(Animation animation) {
                            if (isInNormalState()) {
                                mDesktopView.showScrollBackplate();
                            }
                            hideNudge();
                        }

                        @Override
                        public void onFinish(Animation animation) {
                            mDesktopView.hideScrollBackplate(400);

                            if (mDesktopView.isExpandBoundsPagesEnabled()) {
                                final int newCurrentPage = mDesktopView.getCurrentPage();
                                if (isLeftExpandBoundsPage(newCurrentPage)) {
                                    prependPageOnPageSwitch();
                                } else if (isRightExpandBoundsPage(newCurrentPage)) {
                                    appendPageOnPageSwitch();
                                }
                                removeExpandBoundsPagesIfNeeded();
                            }

                            mCurrentPageSwitchDuration = mMinPageSwitchDuration;
                        }
                    };
                    if (mLatestPageSwitchForward) {
                        if (currentPage < mDesktopView.getRightmostPage()) {
                            mDesktopView.setCurrentPage(currentPage + 1, listener);
                        } else if (currentPage == mDesktopView.getRightmostPage()) {
                            final int rightPageId = appendPageOnPageSwitch();
                            if (rightPageId != Integer.MAX_VALUE) {
                                mDesktopView.setCurrentPage(rightPageId, listener);
                            }
                        }

                    } else {
                        if (currentPage > mDesktopView.getLeftmostPage()) {
                            mDesktopView.setCurrentPage(currentPage - 1, listener);
                        } else if (currentPage == mDesktopView.getLeftmostPage()) {
                            final int leftPageId = prependPageOnPageSwitch();
                            if (leftPageId != Integer.MAX_VALUE) {
                                mDesktopView.setCurrentPage(leftPageId, listener);
                            }
                        }
                    }
                    // Clears the Postman flag so switchPageIfNeeded can schedule the next hop;
                    // without this hasCallback would stay true after the run and no further switch
                    // would be posted.
                    mPostman.removeCallbacks(this);
                }
            }

            // Records the appended id so empty pages added during the drag can be deleted
            // afterwards and no further forward switch goes past it.
            private int appendPageOnPageSwitch() {
                final int appendedPageId = appendPage();
                if (appendedPageId != Integer.MAX_VALUE) {
                    mRightMostPageAddedOnPageSwitch = appendedPageId;
                }
                return appendedPageId;
            }

            // Mirror of the append helper for the left side; Integer.MAX_VALUE from the model
            // means no page was added and nothing is recorded.
            private int prependPageOnPageSwitch() {
                final int prependedPageId = prependPage();
                if (prependedPageId != Integer.MAX_VALUE) {
                    mLeftMostPageAddedOnPageSwitch = prependedPageId;
                }
                return prependedPageId;
            }
        };
        private final Postman mPostman;

        /**
         * Runs inside the presenter constructor, before updateConfiguration, so the margins and
         * durations are still zero at this point.
         */
        public DesktopDropTarget(Scene scene) {
            mPostman = new Postman(new Handler(Looper.getMainLooper()));
            mDropHintHelper = new DropHintHelper(mDesktopModel, PageItemViewFactory.getFactory(),
                    mDesktopModel.getPageViewName());
            mFolderHintManager = new DesktopFolderHintManager(scene);
        }

        /**
         * Only transferables that support hinting are prepared. The hint is sized from spans, e.g.
         * colSpan 2 with 100 px cells gives a 200 px wide hint; mLocation starts with page
         * Integer.MAX_VALUE (no spot), and the first-switch delay is long only once after
         * enableLongWaitDurationOnFirstPageSwitch. Always returns true, so entering is always
         * accepted.
         */
        @Override
        public boolean enter(Transferable transferable, Image transferImage,
                TransferEvent transferEvent) {
            if (transferable.supportsHinting()) {
                int width = transferable.getColSpan() * mGrid.getCellWidth();
                int height = transferable.getRowSpan() * mGrid.getCellHeight();
                mDropHintHelper.setView(mDesktopView);
                mDropHintHelper.setupHint(transferable, width, height);
                mLocation = new ItemLocation(Integer.MAX_VALUE, -1);
                mIsItemDraggedOutsideOriginalLocation = false;
                hideNudge();
                if (mUseLongDurationOnFirstPageSwitch) {
                    mCurrentPageSwitchDuration = mFirstPageSwitchLongWaitDuration;
                    mUseLongDurationOnFirstPageSwitch = false;
                } else {
                    mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
                }
                // Drops any page switch still pending from an earlier drag so it cannot fire right
                // after entering.
                mPostman.removeCallbacks(mPageSwitcher);

                final int dragCurrentPage = mDesktopView.getCurrentPage();
                final int dragPositionX = (int) transferEvent.xLocalItemPosition;
                final int dragPositionY = (int) transferEvent.yLocalItemPosition;
                // Gives the auto-move manager the drag start point in local item coordinates and
                // the page it starts on, before any onItemDragged call.
                mAutoMoveManager.onItemDragStarted(dragPositionX, dragPositionY, dragCurrentPage,
                        transferable.getItem());

                mOverlappedFolderId = Long.MIN_VALUE;
            }
            return true;
        }

        /**
         * Called on every pointer move. While the view is scrolling it only cancels switching and
         * hides the hint; otherwise it finds the cell under the item's centre, decides between
         * folder hinting and auto-moving neighbours, hints the nearest vacant spot, and handles
         * the edge nudge and page switching.
         */
        @Override
        public void over(Transferable transferable, TransferView transferView,
                TransferEvent transferEvent) {
            Item item = transferable.getItem();
            if (transferable.supportsHinting() && item != null
                    && mDesktopModel.acceptItem(item)) {
                if (mDesktopView.isInteracting()) {
                    mPostman.removeCallbacks(mPageSwitcher);
                    mDropHintHelper.hideHint(mLocation);
                } else {
                    final int currentPageIndex = mDesktopView.getCurrentPage();

                    // Add missing page if dragging item to an expand bounds page
                    if (mDesktopView.isExpandBoundsPagesEnabled()) {
                        if (isLeftExpandBoundsPage(currentPageIndex)) {
                            prependPage();
                        } else if (isRightExpandBoundsPage(currentPageIndex)) {
                            appendPage();
                        }
                        removeExpandBoundsPagesIfNeeded();
                    }

                    PageView pageView = mDesktopView.findPage(currentPageIndex);
                    if (pageView != null) {
                        // Converts the item's screen position into the page's local coordinates,
                        // written into mCoordsOver.
                        ComponentTransform.projectScreenPointOnComponent(
                                pageView, transferEvent.xScreenItemPosition,
                                transferEvent.yScreenItemPosition, mCoordsOver);
                        int colSpan = transferable.getColSpan();
                        int rowSpan = transferable.getRowSpan();
                        // if there is more than one column to the item, offset touch location
                        // to the left so end up in the center of it.
                        float pivotXOffset = 0.5f * (colSpan - 1)
                                * mGrid.getCellWidth();
                        float pivotYOffset = 0.5f * (rowSpan - 1)
                                * mGrid.getCellHeight();
                        // The pivot offset moves the point to the item's left or top edge.
                        // Example: colSpan 3 with 100 px cells gives an offset of 100, so x = 250
                        // becomes 150 and getCol returns 1.5.
                        float x = mCoordsOver[0] - pivotXOffset;
                        float y = mCoordsOver[1] - pivotYOffset;


                        // Clamped to [0, numCols] and [0, numRows], then truncated by the int
                        // casts below, so 1.5 selects column 1.
                        float col = MathUtil.clamp(getCol(x), 0, mGrid.getNumCols());
                        float row = MathUtil.clamp(getRow(y), 0, mGrid.getNumRows());

                        mTouchLocation.set(currentPageIndex, -1, (int) col, (int) row, colSpan,
                                rowSpan);

                        // The item occupying the touched cell, or null; it is the candidate for
                        // folder creation or for receiving the dragged item.
                        Item currentItem = mDesktopModel.getItemAtLocation(mTouchLocation);

                        if (!mIsItemDraggedOutsideOriginalLocation
                                && !mTouchLocation.equals(transferable.getItem().getLocation())) {
                            mIsItemDraggedOutsideOriginalLocation = true;
                        }

                        // May be null when the overlapped item has no view on this page; the
                        // folder code checks this before animating.
                        PageItemView overlappedItemView = pageView.getItem(currentItem);

                        // The overlap value feeds both the folder-creation test and the auto-move
                        // manager; a non-zero value is also one of the conditions for the linear
                        // search below.
                        int overlap = ItemOverlap.intersectWithItemOverlap(currentItem, col, row);

                        boolean isAutoPackEnabled = isAutoPackEnabled();
                        boolean folderOverlap = false;
                        boolean isItemOverlapValidForFolderCreation = false;
                        boolean canCreateFolder = false;
                        boolean shouldAcceptItem = false;
                        // Folder handling is considered only over an item, and only when pushing
                        // items aside is disallowed or ItemOverlap says this overlap counts for
                        // folder creation. canCreateFolder means a new container could hold both
                        // items; shouldAcceptItem means the hovered item itself takes the dragged
                        // one.
                        if (currentItem != null && (!mDesktopModel.getPreferences()
                                .allowPushingAroundItems()
                                || ItemOverlap.isItemOverlapValidForFolderCreation(overlap,
                                        isAutoPackEnabled))) {
                            isItemOverlapValidForFolderCreation = true;
                            canCreateFolder = mDesktopModel.canCreateContainer(item, currentItem);
                            shouldAcceptItem = mDesktopModel.acceptItem(currentItem, item);
                            folderOverlap = canCreateFolder
                                    || shouldAcceptItem;
                        }

                        // Folder branch: auto-moves stop, the old hint is hidden if the cell
                        // changed, and mLocation jumps to the touch cell so drop() finds the
                        // hovered item there.
                        if (folderOverlap && isItemOverlapValidForFolderCreation) {
                            // Stop auto moves and move item to location if needed.
                            mAutoMoveManager.cancelAutoMove();
                            if (!mLocation.equals(mTouchLocation)) {
                                mDropHintHelper.hideHint(mLocation);
                            }

                            mLocation.set(mTouchLocation);

                            mAutoMoveManager.onItemFolderOverlapped();

                            // A new folder gets a hint built from both views; for an existing
                            // container the reset, announcement and animation run only the first
                            // time its id is seen.
                            if (canCreateFolder) {
                                //create a folder
                                mFolderHintManager.createHint(overlappedItemView, transferView);
                            } else {
                                long folderId = currentItem.getUniqueId();
                                if (mOverlappedFolderId != folderId) {
                                    resetFolderHint(true);
                                    Accessibility accessibility = mScene.getAccessibility();
                                    if (accessibility.isEnabled()) {
                                        PageItemView folderItemView = mDesktopView.getPageItem(folderId);
                                        if (folderItemView != null) {
                                            accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                                    folderItemView.getButton().getDescription());
                                        }
                                    }
                                    mOverlappedFolderId = folderId;
                                    if (overlappedItemView != null) {
                                        // add drop folder animation to the overlapped item view
                                        mFolderHintManager.animateFolder(overlappedItemView, transferView);
                                    }
                                }
                            }

                        } else {
                            //"move item to location" logic
                            resetFolderHint(true);
                            // Move branch: any folder hint is removed and the auto-move manager
                            // gets the drag point, touch cell and overlap so it can push items out
                            // of the way.
                            mOverlappedFolderId = Long.MIN_VALUE;
                            mAutoMoveManager.onItemDragged(
                                    (int) transferEvent.xLocalItemPosition,
                                    (int) transferEvent.yLocalItemPosition, mTouchLocation,
                                    overlap);
                        }

                        // The vacant-spot search runs only outside the folder case; in the folder
                        // case mLocation already points at the hovered item.
                        if (!folderOverlap) {
                            // Search for the closest vacant spot
                            if (mSearcher == null || !mSearcher.searchPage(currentPageIndex)
                                    || mSearcher.getItemCount() != mDesktopModel.getCount()) {
                                DistanceBasedPageIterator iterator = new DistanceBasedPageIterator(0,
                                        new int[] { currentPageIndex }, -1);
                                mSearcher = new ClosestVacantAreaSearcher(
                                        mGrid, mDesktopModel.getItems(), colSpan, rowSpan, iterator);
                            }
                            boolean foundVacantSpot = false;
                            // For 1x1 items with auto-pack on and a non-zero overlap a linear
                            // search is used; every other case searches for the spot closest to
                            // the untransformed page point in mCoordsOver.
                            if (isAutoPackEnabled && mTouchLocation.grid.colSpan == 1
                                    && mTouchLocation.grid.rowSpan == 1 && overlap != 0) {
                                // Optimize snapping to grid points for items with item span 1x1
                                foundVacantSpot = mSearcher.getVacantLocationLinearSearch(
                                        mTouchLocation, mSearchLocation, overlap);
                            } else {
                                foundVacantSpot = mSearcher.getClosestVacantLocation(
                                        (int) mCoordsOver[0], (int) mCoordsOver[1], mSearchLocation);
                            }
                            if (foundVacantSpot) {
                                // The hint is redrawn only when the found spot differs from the
                                // current one. Its offset is measured from the grid centre: with 4
                                // columns of 100 px, column 3 gives tx = 100 * (3 - 2) = 100.
                                if (!mSearchLocation.equals(mLocation)) {
                                    // Display hint where we do know that we are able to drop

                                    float tx = mGrid.getCellWidth()
                                            * (mSearchLocation.grid.col - 0.5f
                                                    * mGrid.getNumCols());
                                    float ty = mGrid.getCellHeight()
                                            * (mSearchLocation.grid.row - 0.5f
                                                    * mGrid.getNumRows());
                                    mDropHintHelper.hint(mSearchLocation,
                                            tx, ty, 0.0f, 0.0f);
                                    mLocation.set(mSearchLocation);
                                }
                            } else {
                                // No spot: the hint disappears and the page is set to
                                // Integer.MAX_VALUE, which drop() reads as nowhere to drop.
                                mDropHintHelper.hideHint(mLocation);
                                mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
                            }
                        }
                        // Edge handling uses the raw screen touch x, not the item position, so the
                        // finger position decides when a page switch starts.
                        final int positionX = (int) transferEvent.xScreenTouchPosition;

                        // The nudge bands are wider than the switch margins by the nudge offset.
                        // Example: left margin 40 px and offset 30 px show the nudge below x = 70
                        // but only schedule a switch below x = 40.
                        boolean shouldNudgeLeft = isThresholdForShowingLeftSideNudgeExceeded(positionX);
                        final boolean shouldNudgeRight = isThresholdForShowingRightSideNudgeExceeded(positionX);

                        // When switching is allowed the neighbour in that direction is tinted. The
                        // duration set here applies to the next post, not the one
                        // switchPageIfNeeded may have just made: the minimum if a switch was just
                        // scheduled, otherwise the short first wait.
                        if (isPageSwitchAllowed(shouldNudgeLeft, shouldNudgeRight,
                                currentPageIndex)) {

                            if (shouldNudgeLeft) {
                                showLeftAreaNudgeIfNeeded();
                            } else {
                                showRightAreaNudgeIfNeeded();
                            }

                            mCurrentPageSwitchDuration = switchPageIfNeeded(
                                    positionX) ? mMinPageSwitchDuration
                                            : mFirstPageSwitchShortWaitDuration;
                        } else {
                            mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
                            hideNudge();
                        }

                        // The page indicator appears in either nudge band, even when no switch is
                        // allowed.
                        if (shouldNudgeLeft || shouldNudgeRight) {
                            mPageIndicatorView.showPageIndicatorIfAutoHidingIsEnabled();
                        }
                    }
                }
            }
        }

        /**
         * Leaving the desktop without dropping restores auto-moved items and makes any hidden item
         * view visible again.
         */
        @Override
        public void exit(Transferable transferable, Image transferImage) {
            cleanup(true, true);
        }

        /**
         * Sorts the drop into one of five outcomes: nothing to place, create a folder with the
         * hovered item, add to the hovered container, place at the vacant hinted cell, or reject.
         * Outcomes that need a new item finish asynchronously through ItemCreator callbacks on the
         * main handler; each path ends with exactly one dropFinished call, including failures.
         */
        @Override
        public void drop(final Transferable transferable, final int modifiers,
                Image transferImage, final DropCallback dropCallback) {
            // Default callback for ItemCreator: onResult does nothing, while onFailure shows the
            // message when its id is non-zero, restores locations and reports the drop as not
            // done.
            class ResultBase implements ItemCreator.ResultListener {
                @Override
                public void onResult(Item item) {

                }

                @Override
                public void onFailure(int errorMessageId) {
                    if (errorMessageId != 0) {
                        Toast.makeText(mContext, errorMessageId, Toast.LENGTH_SHORT).show();
                    }
                    cleanup(true, true);
                    dropCallback.dropFinished(0, null);
                }
            }

            final DropEvent dropEvent;
            // Item animations stay off through the drop; only the folder-creation result path
            // turns them back on.
            mDesktopView.enableItemAnimations(false);
            Item item = transferable.getItem();
            Item currentItem = null;

            // True when over() left a usable cell in mLocation, i.e. not null and not page
            // Integer.MAX_VALUE.
            final boolean hasItemAtLocation = mLocation != null
                    && mLocation.page != Integer.MAX_VALUE;

            if (hasItemAtLocation) {
                currentItem = mDesktopModel.getItemAtLocation(mLocation);
            }

            // True only when the item at the drop cell is the one hidden behind the folder hint,
            // so folder creation requires that the hint was actually showing.
            boolean isPointingToItemView = currentItem != null
                    && currentItem.getUniqueId() == mHiddenItemId
                    && currentItem != null;

            boolean isItemOverlapValidForFolderCreation = isPointingToItemView
                    && mDesktopModel.canCreateContainer(item, currentItem);
            // Unlike folder creation, adding to an existing container needs no hint, just an item
            // at the cell that accepts the dragged one.
            boolean isItemOverlapValidForAcceptItem = currentItem != null
                    && mDesktopModel.acceptItem(currentItem, item);

            // A plain placement needs neither folder case, a valid cell, and the model confirming
            // that the cell is still vacant.
            boolean isSpaceVacant = !isItemOverlapValidForFolderCreation
                    && !isItemOverlapValidForAcceptItem
                    && hasItemAtLocation
                    && mDesktopModel.isVacant(mLocation);

            // mDragItem is set only by the item long press on this desktop, so a non-null value
            // means the item came from here and must be removed from its old place.
            boolean isLocal = mDragItem != null;

            mAdapter.dropItem(item);

            // Nothing dragged and no target cell: the callback gets code 1 with a new event.
            if (item == null && (mLocation == null || mLocation.page == Integer.MAX_VALUE)) {
                dropEvent = new DropEvent(false, 1);
                dropCallback.dropFinished(1, dropEvent);
            } else if (isItemOverlapValidForFolderCreation) {
                dropEvent = new DropEvent(false, 16, isLocal);
                final Item overlappedItem = currentItem;

                // Builds the container at the overlapped item's copied location, then removes the
                // local item and the overlapped item and adds the container. cleanup is told not
                // to reset hint visibility, so the hidden views stay hidden, and the removed items
                // are written to storage.
                ResultBase resultCallback = new ResultBase() {

                    @Override
                    public void onResult(Item container) {
                        ArrayList<Item> itemsToUpdate = new ArrayList<Item>(2);
                        container.setPageViewName(mDesktopModel.getPageViewName());
                        // The location is copied before the overlapped item is removed, so the
                        // container takes exactly its cell.
                        container.setLocation(ItemLocation.copy(overlappedItem.getLocation()));
                        if (isLocal) {
                            itemsToUpdate.add(item);
                        }
                        itemsToUpdate.add(overlappedItem);

                        boolean autoPackEnabled = isAutoPackEnabled();

                        if (isLocal) {
                            mDesktopModel.removeItemWithId(item.getUniqueId());
                        }
                        mDesktopModel.removeItemWithId(overlappedItem.getUniqueId());
                        mDesktopModel.addItem(container);

                        cleanup(autoPackEnabled, false);

                        // Enable item animations again as it is disabled when dragging starts
                        mDesktopView.enableItemAnimations(true);

                        // Write model to storage
                        mDesktopModel.updateModel(itemsToUpdate);

                        dropCallback.dropFinished(1, dropEvent);

                        // Send folder created to tracker.
                        TrackingUtil.sendEvent(getTrackingCategory(),
                                "FolderCreated", "",
                                container.getLocation().page);
                    }
                };
                // create widget or activity item
                if (modifiers == 16) {
                    // When modifiers equals 16 the dragged item is first created by
                    // ItemCreator.create and the created item goes into the new folder; otherwise
                    // the dragged item is used directly.
                    ResultBase listener = new ResultBase() {

                        @Override
                        public void onResult(Item item) {
                            ArrayList<Item> items = new ArrayList<Item>(2);
                            items.add(overlappedItem);
                            items.add(item);
                            mItemCreator.createFolder(items, resultCallback, mMainThreadHandler);
                        }
                    };
                    mItemCreator.create(item, listener, mMainThreadHandler);
                } else {
                    ArrayList<Item> items = new ArrayList<Item>(2);
                    items.add(currentItem);
                    items.add(item);
                    mItemCreator.createFolder(items, resultCallback, mMainThreadHandler);
                }

                // The announcement is sent as soon as creation is requested, without waiting for
                // the result.
                Accessibility accessibility = mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    String message = mContext.getString(R.string.home_accessibility_folder_created);
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, message);
                }
            } else if (isItemOverlapValidForAcceptItem) {
                dropEvent = new DropEvent(false, 8, isLocal);
                // A local item is removed from the desktop and written to storage; a foreign item
                // only triggers a content refresh. A "AppAddedToFolder" event with the container's
                // item count is sent only when the result is a FolderItem.
                ResultBase resultCallback = new ResultBase() {
                    @Override
                    public void onResult(Item folder) {
                        ArrayList<Item> itemsToUpdate = new ArrayList<Item>(1);
                        final int numItems;
                        if (isLocal) {
                            itemsToUpdate.add(item);

                            mDesktopModel.removeItemWithId(item.getUniqueId());

                            cleanup(isAutoPackEnabled(), true);
                            // write model to storage.
                            mDesktopModel.updateModel(itemsToUpdate);

                            dropCallback.dropFinished(1, dropEvent);
                        } else {
                            cleanup(isAutoPackEnabled(), true);
                            mAdapter.notifyContentChanged();

                            dropCallback.dropFinished(1, dropEvent);
                        }

                        // Send item added to tracker.
                        if (folder instanceof FolderItem) {
                            numItems = mDesktopModel
                                    .getNumberOfItemsInFolder((FolderItem) folder);
                            TrackingUtil.sendEvent(getTrackingCategory(),
                                    "AppAddedToFolder", "", numItems);
                        }
                    }
                };
                // Same rule as for folder creation: with modifiers 16 the item is created first
                // and the result is added to the hovered container.
                if (modifiers == 16) {
                    final Item overlappedItem = currentItem;
                    ResultBase listener = new ResultBase() {

                        @Override
                        public void onResult(Item item) {
                            mItemCreator.addItemToFolder(overlappedItem, item, resultCallback,
                                    mMainThreadHandler);
                        }
                    };
                    mItemCreator.create(item, listener, mMainThreadHandler);
                } else {
                    mItemCreator.addItemToFolder(currentItem, item, resultCallback,
                            mMainThreadHandler);
                }
            } else if (isSpaceVacant) {
                dropEvent = new DropEvent(false, 4, isLocal);
                // Copied because cleanup() sets mLocation to null before the asynchronous
                // callbacks run.
                final ItemLocation newLocation = ItemLocation.copy(mLocation);

                if (isLocal) {
                    mDragItem.setVisible(true);

                    final boolean itemWasDraggedToNewLocation = !item.getLocation().equals(
                            newLocation);
                    // An item pressed and released on its own cell without ever leaving it
                    // switches the desktop from NORMAL into EDIT.
                    if (!itemWasDraggedToNewLocation && !mIsItemDraggedOutsideOriginalLocation
                            && isInNormalState()) {
                        setState(DesktopState.EDIT);
                    }

                    // The item gets the new location and is re-added with a resize-frame listener;
                    // handleItemOverflow re-checks placement after moving into a gap and asks the
                    // view to relayout if it reports a change.
                    mDesktopView.enableItemAnimations(false);
                    item.setLocation(newLocation);
                    addItemToDesktop(item, true);
                    //Check for overflow if we have moved it to a hole area.
                    if (mAutoMoveManager.handleItemOverflow()) {
                        mDesktopView.onContentChanged();
                    }
                    // false keeps the auto-moved neighbour positions, because the drop accepts
                    // them; true elsewhere would restore them.
                    cleanup(false, true);
                    dropCallback.dropFinished(1, dropEvent);
                    if (itemWasDraggedToNewLocation) {
                        // Send move item tracker event.
                        TrackingUtil.sendEvent(getTrackingCategory(), "ItemMoved",
                                TrackingUtil.getTrackingName(item), newLocation.page);
                    }
                } else {
                    // A foreign item is created (modifiers 16) or copied, then placed like a local
                    // one; only activities, shortcuts and folders produce an "ItemAdded" event.
                    ResultBase listener = new ResultBase() {
                        @Override
                        public void onResult(Item item) {
                            item.setPageViewName(mDesktopModel.getPageViewName());
                            item.setLocation(newLocation);
                            addItemToDesktop(item, true);
                            if (mAutoMoveManager.handleItemOverflow()) {
                                mDesktopView.onContentChanged();
                            }
                            if (item instanceof ActivityItem
                                    || item instanceof ShortcutItem
                                    || item instanceof FolderItem) {
                                // Send item added tracker event.
                                TrackingUtil.sendEvent(
                                        getTrackingCategory(),
                                        "ItemAdded",
                                        TrackingUtil.getTrackingName(transferable.getItem()),
                                        newLocation.page);
                            }

                            cleanup(false, true);
                            dropCallback.dropFinished(1, dropEvent);
                        }
                    };
                    if (modifiers == 16) {
                        mItemCreator.create(item, listener, mMainThreadHandler);
                    } else {
                        mItemCreator.copy(item, listener, mMainThreadHandler);
                    }
                }
            } else {
                // No usable target: auto-moved items go back, the hidden view reappears and the
                // drop is reported as not done.
                cleanup(true, true);
                dropCallback.dropFinished(0, null);
            }

            // Runs on every path, so hinting stops even while an asynchronous creation is still
            // pending.
            mDropHintHelper.stopHinting(true);
        }

        /**
         * Rereads margins and durations after a configuration change and resets the current switch
         * delay to the short first wait.
         */
        public void updateConfiguration(Resources res) {
            mPageSwitchMarginLeft = res.getDimensionPixelOffset(
                    R.dimen.desktop_page_switch_margin_left);
            mPageSwitchMarginRight = res.getDimensionPixelOffset(
                    R.dimen.desktop_page_switch_margin_right);
            mPageSwitchMarginRightCui = res.getDimensionPixelOffset(
                    R.dimen.desktop_cui_page_switch_margin_right);
            mPageSwitchNudgeOffset = res.getDimensionPixelOffset(
                    R.dimen.desktop_page_switch_nudge_offset);
            mMinPageSwitchDuration = res.getInteger(R.integer.desktop_min_page_switch_duration);
            mFirstPageSwitchShortWaitDuration = res.getInteger(
                    R.integer.desktop_first_page_switch_wait_duration);
            mFirstPageSwitchLongWaitDuration = res.getInteger(
                    R.integer.desktop_first_page_switch_long_wait_duration);
            mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
        }

        /**
         * Deletes the empty pages that were added on page switch, the rightmost one first.
         */
        private void deleteEmptyPagesAddedOnPageSwitchIfNeeded() {
            // Captured before the fields are reset at the end of this method, because the left
            // page is looked up later, inside the right page's animation callback.
            final int leftPage = mLeftMostPageAddedOnPageSwitch;
            final PageView right = getEmptyPageViewAddedOnPageSwitch(mRightMostPageAddedOnPageSwitch);

            // The right page is deleted first; the left one is deleted only after that animation
            // finishes, posted to the main handler. With no right page the left one is deleted at
            // once.
            if (right != null) {
                deletePage(right, new DesktopView.DeletePageAnimationFinishedListener() {
                    @Override
                    public void onAnimationFinished() {
                        final PageView left = getEmptyPageViewAddedOnPageSwitch(leftPage);
                        if (left != null) {
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deletePage(left);
                                }
                            });
                        }
                    }
                });
            } else {
                PageView left = getEmptyPageViewAddedOnPageSwitch(leftPage);
                if (left != null) {
                    deletePage(left);
                }
            }

            mLeftMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
            mRightMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
        }

        /**
         * Returns null when no page was recorded (Integer.MAX_VALUE) or the recorded page now
         * holds items, so pages the user filled are kept.
         */
        private PageView getEmptyPageViewAddedOnPageSwitch(int pageId) {
            PageView pageView = null;
            if (pageId != Integer.MAX_VALUE && mDesktopModel.isPageEmpty(pageId)) {
                pageView = mDesktopView.findPage(pageId);
            }
            return pageView;
        }

        /**
         * Enable the DropTarget to use the long delay only on the first
         * page switch.
         */
        public void enableLongWaitDurationOnFirstPageSwitch() {
            // Takes effect at once and also arms the one-shot flag so the next enter() starts with
            // the long wait instead of the short one.
            mCurrentPageSwitchDuration = mFirstPageSwitchLongWaitDuration;
            mUseLongDurationOnFirstPageSwitch = true;
        }

        /**
         * The right margin depends on zoom: at HIGH the CUI margin is used. Example: width 1080
         * and margin 60 put the right edge zone above x = 1020. Returns true only when a switch
         * was posted just now; false when one is already pending or the touch left both edges, in
         * which case any pending switch is cancelled.
         */
        private boolean switchPageIfNeeded(int positionX) {
            boolean restartPostman = true;
            boolean inLeftEdgeArea = (positionX < mPageSwitchMarginLeft);
            int rightThreshold = mDesktopView.getZoomLevel() == DesktopView.DesktopZoomLevel.HIGH
                    ? (int) mDesktopView.getWidth() - mPageSwitchMarginRightCui
                            : (int) mDesktopView.getWidth() - mPageSwitchMarginRight;
            boolean inRightEdgeArea = positionX > rightThreshold;

            boolean boundExceeded = false;

            if (inLeftEdgeArea) {
                mLatestPageSwitchForward = false;
                boundExceeded = true;
            } else if (inRightEdgeArea) {
                mLatestPageSwitchForward = true;
                boundExceeded = true;
            }

            if (boundExceeded) {
                if (!mPostman.hasCallback()) {
                    mPostman.postDelayed(mPageSwitcher, mCurrentPageSwitchDuration);
                } else {
                    // Page scrolling is already scheduled.
                    restartPostman = false;
                }
            } else {
                mPostman.removeCallbacks(mPageSwitcher);
                restartPostman = false;
            }
            return restartPostman;
        }

        /**
         * updateLocations restores auto-moved items to their original cells; the model is written
         * if the manager still reports moved items, then the manager is reset. isHinting becomes
         * the visibility given to a hidden item view, so false keeps it hidden after a folder was
         * created.
         */
        private void cleanup(boolean updateLocations, boolean isHinting) {
            if (updateLocations) {
                mAutoMoveManager.restoreLocationsIfNeeded(true);
            }

            if (mAutoMoveManager.hasMovedItems()) {
                mDesktopModel.writeModelToStorage();
            }

            mAutoMoveManager.reset();

            hideNudge();
            // Clean up possible page auto scrolling when remaining inside the content view
            if (mPostman != null) {
                mPostman.removeCallbacks(mPageSwitcher);
            }
            mDropHintHelper.stopHinting(true);

            mLocation = null;
            mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
            mUseLongDurationOnFirstPageSwitch = false;
            mSearcher = null;
            mOverlappedFolderId = Long.MIN_VALUE;
            resetFolderHint(isHinting);
        }

        /**
         * Fractional cell index: x = 250 with 100 px cells gives 2.5; callers clamp and truncate.
         */
        private float getCol(float x) {
            return x / mGrid.getCellWidth();
        }

        private float getRow(float y) {
            return y / mGrid.getCellHeight();
        }

        /**
         * Left nudge band, e.g. margin 40 and offset 30 give x < 70.
         */
        private boolean isThresholdForShowingLeftSideNudgeExceeded(int positionX) {
            return positionX < (mPageSwitchMarginLeft + mPageSwitchNudgeOffset);
        }

        /**
         * Mirror of the left band measured from the view width, using the CUI margin when zoomed
         * to HIGH.
         */
        private boolean isThresholdForShowingRightSideNudgeExceeded(int positionX) {
            int rightThreshold = (mDesktopView.getZoomLevel() == DesktopView.DesktopZoomLevel.HIGH
                    ? (int) mDesktopView.getWidth()
                            - (mPageSwitchMarginRightCui + mPageSwitchNudgeOffset)
                            : (int) mDesktopView.getWidth()
                                    - (mPageSwitchMarginRight + mPageSwitchNudgeOffset));
            return positionX > rightThreshold;
        }

        /**
         * A side is blocked if the current page is the one already appended or prepended on that
         * side during this drag, which limits each side to one added page. At the outermost page a
         * switch also needs the model to allow a new page.
         */
        private boolean isPageSwitchAllowed(boolean shouldNudgeLeft, boolean shouldNudgeRight,
                int currentPageId) {
            boolean isPageSwitchAllowed = false;
            if (shouldNudgeLeft) {
                isPageSwitchAllowed = (currentPageId != mLeftMostPageAddedOnPageSwitch);
                isPageSwitchAllowed = isPageSwitchAllowed
                        && (currentPageId != mDesktopView.getLeftmostPage() || mDesktopModel
                                .canAddNewPage());
            } else if (shouldNudgeRight) {
                isPageSwitchAllowed = (currentPageId != mRightMostPageAddedOnPageSwitch);
                isPageSwitchAllowed = isPageSwitchAllowed
                        && (currentPageId != mDesktopView.getRightmostPage() || mDesktopModel
                                .canAddNewPage());
            }

            return isPageSwitchAllowed;
        }

        /**
         * Only an existing neighbour is tinted; at the rightmost page nothing is tinted even
         * though a switch there appends a page.
         */
        private void showRightAreaNudgeIfNeeded() {
            int currentPage = mDesktopView.getCurrentPage();
            if (currentPage < mDesktopView.getRightmostPage()) {
                showNudge(currentPage + 1);
            }
        }

        private void showLeftAreaNudgeIfNeeded() {
            int currentPage = mDesktopView.getCurrentPage();
            if (currentPage > mDesktopView.getLeftmostPage()) {
                showNudge(currentPage - 1);
            }
        }

        /**
         * Every page is cast to BackplatePageView to set the nudge colour.
         */
        private void showNudge(int pageIndex) {
            PageView pageView = mDesktopView.findPage(pageIndex);
            if (pageView != null) {
                ((BackplatePageView)pageView).setNudgeColor();
            }
        }

        /**
         * Walks every page from leftmost to rightmost because the tinted page is not tracked, and
         * also hides the indicator when auto-hide is on.
         */
        private void hideNudge() {
            // Reset the nudge on every page, since it is not known which page shows it.
            for (int currentPage = mDesktopView.getLeftmostPage(); currentPage <= mDesktopView
                    .getRightmostPage(); currentPage++) {
                PageView pageView = mDesktopView.findPage(currentPage);
                if (pageView != null) {
                    ((BackplatePageView)pageView).resetNudgeColor();
                }
            }
            mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
        }

        /**
         * Reparents the folder hint view onto the current page when its parent differs from the
         * hidden view's; both views must already be set, and a missing current page view throws
         * IllegalStateException.
         */
        private void moveHintViewToCurrentPage() {
            final PageView currentPageView = mDesktopView.getCurrentPageView();
            if (currentPageView != null) {
                final Component parent = mFolderHintView.getParent();
                if (parent != mHiddenView.getParent()) {
                    if (parent != null) {
                        parent.removeChild(mFolderHintView);
                    }
                    currentPageView.addChild(mFolderHintView);
                }
            } else {
                throw new IllegalStateException();
            }
        }

        /**
         * Always cancels the hint manager; the views are touched only if an item is hidden, after
         * which the id returns to -Long.MAX_VALUE so a second call does nothing more.
         */
        private void resetFolderHint(boolean resetFlipState) {
            mFolderHintManager.cancel();
            if (mHiddenItemId != -Long.MAX_VALUE) {
                if (mFolderHintView != null) {
                    mFolderHintView.setVisible(false);
                    mFolderHintView = null;
                }
                if (mHiddenView != null) {
                    mHiddenView.setVisible(resetFlipState);
                }
                mHiddenItemId = -Long.MAX_VALUE;
            }
        }
    }

    private class DesktopOpenFolderListener implements FolderOpener.OpenFolderListener {

        /**
         * Unregisters itself on close; if the folder closed to start a drag and the desktop is
         * visible, transfer mode is entered.
         */
        @Override
        public void onFolderClosed(boolean enterTransfer) {
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
            if (enterTransfer && mDesktopView.isVisible()) {
                enterTransferMode();
            }
        }

        @Override
        public void onFolderItemLongPressed(Item item) {
            // Shows the remove zone only for items the model reports as removable; the cancel
            // variant is never used here.
            updateTopComponentsVisibility(mDesktopModel.isItemRemovable(item), false);
        }

        @Override
        public void onFolderItemDropped(Item item, boolean isLocalTransfer) {
            boolean inUninstallMode = mFolderOpener.isInUninstallmode();
            // Switches the folder to uninstall mode only for drops coming from outside and only if
            // it is not in that mode already.
            if (!isLocalTransfer && !inUninstallMode) {
                // Only set uninstall mode if we are accepting an item
                // and we have not already set FolderOpener to uninstall mode.
                int uninstallMode = FolderOpener.getOpenFolderUninstallMode(
                        mDesktopModel.getPageViewName());
                mFolderOpener.setMode(uninstallMode);
            }
        }

        @Override
        public void onUninstall(Item item) {
            handleUninstall(item);
        }

        @Override
        public void onCannotUninstall(Item item) {
            showCannotUninstallDialog(item);
        }

        @Override
        public void onFolderDeletePressed() {
        }
    }

    /**
     * Creates, copies and groups items asynchronously, delivering each result on the main handler.
     */
    private final ItemCreator mItemCreator;
    /**
     * Currently dragged item if any.
     */
    private PageItemView mDragItem = null;
    /**
     * Called when a drag started here ends without a drop. The view becomes visible again and the
     * item is put back at its reserved original rect; if that cannot be reserved it goes to the
     * first vacant cell with the same span on its original page. Both paths end by clearing the
     * drag item and the adapter's pickup.
     */
    private final DragSource mDragSource = new DragSource() {
        @Override
        public void onTransferCanceled(Transferable transferable) {
            // The dragged item could be dropped onto the desktop
            // where we already have picked it up.  Add it at it's
            // original location.
            transferable.getComponent().setVisible(true);

            // Needed because the item was removed from the model on long press.
            Item currentItem = transferable.getItem();
            GridRect originalLoc = mDesktopModel
                    .reserveLocationAndPackItems(currentItem);

            if (originalLoc != null) {
                currentItem.getLocation().grid.set(originalLoc);
                mDesktopModel.addItemToDesktop(currentItem);
            } else {
                final GridRect grid = currentItem.getLocation().grid;
                // We need to re-add the item to the desktop as it is deleted
                // when taking the item out of the desktop.
                mDesktopModel.addItemAtFirstVacantLocation(currentItem, grid.colSpan, grid.rowSpan,
                        currentItem.getLocation().page);
            }
            mDragItem = null;
            DesktopPresenter.this.mAdapter.clearPickup();
        }

        // Only drops that went elsewhere (not local) delete the item here, persist the deletion
        // and send a removal event by item type; local drops were already handled by drop().
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            if (!dropEvent.isLocal && transferable != null) {
                Item currentItem = transferable.getItem();
                ArrayList<Item> updatedItems = new ArrayList<Item>();
                if (transferable.getComponent() instanceof PageItemView) {
                    ((PageItemView)transferable.getComponent()).remove();
                }
                mDesktopModel.deleteItem(currentItem);
                updatedItems.add(currentItem);
                mDesktopModel.updateModel(updatedItems);

                if (currentItem instanceof ActivityItem
                        || currentItem instanceof ShortcutItem
                        || currentItem instanceof FolderItem) {
                    // Send item removed tracker event.
                    TrackingUtil.sendEvent(getTrackingCategory(),
                            "ItemRemoved",
                            TrackingUtil.getTrackingName(currentItem), 0L);
                } else if (currentItem instanceof AdvWidgetItem
                        || currentItem instanceof WidgetItem) {
                    // Send widget removed tracker event.
                    TrackingUtil.sendEvent(
                            getTrackingCategory(),
                            "WidgetRemoved",
                            TrackingUtil.getTrackingName(currentItem), 0L);
                }
            }
            mDragItem = null;
            DesktopPresenter.this.mAdapter.clearPickup();
        }
    };

    /**
     * One-shot listener for the view of a single item id: it shows the resize frame once the view
     * is resizable and then unregisters from the desktop view.
     */
    private class DesktopResizeFrameHandler implements DesktopView.DesktopItemViewChangeListener {
        private final long mUniqueId;

        private DesktopResizeFrameHandler(long uniqueId) {
            mUniqueId = uniqueId;
        }

        private long getUniqueId(PageItemView pageItemView) {
            Item item = pageItemView.getItem();
            // A view without an item is compared using Integer.MIN_VALUE.
            return item != null ? item.getUniqueId() : Integer.MIN_VALUE;
        }

        @Override
        public void onPageItemViewAdded(PageItemView pageItemView) {
            // A view that supports resizing but is not yet resizable keeps the listener so the
            // later update can show the frame; a view that does not support resizing drops it at
            // once.
            if (getUniqueId(pageItemView) == mUniqueId) {
                if (pageItemView.supportResizing()) {
                    if (pageItemView.isResizable()) {
                        addResizeFrameToItemViewIfNeeded(pageItemView,
                                pageItemView.getItem().getLocation().page);
                        mDesktopView.removePageItemViewListener();
                    }
                } else {
                    mDesktopView.removePageItemViewListener();
                }
            }
        }

        @Override
        public void onPageItemViewUpdated(PageItemView pageItemView) {
            // Any update of the tracked view ends the wait, whether or not a frame could be shown.
            if (getUniqueId(pageItemView) == mUniqueId) {
                if (pageItemView.supportResizing() && pageItemView.isResizable()) {
                    addResizeFrameToItemViewIfNeeded(pageItemView,
                            pageItemView.getItem().getLocation().page);
                }
                mDesktopView.removePageItemViewListener();
            }
        }

        @Override
        public void onPageItemViewRemoved(PageItemView pageItemView) {
            if (getUniqueId(pageItemView) == mUniqueId) {
                mDesktopView.removePageItemViewListener();
            }
        }
    }

    /**
     * Touch is disabled during the add-page animation. Afterwards the expand-bounds page is turned
     * into a real page by prepending or appending, the view scrolls to it if it is not already
     * current, expand pages are removed at max, and touch is re-enabled.
     */
    private void handleExpandBoundsPageClicked(final int pageIndex) {
        mScene.disableTouch();
        mDesktopView.runAddPageAnimation(pageIndex, new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                int newPageIndex = Integer.MAX_VALUE;
                if (isLeftExpandBoundsPage(pageIndex)) {
                    newPageIndex = prependPage();
                } else if (isRightExpandBoundsPage(pageIndex)) {
                    newPageIndex = appendPage();
                }
                if (newPageIndex != Integer.MAX_VALUE) {
                    if (newPageIndex != mDesktopView.getCurrentPage()) {
                        mDesktopView.setCurrentPage(newPageIndex,
                                new Animation.Listener.Adapter() {
                            @Override
                            public void onFinish(Animation animation) {
                                removeExpandBoundsPagesIfNeeded();
                            }
                        });
                    } else {
                        removeExpandBoundsPagesIfNeeded();
                    }

                    TrackingUtil.sendEvent("CUI", "PageAdded", "", newPageIndex);
                }
                // Touch comes back right after the add finishes, possibly while the scroll to the
                // new page is still animating.
                mScene.enableTouch();
            }
        });
    }

    /**
     * Creates the presenter of the desktop.
     *
     * @param scene           The scene for this presenter.
     * @param wallpaperWorker The wallpaper worker.
     * @param desktopModel    The desktop model.
     * @param resourceHandler The resource handler.
     * @param transferHandler The transfer handler.
     * @param packageHandler  The current package handler.
     */
    public DesktopPresenter(Scene scene,
            WallpaperWorker wallpaperWorker,
            DesktopModel desktopModel,
            StatisticsManager statisticsManager,
            ResourceHandler resourceHandler,
            TransferHandler transferHandler,
            PackageHandler packageHandler,
            Grid grid,
            Component rootComponent,
            DialogHandler dialogHandler,
            ItemCreator itemCreator,
            KeyboardFocusManager keyboardFocusManager,
            TipManager tipManager,
            AdvWidgetExceptionHandler advWidgetExceptionHandler,
            UserSettings userSettings,
            IntentHandler intentHandler,
            FragmentHandler fragmentHandler,
            SearchableModelsWrapper searchableModelsWrapper) {
        // The superclass sets the context, scene and settings used below. Order matters:
        // mDropTarget must exist before updateConfiguration calls into it, updateConfiguration
        // must set mGrid before setupAutoMoveManager uses it, and since the indicator and view are
        // still null then, their updates in updateConfiguration are skipped.
        super(scene, desktopModel, intentHandler, dialogHandler, fragmentHandler, packageHandler,
                statisticsManager, searchableModelsWrapper, userSettings);
        mWallpaperWorker = wallpaperWorker;
        mDesktopModel = desktopModel;
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext);
        mTipManager = tipManager;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
        mAdvWidgetExceptionHandler.addAdvWidgetExceptionObserver(this);
        mHomeSearchManager = new HomeSearchManager(mContext);
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onAutoArrangeItemsChanged(boolean flexibleDesktopEnabled) {
                setupAutoMoveManager();
            }
        };
        mUserSettings.addUserSettingsListener(mUserSettingsListener);

        // Delete the page when the delete page dialog is confirmed.
        dialogHandler.addDialogActionListener(DialogFactory.Action.DELETE_PAGE.getActionCode(),
                new DialogActionResultHandler.DialogActionListener() {
                    @Override
                    public void onDialogActionPerformed(int requestCode, Bundle data) {
                        // The bundle carries the page index; Integer.MIN_VALUE as the default
                        // marks a missing value, and a page no longer present is ignored.
                        if (requestCode == DialogFactory.Action.DELETE_PAGE.getActionCode() && data != null) {
                            final int pageIndex = data.getInt("pageIndex",
                                    Integer.MIN_VALUE);
                            if (pageIndex != Integer.MIN_VALUE) {
                                PageView pageView = mDesktopView.findPage(pageIndex);
                                if (pageView != null) {
                                    deletePage(pageView);
                                }
                            }
                        }
                    }
                });

        setOpenFolderListener(new DesktopOpenFolderListener());

        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mCuiPresenter = new CuiPresenter(mContext, mScene, this,
                resourceHandler, packageHandler, transferHandler,
                rootComponent, keyboardFocusManager, shortcutManager,
                mMainThreadHandler, userSettings, intentHandler,
                mDesktopModel.getPreferences(), mDesktopModel.getPageViewName());
        mCuiPresenter.addListener(new CuiPresenterListener() {
            @Override
            public void onLongPressItem() {
                // In landscape a long press in the CUI arms the long first page-switch wait before
                // the menu is hidden for the drag.
                if (!mIsPortrait) {
                    mDropTarget.enableLongWaitDurationOnFirstPageSwitch();
                }
                mCuiPresenter.hide();
            }
        });
        mTransferHandler = transferHandler;
        mDropTarget = new DesktopDropTarget(scene);
        updateConfiguration(grid);
        createPageIndicatorView();
        setupAutoMoveManager();
        mItemCreator = itemCreator;

        mVibrator = (Vibrator) mScene.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        setupProgressBar();
    }

    /**
     * Auto-packing needs both the model's preference and the user's setting.
     */
    private boolean isAutoPackEnabled() {
        return mDesktopModel.getPreferences().allowAutoPackingOfItems() &&
                mUserSettings.isAutoPackItemsEnabled();
    }

    /**
     * Create a grid for the desktop based on a configuration.
     *
     * @param res The resource manager.
     * @return A grid for the desktop.
     */
    public static Grid createDesktopGrid(ResourceManager res) {
        // Rows, columns and cell size come from integer and dimension resources; Grid takes rows
        // first.
        int numCols = res.getInteger(R.integer.desktop_grid_columns);
        int numRows = res.getInteger(R.integer.desktop_grid_rows);
        int cellWidth = res.getDimensionPixelSize(R.dimen.desktop_cell_width);
        int cellHeight = res.getDimensionPixelSize(R.dimen.desktop_cell_height);
        return new Grid(numRows, numCols, cellWidth, cellHeight);
    }

    /**
     * @return the instance of this Presenter.
     */
    public static DesktopPresenter getInstance() {
        return sInstance;
    }

    @Override
    protected void locateSearchItem(Item item, Intent intent) {
        mSearchHandler.locateSearchItem(item, intent);
    }

    /**
     * Sets the search handler.
     */
    public void setSearchHandler(DesktopAndStageSearchHandler searchHandler) {
        mSearchHandler = searchHandler;
    }

    /**
     * Most handlers use the adapter without a null check, so this must be called before events
     * arrive.
     */
    public void setAdapter(DesktopAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public float getZTransferCoordinate() {
        // Transfers use the world z of the scrollable content as their depth.
        return mDesktopView.getScrollableContent().getWorldZ();
    }

    @Override
    public void onDestroy() {
        // Removes the drop-target property registered in setView, then tears down view, CUI
        // presenter and listeners before the superclass.
        mDesktopView.removeProperty("DropTarget.DropTarget");
        mDesktopView.onDestroy();
        mDesktopView.removePageItemViewListener();
        mCuiPresenter.removeAllListener();
        mCuiPresenter.onDestroy();
        mListeners.clear();
        mAutoMoveManager.onDestroy();
        mVibrator = null;
        mAdvWidgetExceptionHandler.removeAdvWidgetExceptionObserver(this);
        if (mOnResourceBatchLoadedCallback != null) {
            mDesktopModel.removeOnResourceBatchLoadedListener(mOnResourceBatchLoadedCallback);
        }

        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        super.onDestroy();
    }

    public void onPause() {
        // Marks the desktop closed, which blocks pinch and down-swipe handling and status-bar
        // changes until onResume.
        mIsOpen = false;
        mDesktopView.onDefocus();
        mDesktopView.onPause();
        enableWidgetAutoAdvance(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsOpen = true;
        mDesktopView.onResume();
        mDesktopView.onFocus();
        TrackingUtil.setScreen(
                TrackingUtil.getDesktopScreen(mState));
        enableWidgetAutoAdvance(true);

        // Status bar and item touch are restored only in normal state with no transfer running,
        // since edit and drag flows keep them off.
        if (isInNormalState() && !mTransferHandler.isInTransfer()) {
            mFragmentHandler.showStatusBar(true);
            mDesktopView.setItemViewsTouchable(true);
        }
    }

    public void onStart() {
        mDesktopView.onStart();
        mDesktopModel.warmUpWidgets();
    }

    public void onStop() {
        mDesktopView.onStop();
    }

    /**
     * The factory may return null, in which case nothing happens.
     */
    private void enableWidgetAutoAdvance(boolean enable) {
        HomeAppWidgetManager homeAppWidgetManagerInstance =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (homeAppWidgetManagerInstance != null) {
            homeAppWidgetManagerInstance.enableAutoAdvance(enable);
        }
    }

    /**
     * Vibrates for 50 ms. From NORMAL it opens the CUI main menu with NORMAL as the exit state so
     * back returns straight to browsing; from any other state it goes back to NORMAL. Always
     * consumes the press.
     */
    @Override
    public boolean onLongPress(float x, float y) {
        mVibrator.vibrate(50);

        switch (mState) {
            case NORMAL:
                mCuiExitState = DesktopState.NORMAL;
                openCuiMenu(CuiGridHandler.CuiGridType.GRID_MAIN_MENU);
                TrackingUtil.sendEvent(
                        "CUI",
                        "EnteredByLongPress", "",
                        0L);
                break;
            default:
                setState(DesktopState.NORMAL);
                break;
        }
        return true;
    }

    @Override
    public void onLongPress(PageItemView pageItemView, float x, float y) {
        // Only one transfer at a time.
        if (mTransferHandler.isInTransfer()) {
            // An item is already being transferred.
            return;
        }

        // Stops a scroll in progress by snapping, so the drag starts on a settled page.
        if (mDesktopView.isInteracting()) {
            // Stop the scrolling
            mDesktopView.snapToClosestPage();
        }

        // Long-pressing a tip opens the CUI main menu in normal state instead of dragging it.
        if (pageItemView.getItem() instanceof TipItem) {
            if (isInNormalState()) {
                mVibrator.vibrate(50);
                mCuiExitState = DesktopState.NORMAL;
                openCuiMenu(CuiGridHandler.CuiGridType.GRID_MAIN_MENU);
            }
        } else if (pageItemView.isDraggable()) {
            // The item is hidden and removed from the model before the transfer starts; the drag
            // source puts it back on cancel, and drop() re-adds it when it lands on this desktop.
            mScene.cancelTouch(mDesktopView);
            pageItemView.setVisible(false);
            mDesktopModel.removeItemWithId(pageItemView.getItem().getUniqueId());
            mAdapter.pickup(pageItemView.getItem());
            mDragItem = pageItemView;
            mTransferHandler.startTransfer(mDragSource, 6,
                    new PageItemViewTransferable(pageItemView), x, y);
            for (DesktopPresenterListener listener : mListeners) {
                listener.onLongPressItem(pageItemView.getItem());
            }
        }
    }

    @Override
    public void onScroll(float scrollPosition, float leftmost, float rightmost) {
        updateWallpaperOffsets();
        handlePageIndicatorViewUpdate(scrollPosition, leftmost, rightmost);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * Pinch in below 0.99 enters EDIT from NORMAL; a spread above 1.010101 returns to NORMAL.
     * Returning false keeps ScaleGestureDetector accumulating the factor from the gesture start,
     * so small moves add up until a threshold is crossed.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (detector.getScaleFactor() < 0.99f) {
            mDesktopView.snapToClosestPage();
            if (isInNormalState()) {
                setState(DesktopState.EDIT);
            }
            mScene.cancelTouch();
            TrackingUtil.sendEvent(
                    "CUI",
                    "EnteredByPinch", "",
                    0L);
            return false;
        } else if (detector.getScaleFactor() > 1.010101f) {
            mDesktopView.snapToClosestPage();
            setState(DesktopState.NORMAL);
            mScene.cancelTouch();
            return false;
        }
        return false;
    }

    /**
     * Pinch starts only on an open desktop with no transfer and no open folder.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return mIsOpen && !mTransferHandler.isInTransfer()
                && !mFolderOpener.hasFolderOpen();
    }

    public boolean isInNormalState() {
        return mState == DesktopState.NORMAL;
    }

    @Override
    public void onDownSwipe() {
        // Search opens on downward swipe only in normal state while open.
        if (isInNormalState() && mIsOpen) {
            startSearchActivity();
            trackSearchStarted("SearchSwipeDesktop");
        }
    }

    /**
     * Acts only on real changes. The wallpaper step is 1 / (pages - 1), e.g. 5 pages give 0.25; a
     * single page gives 1.
     */
    @Override
    public void onNbrPagesChanged(int nbrPages, float desktopScrollPosition) {
        if (nbrPages != mNumberOfPages) {
            mNumberOfPages = nbrPages;
            mPageIndicatorView.setHomepageIndex(getIndicatorHomepagePosition());
            mPageIndicatorView.setNbrPages(nbrPages);
            mPageIndicatorView.setIndicatorPosition(desktopScrollPosition);
            // Something has changed so repaint all;
            mDesktopView.layoutDesktop();
            float x = nbrPages == 1 ? 1f : 1f / (nbrPages - 1);
            mWallpaperWorker.setOffsetStepsAsync(x, 1f);
        }
    }

    @Override
    public void onClick(float x, float y) {
        // A tap in normal state goes to the wallpaper; in any other state it leaves edit or CUI.
        switch (mState) {
            case NORMAL:
                sendWallpaperCommand(WallpaperManager.COMMAND_TAP, (int)x, (int)y, 0);
                break;
            default:
                setState(DesktopState.NORMAL);
                break;
        }
    }

    @Override
    public void onSecondaryClick(float x, float y) {
        if (isInNormalState()) {
            sendWallpaperCommand(WallpaperManager.COMMAND_SECONDARY_TAP, (int)x, (int)y, 0);
        }
    }

    /**
     * Adds Item to the desktop if possible.
     *
     * @param item Item to add on the desktop
     * @param spanX Item's horizontal size.
     * @param spanY Item's vertical size.
     * @param resizable Whether or not we are to allow resizing of the item
     * @return true if adding the item to desktop was successful, else false.
     */
    @Override
    public boolean onItemClicked(Item item, int spanX, int spanY, boolean resizable) {
        return addItemToDesktop(item, spanX, spanY, resizable);
    }

    @Override
    public void onItemClicked(Item item, int spanX, int spanY) {
        addItemToDesktop(item, spanX, spanY);
    }

    /**
     * Needs a window token and a view. Expand-bounds pages are trimmed off, then scroll is mapped
     * to 0..1. Example: pages -1..5 with expand pages become 0..4, so scroll position 1 gives
     * 0.25.
     */
    public void updateWallpaperOffsets() {
        float xOffset = 0f;
        float yOffset = 0f;

        View view = null;
        if (mScene != null) {
            view = mScene.getView();
        }

        IBinder windowToken = null;
        if (view != null) {
            windowToken = view.getWindowToken();
        }

        if (windowToken != null && mDesktopView != null) {
            boolean rightAndLeftFrame = mDesktopView.isExpandBoundsPagesEnabled();

            float leftMostPage = mDesktopView.getLeftmostPage();
            float rightMostPage = mDesktopView.getRightmostPage();
            if (rightAndLeftFrame) {
                leftMostPage += 1;  // Add one, so the first page wont take the expand bounds page into account
            }
            if (rightAndLeftFrame) {
                rightMostPage -= 1;  // Deduct one, so the last page won't take the expand bounds page into account
            }

            float currentScrollPostion = mDesktopView.getScrollPosition();
            if (mPreviousMinScrollPosition == Float.MAX_VALUE) {
                mPreviousMinScrollPosition = leftMostPage;
            }
            if (mPreviousMaxScrollPosition == Float.MAX_VALUE) {
                mPreviousMaxScrollPosition = rightMostPage;
            }

            // With one page or none the wallpaper is centred at 0.5.
            if (Utils.equals(leftMostPage, rightMostPage)) {
                // Special case for when we have only one page or no pages
                xOffset = 0.5f;
            } else if (Utils.equals(mPreviousMinScrollPosition, leftMostPage)
                    && Utils.equals(mPreviousMaxScrollPosition, rightMostPage)) {
                // When the current scroll position matches the last known min and max and nothing has
                // changed this will always generate a correct wallpaper offset (0.0 - 1.0).
                xOffset = calculateWallpaperOffset(currentScrollPostion, leftMostPage, rightMostPage);
            } else {
                // In all other situation we will try the calculation with the last known min and max
                // however this result may be faulty e.g. will not be between 0.0 - 1.0.
                xOffset = calculateWallpaperOffset(currentScrollPostion, mPreviousMinScrollPosition, mPreviousMaxScrollPosition);
                // The offset is clamped to 0..1, so this fires at either end or on NaN; the range
                // is then recomputed from the current pages and cached for later calls.
                if (xOffset <= 0.0f || xOffset >= 1.0f || Float.isNaN(xOffset)) {
                    // If our test now fails in between 0.0 - 1.0 we must update the xOffset again
                    // with current leftMostPage and rightMostPage to ensure it is correct in a later iteration.
                    xOffset = calculateWallpaperOffset(currentScrollPostion, leftMostPage, rightMostPage);
                    mPreviousMinScrollPosition = leftMostPage;
                    mPreviousMaxScrollPosition = rightMostPage;
                }
            }
            // Portrait keeps y at 0; landscape centres vertically.
            if (!mIsPortrait) {
                yOffset = 0.5f;
            }
            mWallpaperWorker.setOffsetsAsync(windowToken, xOffset, yOffset);
        }
    }

    /**
     * Example: scroll 3 between 1 and 5 gives (3 - 1) / 4 = 0.5; clamping keeps results in 0..1.
     */
    private float calculateWallpaperOffset(float currentScrollPosition, float min, float max) {
        float offset = (currentScrollPosition - min) / (max - min);
        return Utils.clamp(offset, 0.0f, 1.0f);
    }

    public boolean addItemToDesktop(Item item, int spanX, int spanY) {
        return addItemToDesktop(item, spanX, spanY, false);
    }

    /**
     * Add item to the Desktop if possible. This method is called when drag & drop not is used
     *
     * @param item Item to add on the desktop
     * @param spanX Item's horizontal size.
     * @param spanY Item's vertical size.
     * @param resizable Whether or not we are to allow resizing of the item
     * @return true if adding the item to desktop was successful, else false.
     */
    public boolean addItemToDesktop(final Item item, int spanX, int spanY, boolean resizable) {
        // Fails when the item is null or the model has not loaded. Otherwise an expand-bounds
        // current page is shifted to its real neighbour, the first vacant spot is searched from
        // that page, and if none exists a page is added on the nearer side and searched. Returns
        // true once a spot is found, even though the add may happen after a scroll animation.
        boolean isSuccessful;
        if (item == null || !mDesktopModel.isLoaded()) {
            Log.e("DesktopPresenter", "Adding item " + item + " with spanX " + spanX
                    + " spanY " + spanY + " to the desktop failed due to model loaded is "
                    + mDesktopModel.isLoaded());
            isSuccessful = false;
        } else {
            isSuccessful = true;
            int currentPageIndex = mDesktopView.getCurrentPage();

            if (isLeftExpandBoundsPage(currentPageIndex)) {
                currentPageIndex += 1;
            } else if (isRightExpandBoundsPage(currentPageIndex)) {
                currentPageIndex -= 1;
            }

            ItemLocation location = null;
            int [] pages = mDesktopModel.getPages();
            if (pages != null) {
                location = SearchUtil.getFirstVacantLocation(spanX, spanY,
                        mDesktopModel.getItems(), currentPageIndex, pages, mGrid);
            }

            if (location == null && pages != null) {
                int newPageIndex;
                // Ties go to appending, since the left side must be strictly closer.
                if (isPageClosestToLeftBound(currentPageIndex)) {
                    newPageIndex = prependPage();
                } else {
                    newPageIndex = appendPage();
                }

                if (newPageIndex != Integer.MAX_VALUE) {
                    int [] newPages = mDesktopModel.getPages();
                    if (newPages != null) {
                        location = SearchUtil.getFirstVacantLocation(spanX, spanY,
                                mDesktopModel.getItems(), newPageIndex, newPages, mGrid);
                    }
                }
            }

            if (location != null) {

                item.setLocation(location);
                item.setPageViewName(mDesktopModel.getPageViewName());
                // When the spot is on another page, touch stays off while the view scrolls and the
                // item is added in the animation's finish callback.
                if (location.page != mDesktopView.getCurrentPage()) {
                    mScene.disableTouch();
                    mDesktopView.setCurrentPage(location.page, new Animation.Listener.Adapter() {
                        @Override
                        public void onFinish(Animation animation) {
                            addItemToDesktop(item, resizable);
                            removeExpandBoundsPagesIfNeeded();
                            mScene.enableTouch();
                            Accessibility accessibility = mScene.getAccessibility();
                            if (accessibility.isEnabled()) {
                                String message = mContext.getString(
                                        R.string.home_accessibility_added_to_home_screen);
                                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, message);
                            }
                        }
                    });
                } else {
                    addItemToDesktop(item, resizable);
                    removeExpandBoundsPagesIfNeeded();
                    Accessibility accessibility = mScene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        String message = mContext.getString(
                                R.string.home_accessibility_added_to_home_screen);
                        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, message);
                    }
                }
            } else {
                // No spot even after trying to add a page: the desktop is full.
                Toast.makeText(mContext, R.string.home_error_desktop_full_txt, Toast.LENGTH_SHORT).show();
                isSuccessful = false;
            }
        }
        return isSuccessful;
    }

    /**
     * Example: 4 columns and colSpan 2 allow columns 0 to 2.
     */
    private static boolean isLocationInsideGrid(ItemLocation location, Grid grid) {
        int maxCol = grid.getNumCols() - location.grid.colSpan;
        int maxRow = grid.getNumRows() - location.grid.rowSpan;

        return location.grid.col >= 0 && location.grid.col <= maxCol && location.grid.row >= 0
                && location.grid.row <= maxRow;
    }

    /**
     * The model returns Integer.MAX_VALUE when no page was added; every caller checks for that
     * value.
     */
    private int appendPage() {
        return mDesktopModel.appendPage();
    }

    private int prependPage() {
        return mDesktopModel.prependPage();
    }

    /**
     * Distance is measured in page ids from the model's outer pages; e.g. page 1 of 0..4 is closer
     * to the left.
     */
    private boolean isPageClosestToLeftBound(int pageId) {
        int leftmostPage = mDesktopModel.getLeftPageId();
        int rightMostPage = mDesktopModel.getRightPageId();

        int leftDistance = pageId - leftmostPage;
        int rightDistance = rightMostPage - pageId;
        return leftDistance < rightDistance;
    }

    /**
     * Expand-bounds pages sit one id outside the model's real pages, e.g. -1 when the leftmost
     * real page is 0.
     */
    private boolean isLeftExpandBoundsPage(int pageIndex) {
        return pageIndex == mDesktopModel.getLeftPageId() - 1;
    }

    private boolean isRightExpandBoundsPage(int pageIndex) {
        return pageIndex == mDesktopModel.getRightPageId() + 1;
    }

    private boolean isExpandBoundsPage(int pageIndex) {
        return isLeftExpandBoundsPage(pageIndex) || isRightExpandBoundsPage(pageIndex);
    }

    /**
     * Once the model reaches its maximum page count the view drops the expand-bounds pages, since
     * no more pages can be added.
     */
    private void removeExpandBoundsPagesIfNeeded() {
        if (mDesktopModel.getPageCount() >= mDesktopModel.getMaxNumberOfPages()) {
            mDesktopView.removeExpandBoundsPages();
        }
    }

    private void sendWallpaperCommand(String action, int x, int y, int z) {
        // Sends a null token when the scene has no view.
        IBinder binder = mScene.getView() != null ? mScene.getView().getWindowToken() : null;
        mWallpaperWorker.sendCommandAsync(binder, action, x, y, z, null);
    }

    /**
     * Notifies the adapter that the model has changed.
     */
    public void refreshViewContent() {
        mAdapter.onModelChanged();
    }

    /**
     * Updates the page indicator position from the scroll position.
     */
    private void handlePageIndicatorViewUpdate(float desktopScrollPosition
            , float leftmost, float rightmost) {
        // With expand pages the extra leftmost page is subtracted too, e.g. leftmost -1 and scroll
        // 0 give 0 - (-1) - 1 = 0.
        if (mDesktopView.isExpandBoundsPagesEnabled()) {
            mPageIndicatorView.setIndicatorPosition(desktopScrollPosition - leftmost - 1);
        } else {
            mPageIndicatorView.setIndicatorPosition(desktopScrollPosition - leftmost);
        }
    }

    /**
     * Deletes empty pages that were added on page switch during a transfer.
     */
    public void deleteEmptyPagesAddedOnPageSwitchIfNeeded() {
        mDropTarget.deleteEmptyPagesAddedOnPageSwitchIfNeeded();
    }

    /**
     * Update the configuration of the Desktop.
     *
     * @param grid Grid
     */
    public void updateConfiguration(Grid grid) {
        // Grid and orientation are updated first because the CUI presenter and drop-target updates
        // that follow depend on them.
        Resources res = mContext.getResources();
        updateGrid(grid);
        updateOrientation(res);
        mCuiPresenter.updateConfiguration(isCuiMenuOpen());
        mDropTarget.updateConfiguration(res);
        updatePageIndicatorView();
        updateWallpaperOffsets();
    }

    private void updateGrid(Grid grid) {
        mGrid = grid;
    }

    private void updateOrientation(Resources res) {
        // Orientation is taken from the scene's size, not the resources.
        mIsPortrait = mScene.getHeight() >= mScene.getWidth();
        mCuiPresenter.updateOrientation(mIsPortrait);
    }

    private void createPageIndicatorView() {
        mPageIndicatorView = new DesktopPageIndicatorView(mScene,
                R.drawable.home_pagination_deselected, R.drawable.home_pagination_selected);
        mPageIndicatorView.setName("DesktopPageIndicatorView");

        updatePageIndicatorView();
    }

    private void updatePageIndicatorView() {
        // Auto-hide is applied only in states that show the indicator; otherwise
        // updatePageIndicatorVisibility decides later.
        mAutoHidePageIndicator = mContext.getResources().getBoolean(R.bool.desktop_pagination_autohide);

        if (mPageIndicatorView != null && shouldShowPageIndicator(mState)) {
            mPageIndicatorView.setAutoHide(mAutoHidePageIndicator);
        }
    }

    /**
     * @return true if the CUI grid is open, else false.
     */
    public boolean isCuiMenuOpen() {
        return isInCuiMainMenuState() || isInCuiSubMenuState();
    }

    public boolean isInCuiMainMenuState() {
        return mState == DesktopState.CUI_MAIN_MENU;
    }

    public boolean isInCuiSubMenuState() {
        return mState == DesktopState.CUI_SUB_MENU;
    }

    public boolean isInEditMode() {
        return mState == DesktopState.EDIT;
    }

    /**
     * Includes EDIT, so screen-off and page selection treat edit mode like the CUI menus.
     */
    private boolean isInCuiState() {
        return isInCuiSubMenuState() || isInEditMode() || isInCuiMainMenuState();
    }

    @Override
    public void onInteractionStart() {
        // Defocuses during scroll and shows the indicator; onInteractionEnd refocuses only if
        // visible and open.
        mDesktopView.onDefocus();
        mPageIndicatorView.showPageIndicatorIfAutoHidingIsEnabled();
    }

    @Override
    public void onInteractionEnd() {
        if (mDesktopView.isVisible() && mIsOpen) {
            mDesktopView.onFocus();
            mScene.invalidate();
        }
        mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
    }

    /**
     * Calling this method will hide possible Cui Sub Menu or Cui Main Menu.
     *
     * @return <code>true</code> if it was a Cui Sub Menu.
     */
    public boolean hideCuiMenu() {
        // Reads the state after asking the CUI presenter to hide.
        mCuiPresenter.hide();
        return isInCuiSubMenuState();
    }

    @Override
    public void onGridHeaderClicked() {
        backButtonPressed();
    }

    @Override
    protected PageViewGroup getPageViewGroupToOpenFolderOn(FolderItem fi) {
        return mSearchHandler.getPageViewGroupToOpenFolderOn(fi);
    }

    @Override
    protected boolean handleItemViewClickInEditMode(PageItemView pageItemView, boolean withOptionChecker) {
        //Enable resize frame for selected item
        boolean ret = super.handleItemViewClickInEditMode(pageItemView, withOptionChecker);
        // If the superclass did not handle the click and the item supports resizing, showing the
        // resize frame counts as handled.
        if (!ret) {
            if (pageItemView.supportResizing()) {
                addResizeFrameToItemViewIfNeeded(pageItemView,
                        pageItemView.getItem().getLocation().page);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onResizableFramePressed(ResizableFrame resizeFrame, PageItemView pageItemView) {
        int pageIndex = mDesktopView.getCurrentPage();
        Item item = pageItemView.getItem();
        // The auto-move manager needs the page and item before frame resizes start feeding it
        // bounds.
        mAutoMoveManager.onResizeFramePressed(item, pageIndex);
        mResizedItemOriginalCellBounds.set(item.getLocation().grid);
    }

    @Override
    public void onResizableFrameCellBoundsChanged(ResizableFrame resizeFrame,
            PageItemView pageItemView, GridRect resizeFrameCellBounds) {

        // Proposed bounds go to the auto-move manager on the current page, which may move
        // neighbours, before the item is resized if the rect is vacant.
        ItemLocation location = new ItemLocation(mDesktopView.getCurrentPage(), -1);
        location.grid.set(resizeFrameCellBounds);
        mAutoMoveManager.onResizeFrameResized(location);
        resizeItemViewIfNeeded(pageItemView, resizeFrame);
    }

    @Override
    public void onResizableFrameReleased(ResizableFrame resizableFrame, PageItemView pageItemView) {
        // Read before reset, which discards the record of moved items and accepts their new cells.
        boolean itemsAutoMoved = mAutoMoveManager.hasMovedItems();
        mAutoMoveManager.reset();

        resizeItemViewIfNeeded(pageItemView, resizableFrame);
        boolean itemIsResized = !pageItemView.getItem().getLocation().grid.equals(
                mResizedItemOriginalCellBounds);
        // Storage is written only if neighbours moved or the final rect differs from the snapshot
        // taken on press.
        if (itemsAutoMoved || itemIsResized) {
            mDesktopModel.writeModelToStorage();
        }
    }

    @Override
    public void onResizableFrameExited(ResizableFrame resizeFrame, PageItemView pageItemView) {
        mScene.invalidate();
    }

    private void resizeItemViewIfNeeded(PageItemView pageItemView, ResizableFrame resizableFrame) {
        int pageIndex = mDesktopView.getCurrentPage();

        // Copied so removing the resized item only affects this list, letting vacancy ignore the
        // item's own cells.
        List<Item> pageItems = new ArrayList<Item>(
                mDesktopModel.getItemsOnPage(pageIndex));

        Item itemToResize = pageItemView.getItem();
        pageItems.remove(itemToResize);

        ItemLocation newLocation = new ItemLocation(pageIndex, -1);
        newLocation.grid.set(resizableFrame.getCellBounds());

        // Example: 4 columns, frame at column 3 with colSpan 2 lies outside the grid and is
        // refused.
        boolean canResize = isLocationInsideGrid(newLocation, mGrid)
                && Model.isVacant(newLocation, pageItems);

        // Animations are turned off so the view jumps to the new size, and the frame's allowed
        // bounds are refreshed before the view and model rect change.
        if (canResize) {
            mDesktopView.enableItemAnimations(false);
            resizableFrame.updateAllowedCellBounds();
            pageItemView.onResizeLayout(newLocation.grid.colSpan, newLocation.grid.rowSpan);
            itemToResize.getLocation().grid.set(newLocation.grid);
            mAdapter.notifyPageItemChanged(itemToResize.getUniqueId());
            mDesktopView.enableItemAnimations(true);
        }
    }

    private void addResizeFrameToItemViewIfNeeded(Component interacted, int pageIndex) {
        if (interacted instanceof PageItemView) {
            PageItemView pageItemView = (PageItemView) interacted;
            if (pageItemView.isResizable()) {
                mDesktopView.showResizableFrame(pageItemView, pageIndex);
            }
        }
    }

    @Override
    public void onCaughtException(Exception e, UUID widgetId) {
        // Crashes from widgets not on this desktop are ignored. Otherwise the user is told, the
        // crash is logged, and the item is deleted; once the deletion is written an
        // AdvWidgetException is thrown from the write callback.
        AdvWidgetItem item = mDesktopModel.findAdvWidgetItemWithUuid(widgetId);
        if (item != null) {
            showErrorRunningWidgetToast(widgetId);
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA(
                    "AdvWidget", mContext, item.getPackageName(),
                    item.getClassName(),
                    "Caught exception due to ",
                    e);

            mDesktopModel.deleteItem(item, new OnWriteCompletedCallback() {

                @Override
                public void onWriteCompleted() {
                    throw new AdvWidgetException("AdvWidget");
                }
            });
        }
    }

    @Override
    public void onExceptionUpdateState(UUID widgetId) {
        // Don't do anything here. It will be handled as before
        // and make the widget appear as disabled.
    }

    /**
     * Disables item animations while the widget ids are updated.
     */
    @Override
    public void onUpdateWidgetIdsStarted() {
        // Animations stay off while widget ids change; this presenter does not turn them back on
        // here.
        mDesktopView.enableItemAnimations(false);
    }

    public boolean backButtonPressed() {
        // Any resize frame or pending resize listener is dropped first.
        mDesktopView.hideResizableFrame();
        mDesktopView.removePageItemViewListener();
        boolean isConsumed = true;
        // Outside normal state back is always consumed, handled in order by the open folder, the
        // CUI menu, or a return to NORMAL; in normal state it counts as consumed only if the
        // folder opener handled it.
        if (!isInNormalState()) {
            if (mFolderOpener.hasFolderOpen()) {
                mFolderOpener.onBackButtonPressed();
            } else if (isCuiMenuOpen()) {
                backCustomizeMode();
            } else {
                setState(DesktopState.NORMAL);
            }
        } else {
            isConsumed = mFolderOpener.onBackButtonPressed();
        }
        return isConsumed;
    }

    private void backCustomizeMode() {
        // The state changes to mCuiExitState only when the CUI presenter reports that it closed
        // its menu.
        boolean closeSubMenu = mCuiPresenter.onBackButtonPressed();
        if (closeSubMenu) {
            setState(mCuiExitState);
        }
    }

    public void homeButtonPressed() {
        mDesktopView.hideResizableFrame();
        mDesktopView.removePageItemViewListener();
        // An open folder closes first; then a non-normal state returns to NORMAL, or in normal
        // state the view scrolls to the home page with dragging disabled during the animation.
        if (mFolderOpener.hasFolderOpen()) {
            mFolderOpener.close(false);
        }

        if (!isInNormalState()) {
            setState(DesktopState.NORMAL);
        } else {
            final int homePage = mDesktopModel.getHomePageId();
            if (homePage != mDesktopView.getCurrentPage()) {
                mDesktopView.setCurrentPage(homePage, new Animation.Listener() {
                    @Override
                    public void onStart(Animation animation) {
                        mDesktopView.setDragEnabled(false);
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        mDesktopView.setDragEnabled(true);
                    }
                });
            }
        }
    }

    @Override
    protected int incrementTrackSessionAppStartCount() {
        return doIncrementTrackSessionAppStartCount();
    }

    /**
     * Static, so the count is shared by every presenter in the process.
     */
    private static int doIncrementTrackSessionAppStartCount() {
        sSessionAppStartCount += 1;
        return sSessionAppStartCount;
    }

    private void deletePage(PageView pageViewToDelete) {
        deletePage(pageViewToDelete, null);
    }

    /**
     * The page index is read after the animation, then the page is removed from the model and the
     * optional listener is chained; the last argument passes whether the desktop is outside normal
     * state.
     */
    private void deletePage(final PageView pageViewToDelete, final
            DesktopView.DeletePageAnimationFinishedListener listener) {
        mDesktopView.runDeletePageAnimation(pageViewToDelete,
                new DesktopView.DeletePageAnimationFinishedListener() {
                    @Override
                    public void onAnimationFinished() {
                        final int pageIndex = pageViewToDelete.getPageIndex();
                        mDesktopModel.deletePage(pageIndex);
                        if (listener != null) {
                            listener.onAnimationFinished();
                        }
                        TrackingUtil.sendEvent(
                                "CUI",
                                "PageRemoved", "", pageIndex);
                    }
                }, !isInNormalState());
    }

    @Override
    public void onClicked(final PageItemView pageItemView) {
        // Clicking a tip view removes the tip. Other items open in normal state; in other states
        // an unhandled click returns to NORMAL.
        if (pageItemView instanceof TipItemView) {
            Item pageItem = pageItemView.getItem();
            if (pageItem instanceof TipItem) {
                removeTipItem((TipItem) pageItem);
            }
        } else {
            Item item = pageItemView.getItem();
            if (item != null) {
                if (isInNormalState()) {
                    handleItemViewClickInNormalMode(pageItemView, item);
                } else if (!handleItemViewClickInEditMode(pageItemView,
                        mAdapter.isUninstallOptionEnabled(item))) {
                    setState(DesktopState.NORMAL);
                }
            }
        }
    }

    @Override
    public void onMenuChanged(CuiGridHandler.CuiGridType menuType) {
        // The main grid maps to CUI_MAIN_MENU and every other menu type to CUI_SUB_MENU.
        switch (menuType) {
            case GRID_MAIN_MENU:
                setState(DesktopState.CUI_MAIN_MENU);
                break;
            default: {
                setState(DesktopState.CUI_SUB_MENU);
                break;
            }
        }

    }

    public void openCuiMenu(CuiGridHandler.CuiGridType gridType) {
        mCuiPresenter.enterCustomizationMode(gridType);
    }

    @Override
    public void onPageViewSelected(int pageViewId) {
        // In edit or CUI states, selecting the current expand-bounds page adds a page; selecting
        // anything else leaves to NORMAL.
        if (isInCuiState()) {
            if (mDesktopView.getCurrentPage() == pageViewId && isExpandBoundsPage(pageViewId)) {
                handleExpandBoundsPageClicked(pageViewId);
            } else {
                setState(DesktopState.NORMAL);
            }
        }
    }

    @Override
    public void onSelectAsHomePageClicked(int pageIndex) {
        // Only the centred page can become home; tapping another page leaves the menu. The model,
        // indicator and view are all updated so they agree on the home page.
        if (mDesktopView.getCurrentPage() != pageIndex) {
            setState(DesktopState.NORMAL);
        } else {
            if (mDesktopModel.getHomePageId() != pageIndex) {
                mDesktopModel.setHomePageId(pageIndex);
                mPageIndicatorView.setHomepageIndex(getIndicatorHomepagePosition());
                mDesktopView.setHomePageIndex(pageIndex);
                TrackingUtil.sendEvent(
                        "CUI",
                        "HomePageChanged", "",
                        pageIndex);
            }
        }
    }

    @Override
    public void onDeletePageClicked(PageView pageView) {
        // Tapping another page leaves the menu. At or below the minimum page count nothing
        // happens; an empty page is deleted at once, a non-empty one asks for confirmation handled
        // by the dialog listener in the constructor.
        final int pageIndex = pageView.getPageIndex();
        if (mDesktopView.getCurrentPage() != pageIndex) {
            setState(DesktopState.NORMAL);
        } else {
            // Do not allow deleting pages below the minimum number of pages.
            if (mDesktopModel.getPageCount() > DesktopModel.getMinimumNumberOfPages()) {
                if (!mDesktopModel.isPageEmpty(pageIndex)) {
                    DialogFactory.showDialog(DialogFactory.Action.DELETE_PAGE.getTag(),
                            DeletePageDialogFragment.newInstance(
                                    DialogFactory.Action.DELETE_PAGE.getActionCode(), pageIndex));
                } else {
                    deletePage(pageView);
                }
            }
        }
    }

    private void removeTipItem(int id) {
        // A missing tip id is ignored.
        TipItem tipItem = mTipManager.getTipItem(id);
        if (tipItem != null) {
            removeTipItem(tipItem);
        }
    }

    private void removeTipItem(TipItem tipItem) {
        mDesktopModel.removeItemAndUpdate(tipItem);
        mTipManager.unregisterTipItem(tipItem);
    }

    /**
     * The old state is handled first: leaving both CUI states for a non-CUI one exits
     * customization. Entering edit or CUI hides the status bar, sets up edit mode once, removes
     * the enter tip, disables item touch and zooms in. Entering NORMAL resets the exit state,
     * restores touch and zooms out, disabling edit mode only after the zoom ends. mState changes
     * only at the end, so code inside still sees the old state.
     */
    public void setState(DesktopState state) {
        if (state != mState) {
            DesktopState oldDesktopState = mState;
            switch (oldDesktopState) {
                case CUI_SUB_MENU:
                case CUI_MAIN_MENU:
                    if (state != DesktopState.CUI_SUB_MENU
                            && state != DesktopState.CUI_MAIN_MENU) {
                        mCuiPresenter.exitCustomizationMode();
                    }
                    break;
                default:
                    break;
            }

            final DesktopView.DesktopZoomLevel zoomLevel =
                    getZoomLevelFromState(state, LayoutUtils.isLandscape(mScene));
            switch (state) {
                case CUI_SUB_MENU:
                case CUI_MAIN_MENU:
                case EDIT: {
                    if (mIsOpen) {
                        mFragmentHandler.showStatusBar(false);
                    }
                    if (!mDesktopView.isEditModeEnabled()) {
                        // Edit mode is enabled with dragging only while the page count is below
                        // the model's maximum.
                        boolean dragEnabled =
                                mDesktopModel.getPageCount() < mDesktopModel
                                        .getMaxNumberOfPages();
                        mDesktopView.enableEditMode(dragEnabled);
                        if (!mAdapter.hasItemViewOptionChecker()) {
                            mAdapter.setItemViewOptionChecker(new ItemViewOptionChecker(
                                    mPackageHandler));
                        }
                        // The uninstall count restarts when edit mode is entered and is sent with
                        // the "EditMode" event when it ends.
                        mTrackUninstallCount = 0;
                    }
                    removeTipItem(mDesktopModel.getPreferences().getDesktopEnterTipId());
                    mDesktopView.updateEditButtonsVisibility();
                    mDesktopView.setItemViewsTouchable(false);
                    updatePageIndicatorVisibility(shouldShowPageIndicator(state));

                    // Animate to cui/edit mode zoom level.
                    mDesktopView.setZoomLevel(zoomLevel, true);
                    break;
                }
                default: {
                    mCuiExitState = DesktopState.EDIT;
                    if (mIsOpen) {
                        mFragmentHandler.showStatusBar(true);
                    }
                    mDesktopView.setItemViewsTouchable(true);
                    mAdapter.setItemViewOptionChecker(null);
                    updatePageIndicatorVisibility(shouldShowPageIndicator(state));

                    // Animate out of cui/edit mode.
                    mDesktopView.setZoomLevel(zoomLevel, true,
                            new DynamicsTask.Listener.Adapter() {
                                @Override
                                public void onFinish(DynamicsTask task, Dynamics dynamics) {
                                    mDesktopView.disableEditMode();
                                    TrackingUtil.sendEvent(
                                            getTrackingCategory(),
                                            "EditMode", "",
                                            mTrackUninstallCount);
                                }
                            });

                    break;
                }
            }

            // Set the zoom levels to use in each orientation.
            mDesktopView.setDesiredLandscapeZoomLevel(getZoomLevelFromState(state, true));
            // Both orientations get a zoom level for the new state, so a rotation keeps it.
            mDesktopView.setDesiredPortraitZoomLevel(getZoomLevelFromState(state, false));
            TrackingUtil.setScreen(TrackingUtil.getDesktopScreen(state));
            mState = state;
            notifyDesktopStateChanged(oldDesktopState, state);
        }
    }

    /**
     * CUI_SUB_MENU is always HIGH, EDIT is LOW, NORMAL is NONE, and CUI_MAIN_MENU depends on the
     * landscape portrait-layout check.
     */
    private DesktopView.DesktopZoomLevel getZoomLevelFromState(DesktopState state,
            boolean isLandscape) {
        DesktopView.DesktopZoomLevel desktopZoomLevel;
        switch (state) {
            case CUI_SUB_MENU: {
                desktopZoomLevel = DesktopView.DesktopZoomLevel.HIGH;
                break;
            }
            case CUI_MAIN_MENU: {
                if (isLandscape && LayoutUtils.usePortraitLayoutInLandscapeOrientation(mScene)) {
                    desktopZoomLevel = DesktopView.DesktopZoomLevel.HIGH;
                } else {
                    desktopZoomLevel = DesktopView.DesktopZoomLevel.LOW;
                }
                break;
            }
            case EDIT: {
                desktopZoomLevel = DesktopView.DesktopZoomLevel.LOW;
                break;
            }
            default: {
                desktopZoomLevel = DesktopView.DesktopZoomLevel.NONE;
            }
        }
        return desktopZoomLevel;
    }

    /**
     * @param visible if the delete drop zone screen wrapper should be visible.
     * @param showCancel True to offer cancel instead of remove.
     */
    public void updateTopComponentsVisibility(boolean visible, boolean showCancel) {
        // When the zone hides in normal state, the status bar comes back 200 ms later.
        if (visible) {
            mDeleteDropZoneScreenWrapper.show(showCancel);
        } else {
            mDeleteDropZoneScreenWrapper.hide();
            if (isInNormalState()) {
                mMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFragmentHandler.showStatusBar(true);
                    }
                }, 200);
            }
        }
    }

    /**
     * Show or hide the page indicator displayed in desktop edit mode.
     *
     * @param show True if indicator should be shown, false otherwise.
     */
    public void updatePageIndicatorVisibility(boolean show) {
        // Showing reapplies the auto-hide setting; hiding turns auto-hide off so the indicator
        // stays hidden.
        if (show) {
            mPageIndicatorView.setAutoHide(mAutoHidePageIndicator);
            mPageIndicatorView.showPageIndicator();
        } else {
            mPageIndicatorView.setAutoHide(false);
            mPageIndicatorView.hidePageIndicator();
        }
    }

    /**
     * Only NORMAL and EDIT show the indicator; CUI menus hide it.
     */
    private static boolean shouldShowPageIndicator(DesktopState state) {
        return state == DesktopState.NORMAL || state == DesktopState.EDIT;
    }

    /**
     * Shows a toast when a widget has crashed.
     */
    private void showErrorRunningWidgetToast(UUID uuid) {
        // Falls back to a generic message when the widget manager or label is unavailable.
        String unknownWidget = mContext.getString(R.string.home_error_unknown_widget);
        HomeAdvWidgetManager homeAdvWidgetManagerInstance =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (homeAdvWidgetManagerInstance != null) {
            String label = homeAdvWidgetManagerInstance.getLabel(uuid);
            if (label != null) {
                String cannotOpenWidget = mContext.getString(R.string.home_error_running_widget,
                        label);
                Toast.makeText(mContext, cannotOpenWidget, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, unknownWidget, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mContext, unknownWidget, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the AdvWidgetItems whose package caused the exception.
     *
     * @param exception The exception that caused a widget to crash.
     */
    @Override
    public void onUncaughtException(Exception exception) {
        // Every widget whose package appears in the stack trace is deleted; only the first item
        // supplies the label and log details. After the deletion is written an AdvWidgetException
        // is thrown from the write callback.
        List<Item> advWidgetItems = getAllAdvWidgetItemsInPackageCausingException(exception);
        if (!advWidgetItems.isEmpty()) {
            String className = null;
            String packageName = null;
            UUID uuid = null;
            Item item = advWidgetItems.get(0);
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                className = advWidgetItem.getClassName();
                packageName = advWidgetItem.getPackageName();
                uuid = advWidgetItem.getId();
            }
            showErrorRunningWidgetToast(uuid);
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA(
                    "AdvWidget", mContext, packageName, className,
                    "UncaughtException due to ",
                    exception);

            mDesktopModel.deleteItems(advWidgetItems, new OnWriteCompletedCallback() {

                @Override
                public void onWriteCompleted() {
                    throw new AdvWidgetException("AdvWidget");
                }

            });
        }
    }

    /**
     * Gets all AdvWidgetItems that have a package name that matches the stack trace of an exception.
     *
     * @param exception The exception that caused a widget to crash.
     * @return All AdvWidgetItems that have a package name that matches the stack trace of an exception.
     */
    public List<Item> getAllAdvWidgetItemsInPackageCausingException(Throwable exception) {
        // Matches by prefix: a widget in package a.b matches any frame whose class name starts
        // with a.b; each widget is added once.
        List<Item> advWidgetItems = new ArrayList<Item>();

        StackTraceElement[] trace = exception.getStackTrace();
        for (Item item : mDesktopModel.getItems()) {
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem)item;

                String itemPackageName = item.getPackageName();
                for (StackTraceElement traceElement : trace) {
                    String className = traceElement.getClassName();
                    if (className != null && className.startsWith(itemPackageName)) {
                        advWidgetItems.add(advWidgetItem);
                        break;
                    }
                }
            }
        }

        return advWidgetItems;
    }

    public void startSearch(String query, boolean select, Bundle extra) {
        mHomeSearchManager.startSearch(query, select, extra);
    }

    /**
     * Adds listeners to the desktop view when it is present to be able to handle interactions
     * @param desktopView the view
     */
    public void setView(DesktopView desktopView) {
        // Must precede any event handling. It registers the drop target and marks the view as a
        // background drop target, attaches the indicator, shows the progress bar if configured,
        // and publishes this presenter through getInstance.
        setPageViewGroup(desktopView);
        mDesktopView = desktopView;
        mDesktopView.setProperty("DropTarget.DropTarget", mDropTarget);
        mDesktopView.setProperty("DropTarget.IsBackgroundDropTarget");
        mDesktopView.setPageIndicatorView(mPageIndicatorView);
        if (mShowLoadingProgress) {
            mDesktopView.showProgressBar();
        }
        sInstance = this;
    }

    public void setStageView(StageView stageView) {
        mDesktopView.setStageView(stageView);
    }

    /**
     * Position of the home page in the adapter's left-to-right list, e.g. pages [3, 4, 5] with
     * home 4 give 1; Integer.MIN_VALUE if absent.
     */
    private int getIndicatorHomepagePosition() {
        int indicatorPosition = Integer.MIN_VALUE;
        int[] leftToRightPageIds = mAdapter.getPages();
        if (leftToRightPageIds != null) {
            int homePage = mAdapter.getHomePage();
            for (int i = 0; i < leftToRightPageIds.length; i++) {
                if (leftToRightPageIds[i] == homePage) {
                    indicatorPosition = i;
                    break;
                }
            }
        }
        return indicatorPosition;
    }

    /**
     * Sets the delete drop zone screen wrapper.
     *
     * @param screenWrapper The delete drop zone screen wrapper.
     */
    public void setDeleteAreaScreenWrapper(DeleteDropZoneScreenWrapper screenWrapper) {
        mDeleteDropZoneScreenWrapper = screenWrapper;
    }

    public void showCuiMenu() {
        mCuiPresenter.show();
    }

    /**
     * The CUI or edit mode closes on screen off unless a dialog or intent request is pending,
     * closing any folder first.
     */
    public void onScreenOff() {
        // Close the CUI when screen is off
        if (isInCuiState() && !isActionOngoing()) {
            mFolderOpener.close(false);
            setState(DesktopState.NORMAL);
        }
    }

    /**
     * Check if there is an ongoing action e.g. dialog is showing.
     *
     * @return <code>true</code> if an action is in progress.
     */
    private boolean isActionOngoing() {
        return mFragmentHandler.hasOpenDialog() || mIntentHandler.isRequestPending();
    }

    public void addCuiListener(CuiPresenterListener listener) {
        mCuiPresenter.addListener(listener);
    }

    /**
     * Adds a listener for desktop presenter events.
     *
     * @param listener the listener to add.
     */
    public void addDesktopPresenterListener(DesktopPresenterListener listener) {
        mListeners.add(listener);
    }

    public void addItemToDesktop(Item item, boolean resizableFrame) {
        // The listener is set before the model add so the new view's addition is caught; if the
        // model refuses the item, the listener is removed.
        if (resizableFrame) {
            // Add the resizable frame when the item is added.
            mDesktopView.setPageItemViewListener(
                    item.getUniqueId(), new DesktopResizeFrameHandler(item.getUniqueId()));
        }

        if (!mDesktopModel.addItemToDesktop(item)) {
            mDesktopView.removePageItemViewListener();
        }
    }

    public boolean isSpaceAvailable(int spanX, int spanY) {
        return mDesktopModel.isSpaceAvailable(mGrid, spanX, spanY);
    }

    /**
     * Signal that the launcher has entered transfer mode.
     */
    public void enterTransferMode() {
        // The flag flips in any state, but listeners are told only in normal state; exit likewise
        // notifies only if normal at exit time.
        if (!mInTransferMode) {
            mInTransferMode = true;
            if (isInNormalState()) {
                if (mDeleteDropZoneScreenWrapper.isVisible()) {
                    // Hide status bar when delete area is visible
                    mFragmentHandler.showStatusBar(false);
                }
                for (DesktopPresenterListener listener : mListeners) {
                    listener.onTransferModeEnter();
                }
            }
        }
    }

    /**
     * Signal that the launcher has exited transfer mode.
     */
    public void exitTransferMode() {
        if (mInTransferMode) {
            mInTransferMode = false;
            if (isInNormalState()) {
                for (DesktopPresenterListener listener : mListeners) {
                    listener.onTransferModeExit();
                }
            }
        }
    }

    private void notifyDesktopStateChanged(DesktopState oldDesktopState, DesktopState newState) {
        for (DesktopPresenterListener listener : mListeners) {
            listener.onStateChanged(oldDesktopState, newState);
        }
    }

    private void setupAutoMoveManager() {
        // The old manager is destroyed first; the new one gets the same listener so auto-move
        // refreshes continue.
        if (mAutoMoveManager != null) {
            mAutoMoveManager.onDestroy();
        }

        DesktopAutoMoveManager desktopAutoMoveManager = new DesktopAutoMoveManager(mContext,
                mGrid, mDesktopModel);
        if (isAutoPackEnabled()) {
            mAutoMoveManager = new GroupItemMoveManager(mContext, mDesktopModel,
                    desktopAutoMoveManager);
        } else {
            mAutoMoveManager = desktopAutoMoveManager;
        }

        mAutoMoveManager.registerListener(mAutoMoveEventListener);
    }

    private void setupProgressBar() {
        // The callback fires on the first loaded batch, hides the bar, and posts its own removal
        // to the main handler so it runs after the callback returns.
        mShowLoadingProgress =
                mContext.getResources().getBoolean(R.bool.show_loading_progress);
        if (mShowLoadingProgress) {
            mOnResourceBatchLoadedCallback = new ResourceHandler.OnResourceBatchLoadedCallback() {

                @Override
                public void onResourceBatchLoaded() {
                    if (mDesktopView != null) {
                        mDesktopView.hideProgressBar();
                    }
                    mMainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mDesktopModel.removeOnResourceBatchLoadedListener(mOnResourceBatchLoadedCallback);
                            mOnResourceBatchLoadedCallback = null;
                        }
                    });
                }
            };
            mDesktopModel.addOnResourceBatchLoadedListener(mOnResourceBatchLoadedCallback);
        }
    }
}
