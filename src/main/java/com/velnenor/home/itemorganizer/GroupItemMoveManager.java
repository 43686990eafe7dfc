package com.velnenor.home.itemorganizer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;
import com.xmarshmallow.home.R;

import java.util.List;

/**
 * Deals with the item moving logic for small items and hands large items over to a separate
 * ItemMoveManager.
 */
public class GroupItemMoveManager extends ItemMoveManager {

    private static final String TAG = GroupItemMoveManager.class.getSimpleName();

    private final DesktopModel mDesktopModel;

    private final GroupItemMover mItemMover;

    private Item mCurrentItem;

    boolean mLargeMoveStarted;

    final ItemMoveManager mLargeItemMoveManager;

    final int mPixelRearrangeThreshold;

    final Handler mHandler;

    private ItemLocation mCurrentItemLocation;

    private int mPreviousX;

    private int mPreviousY;

    final PackItemRunnable mPackItemRunnable;

    private boolean mAllowIconRearrange = true;

    private boolean mItemHasMoved;

    private boolean mCancel = false;

    private boolean mRearrangeAtFirstItemDrag;

    private int mItemOverlap = 0;

    /**
     * Constructor
     *
     * @param context Context
     * @param desktopModel DesktopModel
     * @param largeItemMoveManager LargeItemMoveManger
     */
    public GroupItemMoveManager(Context context, DesktopModel desktopModel,
                                ItemMoveManager largeItemMoveManager) {
        mDesktopModel = desktopModel;

        mLargeItemMoveManager = largeItemMoveManager;

        mItemMover = new GroupItemMover(mDesktopModel.getColumnSpan(),
                mDesktopModel.getRowSpan());

        Resources res = context.getResources();
        // Threshold is in pixels, compared against pointer movement in onItemDragged.
        mPixelRearrangeThreshold = res.getDimensionPixelSize(
                R.dimen.desktop_grid_item_organizer_threshold);
        // Bound to the looper of the constructing thread, which must have one.
        mHandler = new Handler();
        mPackItemRunnable = new PackItemRunnable();
    }

    private void arrange(ItemLocation toLocation, int page) {
        reserveLocationAndPackItemsOnPage(toLocation, page,
                shouldAddItemAfterLocation(toLocation, mItemOverlap));
    }

    private ItemLocation getUpdatedLocation(ItemLocation currentLocation,
                                            ItemLocation toLocation) {
        ItemLocation updatedItemLocation = null;
        if (toLocation != null) {
            if (currentLocation != null) {
                updatedItemLocation = currentLocation;
            } else {
                // Reuses the existing mCurrentItemLocation object instead of allocating a new one
                // each drag event. A null toLocation returns null, which clears the tracked
                // location.
                updatedItemLocation = new ItemLocation(-1, -1);
            }
            updatedItemLocation.set(toLocation);
        }
        return updatedItemLocation;
    }

    /**
     * @return true if either the mCurrentItem or the mCurrentItemLocation is considered large.
     */
    private boolean isCurrentItemLarge() {
        // Either the dragged item's own span or the current drag location makes the drag large, so
        // one multi-cell location routes later calls to the large manager.
        return (mCurrentItem != null && isLocationLarge(mCurrentItem.getLocation()))
                || isLocationLarge(mCurrentItemLocation);
    }

    /**
     * @param itemLocation ItemLocation
     * @return true if the ItemLocation spans more than one column or row
     */
    private boolean isLocationLarge(ItemLocation itemLocation) {
        return itemLocation != null
                && (itemLocation.grid.colSpan > 1 || itemLocation.grid.rowSpan > 1);
    }

    /**
     * Reserves a location that blocks it from being taken by another item, and packs the items that
     * have been moved by that location block back into the grid.
     *
     * @param toLocation ItemLocation
     * @param page Page
     */
    private void reserveLocationAndPackItemsOnPage(ItemLocation toLocation, int page,
                                                   boolean addItemAfterLocation) {
        GridRect gridToLocation = toLocation != null ? toLocation.grid : null;

        mItemMover.reserveLocation(gridToLocation, addItemAfterLocation);
        List<Item> movedItems = mItemMover.packItems(mDesktopModel.getItemsOnPage(page), true);
        // mItemHasMoved is set only when a pack actually moved something.
        if (movedItems != null && movedItems.size() > 0) {
            mItemHasMoved = true;
            notifyItemsAutoMoved(movedItems);
        }
    }

