/*
 * Keeps the other items on a desktop page out of the way of a dragged or resized item, and puts
 * them back at their saved locations once the way is clear again. Drag and resize callbacks update
 * the shared dragged location and drag direction, then post messages to a handler, which later
 * runs the overlap move, the restore pass or a page switch. A drag or resize must begin with
 * onItemDragStarted or onResizeFramePressed, which snapshot the page's items and their locations.
 * Moves and restores compare live locations against that snapshot. Placement is delegated to
 * DesktopAutoMover, and moved items are reported through notifyItemsAutoMoved.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.ViewConfiguration;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.itemorganizer.ItemMoveManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves desktop items out of the way of a dragged or resized item, and moves them back to
 * their saved locations when possible.
 */
public class DesktopAutoMoveManager extends ItemMoveManager {

    /**
     * Reset value for the dragged location; every use in this class copies from it rather than
     * changing it.
     */
    public final static ItemLocation INVALID_ITEM_LOCATION =
            new ItemLocation(Integer.MAX_VALUE, -1);

    /**
     * Orders items by grid area, largest first: area2 - area1 is negative when item1 is bigger, so
     * a 2x2 (area 4) sorts before a 1x3 (area 3). If either location is null the pair compares as
     * equal.
     */
    private static final Comparator<Item> sAreaComparator = new Comparator<Item>() {
        public int compare(Item item1, Item item2) {
            ItemLocation location1 = item1.getLocation();
            ItemLocation location2 = item2.getLocation();
            int result = 0;
            if (location1 != null && location2 != null) {
                GridRect r1 = location1.grid;
                GridRect r2 = location2.grid;
                int area1 = r1.colSpan * r1.rowSpan;
                int area2 = r2.colSpan * r2.rowSpan;
                result = area2 - area1;
            }
            return result;
        }
    };

    public enum DragDirection {
        UP, DOWN, LEFT, RIGHT
    };

    private final Grid mGrid;
    private final DesktopModel mModel;
    private final DesktopAutoMover mAutoMover;
    /**
     * Mutable location the dragged or resized item currently covers, updated in place with set;
     * autoMoveOverlappedItems adds it to the occupied list.
     */
    private final ItemLocation mDraggedItemLocation;
    private AutoMoveHandler mHandler;
    /**
     * Snapshot of the current page's items, largest area first; during a resize the resized item
     * is left out.
     */
    private final List<Item> mItemsOnPage;
    /**
     * Saved location per item unique id, taken when the drag or resize began or the page changed;
     * restores send items back here.
     */
    private final LongSparseArray<ItemLocation> mItemLocationMap;
    /**
     * Set when an overlap pass moves anything, and cleared only by a new drag, a new resize or
     * reset.
     */
    private boolean mHasMovedItems = false;
    private DragDirection mDragDirection = DragDirection.UP;
    /**
     * Last pointer position seen by onItemDragged, used for the drag direction and the movement
     * threshold.
     */
    private int mPreviousX;
    private int mPreviousY;
    private final int mTouchSlop;

    /**
     * Creates an instance of the auto move manager.
     *
     * @param context the android context.
     * @param grid the desktop grid.
     * @param model the desktop model.
     */
    public DesktopAutoMoveManager(Context context, Grid grid, DesktopModel model) {
        mGrid = grid;
        mModel = model;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Touch slop scaled for the display; both direction sensing and the overlap-move threshold
        // derive from it.
        mTouchSlop = configuration.getScaledTouchSlop();

        // A private copy, so set calls on the dragged location never touch the shared constant.
        mDraggedItemLocation = ItemLocation.copy(INVALID_ITEM_LOCATION);

        mAutoMover = new DesktopAutoMover(mGrid);
        mItemLocationMap = new LongSparseArray<ItemLocation>();
        mItemsOnPage = new ArrayList<Item>();
        setAutoMoveHandler(new AutoMoveHandler(this));
    }

