/*
 * Re-fits desktop items after the desktop's column or row count changes, editing each item's
 * GridRect in place and removing the items that cannot fit. estimatePreviousGridSize must run
 * first, because calculateNeededSpaceAndScaleFixedSizeWidgets sizes four occupancy arrays from its
 * result before it records every surviving item and sets widget spans from their providers.
 * compressAndResizeItems then shrinks resizable widgets in overfull columns and rows, and moves
 * items up and left until they fit. Removed items are taken out of the caller's list and out of
 * mItems, and are added to the caller's removed list.
 */
package com.velnenor.home.desktop;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.ui.widget.AdvWidgetProviderInfo;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Adjusts DesktopModel items in case the grid size has changed.
 */
public class DesktopGridSizeChangeHelper {
    private final DesktopModel mDesktopModel;
    private final List<Item> mItems;
    private final GridSizeCalculator mGridSizeCalc;
    /**
     * Per-column occupancy, indexed by column: the summed rowSpan of every recorded item covering
     * that column at its actual size, e.g. two items of height 2 and 3 in column 1 give 5; these
     * arrays stay null until calculateNeededSpaceAndScaleFixedSizeWidgets allocates them.
     */
    private int[] mMaxColSize = null;
    /**
     * Like mMaxColSize, but each widget counts at its minimum spans, so max minus min is the most
     * that shrinking widgets can free in a column.
     */
    private int[] mMinColSize = null;
    /**
     * Per-row occupancy, indexed by row: the summed colSpan of every recorded item covering that
     * row at its actual size.
     */
    private int[] mMaxRowSize = null;
    /**
     * Row counterpart of mMinColSize, counting widgets at their minimum spans.
     */
    private int[] mMinRowSize = null;
    /**
     * The larger of the current desktop column count and the furthest right edge of any stored
     * item; set by estimatePreviousGridSize and used to size the column arrays.
     */
    private int mPreviousMaxCol;
    private int mPreviousMaxRow;