    /**
     * Restores the previous page that the mCurrentItem has been overlapping to its original state.
     *
     * @param toLocation ItemLocation
     */
    private void restore(ItemLocation toLocation) {
        if (mCurrentItemLocation != null) {

            GridRect gridToLocation = toLocation != null ? toLocation.grid : null;

            List<Item> restoredItems = mItemMover.restore(
                    mDesktopModel.getItemsOnPage(mCurrentItemLocation.page), gridToLocation);
            if (restoredItems != null && restoredItems.size() > 0) {
                mItemHasMoved = true;
                notifyItemsAutoMoved(restoredItems);
                // Only restores persist the model here. Arranging during a drag does not write
                // storage.
                mDesktopModel.writeModelToStorage();
            }
        }
    }

    /**
     * Returns whether or not we should add an item after a location, based on how the dragged
     * item overlaps it.
     *
     * @param toLocation ItemLocation
     * @param itemOverlap Item overlap
     * @return boolean
     */
    private boolean shouldAddItemAfterLocation(ItemLocation toLocation, int itemOverlap) {
        boolean addItemAftertLocation = false;
        // A null or multi-cell target never gets the after placement.
        if (toLocation == null || toLocation.grid.colSpan > 1 || toLocation.grid.rowSpan > 1) {
            return addItemAftertLocation;
        }
        // Only overlap values 7, 8 and 9 place the item after the location. Every other value,
        // including the 0 set at drag start, does not.
        switch (itemOverlap) {
            case 7:
            case 8:
            case 9:
                addItemAftertLocation = true;
                break;
            default:
                break;
        }
        return addItemAftertLocation;
    }

    private void triggerItemRearrange(ItemLocation toLocation, boolean isIconMove) {
        // Only one pack is ever pending. Any earlier post is dropped and the shared runnable is
        // retargeted to the newest location.
        mHandler.removeCallbacks(mPackItemRunnable);
        mPackItemRunnable.set(toLocation);
        if (isIconMove) {
            // Icon moves are delayed by 100 ms, so a quick run of drag events produces one pack.
            // Other callers pack synchronously on this thread.
            mHandler.postDelayed(mPackItemRunnable, 100);
        } else {
            mPackItemRunnable.run();
        }
    }

    /**
     * Runnable used to pack items
     */
    private class PackItemRunnable implements Runnable {
        private ItemLocation toLocation;

        @Override
        public void run() {
            // mCancel is read when the runnable fires, not when it was posted. A cancel after
            // posting turns a pending arrange into a restore, and a drag event that clears mCancel
            // first turns a pending restore back into an arrange.
            if (mCancel) {
                restore(toLocation);
            } else if (toLocation != null) {
                arrange(toLocation, toLocation.page);
            }
        }

        private void set(ItemLocation toLocation) {
            this.toLocation = toLocation;
        }
    }