    /**
     * Tries to auto-move the overlapped items.
     * @return true if any item was moved.
     */
    private boolean autoMoveOverlappedItems(List<Item> overlappedItems) {
        boolean success = false;
        // Occupied set: every item on the page plus the dragged location, minus the overlapped
        // items that are about to move. remove drops the first equal entry, so each overlapped
        // item takes out one location.
        List<ItemLocation> locations = new ArrayList<ItemLocation>();
        for (Item item : mItemsOnPage) {
            locations.add(item.getLocation());
        }
        locations.add(mDraggedItemLocation);
        for (Item item : overlappedItems) {
            locations.remove(item.getLocation());
        }
        Map<ItemLocation, ItemLocation> overlapsMap
                = new HashMap<ItemLocation, ItemLocation>();
        for (Item overlappedItem : overlappedItems) {
            ItemLocation overlapped = overlappedItem.getLocation();
            ItemLocation previous = mItemLocationMap.get(overlappedItem.getUniqueId());
            // An overlapped item whose saved location differs from its current one and is free
            // again is sent home, and its new location then counts as occupied for the rest of
            // this pass.
            if (previous != null && !previous.equals(overlapped)
                    && DesktopAutoMover.isLocationVacant(previous, locations, null, mGrid)) {
                overlapped.set(previous);
                locations.add(overlapped);
                success = true;
            } else {
                // Other items are moved as copies, so a failed placement leaves live locations
                // untouched; the key is the live location that the copy is later written into.
                overlapsMap.put(overlapped, ItemLocation.copy(overlapped));
            }
        }
        List<ItemLocation> overlapped = new ArrayList<ItemLocation>(overlapsMap.values());
        boolean moved = false;
        // A single copy is moved alone; several are first tried as a rigid block that keeps their
        // layout, then one at a time.
        switch (overlapped.size()) {
            case 1:
                moved = mAutoMover.move(
                        overlapped.get(0), mDraggedItemLocation, mDragDirection, locations, null);
                break;
            case 0:
                break;
            default:
                moved = mAutoMover.move(
                        mDraggedItemLocation, mDragDirection, locations, overlapped);
                if (!moved) {
                    // Each placed copy joins the occupied set so the next one avoids it. The first
                    // failure breaks out with moved false, so with three copies where the second
                    // fails, none of the three is applied.
                    for (ItemLocation itemLocation : overlapped) {
                        moved = mAutoMover.move(
                                itemLocation, mDraggedItemLocation, mDragDirection, locations,
                                null);
                        if (moved) {
                            locations.add(itemLocation);
                        } else {
                            break;
                        }
                    }
                }
        }
        // Copies are written back only when every pending copy found a place; an item sent home in
        // the first loop still counts as success on its own.
        if (moved) {
            Set<Map.Entry<ItemLocation, ItemLocation>> entrySet = overlapsMap.entrySet();
            for (Map.Entry<ItemLocation, ItemLocation> entry : entrySet) {
                entry.getKey().set(entry.getValue());
            }
            success = true;
        }
        mHasMovedItems |= success;
        locations.clear();
        overlapped.clear();
        overlapsMap.clear();
        return success;
    }

    /**
     * Returns a list of the overlapped items.
     */
    private List<Item> getOverlappedItems() {
        // Keeps the largest-first order of mItemsOnPage.
        List<Item> overlappedItems = new ArrayList<Item>();
        for (Item item : mItemsOnPage) {
            ItemLocation location = item.getLocation();
            if (mDraggedItemLocation.overlaps(location)) {
                overlappedItems.add(item);
            }
        }
        return overlappedItems;
    }

    /**
     * Save the locations of the items on the given page.
     */
    private void saveLocations(int page) {
        // Replaces the snapshot with this page's items and stores a copy of each location, so
        // later changes to the live locations leave the saved ones intact.
        mItemsOnPage.clear();
        mItemsOnPage.addAll(mModel.getItemsOnPage(page));
        Collections.sort(mItemsOnPage, sAreaComparator);
        mItemLocationMap.clear();
        for (Item item : mItemsOnPage) {
            mItemLocationMap.put(item.getUniqueId(), ItemLocation.copy(item.getLocation()));
        }
    }