    /**
     * Orders items by ascending column, and within one column by descending row, so the item with
     * the larger row comes first; a missing location compares as equal. moveItemsUp uses this
     * order.
     */
    private final Comparator<Item> mLeftToRightBottomToTopComparator = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            int result;
            ItemLocation loc1 = item1.getLocation();
            ItemLocation loc2 = item2.getLocation();
            if (loc1 == null || loc2 == null) {
                result = 0;
            } else {
                GridRect grid1 = loc1.grid;
                GridRect grid2 = loc2.grid;
                if (grid2.col == grid1.col) {
                    if (grid2.row == grid1.row) {
                        result = 0;
                    } else {
                        result = (grid2.row > grid1.row ? 1 : -1);
                    }
                } else {
                    result = (grid2.col > grid1.col ? -1 : 1);
                }
            }
            return result;
        }
    };

    /**
     * Orders items by descending column, and within one column by ascending row; a missing
     * location compares as equal. moveItemsLeft uses this order.
     */
    private final Comparator<Item> mRightToLeftTopToBottomComparator = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            int result;
            ItemLocation loc1 = item1.getLocation();
            ItemLocation loc2 = item2.getLocation();
            if (loc1 == null || loc2 == null) {
                result = 0;
            } else {
                GridRect grid1 = loc1.grid;
                GridRect grid2 = loc2.grid;
                if (grid2.col == grid1.col) {
                    if (grid2.row == grid1.row) {
                        result = 0;
                    } else {
                        result = (grid2.row > grid1.row ? -1 : 1);
                    }
                } else {
                    result = (grid2.col > grid1.col ? 1 : -1);
                }
            }
            return result;
        }
    };

    /**
     * The items list is held by reference, so removeItemWithUniqueId and the adv-widget removal
     * change the caller's list directly.
     */
    public DesktopGridSizeChangeHelper(DesktopModel desktopModel, List<Item> items) {
        mDesktopModel = desktopModel;
        mItems = items;
        mGridSizeCalc = new GridSizeCalculator();
    }

    /**
     * Returns true when the widget was removed or its spans differ from its stored rect. The
     * minimum spans it records may be clamped to the desktop while grid keeps the larger actual
     * span.
     */
    private boolean calculateSpaceForAdvWidget(AdvWidgetItem widgetItem,
            HomeAdvWidgetManager advWidgetManager, GridRect grid, List<Item> removedItems,
            Iterator<Item> itemsIterator, List<ResizableItem> resizableItems) {
        boolean positionChanged = false;
        AdvWidgetProviderInfo providerInfo = advWidgetManager.loadAdvWidgetProviderInfo(widgetItem.getPackageName(),
                        widgetItem.getClassName());
        // Without provider info the widget is dropped from the iterated list, the removed list and
        // mItems before anything is added to the calculator, so the occupancy counts stay clean.
        if (providerInfo == null) {
            itemsIterator.remove();
            removedItems.add(widgetItem);
            getItems().remove(widgetItem);
            positionChanged = true;
        } else {
            int colSpan;
            int rowSpan;
            // Horizontally resizable
            if ((providerInfo.resizeMode & 1) == 1) {
                // With bit 1 of resizeMode set, the minimum width is the smaller of minWidth and a
                // positive minResizeWidth, e.g. 4 and 2 give 2. The rect only grows to this value
                // and is never shrunk here.
                if (providerInfo.minResizeWidth > 0) {
                    colSpan = Math.min(providerInfo.minWidth, providerInfo.minResizeWidth);
                } else {
                    colSpan = providerInfo.minWidth;
                }
                if (colSpan > grid.colSpan) {
                    positionChanged = true;
                    grid.colSpan = colSpan;
                }
            } else {
                // A widget that cannot be resized horizontally is forced to exactly minWidth,
                // growing or shrinking the stored rect.
                colSpan = providerInfo.minWidth;
                if (colSpan != grid.colSpan) {
                    positionChanged = true;
                    grid.colSpan = colSpan;
                }
            }
            // Only the recorded minimum is clamped, e.g. minWidth 5 on a 4-column desktop keeps
            // grid.colSpan 5 but records 4; compressColumns and moveItemsLeft then deal with the
            // overflow.
            if (colSpan > getDesktopColSpan()) {
                positionChanged = true;
                colSpan = getDesktopColSpan();
            }

            // Vertically resizable
            if ((providerInfo.resizeMode & 2) == 2) {
                // Vertical counterpart of the width rule, using bit 2 of resizeMode with minHeight
                // and minResizeHeight.
                if (providerInfo.minResizeHeight > 0) {
                    rowSpan = Math.min(providerInfo.minHeight, providerInfo.minResizeHeight);
                } else {
                    rowSpan = providerInfo.minHeight;
                }
                if (rowSpan > grid.rowSpan) {
                    positionChanged = true;
                    grid.rowSpan = rowSpan;
                }
            } else {
                rowSpan = providerInfo.minHeight;
                if (rowSpan != grid.rowSpan) {
                    positionChanged = true;
                    grid.rowSpan = rowSpan;
                }
            }
            if (rowSpan > getDesktopRowSpan()) {
                positionChanged = true;
                rowSpan = getDesktopRowSpan();
            }
            // The max arrays get the rect's actual spans and the min arrays get the computed
            // minimums. The ResizableItem shares the same GridRect, so later shrinking shows on
            // the item.
            mGridSizeCalc.add(grid, colSpan, rowSpan);
            resizableItems.add(new ResizableItem(widgetItem, colSpan, rowSpan));
        }
        return positionChanged;
    }


    /**
     * Reads the minimum and default spans from the app widget manager and grows the stored rect to
     * the smaller of the two, or removes the widget when that span exceeds the desktop. Returns
     * true when the rect grew or the widget was removed.
     */
    private boolean calculateSpaceForAppWidget(WidgetItem widgetItem,
            HomeAppWidgetManager appWidgetManager, GridRect grid, List<Item> removedItems,
            Iterator<Item> itemsIterator, List<ResizableItem> resizableItems) {
        boolean positionChanged = false;
        final int widgetId = widgetItem.getAppWidgetId();
        int minWidth, minHeight, defaultWidth, defaultHeight;

        try {
            // An IllegalArgumentException from either span lookup removes the widget and reports a
            // change. Nothing has been added to the calculator yet, so no counts need undoing.
            final int[] minSpans = appWidgetManager.getMinimumSpanXY(widgetId);
            final int[] defaultSpans = appWidgetManager.getDefaultSpanXY(widgetId);
            minWidth = minSpans[0];
            minHeight = minSpans[1];
            defaultWidth = defaultSpans[0];
            defaultHeight = defaultSpans[1];
        } catch (IllegalArgumentException e) {
            removeAppWidget(itemsIterator, removedItems, widgetItem);
            return true;
        }

        // Use the smaller of default and minimum width, or the default if minWidth is not set
        int colSpan = getMinSpan(defaultWidth, minWidth);
        // The rect only ever grows here, e.g. default 4 and minimum 2 give 2, so a rect of width 1
        // becomes 2 while a rect of width 3 is kept. A needed width larger than the whole desktop
        // cannot be placed, and the widget is dropped instead.
        if (colSpan > grid.colSpan) {
            if (colSpan > getDesktopColSpan()) {
                removeAppWidget(itemsIterator, removedItems, widgetItem);
                return true;
            }
            grid.colSpan = colSpan;
            positionChanged = true;
        }
        // Use the smaller of default and minimum height, or the default if minHeight is not set
        int rowSpan = getMinSpan(defaultHeight, minHeight);
        if (rowSpan > grid.rowSpan) {
            if (rowSpan > getDesktopRowSpan()) {
                removeAppWidget(itemsIterator, removedItems, widgetItem);
                return true;
            }
            grid.rowSpan = rowSpan;
            positionChanged = true;
        }
        mGridSizeCalc.add(grid, colSpan, rowSpan);
        resizableItems.add(new ResizableItem(widgetItem, colSpan, rowSpan));
        return positionChanged;
    }

    /**
     * A minimum of zero or less counts as unset: (3, 0) gives 3, (3, 2) gives 2 and (2, 5) gives
     * 2.
     */
    private int getMinSpan(int defaultSpan, int minSpan) {
        return minSpan > 0 ? Math.min(defaultSpan, minSpan) : defaultSpan;
    }

    /**
     * Uses the iterator's own remove so the caller's loop stays valid, then drops the same item
     * from mItems by unique id; the calculator is left alone because the item was never added to
     * it.
     */
    private void removeAppWidget(Iterator<Item> itemsIterator, List<Item> removedItems, WidgetItem widgetItem) {
        itemsIterator.remove();
        removedItems.add(widgetItem);
        removeItemWithUniqueId(widgetItem.getUniqueId());
    }

    /**
     * Each column whose actual occupancy exceeds the desktop row count, and which has some
     * shrinkable slack, is reduced by overlap = max − max(rows, min). For example, max 7, rows 5
     * and min 4 give an overlap of 2. Widgets covering the column first lose height from the
     * bottom, and those still short are cut to end left of the column. Returns true once any
     * column qualifies.
     */
    private boolean compressColumns(List<ResizableItem> resizableItems) {
        boolean positionChanged = false;
        for (int col = 0; col < mMaxColSize.length; col++) {
            if (mMaxColSize[col] > getDesktopRowSpan() && mMaxColSize[col] != mMinColSize[col]) {
                positionChanged = true;
                int overlap = mMaxColSize[col] - Math.max(getDesktopRowSpan(), mMinColSize[col]);
                for (ResizableItem resizableItem : resizableItems) {
                    if (resizableItem.occupiesCol(col)) {
                        // decreaseSize never takes a widget below its minimum row span, so each
                        // call subtracts only what was actually freed. An overlap of 2 against
                        // widgets with slack 1 and 3 takes 1 from each.
                        overlap -= resizableItem.decreaseSize(overlap, ResizableItem.BOTTOM);
                        if (overlap <= 0) {
                            break;
                        }
                    }
                }
                if (overlap > 0) {
                    for (ResizableItem resizableItem : resizableItems) {
                        if (resizableItem.occupiesCol(col)) {
                            // fitLeftOfCol only shortens widgets that start left of this column,
                            // and it frees their whole rowSpan from it, so overlap can drop below
                            // zero.
                            overlap -= resizableItem.fitLeftOfCol(col);
                            if (overlap <= 0) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return positionChanged;
    }

    /**
     * Row counterpart of compressColumns, where overlap is measured in columns. Widgets covering
     * the row first lose width from the right, then are cut to end above the row.
     */
    private boolean compressRows(List<ResizableItem> resizableItems) {
        boolean positionChanged = false;
        for (int row = 0; row < mMaxRowSize.length; row++) {
            if (mMaxRowSize[row] > getDesktopColSpan() && mMaxRowSize[row] != mMinRowSize[row]) {
                positionChanged = true;
                int overlap = mMaxRowSize[row] - Math.max(getDesktopColSpan(), mMinRowSize[row]);
                for (ResizableItem resizableItem : resizableItems) {
                    if (resizableItem.occupiesRow(row)) {
                        overlap -= resizableItem.decreaseSize(overlap, ResizableItem.RIGHT);
                        if (overlap <= 0) {
                            break;
                        }
                    }
                }
                if (overlap > 0) {
                    for (ResizableItem resizableItem : resizableItems) {
                        if (resizableItem.occupiesRow(row)) {
                            overlap -= resizableItem.fitAboveRow(row);
                            if (overlap <= 0) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return positionChanged;
    }

    private int getDesktopColSpan() {
        return mDesktopModel.getColumnSpan();
    }

    private int getDesktopRowSpan() {
        return mDesktopModel.getRowSpan();
    }

    private List<Item> getItems() {
        return mItems;
    }

    /**
     * Checks all items against the current column count and moves items that are outside it,
     * or that overlap other items, to the left. Items that don't fit are removed.
     * @param removedItems Items that were removed from the grid.
     */
    private boolean moveItemsLeft(List<Item> items, List<Item> removedItems,
            List<ResizableItem> resizableItems) {
        // Walks items from the rightmost column leftwards. The first item that overlaps the
        // current item pushes it to the left; an item that cannot be placed is removed, and the
        // return value reports whether anything moved or was removed.
        boolean positionChanged = false;

        Collections.sort(items, mRightToLeftTopToBottomComparator);
        Iterator<Item> itemsIterator = items.iterator();

        while (itemsIterator.hasNext()) {
            Item item = itemsIterator.next();
            ResizableItem resizableItem = getResizableItemForItem(resizableItems, item);
            ItemLocation loc = item.getLocation();
            GridRect gridRect = loc.grid;
            // A row still wider than the desktop after compression cannot hold this item. Removing
            // the item also subtracts it from mMaxRowSize, so later items in that row may pass the
            // check once enough width has been freed.
            if (!itemFitsOnRows(gridRect)) {
                positionChanged = true;
                mGridSizeCalc.remove(loc.grid, resizableItem);
                removedItems.add(item);
                itemsIterator.remove();
                removeItemWithUniqueId(item.getUniqueId());
                continue;
            }
            // The right edge is pulled back onto the desktop. For example, col 3 with colSpan 2 on
            // 4 columns gives displacement 4 − 5 = −1, so col becomes 2. move updates the counts
            // before the rect changes because it must subtract the old position.
            if (gridRect.col + gridRect.colSpan > getDesktopColSpan()) {
                int displacement = getDesktopColSpan() - (gridRect.col + gridRect.colSpan);
                mGridSizeCalc.move(gridRect, resizableItem, displacement, 0);
                gridRect.col += displacement;
                positionChanged = true;
            }
            // The item's own footprint is subtracted while it is being placed, and added back only
            // at its final position. If the item is removed after an overlap, the footprint stays
            // subtracted.
            mGridSizeCalc.remove(gridRect, resizableItem);
            // Only items earlier in the sorted order, which are already placed, are checked. After
            // each shift the scan continues, so later items in the scan are tested against the new
            // position. loc.grid is gridRect, so overlaps sees the change.
            for (Item testItem : items) {
                if (testItem.getUniqueId() == item.getUniqueId()) {
                    // The item didn't overlap any other item, set back what we subtracted and quit.
                    mGridSizeCalc.add(gridRect, resizableItem);
                    break;
                }
                final ItemLocation testLoc = testItem.getLocation();
                if (testLoc.overlaps(loc)) {
                    // Overlap, move the item to the left of the overlapping item
                    positionChanged = true;
                    gridRect.col = testLoc.grid.col - gridRect.colSpan;
                    if (gridRect.col < 0) {
                        // Not enough room, remove item and have it placed in the grid stack.
                        removedItems.add(item);
                        itemsIterator.remove();
                        removeItemWithUniqueId(item.getUniqueId());
                        break;
                    }
                }

            }
        }
        return positionChanged;
    }

    /**
     * Checks every row the rect covers against the actual row occupancy, which still includes this
     * item itself.
     */
    private boolean itemFitsOnRows(GridRect gridRect) {
        for (int row = gridRect.row; row < gridRect.row + gridRect.rowSpan; row++) {
            if (mMaxRowSize[row] > getDesktopColSpan()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Column counterpart of itemFitsOnRows, comparing actual column occupancy with the desktop row
     * count.
     */
    private boolean itemFitsOnCols(GridRect gridRect) {
        for (int col = gridRect.col; col < gridRect.col + gridRect.colSpan; col++) {
            if (mMaxColSize[col] > getDesktopRowSpan()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Vertical counterpart of moveItemsLeft. Items are taken in mLeftToRightBottomToTopComparator
     * order, pushed above the first earlier item they overlap, and removed when their columns are
     * overfull or the push takes them above row 0.
     */
    private boolean moveItemsUp(List<Item> items, List<Item> removedItems, List<ResizableItem> resizableItems) {
        boolean itemsChanged = false;
        Collections.sort(items, mLeftToRightBottomToTopComparator);
        Iterator<Item> itemsIterator = items.iterator();
        while (itemsIterator.hasNext()) {
            Item item = itemsIterator.next();
            ResizableItem resizableItem = getResizableItemForItem(resizableItems, item);
            ItemLocation loc = item.getLocation();
            GridRect rect = loc.grid;
            if (!itemFitsOnCols(rect)) {
                itemsChanged = true;
                mGridSizeCalc.remove(rect, resizableItem);
                removedItems.add(item);
                itemsIterator.remove();
                removeItemWithUniqueId(item.getUniqueId());
                continue;
            }
            // For example, row 4 with rowSpan 3 on a 5-row desktop gives displacement 5 − 7 = −2,
            // so the item starts at row 2.
            if (rect.row + rect.rowSpan > getDesktopRowSpan()) {
                int displacement = getDesktopRowSpan() - (rect.row + rect.rowSpan);
                mGridSizeCalc.move(rect, resizableItem, 0, displacement);
                rect.row += displacement;
                itemsChanged = true;
            }
            mGridSizeCalc.remove(rect, resizableItem);
            for (Item testItem : items) {
                if (testItem.getUniqueId() == item.getUniqueId()) {
                    mGridSizeCalc.add(rect, resizableItem);
                    break; // No need to check the current item
                }
                // compare to all items
                ItemLocation testLoc = testItem.getLocation();
                if (testLoc.overlaps(loc)) {
                    // Overlap, move the item above the overlapping item
                    itemsChanged = true;
                    rect.row = testLoc.grid.row - rect.rowSpan;
                    if (rect.row < 0) {
                        // Not enough room, remove item and have it placed in the grid stack.
                        removedItems.add(item);
                        itemsIterator.remove();
                        removeItemWithUniqueId(item.getUniqueId());
                        break;
                    }
                }
            }
        }
        return itemsChanged;
    }

    /**
     * Only the first item with a matching id is removed from mItems; when none matches, the list
     * is unchanged.
     */
    private void removeItemWithUniqueId(long uniqueId) {
        Iterator<Item> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (item.getUniqueId() == uniqueId) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Returns null for items that are neither kind of widget, and for widgets that got no
     * ResizableItem, for example when their manager was null. The calculator then counts such an
     * item at its actual spans for both max and min.
     */
    private ResizableItem getResizableItemForItem(List<ResizableItem> resizableItems, Item item) {
        if (item instanceof WidgetItem || item instanceof AdvWidgetItem) {
            for (ResizableItem resizableItem : resizableItems) {
                if (resizableItem.wrapsItem(item)) {
                    return resizableItem;
                }
            }
        }
        return null;
    }

    /**
     * Does the actual resizing if necessary. Resizable widgets are compressed and items are
     * moved up and left so that they fit in the current grid.
     *
     * @param itemsToRemove A list that will get the items that don't fit added to it.
     */
    public boolean compressAndResizeItems(List<Item> items, List<Item> itemsToRemove,
            List<ResizableItem> resizableItems) {
        // Columns are compressed before rows and items are moved up before left. The
        // non-short-circuit |= makes all four steps run even after one reports a change. The
        // resizableItems list must be the one filled by
        // calculateNeededSpaceAndScaleFixedSizeWidgets, whose arrays these steps read.
        boolean itemsChanged = compressColumns(resizableItems);
        itemsChanged |= compressRows(resizableItems);
        itemsChanged |= moveItemsUp(items, itemsToRemove, resizableItems);
        itemsChanged |= moveItemsLeft(items, itemsToRemove, resizableItems);
        return itemsChanged;
    }

    /**
     * Estimate the previous grid size based on stored item coordinates. The estimate is used
     * to size the grids when calculating needed space.
     */
    public void estimatePreviousGridSize() {
        // Starting from the current spans means the estimate never falls below the present grid.
        // For example, a 4-column desktop with an item at col 3 and colSpan 2 gives 5.
        mPreviousMaxCol = getDesktopColSpan();
        mPreviousMaxRow = getDesktopRowSpan();

        for (Item item:getItems()) {
            GridRect grid = item.getLocation().grid;
            if (grid.col + grid.colSpan > mPreviousMaxCol) {
                mPreviousMaxCol = grid.col + grid.colSpan;
            }
            if (grid.row + grid.rowSpan > mPreviousMaxRow) {
                mPreviousMaxRow = grid.row + grid.rowSpan;
            }
        }
    }

    /**
     * Helper class that keeps a large grid with information about how much
     * space is occupied in each column and row, both at the actual size and
     * at the minimum size of the items.
     */
    private class GridSizeCalculator {

        /**
         * Inner class sharing the outer occupancy arrays. Every add must later be undone by a
         * remove with the same position and spans, or the counts drift.
         */
        public void add(GridRect rect, ResizableItem resizableItem) {
            if (resizableItem == null) {
                // Actual widget size on desktop
                add(rect, rect.colSpan, rect.rowSpan);
            } else {
                // Minimum allowed widget size
                add(rect, resizableItem.getMinColSpan(), resizableItem.getMinRowSpan());
            }
        }

        /**
         * Max arrays always use the rect's actual spans, while min arrays use the given spans
         * anchored at the rect's top-left. For example, col 1, row 0, 3×2 with a 2×1 minimum adds
         * 2 to mMaxColSize[1..3], 1 to mMinColSize[1..2], 3 to mMaxRowSize[0..1] and 2 to
         * mMinRowSize[0].
         */
        public void add(GridRect rect, int colSpan, int rowSpan) {
            for (int col = rect.col; col < rect.col + rect.colSpan; col++) {
                mMaxColSize[col] += rect.rowSpan;
            }
            for (int col = rect.col; col < rect.col + colSpan; col++) {
                mMinColSize[col] += rowSpan;
            }
            for (int row = rect.row; row < rect.row + rect.rowSpan; row++) {
                mMaxRowSize[row] += rect.colSpan;
            }
            for (int row = rect.row; row < rect.row + rowSpan; row++) {
                mMinRowSize[row] += colSpan;
            }
        }


        public void remove(GridRect rect, ResizableItem resizableItem) {
            if (resizableItem == null) {
                // Actual widget size on desktop
                remove(rect, rect.colSpan, rect.rowSpan);
            } else {
                // Minimum allowed widget size
                remove(rect, resizableItem.getMinColSpan(), resizableItem.getMinRowSpan());
            }
        }

        /**
         * Removes a rectangle from the grid, using the actual size of the rectangle
         * and the given minimum spans.
         */
        public void remove(GridRect rect, int minColSpan, int minRowSpan) {
            // Mirrors add with subtraction, so it must see the rect as it was when added. Callers
            // therefore call this before changing the rect's position or spans.
            for (int col = rect.col; col < rect.col + rect.colSpan; col++) {
                mMaxColSize[col] -= rect.rowSpan;
            }
            for (int col = rect.col; col < rect.col + minColSpan; col++) {
                mMinColSize[col] -= minRowSpan;
            }
            for (int row = rect.row; row < rect.row + rect.rowSpan; row++) {
                mMaxRowSize[row] -= rect.colSpan;
            }
            for (int row = rect.row; row < rect.row + minRowSpan; row++) {
                mMinRowSize[row] -= minColSpan;
            }
        }

        /**
         * Helper variant of remove/add giving movement.
         */
        public void move(GridRect origin, ResizableItem resizableItem, int colDisplacement, int rowDisplacement) {
            // Need to do this for both so that min for col and row gets adjusted as well
            int colSpan, rowSpan;
            // Recounts the footprint at the displaced position on a copy, leaving origin
            // untouched, so the caller must still shift the real rect by the same amounts.
            if (resizableItem == null) {
                colSpan = origin.colSpan;
                rowSpan = origin.rowSpan;
            } else {
                colSpan = resizableItem.getMinColSpan();
                rowSpan = resizableItem.getMinRowSpan();
            }
            remove(origin, colSpan, rowSpan);
            GridRect newOrigin = new GridRect(origin);
            newOrigin.col += colDisplacement;
            newOrigin.row += rowDisplacement;
            add(newOrigin, colSpan, rowSpan);
        }

        /**
         * Only items with known minimum spans can be resized. Leading deltas move the top or left
         * edge inward and are ignored unless positive, while size deltas change the span directly;
         * the minimum footprint stays the same.
         */
        public void resize(GridRect origin, ResizableItem resizableItem, int rowTopDelta, int colLeftDelta,
                int rowSizeDelta, int colSizeDelta) {
            if (resizableItem == null) {
                throw new IllegalArgumentException();
            }
            int colSpan = resizableItem.getMinColSpan();
            int rowSpan = resizableItem.getMinRowSpan();
            remove(origin, colSpan, rowSpan);
            GridRect newOrigin = new GridRect(origin);
            if (colLeftDelta > 0) {
                newOrigin.col += colLeftDelta;
                newOrigin.colSpan -= colLeftDelta;
            }
            if (rowTopDelta > 0) {
                newOrigin.row += rowTopDelta;
                newOrigin.rowSpan -= rowTopDelta;
            }
            newOrigin.colSpan += colSizeDelta;
            newOrigin.rowSpan += rowSizeDelta;
            add(newOrigin, colSpan, rowSpan);

        }
    }

    /**
     * Wraps a widget with its minimum spans. mGrid is the same GridRect object as the item's
     * location, so every shrink here changes the item itself and keeps the calculator in step.
     */
    public class ResizableItem {
        private static final int TOP = 0;
        private static final int BOTTOM = 1;
        private static final int LEFT = 2;
        private static final int RIGHT = 3;

        private final GridRect mGrid;
        private final int mMinColSpan;
        private final int mMinRowSpan;
        private final Item mItem;

        public ResizableItem(Item item, int minColSpan, int minRowSpan) {
            mGrid = item.getLocation().grid;
            mMinColSpan = minColSpan;
            mMinRowSpan = minRowSpan;
            mItem = item;
        }

        /**
         * Decrease the size of the item rectangle by the provided amount.
         * @param amount the amount to decrease in the specified direction.
         * @param direction - valid input: TOP (0), BOTTOM (1), LEFT (2) or RIGHT (3)
         * @return the amount actually decreased in the specified direction.
         */
        public int decreaseSize(int amount, int direction) {
            // Shrinks by at most the slack above the minimum span, e.g. a rowSpan of 4 with a
            // minimum of 2 and an amount of 3 loses 2 and returns 2. The resize call comes before
            // the rect is edited so that it subtracts the old footprint.
            int rowSpanDiff = 0;
            int colSpanDiff = 0;
            int result = 0;
            switch (direction) {
                case TOP: {
                    if (mGrid.rowSpan > mMinRowSpan) {
                        result = Math.min(mGrid.rowSpan - mMinRowSpan, amount);
                        rowSpanDiff = result;
                        mGridSizeCalc.resize(mGrid, this, rowSpanDiff, 0, 0, 0);
                        mGrid.rowSpan -= rowSpanDiff;
                        mGrid.row += rowSpanDiff;
                    }
                    break;
                }
                case BOTTOM: {
                    if (mGrid.rowSpan > mMinRowSpan) {
                        result = Math.min(mGrid.rowSpan - mMinRowSpan, amount);
                        rowSpanDiff = result;
                        mGridSizeCalc.resize(mGrid, this, 0, 0, -rowSpanDiff, 0);
                        mGrid.rowSpan -= rowSpanDiff;
                    }
                    break;
                }
                case LEFT: {
                    if (mGrid.colSpan > mMinColSpan) {
                        result = Math.min(mGrid.colSpan - mMinColSpan, amount);
                        colSpanDiff = result;
                        mGridSizeCalc.resize(mGrid, this, 0, colSpanDiff, 0, 0);
                        mGrid.colSpan -= colSpanDiff;
                        mGrid.col += colSpanDiff;
                    }
                    break;
                }
                case RIGHT: {
                    if (mGrid.colSpan > mMinColSpan) {
                        result = Math.min(mGrid.colSpan - mMinColSpan, amount);
                        colSpanDiff = result;
                        mGridSizeCalc.resize(mGrid, this, 0, 0, 0, -colSpanDiff);
                        mGrid.colSpan -= colSpanDiff;
                    }
                    break;
                }
                default: {
                    throw new IllegalArgumentException();
                }
            }
            return result;
        }

        /**
         * Shrink to fit above row
         *
         * @param row the row to fit above
         * @return the number of columns occupied by the widget if it overlapped the specified row
         *  and it had to be shrunk.
         */
        public int fitAboveRow(int row) {
            // Acts only on a widget that starts above row and reaches into it, and whose minimum
            // height would end above it. For row 5 and a widget at row 3 with rowSpan 4 and a
            // minimum of 2, diff = 4 − 2 = 2, leaving rows 3–4. The returned colSpan is how much
            // width that row freed.
            int result = 0;
            if (mGrid.row < row && mGrid.row + mGrid.rowSpan - 1 >= row) {
                if (mGrid.row + mMinRowSpan - 1 < row) {
                    int diff = mGrid.rowSpan - (row - mGrid.row);
                    mGridSizeCalc.resize(mGrid, this, 0, 0, -diff, 0);
                    mGrid.rowSpan -= diff;
                    result = mGrid.colSpan;
                }
            }
            return result;
        }

        /**
         * Shrink to fit left of column
         *
         * @param col the column to fit left of
         * @return the number of rows occupied by the widget if it overlapped the specified column
         *  and it had to be shrunk.
         */
        public int fitLeftOfCol(int col) {
            // Column counterpart of fitAboveRow. It cuts the widget to end just before col and
            // returns its rowSpan as the height freed in that column, or 0 when it starts at or
            // right of col, does not reach col, or its minimum width reaches col.
            int result = 0;
            if (mGrid.col < col && mGrid.col + mGrid.colSpan - 1 >= col) {
                if (mGrid.col + mMinColSpan - 1 < col) {
                    int diff = mGrid.colSpan - (col - mGrid.col);
                    mGridSizeCalc.resize(mGrid, this, 0, 0, 0, -diff);
                    mGrid.colSpan -= diff;
                    result = mGrid.rowSpan;
                }
            }
            return result;
        }

        public int getMinColSpan() {
            return mMinColSpan;
        }

        public int getMinRowSpan() {
            return mMinRowSpan;
        }

        public boolean occupiesRow(int row) {
            return row >= mGrid.row && row < mGrid.row + mGrid.rowSpan;
        }

        public boolean occupiesCol(int col) {
            return col >= mGrid.col && col < mGrid.col + mGrid.colSpan;
        }

        /**
         * Two items count as the same when their unique ids match, not by reference.
         */
        public boolean wrapsItem(Item item) {
            return item.getUniqueId() == mItem.getUniqueId();
        }
    }

    /**
     * Identifies all new locations that has to be adjusted. Makes sure
     * that widgets doesn't end up outside of the grid.
     * @param items A list of all items.
     * @param removedItems A list with all items that were removed, this list will
     * be populated by this method.
     *
     */
    public boolean calculateNeededSpaceAndScaleFixedSizeWidgets(List<Item> items,
            List<Item> removedItems, List<ResizableItem> resizableItems) {
        // Returns true when any item was removed or a widget's spans changed. A null widget
        // manager makes its widgets count as fixed items with their actual spans.
        boolean positionChanged = false;
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        ItemLocation loc;

        // Fresh zeroed arrays at twice the estimated previous size hold every footprint, and they
        // reset the counts on each call. Without estimatePreviousGridSize first, both estimates
        // are 0 and the arrays are empty.
        mMaxColSize = new int[(mPreviousMaxCol * 2)];
        mMinColSize = new int[(mPreviousMaxCol * 2)];
        mMaxRowSize = new int[(mPreviousMaxRow * 2)];
        mMinRowSize = new int[(mPreviousMaxRow * 2)];

        Iterator<Item> itemsIterator = items.iterator();
        while (itemsIterator.hasNext()) {
            Item item = itemsIterator.next();
            loc = item.getLocation();
            GridRect grid = loc.grid;
            // Items with a negative column or row are dropped before they are counted.
            if (grid.col < 0 || grid.row < 0) {
                itemsIterator.remove();
                removedItems.add(item);
                removeItemWithUniqueId(item.getUniqueId());
                positionChanged = true;
                continue;
            }

            if ((appWidgetManager != null) && item instanceof WidgetItem) {
                positionChanged |= calculateSpaceForAppWidget((WidgetItem) item, appWidgetManager, grid,
                        removedItems, itemsIterator, resizableItems);
            } else if (advWidgetManager != null && item instanceof AdvWidgetItem) {
                positionChanged |= calculateSpaceForAdvWidget((AdvWidgetItem) item, advWidgetManager, grid,
                        removedItems, itemsIterator, resizableItems);
            } else {
                // Non-widget items cannot shrink, so their minimum footprint equals their actual
                // one.
                mGridSizeCalc.add(grid, grid.colSpan, grid.rowSpan);
            }
        }
        return positionChanged;
    }

}