    /**
     * {@inheritDoc}
     *
     * If the drag is currently a large one, the large moves are cancelled as well.
     */
    @Override
    public void cancelAutoMove() {
        mLargeMoveStarted = false;
        // Makes the next pack run restore the moved items instead of arranging them.
        mCancel = true;
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.cancelAutoMove();
        }
    }

    /**
     * {@inheritDoc}
     *
     * If we are currently a large move, we just return false. If the GroupItemMover has an
     * overflow item from a packItem, that will be moved to the next page.
     */
    @Override
    public boolean handleItemOverflow() {
        if (isCurrentItemLarge()) {
            return false;
        }

        Item spillOverItem = mItemMover.removeSpillOverItem();
        if (spillOverItem != null) {
            mDesktopModel.moveItemToNextPage(spillOverItem);
        }
        // At most one spill-over item is moved to the next page per call.
        return spillOverItem != null;
    }

    /**
     * {@inheritDoc}
     *
     * If we are moving a large item we return the large move manager's hasMovedItems. Otherwise we
     * return the result of the mItemHasMoved flag.
     */
    @Override
    public boolean hasMovedItems() {
        if (isCurrentItemLarge()) {
            return mLargeItemMoveManager.hasMovedItems();
        } else {
            return mItemHasMoved;
        }
    }

    /**
     * {@inheritDoc}
     *
     * In addition to the other clean-up, we also call onDestroy on the mLargeItemMoveManager.
     */
    @Override
    public void onDestroy() {
        mListeners.clear();
        cancelAutoMove();
        mLargeItemMoveManager.onDestroy();
    }

    /**
     * {@inheritDoc}
     *
     * Based on if the dragged item is considered large or not we initiate either the mItemMover or
     * the mLargeItemMover.
     */
    @Override
    public void onItemDragStarted(int x, int y, int pageIndex, Item item) {
        mCurrentItem = item;
        // Set before the size check so isCurrentItemLarge sees the dragged item's starting
        // location.
        mCurrentItemLocation = getUpdatedLocation(mCurrentItemLocation, item.getLocation());

        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.onItemDragStarted(x, y, pageIndex, item);
            mLargeMoveStarted = true;
        } else {
            mCancel = false;
            mItemOverlap = 0;
            mItemHasMoved = false;
            mPreviousX = x;
            mPreviousY = y;
            mAllowIconRearrange = true;

            // If the item has a grid location and was dragged from this page the first rearrange
            // call to happen on onItemDragged should be instant without any timeout.
            ItemLocation location = item.getLocation();
            // A first rearrange without delay only happens for an item with a grid location
            // dragged within the same page view.
            if (location != null && mDesktopModel.getPageViewName().equals(item.getPageViewName())) {
                mRearrangeAtFirstItemDrag = true;
            } else {
                mRearrangeAtFirstItemDrag = false;
            }

            GridRect gridRect = location != null ? location.grid : null;
            mItemMover.resetWidgetAndIconLocations(mDesktopModel.getItemsOnPage(pageIndex), gridRect);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Based on if the dragged item is considered large or not we initiate either the mItemMover or
     * the mLargeItemMover.
     */
    @Override
    public void onItemDragged(int x, int y, ItemLocation itemLocation, int itemOverlap) {
        // A small item can reach a large location mid-drag. mLargeMoveStarted makes sure the large
        // manager's drag start is called only once.
        if (isLocationLarge(itemLocation)) {
            if (!mLargeMoveStarted) {
                mLargeItemMoveManager.onItemDragStarted(x, y, itemLocation.page, mCurrentItem);
                mLargeMoveStarted = true;
            }
            mCurrentItemLocation = getUpdatedLocation(mCurrentItemLocation, itemLocation);
            mLargeItemMoveManager.onItemDragged(x, y, itemLocation, itemOverlap);
        } else {
            mCancel = false;

            // Cells outside the grid are ignored. Tracked location, overlap and previous
            // coordinates stay unchanged.
            if (itemLocation.grid.col >= mDesktopModel.getColumnSpan()
                    || itemLocation.grid.row >= mDesktopModel.getRowSpan()) {
                return;
            }

            int deltaX = Math.abs(x - mPreviousX);
            int deltaY = Math.abs(y - mPreviousY);
            // True only when both the old and new overlap are 0 and the cell is unchanged. Any
            // other change re-enables rearranging.
            boolean sameLocation = mItemOverlap == itemOverlap && mItemOverlap == 0
                    && mCurrentItemLocation != null && mCurrentItemLocation.equals(itemLocation);
            if (!sameLocation) {
                mAllowIconRearrange = true;
            }
            // Stored before triggering, because arrange reads mItemOverlap when the pack runs.
            mItemOverlap = itemOverlap;
            // If the item is on a different page as the previous page, we have to restore the
            // previously moved icons. With this, it will be possible to keep on moving icons even
            // with the previous moved icons reserving the same location as if they are still there.
            if (mCurrentItemLocation != null) {
                if (!mCurrentItemLocation.equals(itemLocation)) {
                    // restore(null) reads mCurrentItemLocation.page, the page being left, so it
                    // must run before mCurrentItemLocation is updated below. The new page is then
                    // reset around the dragged item's grid cell.
                    if (itemLocation.page != mCurrentItemLocation.page) {
                        restore(null);
                        mItemMover
                                .resetWidgetAndIconLocations(
                                        mDesktopModel.getItemsOnPage(itemLocation.page),
                                        itemLocation.grid);
                    }
                }
            }
            mCurrentItemLocation = getUpdatedLocation(mCurrentItemLocation, itemLocation);

            if (mRearrangeAtFirstItemDrag) {
                mRearrangeAtFirstItemDrag = false;
                triggerItemRearrange(mCurrentItemLocation, false);
            } else {
                // Rearranges only when the pointer has moved more than the threshold in either
                // axis since the last rearrange. With a threshold of 20 px, a move of 15 px across
                // and 25 px down triggers one.
                if (mAllowIconRearrange
                        && (deltaX > mPixelRearrangeThreshold
                        || deltaY > mPixelRearrangeThreshold )) {
                    triggerItemRearrange(mCurrentItemLocation, true);
                    // Previous coordinates advance only when a rearrange is triggered, so small
                    // moves accumulate until they cross the threshold.
                    mPreviousX = x;
                    mPreviousY = y;
                    // Rearrange only once while the item stays at the same location
                    if (sameLocation) {
                        // While the item rests on the same cell with no overlap, at most one
                        // rearrange happens.
                        mAllowIconRearrange = false;
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * If an item is overlapping a folder any pending icon rearrange is cancelled.
     */
    @Override
    public void onItemFolderOverlapped() {
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.onItemFolderOverlapped();
        } else {
            mAllowIconRearrange = true;
            mCancel = false;
            // Drops any pending pack so items do not rearrange while hovering over a folder.
            mHandler.removeCallbacks(mPackItemRunnable);
        }
    }

    /**
     * {@inheritDoc}
     *
     * The ResizeFrame is always considered a large move, so we just use the mLargeItemMoveManager
     * instead.
     */
    @Override
    public void onResizeFramePressed(Item item, int page) {
        // Cleared so a later drag into a large location starts the large manager again.
        mLargeMoveStarted = false;
        mLargeItemMoveManager.onResizeFramePressed(item, page);
    }

    /**
     * {@inheritDoc}
     *
     * The ResizeFrame is always considered a large move, so we just use the mLargeItemMoveManager
     * instead.
     */
    @Override
    public void onResizeFrameResized(ItemLocation itemLocation) {
        mLargeMoveStarted = false;
        mLargeItemMoveManager.onResizeFrameResized(itemLocation);
    }

    /**
     * {@inheritDoc}
     *
     * In addition to registering the move listener with the standard ItemMoveManger we also
     * register the listener with the mLargeItemMoveManager.
     */
    @Override
    public void registerListener(ItemMoveManager.AutoMoveEventListener listener) {
        super.registerListener(listener);
        // Registered on both managers so events from either one reach the listener.
        mLargeItemMoveManager.registerListener(listener);
    }

    /**
     * {@inheritDoc}
     *
     * Calls {@link GroupItemMoveManager#cancelAutoMove}, resets mLargeMoveStarted and resets the
     * mLargeItemMoveManager if the current item is large.
     */
    @Override
    public void reset() {
        cancelAutoMove();
        mLargeMoveStarted = false;
        if(isCurrentItemLarge()){
            mLargeItemMoveManager.reset();
        }
    }

    /**
     * {@inheritDoc}
     *
     * If the current item is large, we call the same method on the mLargeItemMoveManager.
     * Otherwise, we cancel the auto move and schedule a delayed restore of the moved icons.
     */
    @Override
    public void restoreLocationsIfNeeded(boolean markGridOccupied) {
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.restoreLocationsIfNeeded(markGridOccupied);
        } else {
            mAllowIconRearrange = true;
            cancelAutoMove();
            // Together with the cancel above, this schedules a restore after the 100 ms delay.
            triggerItemRearrange(null, true);
        }
    }
}
