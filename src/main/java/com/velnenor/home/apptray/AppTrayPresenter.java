package com.velnenor.home.apptray;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.ItemViewOptionChecker;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderHintManager;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.HomeActionBar;
import com.velnenor.home.presenter.view.PageIndicatorView;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.search.SearchablePageViewPresenter;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewGroupListener;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The presenter of the app tray.
 * <p>
 * The presenter is responsible of listening to model updates and
 * also update the app tray view when needed. Updates to the app
 * tray model should be made via this class to maintain a single
 * flow of data.
 */
public class AppTrayPresenter extends SearchablePageViewPresenter implements ScaleGestureDetector.OnScaleGestureListener,
        PopupMenu.OnMenuItemClickListener, AppTrayView.AppTrayViewTouchListener, PageIndicatorView.Listener,
        PageItemViewListener, PageViewGroupListener {

    /**
     * Identifiers for states used in the app tray.
     */
    public enum AppTrayState {
        APPTRAY_STATE_EDIT,
        APPTRAY_STATE_NORMAL,
    }

    private static class AppTrayTransferable extends PageItemViewTransferable {
        public AppTrayTransferable(PageItemView itemView) {
            super(itemView);
        }

        // All transferable items in the AppTray are 1x1
        @Override
        public int getColSpan() {
            return 1;
        }

        @Override
        public int getRowSpan() {
            return 1;
        }
    }

    /**
     * Class specifying what should happen when a drag and drop session takes place inside the app
     * tray.
     */
    private class AppTrayDropTarget implements ModelObserver, DropTarget {

        /**
         * A helper class used to create and remove single-cell empty spaces from the app tray.
         */
        private final class HoleMaker implements Runnable {

            private int mHolePage = -1;

            private int mHolePosition = -1;

            /**
             * Cancels the making of a hole and any already launched processes.
             *
             * @param animate Set to true to animate the removal of the hole.
             */
            void cancel(boolean animate) {
                // We can ignore the animate flag as the app tray currently doesn't animate
                // the creation/removal of holes.
                mHolePage = -1;
                mHolePosition = -1;
                // Also removes any pending run, so a scheduled makeRoom cannot fire after the drag
                // has left the zone. Clearing the page and position lets the next updateHole with
                // the same values start again.
                mPostman.removeCallbacks(this);
            }

            /**
             * Update the position and page of the hole.
             *
             * @param page Page number to create the hole
             * @param position Position to create the hole
             *
             * @return True if the process of creating the hole was launched, otherwise false.
             */
            boolean updateHole(int page, int position) {
                // Repeated over() events for the same cell return false, so the 200 ms timer is
                // not restarted. Moving to a different cell cancels the pending run and starts the
                // delay again, so the hole only follows once the drag rests on a cell.
                if ((page == mHolePage) && (position == mHolePosition)) {
                    return false;
                }
                mHolePage = page;
                mHolePosition = position;
                mPostman.removeCallbacks(this);
                mPostman.postDelayed(this, 200L);
                return true;
            }

            @Override
            public void run() {
                Item previousSpillOver = mSpillOverItem;
                // makeRoom may push an item off the page. The item pushed off earlier is shown
                // again only if a different item spills now, and the new spill-over item is
                // hidden.
                mSpillOverItem = mAdapter.makeRoom(mHolePage, mHolePosition);

                if ((previousSpillOver != null) && (previousSpillOver != mSpillOverItem))
                    setItemVisibility(previousSpillOver, true /* visible */);

                if (mSpillOverItem != null) {
                    PageItemView itemView = getPageItemView(mHolePage, mSpillOverItem);
                    if (itemView != null)
                        itemView.setVisible(false);
                }

                // drop() looks up the target item at mDragPosition, so it has to follow the hole
                // once the hole is made.
                mDragPosition = mHolePosition;
            }
        }

        /**
         * A folder hint manager for the app tray. This class creates the illusion of items
         * jumping inside folders by manipulating the item views associated with the dragged item.
         */
        private final class AppTrayFolderHintManager extends FolderHintManager {

            public AppTrayFolderHintManager(Scene scene) {
                super(scene, mFolderHintScaleFactor, mUserSettings);
            }

            @Override
            protected long getHiddenItemId() {
                return mHiddenItemId;
            }

            @Override
            protected void moveToCurrentPage() {
                AppTrayDropTarget.this.moveHintViewToCurrentPage();
            }

            @Override
            protected boolean postDelayed(Runnable runnable, long delayMillis) {
                return mPostman.postDelayed(runnable, delayMillis);
            }

            @Override
            protected void removeCallbacks(Runnable runnable) {
                mPostman.removeCallbacks(runnable);
            }

            @Override
            protected void reset() {
                resetFolderHint();
            }

            @Override
            protected void setFolderHintView(Image hintView) {
                mHintView = hintView;
            }

            @Override
            protected void setHiddenItemId(long itemId) {
                mHiddenItemId = itemId;
            }

            @Override
            protected void setHiddenView(PageItemView view) {
                mHiddenView = view;
            }

            @Override
            protected void setOverlappedFolderId(long id) {
                mOverlappedFolderId = id;
            }
        }

        /**
         * The position of the movable margin to the left.
         */
        private final int mPageSwitchMarginLeft;

        /**
         * The position of the movable margin to the right.
         */
        private final int mPageSwitchMarginRight;

        /**
         * Extra offset added to the margins when checking if the drag is close to the next page.
         */
        private final int mPageSwitchNudgeOffset;

        /**
         * The duration in ms before page switch is performed when hovering over the edge pages.
         */
        private final int mMinPageSwitchDuration;

        /**
         * The duration in ms before first time page switch is performed when hovering over the
         * edge pages.
         */
        private final int mFirstPageSwitchWaitDuration;

        /**
         * The view hosting the drop target.
         */
        private final View mPostman;

        /**
         * Handles the folder hint animations during a drag.
         */
        private final AppTrayFolderHintManager mFolderHintManager;

        /**
         * The view that is used when hinting that a folder gets created.
         */
        private Image mHintView = null;

        /**
         * The id of the item that is being over a folder. Its value is {@link Long#MIN_VALUE} if no
         * folder is being covered.
         */
        private long mOverlappedFolderId = Long.MIN_VALUE;

        /**
         * The view that gets hidden when showing the folder hint animation. It is used as a
         * reference when moving the hint view if the page changes during the drag.
         */
        private PageItemView mHiddenView = null;

        /**
         * The id of the item that has been hidden when showing the folder hint animation. The
         * value is {@code -Long.MAX_VALUE} if no item is being hidden.
         */
        private long mHiddenItemId = -Long.MAX_VALUE;

        /**
         * Represents an empty cell where the dragged widget will be placed in the
         * actual model.
         */
        private final HoleMaker mHoleMaker = new HoleMaker();

        /**
         * Flag to determine if page switching is occurring.
         */
        private boolean mSwitchingPages = false;

        /**
         * Drag position.
         */
        private int mDragPosition = -1;

        /**
         * An item that has spilled over during a "make room" operation based on the current drag
         * position.
         */
        private Item mSpillOverItem = null;

        /**
         * Threshold for the marginal to the left or right of the dragged item when determining if
         * we should create a new cell for a new item or go into a folder.
         * To be determined from the size of the actual icon.
         */
        private int mMoveMargin = -1;

        /**
         * <code>true</code> if the item being dragged is outside the initial position.
         */
        private boolean mIsItemDraggedOutsideOriginalPosition;

        /**
         * Flag to determine page switch direction.
         */
        private boolean mSwitchToNextPage;

        /**
         * Constructs a drop target instance.
         *
         * @param scene The scene from which to extract the drop view.
         * @param resources The resources to obtain drop target configurations.
         */
        public AppTrayDropTarget(Scene scene, Resources resources) {
            mPageSwitchMarginLeft = resources.getDimensionPixelOffset(R.dimen.apptray_page_switch_margin_left);
            mPageSwitchMarginRight = resources.getDimensionPixelOffset(R.dimen.apptray_page_switch_margin_right);
            mPageSwitchNudgeOffset = resources.getDimensionPixelOffset(R.dimen.apptray_page_switch_nudge_offset);
            mMinPageSwitchDuration = resources.getInteger(R.integer.apptray_min_page_switch_duration);
            mFirstPageSwitchWaitDuration = resources.getInteger(R.integer.apptray_first_page_switch_wait_duration);
            mSwitchingPages = false;
            mPostman = scene.getView();
            mFolderHintManager = new AppTrayFolderHintManager(scene);
        }

        /**
         * Find a free slot within the models and place the item.
         *
         * @param item The item to place
         * @return <code>true</code> if a slot was available.
         */
        private boolean addItemInFreeSlot(Item item) {
            boolean slotAvailable = mAdapter.dropItem(item);
            mAdapter.removeEmptyPages();
            List<Item> updateItems = mAdapter.removeHoles();

            cleanup();

            mAppTrayModel.updateModelAndItems(updateItems, new ArrayList<Item>());

            return slotAvailable;
        }

        /**
         * Cleans up any residue from a drag and drop operation.
         */
        private void cleanup() {
            // Undoes drag residue in a fixed set of steps: show the spill-over again, stop the
            // page timer, reset the hint, cancel the hole timer, clear the pickup, stop observing
            // the model, and clear the overlapped folder.
            if (mSpillOverItem != null) {
                setItemVisibility(mSpillOverItem, true /* visible */);
            }
            mSpillOverItem = null;
            stopPageSwitching();
            resetFolderHint();
            mHoleMaker.cancel(true /* animate */);

            mAdapter.clearPickup();

            mAppTrayModel.removeModelObserver(this);
            mOverlappedFolderId = Long.MIN_VALUE;
        }

        /**
         * Returns the unsnapped column position in which the item being dragged is located, based
         * on the given absolute position.
         *
         * @param absPos Absolute x-position of the dragged position within the model.
         *
         * @return The unsnapped column in which the item being dragged is located.
         */
        private float getCol(float absPos) {
            return absPos / mGrid.getCellWidth();
        }

        /**
         * Retrieve item from position.
         *
         * @param col
         *            The column of the position
         * @param row
         *            The row of the position in the current page
         * @return item that is at the position. <code>null</code> if no item
         *         could be found at the specified position
         */
        private Item getItemAtLocation(int col, int row) {
            int index = row * mGrid.getNumCols() + col;
            return mAdapter.getItemAtLocation(mView.getCurrentPage(), index);
        }

        /**
         * Returns the pilot icon for a specific item.
         *
         * @param page Page number
         * @param item Which item to get the PageItemView from
         * @return The pilot icon. <code>null</code> if it could not be found.
         */
        private PageItemView getPageItemView(int page, Item item) {
            PageView targetPage = mView.findPage(page);
            return targetPage != null ? targetPage.getItem(item) : null;
        }

        /**
         * Returns the pilot icon for a specific item.
         *
         * @param item Which item to get the PageItemView from
         * @return The pilot icon. <code>null</code> if it could not be found.
         */
        private PageItemView getPageItemView(Item item) {
            for (int i = 0; i < mView.getPageCount(); i++) {
                PageItemView itemView = getPageItemView(i, item);
                if (itemView != null) {
                    return itemView;
                }
            }
            return null;
        }

        /**
         * Returns the unsnapped row position in which the item being dragged is located, based
         * on the given absolute position.
         *
         * @param absPos Absolute y-position of the dragged position within the model.
         *
         * @return The unsnapped row in which the item being dragged is located.
         */
        private float getRow(float absPos) {
            return absPos / mGrid.getCellHeight();
        }

        /**
         * Move items to the left when a hole is active.
         *
         * @param page The current page
         * @param position The current position of the hole
         */
        private void handleMoveLeftZone(int page, int position) {
            resetFolderHint();
            // The hole is already just left of, or at, the hovered item on this page, so any
            // pending hole change is cancelled.
            if (mAdapter.getHolePage() == page
                    && (mAdapter.getHolePosition() == position - 1 || mAdapter.getHolePosition() == position)) {
                mHoleMaker.cancel(false /* animate */);
            } else if (mAdapter.getHolePage() == page && mAdapter.getHolePosition() < position) {
                mHoleMaker.updateHole(page, position - 1);
            } else {
                mHoleMaker.updateHole(page, position);
            }
        }

        /**
         * Move items to the right when a hole is active.
         *
         * @param page The current page
         * @param position The current position of the hole
         */
        private void handleMoveRightZone(int page, int position) {
            resetFolderHint();
            // The hole is already just right of, or at, the hovered item on this page, so any
            // pending hole change is cancelled.
            if (mAdapter.getHolePage() == page
                    && (mAdapter.getHolePosition() == position + 1 || mAdapter.getHolePosition() == position)) {
                mHoleMaker.cancel(false /* animate */);
            } else if (mAdapter.getHolePage() == page && mAdapter.getHolePosition() < position) {
                mHoleMaker.updateHole(page, position);
            } else if (!isRightEdge(position)) {
                mHoleMaker.updateHole(page, position + 1);
            }
        }

        private boolean inTransferMode() {
            // True only while a transfer is running and that transfer is with this drop target.
            return (mTransferHandler != null) && mTransferHandler.isInTransfer()
                    && mTransferHandler.isOurTransfer(this);
        }

        /**
         * Determines if the given position is close to the edge of the screen indicating that page
         * switches should be performed.
         *
         * @param x The x-position of the point to check.
         *
         * @return Returns <code>true</code> if x is inside a margin, <code>false</code> otherwise.
         */
        private boolean isCloseToNextPage(float x) {
            boolean isCloseToNextPage = false;
            int currentPage = mView.getCurrentPage();
            int numberOfPages = mAdapter.getPageCount();
            // The margins here are widened by the nudge offset, while switchPageIfNeeded tests the
            // narrower margins. The left edge only counts when not on the first page.
            if (x < mPageSwitchMarginLeft + mPageSwitchNudgeOffset) {
                if (currentPage > 0) {
                    isCloseToNextPage = true;
                }
            } else if (x > (mView.getWidth() - (mPageSwitchMarginRight + mPageSwitchNudgeOffset))) {
                if (currentPage < numberOfPages) {
                    isCloseToNextPage = true;
                }
            }
            return isCloseToNextPage;
        }

        /**
         * Retrieve whether position is at the end of the list of components, that is at the end of
         * a row.
         *
         * @param position the position index.
         * @return <code>true</code> if it is at the end.
         */
        private boolean isRightEdge(int position) {
            return position % mGrid.getNumCols() == mGrid.getNumCols() - 1;
        }

        /**
         * Moves the last folder hint view to the current page.
         * <p>
         * Since folder hint views aren't part of any page, we must move it manually between page
         * breaks during the drag.
         */
        private void moveHintViewToCurrentPage() {
            int page = mView.getCurrentPage();
            PageView currentPage = mView.findPage(page);
            if (currentPage == null) {
                // A hint can only be moved onto a page that has a view.
                throw new IllegalStateException();
            }
            // Assumes both the hint view and the hidden view are set. It does nothing when the
            // hint already shares a parent with the hidden view, and otherwise moves the hint from
            // its old parent to the current page.
            Component parentHintView = mHintView.getParent();
            if (parentHintView != mHiddenView.getParent()) {

                if (parentHintView != null) {
                    parentHintView.removeChild(mHintView);
                }
                currentPage.addChild(mHintView);
            }
        }

        /**
         * Resets folder hint.
         */
        private void resetFolderHint() {
            // Pending hint callbacks are cancelled first. Views are restored only while an item is
            // hidden. mOverlappedFolderId is not reset here.
            mFolderHintManager.cancel();
            // Must match the no-item value set in the field initializer and below.
            if (mHiddenItemId != -Long.MAX_VALUE) {
                if (mHintView != null) {
                    mHintView.setVisible(false);
                    mHintView = null;
                }
                if (mHiddenView != null) {
                    mHiddenView.setVisible(true);
                }
                mHiddenItemId = -Long.MAX_VALUE;
            }
        }

        /**
         * Sets the visibility of the item view of the given item.
         *
         * @param item An item.
         * @param visible <code>true</code> to make visible, otherwise <code>false</code>.
         *
         * @see PageItemView#setVisible(boolean)
         */
        private void setItemVisibility(Item item, boolean visible) {
            PageItemView itemView = getPageItemView(item);
            if (itemView != null) {
                itemView.setVisible(visible);
            }
        }

        /**
         * Handles page switching when hovering over the edge pages. The drop target implementation
         * uses the configuration of margins to determine if a page switch is required. If this
         * method decides that a page switch is required it will enable lifecycle management of
         * page switching. When hovering on top of the edge pages the first page switch will be
         * executed after FirstPageSwitchWaitDuration milliseconds. When consecutive
         * switching counter timer is reached MinPageSwitchDuration milliseconds has passed and a
         * page switch will be executed.
         *
         * @see #stopPageSwitching()
         *
         * @param x x position to check during drag & drop.
         *
         * @return <code>true</code> if page switching was triggered.
         */
        private boolean switchPageIfNeeded(float x) {
            float pageSwitchMarginLeft = mPageSwitchMarginLeft;
            int pageSwitchMarginRight = (int) mView.getWidth() - mPageSwitchMarginRight;
            boolean switchPages = true;
            if (x < pageSwitchMarginLeft) {
                mSwitchToNextPage = false;
            } else if (x > pageSwitchMarginRight) {
                mSwitchToNextPage = true;
            } else {
                switchPages = false;
            }
            // Only a change between switching and not switching starts or stops the timer. Staying
            // in a margin keeps the running timer, although the direction is still updated on
            // every call.
            if (switchPages != mSwitchingPages) {
                mSwitchingPages = switchPages;
                mPostman.removeCallbacks(mPageSwitcher);
                if (switchPages) {
                    mPostman.postDelayed(mPageSwitcher, mFirstPageSwitchWaitDuration);
                    return true;
                }
            }
            return false;
        }

        private final Runnable mPageSwitcher = new Runnable() {
            @Override
            public void run() {
                // The switcher only acts, and only reschedules itself, while this drop target owns
                // the transfer. The loop therefore ends on its own once the transfer stops.
                if (inTransferMode()) {
                    final int currentPage = mView.getCurrentPage();
                    final int pageCount = mView.getPageCount();
                    if (mSwitchToNextPage) {
                        if (currentPage < pageCount - 1) {
                            mView.setCurrentPage(mView.getCurrentPage() + 1, null);
                        } else if (!mAdapter.isPageEmpty(currentPage) && isOwnOrder()) {
                            int newPage = mAdapter.addPage();
                            mAdapter.notifyContentChanged();
                            mView.setCurrentPage(newPage, null);
                        }
                    } else {
                        // Leaving an empty trailing page (not page 0) first cancels the pending
                        // hole. Content is refreshed after the scroll animation unless the
                        // adapter's hole is still on the page being left.
                        if (mAdapter.isPageEmpty(currentPage) && currentPage > 0 && currentPage == pageCount - 1) {
                            // We have scrolled to an empty page at the end of the view.
                            // Let's remove that page.
                            mHoleMaker.cancel(true /* animate */);
                            mView.setCurrentPage(currentPage - 1, new Animation.Listener.Adapter() {
                                @Override
                                public void onFinish(Animation animation) {
                                    if (mAdapter.getHolePage() != currentPage) {
                                        mAdapter.notifyContentChanged();
                                    }
                                }
                            });
                        } else {
                            mView.setCurrentPage(currentPage - 1, null);
                        }
                    }
                    // The first switch waits mFirstPageSwitchWaitDuration. Every later switch
                    // waits mMinPageSwitchDuration for as long as the drag stays in the margin.
                    mPostman.postDelayed(this, mMinPageSwitchDuration);
                }
            }
        };

        @Override
        public void drop(final Transferable data, int eventType, Image dragAnimation,
                final DropTarget.DropCallback dropCallback) {
            class ResultBase implements ItemCreator.ResultListener {
                @Override
                public void onFailure(int errorId) {
                    if (errorId != 0) {
                        Toast.makeText(mContext, errorId, Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.removeEmptyPages();
                    cleanup();
                    mAdapter.notifyContentChanged();
                    dropCallback.dropFinished(0, null);
                }

                @Override
                public void onResult(Item result) {
                }
            }
            final Item overlappedItem = mAdapter.getItemAtLocation(mView.getCurrentPage(), mDragPosition);
            if (isOwnOrder()) {
                mView.enableItemAnimations(false);
                final Item item = data.getItem();
                // A new folder is created only when the item under the drop is the one the folder
                // hint has hidden, so the hint must be showing over it at drop time. Creating a
                // folder is checked before adding to a folder, so an item that allows both always
                // creates a new folder.
                boolean createFolder = overlappedItem != null && overlappedItem.getUniqueId() == mHiddenItemId
                        && mAppTrayModel.canCreateContainer(item, overlappedItem);
                boolean addToFolder = overlappedItem != null && mAppTrayModel.acceptItem(overlappedItem, item);
                boolean freeSpot = overlappedItem == null;
                // mDraggedView is set only by a long press inside the app tray, so a null value
                // means the dragged item came from elsewhere.
                final boolean isLocal = mDraggedView != null;
                if (createFolder) {
                    final List<Item> items = new ArrayList<Item>(2);
                    final DropEvent dropEvent = new DropEvent(true /* targetPersistent */, 16, isLocal);
                    items.add(overlappedItem);
                    items.add(item);
                    mCreator.createFolder(items, new ResultBase() {
                        @Override
                        public void onResult(Item folder) {
                            mAdapter.removeEmptyPages();
                            List<Item> newItems = mAdapter.removeHoles();
                            List<Item> removedItems = new ArrayList<Item>(2);
                            folder.setPageViewName("apptray");
                            // The folder takes a copy of the overlapped item's location, so later
                            // changes to one location do not affect the other.
                            folder.setLocation(ItemLocation.copy(overlappedItem.getLocation()));
                            // A dragged item that came from outside the app tray is not in this
                            // model, so only a local item is removed.
                            if (isLocal) {
                                removedItems.add(item);
                            }
                            removedItems.add(overlappedItem);
                            if (isLocal) {
                                newItems.remove(item);
                            }
                            newItems.remove(overlappedItem);
                            newItems.add(folder);

                            // Runs before the model update for the same observer reason as in
                            // addItemInFreeSlot. Item animations, turned off at the start of
                            // drop(), are turned back on here.
                            cleanup();

                            mView.enableItemAnimations(true);
                            mAppTrayModel.updateModelAndItems(newItems, removedItems);
                            dropCallback.dropFinished(1, dropEvent);

                            TrackingUtil.sendEvent("Apptray", "FolderCreated", "", 0);
                        }
                    }, mMainThreadHandler);
                    // The announcement is sent as soon as folder creation is requested, before the
                    // result arrives.
                    Accessibility accessibility = mScene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        accessibility.sendEvent(
                                AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                mContext.getString(R.string.home_accessibility_folder_created));
                    }
                } else if (addToFolder) {
                    final DropEvent dropEvent = new DropEvent(true /* targetPersistent */, 8, isLocal);
                    mCreator.addItemToFolder(overlappedItem, item, new ResultBase() {
                        @Override
                        public void onResult(Item result) {
                            if (mDraggedView != null) {
                                // Normal drop
                                mAdapter.removeEmptyPages();
                                List<Item> newItems = mAdapter.removeHoles();
                                List<Item> removedItems = new ArrayList<Item>(1);

                                newItems.remove(item);
                                removedItems.add(item);

                                cleanup();

                                mAppTrayModel.updateModelAndItems(newItems, removedItems);
                                dropCallback.dropFinished(1, dropEvent);
                            } else {
                                // Hotseat drop, no holes have been made for the dropped item.
                                mAdapter.removeEmptyPages();

                                cleanup();

                                mAdapter.notifyContentChanged();
                                dropCallback.dropFinished(1, dropEvent);
                            }

                            if (result instanceof FolderItem) {
                                TrackingUtil.sendEvent("Apptray", "AppAddedToFolder", "",
                                        mAppTrayModel.getNumberOfItemsInFolder((FolderItem) result));
                            }
                        }
                    }, mMainThreadHandler);
                } else if (freeSpot) {
                    final DropEvent dropEvent = new DropEvent(true /* targetPersistent */, 4, isLocal);
                    if (isLocal) {
                        boolean insertedOnPage = addItemInFreeSlot(item);
                        // A local drop with no free slot, where the drag never left its first cell
                        // and the tray is in normal state, switches the tray to edit mode.
                        if (!insertedOnPage && !mIsItemDraggedOutsideOriginalPosition && isInNormalState()) {
                            setState(AppTrayState.APPTRAY_STATE_EDIT);
                        }
                        dropCallback.dropFinished(1, dropEvent);
                        if (insertedOnPage && item != null) {
                            TrackingUtil.sendEvent("Apptray", "ItemMoved", "", 0);
                        }
                    } else {
                        mCreator.copy(item, new ResultBase() {
                            @Override
                            public void onResult(Item result) {
                                // Items from elsewhere are copied, and the copy is tagged for the
                                // app tray before it is placed.
                                result.setPageViewName("apptray");
                                addItemInFreeSlot(result);
                                dropCallback.dropFinished(1, dropEvent);
                            }
                        }, mMainThreadHandler);
                    }
                } else {
                    // There is an item under the drop, but it can neither form nor take a folder,
                    // so the drop is rejected. Empty pages are removed and the content is
                    // refreshed to undo holes made during the drag.
                    mAdapter.removeEmptyPages();
                    cleanup();
                    mAdapter.notifyContentChanged();
                    dropCallback.dropFinished(0, null);
                }
            } else {
                // Outside own order nothing can be moved. Dropping back on the item's own cell
                // enters edit mode, and any other drop shows the cannot-customize dialog.
                if (overlappedItem == null || overlappedItem.getUniqueId() != data.getItem().getUniqueId()) {
                    showCannotCustomizeDialog();
                } else {
                    if (isInNormalState()) {
                        setState(AppTrayState.APPTRAY_STATE_EDIT);
                    }
                }
                dropCallback.dropFinished(0, null);
                cleanup();
            }
        }

        private void showCannotCustomizeDialog() {
            CannotCustomizeDialogFragment dialog = CannotCustomizeDialogFragment.newInstance();
            DialogFactory.showDialog(DialogFactory.Action.CANNOT_CUSTOMIZE.getTag(), dialog);
        }

        @Override
        public boolean enter(Transferable transferable, Image dragAnimation, DropTarget.TransferEvent eventData) {
            // The model observer is registered on every enter and removed again in cleanup. The
            // per-drag position state is reset here.
            boolean isOwnOrder = isOwnOrder();
            mAppTrayModel.addModelObserver(this);
            if (isOwnOrder) {
                if (mMoveMargin == -1) {
                    final int iconSize = mUserSettings.getIconSize(UserSettings.IconType.APPTRAY_ICON);
                    final int actualIconSize = iconSize * 3 / 4;
                    mMoveMargin = (mGrid.getCellWidth() - actualIconSize) / 2;
                }
            }
            mOverlappedFolderId = Long.MIN_VALUE;
            mDragPosition = -1;
            mIsItemDraggedOutsideOriginalPosition = false;
            return isOwnOrder;
        }

        @Override
        public void exit(Transferable transferable, Image dragAnimation) {
            cleanup();
            // A drag from elsewhere has no local item to restore, so the content is refreshed to
            // drop the holes made for it.
            if (mDraggedView == null) {
                mAdapter.notifyContentChanged();
            }
        }

        @Override
        public void onModelChanged() {
            if (inTransferMode()) {
                if (mDraggedView != null) {
                    List<Item> items = mAppTrayModel.getItems();
                    // If the dragged item disappears from the model during the drag, the transfer
                    // is cancelled.
                    if ((items != null) && !items.contains(mDraggedView.getItem())) {
                        mTransferHandler.cancelTransfer();
                    }
                }
            }
        }

        @Override
        public void onModelItemChanged(Item item) {
            // ignore
        }

        @Override
        public void onModelOrderChanged() {
            // ignore
        }

        @Override
        public void over(Transferable data, TransferView dragView, DropTarget.TransferEvent eventData) {
            // Page switching follows the touch point, while the target cell below follows the
            // dragged item's position.
            if (isCloseToNextPage(eventData.xScreenTouchPosition)) {
                switchPageIfNeeded(eventData.xScreenTouchPosition);
            } else {
                stopPageSwitching();
            }
            int currentPage = mView.getCurrentPage();
            PageView page = mView.findPage(currentPage);
            if (page != null) {
                float[] dropPosition = new float[2];
                ComponentTransform.projectScreenPointOnComponent(page, eventData.xScreenItemPosition,
                        eventData.yScreenItemPosition, dropPosition);
                float col = getCol(dropPosition[0]);
                float row = getRow(dropPosition[1]);
                // Clamping to just below the column and row counts keeps the truncated index
                // inside the grid. With 4 columns, a point past the right edge becomes 3.9999,
                // which is column 3, never 4.
                col = MathUtil.clamp(col, 0, mGrid.getNumCols() - 0.0001f);
                row = MathUtil.clamp(row, 0, mGrid.getNumRows() - 0.0001f);

                int previousPotentialHole = mDragPosition;
                // Cells are numbered row by row within the current page. With 4 columns, row 1.6
                // and column 2.3 give 1 * 4 + 2 = 6.
                mDragPosition = ((int) row) * mGrid.getNumCols() + (int) col;

                // Once the drag position differs from an earlier one, this flag stays set for the
                // rest of the drag. The first over() call, with a previous position of -1, does
                // not set it.
                if (!mIsItemDraggedOutsideOriginalPosition && previousPotentialHole != -1 &&
                        previousPotentialHole != mDragPosition) {
                    mIsItemDraggedOutsideOriginalPosition = true;
                }

                if (isOwnOrder()) {
                    Item overlappedItem = getItemAtLocation((int) col, (int) row);
                    PageItemView overlappedItemView = page.getItem(overlappedItem);
                    // A cell counts as occupied only if its item view is visible or a folder hint
                    // is showing. A hidden spill-over or picked-up item therefore counts as an
                    // empty cell.
                    if (overlappedItem != null
                            && ((overlappedItemView != null && overlappedItemView.isVisible()) || (mHintView != null && mHintView
                            .isVisible()))) {
                        // Only the fractional part of the column is kept. Below 0.3 is the left
                        // zone, above 0.7 is the right zone, and the middle 40% is the folder
                        // zone. For example, 2.25 becomes 0.25, which is the left zone.
                        col -= (int) col;
                        if (col < 0.3f) {
                            handleMoveLeftZone(currentPage, mDragPosition);
                        } else if (col > 0.7f) {
                            handleMoveRightZone(currentPage, mDragPosition);
                        } else {
                            mHoleMaker.cancel(false /* animate */);
                            Item item = data.getItem();
                            boolean createFolder = mAppTrayModel.canCreateContainer(item, overlappedItem);
                            boolean addToFolder = mAppTrayModel.acceptItem(overlappedItem, item);
                            if (createFolder) {
                                mFolderHintManager.createHint(overlappedItemView, dragView);
                            } else if (addToFolder && (mOverlappedFolderId != overlappedItem.getUniqueId())) {
                                resetFolderHint();
                                if (overlappedItemView != null) {
                                    Accessibility accessibility = mScene.getAccessibility();
                                    if (accessibility.isEnabled()) {
                                        accessibility.sendEvent(
                                                AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                                overlappedItemView.getButton().getDescription());
                                    }
                                    mFolderHintManager.animateFolder(overlappedItemView, dragView);
                                }
                                mOverlappedFolderId = overlappedItem.getUniqueId();
                            }
                        }
                    } else {
                        resetFolderHint();
                        mHoleMaker.cancel(false /* animate */);

                        mOverlappedFolderId = Long.MIN_VALUE;

                        int currentNumber = mAdapter.getItemsOnPage(currentPage);
                        // The hole is set only when the drag is at or past the number of items on
                        // the page, that is, after the last item. Because of the short-circuit,
                        // setHole is not called at all for an empty cell inside that range.
                        boolean holeSetOnCurrentPage =
                            mDragPosition >= currentNumber && mAdapter.setHole(currentPage, mDragPosition);

                        if (holeSetOnCurrentPage) {
                            Item previousSpillOverItem = mSpillOverItem;
                            mSpillOverItem = mAdapter.makeRoom(currentPage, mDragPosition);

                            if ((previousSpillOverItem != null) && (previousSpillOverItem != mSpillOverItem))
                                setItemVisibility(previousSpillOverItem, true /* visible */);

                            if (mSpillOverItem != null) {
                                setItemVisibility(mSpillOverItem, false);
                            }

                            mAdapter.notifyContentChanged();
                        }
                    }
                }
            }
        }

        /**
         * Cancels any processes related to page switching.
         *
         * @see #switchPageIfNeeded(float)
         */
        public void stopPageSwitching() {
            if (mPostman != null) {
                mPostman.removeCallbacks(mPageSwitcher);
            }
            mSwitchingPages = false;
        }
    }

    private final String mAlphabeticalSortModeTitle;

    private final String mMostUsedSortModeTitle;

    private final String mDownloadedSortModeTitle;

    private final String mOwnOrderSortModeTitle;

    private AppTrayView mView;

    private Grid mGrid;

    private AppTrayState mState = AppTrayState.APPTRAY_STATE_NORMAL;

    private AppTrayState mStateAtTransferStart;

    private float mFolderHintScaleFactor;

    private final AppTrayDropZonePresenter mDropZonePresenter;

    private AppTrayAdapter mAdapter;

    private AppTraySorter mAppTraySorter;

    private PageIndicatorView mPageIndicatorView;

    private float mSearchZoomPosition;

    private final TransferHandler mTransferHandler;

    private final Vibrator mVibrator;

    private FolderManager mFolderManager;

    /**
     * The model belonging to the presenter. Note that this reference might be unnecessary as all
     * model updates should be executed by this presenter, and the presenter has a reference to the
     * adapter.
     */
    private final AppTrayModel mAppTrayModel;

    private AppTrayActionBar mAppTrayActionBar;

    private final ItemCreator mCreator;

    private final Handler mMainThreadHandler;

    /**
     * Whether the search is shown on top of the app tray.
     */
    private boolean mSearchActivityVisible;

    private boolean mSearchCancelled = false;

    private static int sSessionAppStartCount;

    private PageItemView mDraggedView = null;

    private final DragSource mDragSource = new DragSource() {

        private boolean itemExists(Item item) {
            List<Item> items = mAppTrayModel.getItems();
            return items.contains(item);
        }

        @Override
        public void onTransferCanceled(Transferable data) {
            data.getComponent().setVisible(true);

            mAdapter.clearPickup();
            // Re-add the item to the model (in case it was removed).
            if (mDraggedView != null) {
                // The item is put back only if it is still in the model and was picked up, which
                // only happens in own order.
                if (itemExists(mDraggedView.getItem()) && mAdapter.hasOriginalPickupPosition()) {
                    mAdapter.dropItem(mDraggedView.getItem());
                }
            }
            // Clearing the pickup position here keeps a later completion from dropping the item a
            // second time.
            mAdapter.clearOriginalPickupPosition();
            mDraggedView = null;
            mDropZonePresenter.close(true);

            mPageIndicatorView.setVisible(true);
            mAppTrayActionBar.show(true);

            mAdapter.notifyContentChanged();
            mView.endTransferZoom(true);
        }

        @Override
        public void onTransferCompleted(Transferable data, DropEvent dropEvent) {
            // There is no pickup position when the drag started outside own order. Local drops
            // were already placed by the drop target.
            if (!mAdapter.hasOriginalPickupPosition()) {
                mDraggedView = null;
            } else {
                if (!dropEvent.isLocal) {
                    // A persistent target takes the item and the model is updated with it.
                    // Otherwise the item is dropped back into the tray.
                    if (dropEvent.targetPersistent) {
                        List<Item> list = new ArrayList<Item>(1);
                        list.add(data.getItem());

                        mAdapter.clearPickup();
                        mDraggedView = null;
                        mAppTrayModel.updateModel(list);
                    } else {
                        if (mDraggedView != null) {
                            mAdapter.dropItem(mDraggedView.getItem());
                            mAdapter.notifyContentChanged();
                        }
                    }
                }
                mAdapter.clearOriginalPickupPosition();
                mDraggedView = null;
            }
        }
    };

    private final AppTrayDropTarget mDropTarget;

    /**
     * Constructs a presenter instance.
     *
     * @param scene The scene in which the AppTray lives in.
     * @param model The AppTray's model, containing all AppTray data.
     * @param statisticsManager A reference to the statistics manager used for collecting user
     *            events.
     * @param transferHandler The {@link com.velnenor.home.transfer.TransferHandler} that handles
     *            drag and drop.
     * @param folderManager The manager of the folders.
     * @param packageHandler The {@link com.velnenor.home.model.PackageHandler} that handles
     *            activities and metadata.
     * @param intentHandler The {@link com.velnenor.home.IntentHandler} that handles Intents.
     * @param fragmentHandler The {@link FragmentHandler} that handles Fragments.
     * @param grid The grid specific to the AppTray
     * @param dropZonePresenter The presenter of the drop zone.
     * @param dialogHandler The handler of dialogs.
     * @param creator Used for creating item.
     * @param mainThreadHandler Handler of the main thread.
     * @param userSettings The shared preferences to read from.
     * @param searchableModelsWrapper A wrapper for models searchable by the Home search activity.
     */
    public AppTrayPresenter(Scene scene, AppTrayModel model, StatisticsManager statisticsManager,
            TransferHandler transferHandler, FolderManager folderManager, PackageHandler packageHandler,
            IntentHandler intentHandler, FragmentHandler fragmentHandler, Grid grid,
            AppTrayDropZonePresenter dropZonePresenter, DialogHandler dialogHandler, ItemCreator creator,
            Handler mainThreadHandler, UserSettings userSettings, SearchableModelsWrapper searchableModelsWrapper) {
        super(scene, model, intentHandler, dialogHandler, fragmentHandler, packageHandler,
                statisticsManager, searchableModelsWrapper, userSettings);
        Resources res = mContext.getResources();
        mAlphabeticalSortModeTitle = res.getString(R.string.home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt);
        mMostUsedSortModeTitle = res.getString(R.string.home_app_tray_sort_mode_dialog_most_used_sort_mode_txt);
        mDownloadedSortModeTitle = res.getString(R.string.home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt);
        mOwnOrderSortModeTitle = res.getString(R.string.home_app_tray_sort_mode_dialog_own_order_sort_mode_txt);
        mAppTrayModel = model;
        mTransferHandler = transferHandler;
        mFolderManager = folderManager;
        setOpenFolderListener(new AppTrayOpenFolderListener());
        createActionBarView();
        mDropTarget = new AppTrayDropTarget(scene, mContext.getResources());
        updateConfiguration(grid);
        mDropZonePresenter = dropZonePresenter;

        dialogHandler.addDialogActionListener(DialogFactory.Action.UNINSTALL_FOLDER.getActionCode(),
                new FolderUninstallDialogActionListener());

        dialogHandler.addDialogActionListener(DialogFactory.Action.SET_SORT_MODE.getActionCode(),
                new AppTraySortModeDialogActionListener());

        createPageIndicatorView();
        mCreator = creator;
        mMainThreadHandler = mainThreadHandler;
        mVibrator = (Vibrator) mScene.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void createActionBarView() {
        mAppTrayActionBar = new AppTrayActionBar(mScene);
        mAppTrayActionBar.setSearchButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                if (!mFragmentHandler.hasOpenDialog()) {
                    startAppSearch();
                    trackSearchStarted("SearchButtonAppTray");
                }
            }
        });
        mAppTrayActionBar.setOptionsButtonListener(createOptionsButtonListener());
        mAppTrayActionBar.setBackButtonListener(new HomeActionBar.ActionButtonListener() {
            @Override
            public void onClick() {
                onBackButtonPressed();
            }
        });
    }


    /**
     * Creates and returns the grid to be handled by the app tray.
     *
     * @param resourceConfiguration The resource manager from where grid properties will
     *            be extracted from.
     *
     * @return A new grid object to be used in the AppTray.
     */
    public static Grid createAppTrayGrid(ResourceManager resourceConfiguration) {
        int columns = resourceConfiguration.getInteger(R.integer.apptray_grid_columns);
        int rows = resourceConfiguration.getInteger(R.integer.apptray_grid_rows);
        int cellWidth = resourceConfiguration.getDimensionPixelSize(R.dimen.apptray_cell_width);
        int cellHeight = resourceConfiguration.getDimensionPixelSize(R.dimen.apptray_cell_height);
        // Grid takes rows before columns.
        return new Grid(rows, columns, cellWidth, cellHeight);
    }

    private HomeActionBar.ActionButtonListener createOptionsButtonListener() {
        return new HomeActionBar.ActionButtonListener() {
            @Override
            public void onClick() {
                if (!mFragmentHandler.hasOpenDialog()) {
                    Activity activity = mFragmentHandler.getActivityContext();
                    mAppTrayActionBar.showOptionsMenu(activity,
                            AppTrayPresenter.this, isInNormalState());
                }
            }
        };
    }

    private void createPageIndicatorView() {
        mPageIndicatorView = new PageIndicatorView(mScene, R.drawable.home_pagination_deselected,
                R.drawable.home_pagination_selected);
        mPageIndicatorView.setName("AppTrayPageIndicatorView");
        mPageIndicatorView.setPivotPoint(0.5f, 1.0f);
        mPageIndicatorView.setListener(this);
        mPageIndicatorView.setVisible(!LayoutUtils.isLandscape(mScene));
    }

    private void customizeGuiForSearch() {
        mSearchActivityVisible = true;
        mPageIndicatorView.setVisible(false);
        zoomToFitSearchState(true);
    }

    private void displayUninstallableToastIfNeeded() {
        boolean hasUninstallableItems = false;

        // Scanning stops at the first uninstallable item. An empty tray also shows the toast.
        int size = mAdapter.getItemCount();
        for (int i = 0; i < size; i++) {
            if (mAdapter.isUninstallOptionEnabled(i)) {
                hasUninstallableItems = true;
                break;
            }
        }

        if (!hasUninstallableItems) {
            Toast.makeText(mContext, R.string.home_no_uninstallable_apps_txt,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static int doIncrementTrackSessionAppStartCount() {
        // Pre-increment, so the first call returns 1. The counter is static and shared by all
        // presenters in the process.
        return ++sSessionAppStartCount;
    }

    private String getCategoryTitleFromSortMode(AppTrayPreferenceManager.SortMode sortMode) {
        String title;
        switch (sortMode) {
            case ALPHABETICAL: {
                title = mAlphabeticalSortModeTitle;
                break;
            }
            case MOST_USED: {
                title = mMostUsedSortModeTitle;
                break;
            }
            case RECENTLY_INSTALLED: {
                title = mDownloadedSortModeTitle;
                break;
            }
            // Covers OWN_ORDER and any other mode.
            default: {
                title = mOwnOrderSortModeTitle;
                break;
            }
        }
        return title;
    }

    private Item getSearchItem(Item resultItem) {
        // Outside own order, the adapter's own instance that equals the result is returned so it
        // matches the items the view shows.
        if (mAppTraySorter.getSortMode() != AppTrayPreferenceManager.SortMode.OWN_ORDER) {
            List<Item> items = mAdapter.getModelItems();
            int j = items.indexOf(resultItem);
            if (j != -1) {
                return items.get(j);
            }
        }
        return resultItem;
    }

    private void handleIntentActionLocate(Item item, FolderItem folder) {
        // The sorter returns this value for an item that is on no sorted page. The tray then
        // switches to own order without animation and uses the stored location.
        final int NO_PAGE = Integer.MAX_VALUE;
        prepareCloseSearch(true /* animate */);
        int page = NO_PAGE;
        if (mAppTraySorter.getSortMode() != AppTrayPreferenceManager.SortMode.OWN_ORDER) {
            page = mAppTraySorter.getPageFromItem(item);
            if (page == NO_PAGE) {
                setSortMode(AppTrayPreferenceManager.SortMode.OWN_ORDER, false);
            }
        }
        if (page == NO_PAGE) {
            if (folder != null) {
                // An item inside a folder is located by the folder's page.
                page = folder.getLocation().page;
            } else {
                page = item.getLocation().page;
            }
        }
        startJumpAnimation(page, item, folder);
    }

    private void handleOnLongPressEvent(PageItemView item, float xLocation, float yLocation) {
        if (!mTransferHandler.isInTransfer() && item.isDraggable()) {
            // Touch is cancelled on the scrollable content so the long press does not also scroll
            // the page.
            mScene.cancelTouch(mView.getScrollableContent());
            mDraggedView = item;
            // Only in own order is the item lifted out of the page: its view is hidden and it is
            // picked up from the adapter.
            if (isOwnOrder()) {
                mDraggedView.setVisible(false);
            }
            // The state is recorded before the transfer starts so wasInEditStateAtTransferStart
            // reflects the tray as it was when the drag began.
            mStateAtTransferStart = mState;
            mTransferHandler.startTransfer(mDragSource, 12,
                    new AppTrayTransferable(item), xLocation, yLocation);
            // Only remove the view and item from the model when ordering is set to "Own order"
            if (isOwnOrder()) {
                mAdapter.pickup(mDraggedView.getItem());
            } else {
                // Clear the original pickup position in order to handle consecutive long presses
                // in a convenient manner if the sort order is not set to "Own order".
                mAdapter.clearOriginalPickupPosition();
            }
        }
    }

    private void handlePageIndicatorViewUpdate(float scrollPos, float leftmostPage) {
        // The indicator counts from the leftmost page; for example, scroll position 2.25 with
        // leftmost page 0 places it at 2.25.
        mPageIndicatorView.setIndicatorPosition(scrollPos - leftmostPage);
    }

    private void handleSortModeItemClicked(AppTrayPreferenceManager.SortMode sortMode) {
        boolean sortModeChanged = setSortMode(sortMode, true);
        if (sortModeChanged) {
            TrackingUtil.sendEvent("ApptrayDrawer", "SortMode", sortMode.getString(), 0);
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                String categoryTitle = getCategoryTitleFromSortMode(sortMode);
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, categoryTitle);
            }
        }
    }

    private void indicatorScroll(float pageOffset, boolean logEvent) {
        // Drag on the pages stays disabled until onIndicatorReleased. It also stays disabled when
        // the early return below is taken.
        mView.setDragEnabled(false);
        int leftBounds = mView.getLeftmostPage();
        int rightBounds = mView.getRightmostPage();
        // The offset is rounded and counted from the leftmost page, then clamped to the rightmost.
        // With leftmost 0 and offset 2.6 the target is page 3.
        float nextPageIndex = leftBounds + Math.round(pageOffset);
        if (nextPageIndex < leftBounds) {
            return;
        }
        if (nextPageIndex > rightBounds) {
            nextPageIndex = rightBounds;
        }
        // A press always scrolls. A drag scrolls only when the target page changes.
        if (logEvent || !Utils.equals(nextPageIndex, mView.getScrollTarget())) {
            mView.scrollTo(nextPageIndex);
            TrackingUtil.sendEvent("Apptray", "PageIndicatorScroll", "", 0);
        }
    }

    private boolean isOwnOrder() {
        // Before a sorter is set, the tray behaves as a sorted, non-own-order tray.
        return  mAppTraySorter != null && mAppTraySorter.getSortMode() == AppTrayPreferenceManager.SortMode.OWN_ORDER;
    }

    private void moveFolderContentsToAppTray(FolderItem folder) {
        List<Item> folderItems = mFolderManager.getFolderItems(folder);
        // A null list leaves the folder in place. Only activity items are re-added, each as a new
        // ActivityItem at the end of the tray.
        if (folderItems != null) {
            mAppTrayModel.deleteItem(folder);
            for (Item item : folderItems) {
                if (item instanceof ActivityItem) {
                    ActivityItem activity = new ActivityItem((ActivityItem) item);
                    mAppTrayModel.addItemLast(activity);
                }
            }
            List<Item> deletedItems = new ArrayList<Item>();
            deletedItems.add(folder);
            mAppTrayModel.updateModel(deletedItems);
        }
    }

    private void prepareCloseSearch(boolean animated) {
        // The flag is cleared first so zoomToFitSearchState zooms back to 0. With animation, the
        // zoom waits for the action bar's exit animation to finish.
        mSearchActivityVisible = false;
        mPageIndicatorView.setVisible(true);
        if (animated) {
            mAppTrayActionBar.exitSearchMode(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    zoomToFitSearchState(true);
                }
            });
        } else {
            mAppTrayActionBar.exitSearchMode();
            zoomToFitSearchState(false);
        }
    }

    private boolean setSortMode(AppTrayPreferenceManager.SortMode sortMode, boolean animate) {
        if (mAppTraySorter.getSortMode() != sortMode) {
            PageViewGroup.ItemAnimationType updateItemAnimationType = mView.getUpdateItemAnimationType();
            PageViewGroup.ItemAnimationType addItemAnimationType = mView.getAddItemAnimationType();
            PageViewGroup.ItemAnimationType deleteItemAnimationType = mView.getDeleteItemAnimationType();
            boolean isItemAnimationsEnabled = mView.isItemAnimationsEnabled();

            // The current animation settings are saved, popup animations are used for the resort,
            // and the saved settings are restored after the sorter call. If the mode is unchanged,
            // nothing happens and false is returned.
            mView.enableItemAnimations(animate);

            if (animate) {
                mView.setUpdateItemAnimationType(PageViewGroup.ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION);
                mView.setAddItemAnimationType(PageViewGroup.ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION);
                mView.setDeleteItemAnimationType(PageViewGroup.ItemAnimationType.ITEM_NO_ANIMATION);
            }

            mAppTraySorter.setSortMode(sortMode);

            mView.enableItemAnimations(isItemAnimationsEnabled);

            if (animate) {
                mView.setUpdateItemAnimationType(updateItemAnimationType);
                mView.setAddItemAnimationType(addItemAnimationType);
                mView.setDeleteItemAnimationType(deleteItemAnimationType);
            }
            return true;
        }
        return false;
    }

    private void setState(AppTrayState newState) {
        // Same-state calls do nothing. The old state's exit steps run before the new state's entry
        // steps, and mState is assigned last so the exit switch still sees the old state.
        if (newState != mState) {
            // Exit mode
            switch (mState) {
                case APPTRAY_STATE_NORMAL: {
                    break;
                }

                case APPTRAY_STATE_EDIT: {
                    mView.enableEditModeBackplate(false);
                    mAdapter.setItemViewOptionChecker(null);

                    // Sends the uninstall count collected since edit mode was entered. Entering
                    // edit mode resets the count to 0.
                    TrackingUtil.sendEvent("Apptray", "EditMode", "", mTrackUninstallCount);
                    break;
                }
            }

            switch (newState) {
                case APPTRAY_STATE_NORMAL: {
                    mAppTrayActionBar.exitEditMode();
                    mView.forceZoomOut(false);
                    break;
                }

                case APPTRAY_STATE_EDIT: {
                    mView.enableEditModeBackplate(true);
                    mTrackUninstallCount = 0;
                    mAdapter.setItemViewOptionChecker(new ItemViewOptionChecker(mPackageHandler));
                    mAppTrayActionBar.enterEditMode();
                    mView.forceZoomOut(true);
                    break;
                }

                default: {
                    // An unknown state leaves mState unchanged.
                    throw new IllegalArgumentException();
                }
            }
            mState = newState;
        }
    }

    private void startAppSearch() {
        if (mIntentHandler != null) {
            mScene.disableTouch();
            customizeGuiForSearch();
            mAppTrayActionBar.enterSearchMode(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    startSearchActivity();
                }
            });
        }
    }

    /**
     * Shows the action bar and page indicator again and puts the app tray back into normal state.
     */
    public void close() {
        mAppTrayActionBar.show(true);
        mPageIndicatorView.setVisible(true);
        mView.endTransferZoom(false);
        setState(AppTrayState.APPTRAY_STATE_NORMAL);
    }

    /**
     * Closes any open app tray folders.
     */
    public void closeFolders() {
        if (mFolderOpener.hasFolderOpen()) {
            mFolderOpener.close(true /* animate */);
        }
    }

    /**
     * Puts the app tray view into transfer mode.
     */
    public void enterTransferMode() {
        // In straight-to-desktop mode the drop zone and action bar are left as they are, and only
        // the zoom starts.
        if (!mUserSettings.isInStraightToDesktopMode()) {
            mDropZonePresenter.show(true /* animate */);
            mAppTrayActionBar.hide(false /* animate */);
        }
        mView.startTransferZoom();
    }

    /**
     * Puts the app tray view into normal mode.
     *
     * @param animate Set to true to animate the closing of the drop zone and the zoom.
     */
    public void exitTransferMode(boolean animate) {
        mDropZonePresenter.close(animate);
        mPageIndicatorView.setVisible(true);
        mAppTrayActionBar.show(true);
        mView.endTransferZoom(animate);
    }

    /**
     * Retrieve the actionBar view for this presenter
     *
     * @return The actionBar view of this presenter
     */
    public AppTrayActionBar getActionBarView() {
        return mAppTrayActionBar;
    }

    /**
     * @return The page indicator view.
     */
    public PageIndicatorView getPageIndicatorView() {
        return mPageIndicatorView;
    }

    @Override
    protected void handleFailedSearch(boolean searchCancelled) {
        mSearchCancelled = searchCancelled;
        prepareCloseSearch(true);
    }

    /**
     * Handler for when the Home button were pressed on the phone.
     */
    public void homeButtonPressed() {
        mAppTrayActionBar.hide(false);
        mView.onHomeButtonPressed();
    }

    @Override
    protected int incrementTrackSessionAppStartCount() {
        return doIncrementTrackSessionAppStartCount();
    }

    /**
     * Retrieve whether or not the AppTray is in the normal state.
     *
     * @return <code>true</code> if the AppTray is in normal state, <code>false</code> otherwise.
     */
    public boolean isInNormalState() {
        return mState == AppTrayState.APPTRAY_STATE_NORMAL;
    }

    @Override
    protected void locateSearchItem(Item resultItem, Intent intent) {
        Item searchItem = getSearchItem(resultItem);
        // A folder is looked up from the intent only when getSearchItem returned the same
        // instance. That happens in own order or when the adapter has no equal item.
        handleIntentActionLocate(searchItem, searchItem == resultItem
                ? getFolderInWhichItemIsLocatedFromIntent(intent) : null);
        trackSearchItemLocated(searchItem);
    }

    /**
     * Handler for when Home AppTray has received a back button request.
     *
     * @return <code>true</code> if the back button request was consumed.
     */
    public boolean onBackButtonPressed() {
        boolean backButtonHandled = false;
        // The back button is offered to the open folder first, then the view. Only then does edit
        // mode return to normal, and normal state leaves the back press unhandled.
        if (mFolderOpener != null) {
            backButtonHandled = mFolderOpener.onBackButtonPressed();
        }
        if (!backButtonHandled) {
            backButtonHandled = mView.onBackButtonPressed();
        }
        if (!backButtonHandled) {
            switch (mState) {
                case APPTRAY_STATE_EDIT: {
                    setState(AppTrayState.APPTRAY_STATE_NORMAL);
                    backButtonHandled = true;
                    break;
                }

                default: {
                    break;
                }
            }
        }
        return backButtonHandled;
    }

    /**
     * Callback for a click event on the background.
     */
    @Override
    public void onClick(float x, float y) {
        switch (mState) {
            case APPTRAY_STATE_EDIT: {
                setState(AppTrayState.APPTRAY_STATE_NORMAL);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the click event on an application.
     */
    @Override
    public void onClicked(PageItemView clicked) {
        Item item = clicked.getItem();
        switch (mState) {
            case APPTRAY_STATE_NORMAL: {
                if (handleItemViewClickInNormalMode(clicked, item)) {
                    // In most-used mode content change observation is turned off after a handled
                    // click. onResume and onStart turn it back on.
                    if (mAppTraySorter.getSortMode() == AppTrayPreferenceManager.SortMode.MOST_USED) {
                        mView.setContentChangeEnabled(false);
                    }
                }
                break;
            }

            case APPTRAY_STATE_EDIT: {
                boolean canBeDeleted = mAdapter.isUninstallOptionEnabled(item);
                handleItemViewClickInEditMode(clicked, canBeDeleted);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        mView.onDestroy();
        mFolderManager = null;
        super.onDestroy();
    }

    @Override
    public void onDownSwipe() {
        if (isInNormalState()) {
            startAppSearch();
            trackSearchStarted("SearchSwipeAppTray");
        }
    }

    @Override
    public void onIndicatorDragged(float pageOffset) {
        indicatorScroll(pageOffset, false);
    }

    @Override
    public void onIndicatorPressed(float pageOffset) {
        indicatorScroll(pageOffset, true);
    }

    /**
     * Re-enables the drag in app tray view.
     *
     * @see PageIndicatorView.Listener#onIndicatorReleased(float)
     */
    @Override
    public void onIndicatorReleased(float pageOffset) {
        mView.setDragEnabled(true);
    }

    /**
     * Handles global long press events in the application.
     */
    @Override
    public void onLongPress(float xLocation, float yLocation) {
        mVibrator.vibrate(50L);

        switch (mState) {
            case APPTRAY_STATE_EDIT: {
                setState(AppTrayState.APPTRAY_STATE_NORMAL);
                break;
            }
            case APPTRAY_STATE_NORMAL: {
                setState(AppTrayState.APPTRAY_STATE_EDIT);
                displayUninstallableToastIfNeeded();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles the long press event on an application.
     */
    @Override
    public void onLongPress(PageItemView item, float xLocation, float yLocation) {
        if (mView.isInteracting()) {
            // A scroll in progress is snapped to a page before the drag starts.
            mView.snapToClosestPage();
        }
        handleOnLongPressEvent(item, xLocation, yLocation);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.app_tray_menu_option_sort_mode: {
                AppTraySortModeDialogFragment appTraySortModeDialog = AppTraySortModeDialogFragment.newInstance(
                        mAppTraySorter.getSortMode(), mContext);
                DialogFactory.showDialog(DialogFactory.Action.SET_SORT_MODE.getTag(), appTraySortModeDialog);
                return true;
            }
            case R.id.app_tray_menu_option_manage_mode: {
                setState(AppTrayState.APPTRAY_STATE_EDIT);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void onNbrPagesChanged(int nbrPages, float pageIndex) {
        mPageIndicatorView.setNbrPages(nbrPages);
        mPageIndicatorView.setIndicatorPosition(pageIndex);
    }

    /**
     * Pauses the app tray view and resets the search cancelled flag.
     */
    public void onPause() {
        mView.onPause();
        mSearchCancelled = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingUtil.setScreen("Apptray");
        // Ensure that content change observation is enabled when resuming
        mView.setContentChangeEnabled(true);
        mView.enableItemAnimations(true);
    }

    /**
     * Handles pinch gestures.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Pinching in below 0.99 enters edit mode and pinching out above 1.010101 (about 1 / 0.99)
        // returns to normal. Cancelling touch ends the gesture after one state change.
        if (detector.getScaleFactor() < 0.99f) {
            mView.snapToClosestPage();
            if (isInNormalState()) {
                setState(AppTrayState.APPTRAY_STATE_EDIT);
            }
            mScene.cancelTouch();
        } else if (detector.getScaleFactor() > 1.010101f) {
            mView.snapToClosestPage();
            setState(AppTrayState.APPTRAY_STATE_NORMAL);
            mScene.cancelTouch();
        }
        // Returning false lets the detector keep accumulating scale from the start of the pinch
        // rather than from each event.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Pinching is ignored during a drag or while a folder is open.
        return !mTransferHandler.isInTransfer() && !mFolderOpener.hasFolderOpen();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Ignore;
    }

    public void onScreenOff() {
        // The tray is only returned to normal when no dialog is open and no intent request is
        // pending.
        if (!isInNormalState() && !mFragmentHandler.hasOpenDialog() && !mIntentHandler.isRequestPending()) {
            mFolderOpener.close(false);
            setState(AppTrayState.APPTRAY_STATE_NORMAL);
        }
    }

    /**
     * Handles scrolls between pages.
     */
    @Override
    public void onScroll(float scrollPos, float leftmostPage, float rightmostPage) {
        handlePageIndicatorViewUpdate(scrollPos, leftmostPage);
    }

    public void onStart() {
        // Ensure that content change observation is enabled when starting
        mView.setContentChangeEnabled(true);
        mView.enableItemAnimations(true);
    }

    public void onStop() {
        // Disable animations when stopping the presenter
        mView.enableItemAnimations(false);

        // Put the content change observer in its initial state
        mView.setContentChangeEnabled(true);
        mView.onStop();
    }

    @Override
    protected void prepareForSearchActivityLaunch() {
        prepareCloseSearch(false /* animated */);
    }

    /**
     * Refresh the content of the view with the changes made.
     */
    public void refreshViewContent() {
        mAdapter.onModelChanged();
    }

    /**
     * Sets the adapter used as source content for the presenter.
     *
     * @param adapter The adapter to be used by the app tray. Must be set before starting listening
     *            to input events.
     */
    public void setAdapter(AppTrayAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Set the {@link AppTraySorter} this will use to execute sorting.
     *
     * @param appTraySorter the app tray sorter
     */
    public void setSorter(AppTraySorter appTraySorter) {
        mAppTraySorter = appTraySorter;
    }

    /**
     * Sets the view that is listening for user input and updates the AppTray model in response to
     * these events.
     *
     * @param pageViewGroupView Listens to all input events from the user.
     */
    public void setView(AppTrayView pageViewGroupView) {
        setPageViewGroup(pageViewGroupView);
        mView = pageViewGroupView;
        // Until setView runs, mView is null. It must be called before input arrives.
        mView.setProperty("DropTarget.DropTarget", mDropTarget);
        mView.setProperty("DropTarget.IsBackgroundDropTarget");
        mView.addTouchListener(this);
    }

    /**
     * Update grid.
     *
     * @param grid the new grid that AppTray should use.
     */
    public void updateConfiguration(Grid grid) {
        mGrid = grid;

        TypedValue folderHintScaleFactorTypedValue = new TypedValue();
        Resources res = mContext.getResources();
        res.getValue(R.raw.apptray_folder_hint_scale_factor, folderHintScaleFactorTypedValue, true);
        mFolderHintScaleFactor = folderHintScaleFactorTypedValue.getFloat();
        // Pushes the new factor to the existing hint manager, which was built with the earlier
        // value.
        mDropTarget.mFolderHintManager.setFolderHintScaleFactor(mFolderHintScaleFactor);

        TypedValue searchZoomPosition = new TypedValue();
        mContext.getResources().getValue(R.raw.apptray_actionbar_zoom_position,
                searchZoomPosition, true);
        mSearchZoomPosition = searchZoomPosition.getFloat();

        mAppTrayActionBar.updateConfiguration(mGrid);
    }

    /**
     * Retrieve to the initial state in which dragging started.
     *
     * @return <code>true</code> if the initial item dragged was in edit mode.
     */
    public boolean wasInEditStateAtTransferStart() {
        return mStateAtTransferStart == AppTrayState.APPTRAY_STATE_EDIT;
    }

    /**
     * Retrieves whether the last search action was cancelled.
     *
     * @return <code>true</code> if the last search action was being cancelled, meaning that the
     *         keyboard was dismissed without searching for anything.
     */
    public boolean wasSearchCancelled() {
        return mSearchCancelled;
    }

    /**
     * Zooms out the AppTray if the search is shown on top of it, otherwise zooms it back in.
     * @param animate true if the transition between the states should be animated.
     */
    public void zoomToFitSearchState(boolean animate) {
        if (mView != null) {
            boolean hasChanged;
            float zoomPosition;
            if (mSearchActivityVisible) {
                // The tray zooms only when the target differs from the current zoom. In search the
                // target is the configured position, unless that is 0. Otherwise the target is 0,
                // unless the tray is already there.
                hasChanged = Float.compare(mSearchZoomPosition, 0) != 0;
                zoomPosition = mSearchZoomPosition;
            } else {
                hasChanged = Float.compare(mView.getZoomPosition(), 0) != 0;
                zoomPosition = 0f;
            }
            if (hasChanged) {
                mView.zoomTo(zoomPosition, animate);
            }
        }
    }

    private class AppTraySortModeDialogActionListener implements
            DialogActionResultHandler.DialogActionListener {
        @Override
        public void onDialogActionPerformed(int actionCode, Bundle results) {
            if ((actionCode == DialogFactory.Action.SET_SORT_MODE.getActionCode()) &&
                    (results != null)) {
                int selectedIndex = results
                        .getInt("selectedRadioButtonIndex", -1);
                if (selectedIndex != -1) {
                    AppTrayPreferenceManager.SortMode sortMode = AppTraySortModeDialogFragment
                            .convertIndexToSortMode(selectedIndex, mContext);
                    handleSortModeItemClicked(sortMode);
                }
            }
        }
    }

    private class FolderUninstallDialogActionListener implements
            DialogActionResultHandler.DialogActionListener {
        @Override
        public void onDialogActionPerformed(int actionCode, Bundle results) {
            if (actionCode == DialogFactory.Action.UNINSTALL_FOLDER.getActionCode()) {
                if (mFolderOpener != null) {
                    // The folder is read before the opener is closed, and its contents are moved
                    // only when it is non-null.
                    FolderItem folder = mFolderOpener.getFolderItem();
                    mFolderOpener.close(true /* animate */);
                    if (folder != null) {
                        moveFolderContentsToAppTray(folder);
                    }
                }
            }
        }
    }

    private class AppTrayOpenFolderListener implements FolderOpener.OpenFolderListener {

        @Override
        public void onCannotUninstall(Item activity) {
            showCannotUninstallDialog(activity);
        }

        @Override
        public void onFolderClosed(boolean inTransferMode) {
            // The listener removes itself. Transfer mode is entered only if a drag was in progress
            // and the tray is visible.
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
            if (inTransferMode && mView.isVisible()) {
                enterTransferMode();
            }
        }

        @Override
        public void onFolderDeletePressed() {
            FolderUninstallDialogFragment fragment = FolderUninstallDialogFragment.newInstance();
            DialogFactory.showDialog(DialogFactory.Action.UNINSTALL_FOLDER.getTag(), fragment);
        }

        @Override
        public void onFolderItemDropped(Item data, boolean isLocal) {
            // A drop from outside the folder switches the open folder to the app tray's uninstall
            // mode unless it is already in that mode.
            if (!isLocal && !mFolderOpener.isInUninstallmode()) {
                int folderMode = FolderOpener.getOpenFolderUninstallMode(mAppTrayModel.getPageViewName());
                mFolderOpener.setMode(folderMode);
            }
        }

        @Override
        public void onFolderItemLongPressed(Item item) {
            // not used
        }

        @Override
        public void onUninstall(Item activity) {
            handleUninstall(activity);
        }
    }
}