    @Override
    public void cancelAutoMove() {
        // Drops any pending overlap move and restore, then posts a single restore pass at once.
        mHandler.removeMessages(AutoMoveHandler.AUTOMOVE_OVERLAPPED_FROM_INVALID);
        mHandler.removeMessages(AutoMoveHandler.AUTOMOVE_LOCATION);
        mHandler.sendEmptyMessage(AutoMoveHandler.AUTOMOVE_LOCATION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMovedItems() {
        return mHasMovedItems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Removing every message keeps the handler from calling into the manager after teardown.
        mHandler.removeCallbacksAndMessages(null);
        mItemLocationMap.clear();
        mItemsOnPage.clear();
        mListeners.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemDragged(int x, int y, ItemLocation itemLocation, int screenPosition) {
        // Only a changed target schedules work: a page switch posts the page-change message after
        // 5 ms, replacing a pending one, while a move on the same page posts an immediate restore
        // pass.
        if (!mDraggedItemLocation.equals(itemLocation)) {
            // Read before set overwrites it, to detect a page switch.
            int previousPage = mDraggedItemLocation.page;
            mDraggedItemLocation.set(itemLocation);
            if (previousPage != itemLocation.page) {
                mHandler.removeMessages(AutoMoveHandler.AUTOMOVE_PAGE_CHANGE);
                mHandler.sendEmptyMessageDelayed(AutoMoveHandler.AUTOMOVE_PAGE_CHANGE, 5);
            } else {
                mHandler.removeMessages(AutoMoveHandler.AUTOMOVE_LOCATION);
                mHandler.sendEmptyMessage(AutoMoveHandler.AUTOMOVE_LOCATION);
            }
        }
        int deltaX = Math.abs(x - mPreviousX);
        int deltaY = Math.abs(y - mPreviousY);
        // Direction is only updated when both deltas since the last event are under the touch
        // slop; the larger axis wins, ties go to vertical. From (100, 100) to (104, 101) with a
        // slop of 16 gives RIGHT.
        if (deltaX < mTouchSlop && deltaY < mTouchSlop) {
            if (deltaX > deltaY) {
                mDragDirection = x > mPreviousX ? DragDirection.RIGHT : DragDirection.LEFT;
            } else {
                mDragDirection = y > mPreviousY ? DragDirection.DOWN : DragDirection.UP;
            }
        }
        // Movement threshold of a twentieth of the slop, at least 1 pixel: a slop of 16 gives 1,
        // so a move of 2 pixels on either axis re-arms the overlap move.
        final int slopEstimate = Math.max(mTouchSlop / 20, 1);
        if (deltaX > slopEstimate || deltaY > slopEstimate) {
            // Each qualifying move pushes the overlap move 200 ms further out, so it only runs
            // after the pointer pauses.
            mHandler.removeMessages(AutoMoveHandler.AUTOMOVE_OVERLAPPED_FROM_INVALID);
            mHandler.sendEmptyMessageDelayed(AutoMoveHandler.AUTOMOVE_OVERLAPPED_FROM_INVALID,
                     200);
        }
        mPreviousX = x;
        mPreviousY = y;
    }

    @Override
    public void onItemDragStarted(int x, int y, int page, Item item) {
        mHandler.removeCallbacksAndMessages(null);
        // Only the page is kept, so the first onItemDragged on this page is not taken for a page
        // switch.
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);
        mDraggedItemLocation.page = page;
        mHasMovedItems = false;
        mPreviousX = x;
        mPreviousY = y;
        saveLocations(page);
    }

    @Override
    public void onResizeFramePressed(Item item, int page) {
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(item.getLocation());
        mHasMovedItems = false;
        saveLocations(page);
        // The resized item leaves both the snapshot and the saved map, so it is never treated as
        // overlapped or restored; its location is the dragged location instead.
        mItemLocationMap.remove(item.getUniqueId());
        mItemsOnPage.remove(item);
    }

    @Override
    public void onResizeFrameResized(ItemLocation itemLocation) {
        if (!mDraggedItemLocation.equals(itemLocation)) {
            GridRect prev = mDraggedItemLocation.grid;
            GridRect curr = itemLocation.grid;
            // Direction comes from the position change when the top-left cell moved, otherwise
            // from the span change; the larger axis wins, ties go to vertical. Row 2 to 4 with col
            // 3 to 2 gives dY 2, dX -1, so DOWN; rowSpan 1 to 2 at the same origin also gives
            // DOWN.
            boolean moved = (curr.col != prev.col || curr.row != prev.row);
            if (moved) {
                int dY = curr.row - prev.row;
                int dX = curr.col - prev.col;
                if (dY != 0 && Math.abs(dY) >= Math.abs(dX)) {
                    mDragDirection = dY > 0 ? DragDirection.DOWN : DragDirection.UP;
                } else if (dX != 0 && Math.abs(dX) >= Math.abs(dY)) {
                    mDragDirection = dX > 0 ? DragDirection.RIGHT : DragDirection.LEFT;
                }
            } else {
                int dY = curr.rowSpan - prev.rowSpan;
                int dX = curr.colSpan - prev.colSpan;
                if (dY != 0 && Math.abs(dY) >= Math.abs(dX)) {
                    mDragDirection = dY > 0 ? DragDirection.DOWN : DragDirection.UP;
                } else if (dX != 0 && Math.abs(dX) >= Math.abs(dY)) {
                    mDragDirection = dX > 0 ? DragDirection.RIGHT : DragDirection.LEFT;
                }
            }
            mDraggedItemLocation.set(itemLocation);
            // The overlap move waits 200 ms and the restore 50 ms, each replacing a pending one,
            // so a fast resize triggers them only once it settles.
            mHandler.removeMessages(AutoMoveHandler.AUTOMOVE_OVERLAPPED_FROM_INVALID);
            mHandler.sendEmptyMessageDelayed(AutoMoveHandler.AUTOMOVE_OVERLAPPED_FROM_INVALID,
                    200);
            mHandler.removeMessages(AutoMoveHandler.AUTOMOVE_LOCATION);
            mHandler.sendEmptyMessageDelayed(AutoMoveHandler.AUTOMOVE_LOCATION, 50);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);
        mHasMovedItems = false;
        mPreviousX = 0;
        mPreviousY = 0;
        mItemLocationMap.clear();
        mItemsOnPage.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreLocationsIfNeeded(boolean notify) {
        List<Item> autoMovedItems = new ArrayList<Item>();
        for (Item item : mItemsOnPage) {
            ItemLocation previous = mItemLocationMap.get(item.getUniqueId());
            ItemLocation current = item.getLocation();
            // Items without a saved location, or already at it, are skipped.
            if (previous == null || previous.equals(current)) {
                continue;
            }
            // With notify, used on a page switch, each displaced item goes straight back to its
            // saved location without a check for room.
            if (notify) {
                current.set(previous);
                autoMovedItems.add(item);
            } else {
                // Otherwise an item stays where it is while its saved or its current location
                // still overlaps the dragged location.
                if (previous.overlaps(mDraggedItemLocation)
                        || current.overlaps(mDraggedItemLocation)) {
                    continue;
                }
                // The occupied list is rebuilt from live locations for each item, so an item
                // restored earlier in this loop blocks later ones. The dragged location is left
                // out; the overlap check above covers it.
                List<ItemLocation> locations = new ArrayList<ItemLocation>();
                for (Item i : mItemsOnPage) {
                    locations.add(i.getLocation());
                }
                locations.remove(item.getLocation());
                if (DesktopAutoMover.isLocationVacant(previous, locations, null, mGrid)) {
                    current.set(previous);
                    autoMovedItems.add(item);
                }
                locations.clear();
            }
        }
        if (!autoMovedItems.isEmpty()) {
            notifyItemsAutoMoved(autoMovedItems);
        }
    }

    /**
     * Every method posts through this handler, so a replacement must be set before the first
     * callback.
     */
    void setAutoMoveHandler(AutoMoveHandler handler) {
        mHandler = handler;
    }

    /**
     * Runs the scheduled work on the handler's thread, holding the manager only weakly so a
     * pending message does not keep it alive.
     */
    public static class AutoMoveHandler extends Handler {

        private static final int AUTOMOVE_OVERLAPPED_FROM_INVALID = 0;
        private static final int AUTOMOVE_LOCATION = 1;
        private static final int AUTOMOVE_PAGE_CHANGE = 2;

        private final WeakReference<DesktopAutoMoveManager> mManager;

        public AutoMoveHandler(DesktopAutoMoveManager organizer) {
            mManager = new WeakReference<DesktopAutoMoveManager>(organizer);
        }

        @Override
        public void handleMessage(Message msg) {
            DesktopAutoMoveManager organizer = mManager.get();
            switch (msg.what) {
                case AUTOMOVE_OVERLAPPED_FROM_INVALID:
                    List<Item> overlapped = organizer.getOverlappedItems();
                    if (!overlapped.isEmpty() && organizer.autoMoveOverlappedItems(overlapped)) {
                        // On success every overlapped item is reported, in largest-first order.
                        organizer.notifyItemsAutoMoved(overlapped);
                    }
                    break;

                case AUTOMOVE_LOCATION:
                    organizer.restoreLocationsIfNeeded(false);
                    break;

                case AUTOMOVE_PAGE_CHANGE:
                    // Old page items are restored while the snapshot still holds them; then the
                    // snapshot is retaken for the page the dragged location now names.
                    organizer.restoreLocationsIfNeeded(true);
                    organizer.saveLocations(organizer.mDraggedItemLocation.page);
                    break;

                default:
                    break;
            }
        }

    }

}
