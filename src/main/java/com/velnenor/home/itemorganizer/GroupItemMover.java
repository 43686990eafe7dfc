/*
 * Keeps a working layout of one grid page: large items only mark cells as blocked in a boolean
 * map, while single-cell items sit in a list of groups. Each group is a run of items laid out cell
 * by cell in row-major order, skipping blocked cells, and a null group stands for one empty cell.
 * resetWidgetAndIconLocations must run first to build that layout from the items' stored cells and
 * keep an untouched copy; reserveLocation then records the target cell and insertion mode.
 * packItems or restore reconcile the working groups with the current items, open an empty cell at
 * the reserved position by shifting neighbouring items, trim cells that fall past the grid, and
 * write the new col and row back into the items, returning those that moved. An item pushed past
 * the grid may be parked as a spill-over item at an off-grid marker cell until it is reinserted or
 * taken with removeSpillOverItem.
 */
package com.velnenor.home.itemorganizer;

import android.util.Log;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * GroupItemMover works on a copy of the item model.
 *
 * This class is responsible for clearing the reserved cell,
 * moving the other small items and updating the item model (grid positions).
 * Large items are only registered in the grid map and are never moved.
 */

 public class GroupItemMover {
    private static final String TAG = GroupItemMover.class.getSimpleName();
    private final int mNumberCols;
    private final int mNumberRows;
    /**
     * Grid map is true if a position at col,row is occupied with large items.
     */
    private final boolean[][] mGridMap;
    /**
     * Contains the small items grouped into consecutive runs, null entries are empty slots.
     */
    private final ArrayList<ArrayList<Item>> mItems;
    /**
     * The mOriginalItems list is a copy of initial items list
     */
    private final ArrayList<ArrayList<Item>> mOriginalItems;
    /**
     * Spill over item is the item which cannot be placed without overflowing the grid.
     */
    private Item mSpillOverItem;
    /**
     * Cell the next packing must leave empty; null when none is set, or when a small cell turned
     * out to be blocked by a large item.
     */
    private GridRect mReservedCell;
    /**
     * When true and the reserved cell already holds an item, the empty entry goes after that item
     * instead of before it; it also stops packing from returning to the original layout.
     */
    private boolean mAddAfterOccupiedItem;

    /**
     * The map starts all false; nothing is laid out until resetWidgetAndIconLocations runs.
     */
    public GroupItemMover(int cols, int rows) {
        mNumberCols = cols;
        mNumberRows = rows;
        mItems = new ArrayList<ArrayList<Item>>();
        mOriginalItems = new ArrayList<ArrayList<Item>>();
        mGridMap = new boolean[mNumberCols][mNumberRows];
    }

    /**
     * Appends the item to the end of the last non-null group, skipping trailing empty slots;
     * returns false and places nothing when the list is empty or holds only empty slots.
     */
    private boolean addAfterLastItem(ArrayList<ArrayList<Item>> items, Item item) {
        boolean success = false;

        for (int group = items.size() - 1; !success && group >= 0; --group) {
            final List<Item> groupItems = items.get(group);
            if (groupItems == null) {
                continue;
            }

            groupItems.add(groupItems.size(), item);
            success = true;
        }
        return success;
    }

    /**
     * Inserts a null slot before the first later group that qualifies, or at the end of the list.
     * It is called before the hole in group lastItemNumber is removed: inserting at a higher group
     * number leaves that group's number valid, and the new slot takes back the cell the removal
     * frees.
     */
    private void addEmptySlotAfterGroup(int lastItemNumber) {
        final List<GroupItem> allItems = getAllGroupItems(mItems, mGridMap, true);
        boolean success = false;
        lastItemNumber++;

        for (final GroupItem groupItem : allItems) {
            if (groupItem.number < lastItemNumber) {
                continue;
            }
            // An empty slot qualifies at once; a group entry qualifies when the cell right after
            // it is not blocked.
            if (groupItem.subIndex == -1 || !isWidget(mGridMap, groupItem.itemIndex + 1)) {
                mItems.add(groupItem.number, null);
                success = true;
                break;
            }
        }
        if (!success) {
            mItems.add(mItems.size(), null);
        }
    }

    /**
     * Closes a run: a null run is ignored, and a run made only of null entries becomes a single
     * empty slot.
     */
    private void addGroupIfContainsItems(ArrayList<ArrayList<Item>> items, ArrayList<Item> group) {
        if (group != null) {
            if (isGroupEmpty(group)) {
                items.add(null);
            } else {
                items.add(group);
            }
        }
    }

    /**
     * Inserts moveItem at the position groupItem describes, pushing everything from there one cell
     * later. For an empty slot, a new one-item group is inserted before it (another null slot when
     * moveItem is null). Inside a group the item goes at subIndex, or one further when
     * afterLastItem is set and that entry is occupied: [A,B,C] with B reserved gives [A,B,null,C].
     */
    private boolean addGroupItem(GroupItem groupItem, Item moveItem, boolean afterLastItem) {
        boolean success = false;
        if (groupItem != null) {
            if (groupItem.subIndex == -1) {
                ArrayList<Item> array = null;
                if (moveItem != null) {
                    array = new ArrayList<Item>(1);
                    array.add(moveItem);
                }
                mItems.add(groupItem.number, array);
            } else {
                int rightWardShift = 0;
                if (afterLastItem && mItems.get(groupItem.number).get(groupItem.subIndex) != null) {
                    rightWardShift++;
                }
                mItems.get(groupItem.number).add(groupItem.subIndex + rightWardShift, moveItem);
            }
            success = true;
        }
        return success;
    }

    private int colRowToIndex(int col, int row) {
        return row * mNumberCols + col;
    }

    /**
     * Replaces target with new lists holding the same item references, so structural edits on one
     * side leave the other alone while the Item objects stay shared.
     */
    private void copyItemGroups(ArrayList<ArrayList<Item>> source,
            ArrayList<ArrayList<Item>> target) {
        target.clear();
        for (ArrayList<Item> group : source) {
            ArrayList<Item> newGroup = null;
            if (group != null) {
                newGroup = new ArrayList<Item>(group);
            }
            target.add(newGroup);
        }
    }

    /**
     * Walks linear cell indexes from 0, skipping blocked cells, and assigns one index to each null
     * group and one to each entry of a non-null group, until all groups are used. Indexes can run
     * past cols*rows, which is how overflow is found. With includeItems false, only vacant entries
     * are returned. Example: 4 columns, (1,0) blocked, groups [[A,B], null, [C]] give A at 0, B at
     * 2, the slot at 3 and C at 4.
     */
    private List<GroupItem> getAllGroupItems(ArrayList<ArrayList<Item>> items, boolean[][] gridMap,
            boolean includeItems) {
        int groupItemIndex = 0;
        int subGroupIndex = 0;
        List<GroupItem> allIcons = new ArrayList<GroupItem>();
        // Each pass uses one index; an empty non-null group uses one index without producing an
        // entry.
        for (int index = 0; groupItemIndex < items.size(); index++) {
            if (isWidget(gridMap, index)) {
                continue;
            }
            List<Item> groupItems = items.get(groupItemIndex);
            if (groupItems == null) {
                allIcons.add(new GroupItem(groupItemIndex, -1, index, null));
                groupItemIndex++;
                continue;
            }

            if (subGroupIndex < groupItems.size()) {
                // Occupied entries are kept only when includeItems is set; null entries always
                // are.
                if (groupItems.get(subGroupIndex) != null && includeItems
                        || groupItems.get(subGroupIndex) == null) {
                    allIcons.add(new GroupItem(groupItemIndex, subGroupIndex, index,
                            groupItems.get(subGroupIndex)));
                }
                subGroupIndex++;
            }
            if (subGroupIndex >= groupItems.size()) {
                subGroupIndex = 0;
                groupItemIndex++;
            }
        }
        return allIcons;
    }

    /**
     * Picks the vacant entry whose index is nearest selectIndex; the strict comparison keeps the
     * earlier one on ties, so vacancies at 3 and 7 around 5 give 3. The result may lie past the
     * grid, and is null when there is no vacancy.
     */
    private GroupItem getClosestVacantLocation(boolean[][] gridMap, int selectIndex, ArrayList<ArrayList<Item>> items) {
        final List<GroupItem> allItems = getAllGroupItems(items, gridMap, false);
        GroupItem groupItem = null;

        for (GroupItem icon : allItems) {
            if (groupItem == null) {
                groupItem = icon;
            } else if (Math.abs(icon.itemIndex - selectIndex) < Math.abs(groupItem.itemIndex - selectIndex)) {
                groupItem = icon;
            }
        }
        return groupItem;
    }

    /**
     * Item at an entry inside a group; null for empty slots, for null entries and for a null
     * argument.
     */
    private Item getGroupItem(GroupItem group) {
        if (group == null || group.subIndex == -1) {
            return null;
        } else {
            return mItems.get(group.number).get(group.subIndex);
        }
    }

    /**
     * Entry at exactly selectIndex, occupied or not; null when that cell is blocked or lies beyond
     * the last group, and for -1.
     */
    private GroupItem getGroupItem(boolean[][] gridMap, int selectIndex, ArrayList<ArrayList<Item>> items) {
        final List<GroupItem> allItems = getAllGroupItems(items, gridMap, true);
        GroupItem groupItem = null;

        for (GroupItem icon : allItems) {
            if (icon.itemIndex == selectIndex) {
                groupItem = icon;
                break;
            }
        }
        return groupItem;
    }

    /**
     * Last entry of the final group, or null when the list is empty or ends with an empty slot.
     */
    private Item getLastItem(ArrayList<ArrayList<Item>> items) {
        final int group = items.size() - 1;
        if (group >= 0) {
            List<Item> groupItems = items.get(group);
            if (groupItems != null) {
                return groupItems.get(groupItems.size() - 1);
            }
        }
        return null;
    }

    /**
     * Counts entries, vacant ones included, at or after cols*rows; each is a cell that must go for
     * the layout to fit.
     */
    private int getNumberOfOverflowLocations(boolean[][] gridMap, ArrayList<ArrayList<Item>> items) {
        final List<GroupItem> allItems = getAllGroupItems(items, gridMap, true);
        int count = 0;

        for (GroupItem groupItem : allItems) {
            if (groupItem.itemIndex >= mNumberCols * mNumberRows) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a fresh GroupItem for the first null entry inside a group, in layout order. With
     * allowBiggerSlots set, a first entry that is not a hole gives null rather than a further
     * search.
     */
    private GroupItem getVacantLocationInGroup(boolean[][] gridMap, boolean allowBiggerSlots) {
        final List<GroupItem> allItems = getAllGroupItems(mItems, gridMap, true);

        for (GroupItem groupItem : allItems) {
            if (groupItem.subIndex != -1 && getGroupItem(groupItem) == null) {
                if (allowBiggerSlots && !isHole(mItems.get(groupItem.number), groupItem.subIndex, groupItem.itemIndex)) {
                    return null;
                }
                return new GroupItem(groupItem.number, groupItem.subIndex, groupItem.itemIndex, null);
            }
        }
        return null;
    }

    /**
     * Row-major index row*cols+col, or -1 for no rect; -1 never matches an entry, since walk
     * indexes start at 0.
     */
    private int gridToIndex(GridRect gridRect) {
        return (gridRect != null) ? gridRect.row * mNumberCols + gridRect.col : -1;
    }

    private boolean groupsContainItem(Item model) {
        for (final GroupItem current : getAllGroupItems(mItems, mGridMap, true)) {
            if (isSameItem(current.item, model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Absorbs overflow by dropping empty slots, and may park one item as spill-over. Returns the
     * repositioned items, or null when too few empty slots exist, in which case items is left
     * unchanged.
     */
    private List<Item> handleOverflow(ArrayList<ArrayList<Item>> items, int overflow, boolean[][] gridMap, boolean spillOverEnabled) {
        // First check whether there are enough empty slots to handle the overflow.
        int remaining = overflow;
        // The count stops once enough empty slots are found anywhere in the list, leaving
        // remaining as the number of cells still missing; overflow 3 with two null slots leaves 1.
        for (int group = items.size() - 1; remaining > 0 && group >= 0; --group) {
            List<Item> groupItems = items.get(group);
            if (groupItems == null) {
                remaining--;
            }
        }

        // If only one slot is missing and spill over is enabled, move the last item out of the grid.
        if (spillOverEnabled && remaining == 1 && mSpillOverItem == null) {
            // Only one parked item is held at a time, and it must come from a final group that is
            // not an empty slot; removing it frees the one missing cell.
            final Item spillOverItem = getLastItem(items);
            if (spillOverItem != null) {
                removeLastItem(items);
                updateSpillOverItem(spillOverItem);
                overflow--;
                remaining = 0;
            }
        }

        if (remaining == 0) {
            // Remove empty slots from the end until the overflow is gone.
            remaining = overflow;
            // Each removed slot pulls every later entry back one cell; going from the end keeps
            // lower group numbers valid during the loop.
            for (int group = items.size() - 1; remaining > 0 && group >= 0; --group) {
                List<Item> groupItems = items.get(group);
                if (groupItems == null) {
                    items.remove(group);
                    remaining--;
                }
            }
        }

        List<Item> itemsWithChangedPosition = null;
        if (remaining == 0) {
            itemsWithChangedPosition = updateAndGetItemWithChangedLocations(gridMap, items);
            // The parked item is added so callers also see its off-grid marker cell as a change.
            if (mSpillOverItem != null) {
                itemsWithChangedPosition.add(mSpillOverItem);
            }
        }

        return itemsWithChangedPosition;
    }

    /**
     * Index past the grid still yields a column; the row then is at or beyond mNumberRows.
     */
    private int indexToCol(int index) {
        return (index >= 0) ? index % mNumberCols : -1;
    }

    private int indexToRow(int index) {
        return (index >= 0) ? index / mNumberCols : -1;
    }

    /**
     * Formats an index as ": [i] (col,row)" for logging; null for -1.
     */
    private String indexToStr(int location) {
        return (location != -1) ? ": [" + location + "] (" + indexToCol(location) + "," + indexToRow(location) + ")" : null;
    }

    private boolean isGroupEmpty(List<Item> group) {
        boolean empty = true;
        for (final Item model : group) {
            if (model != null) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * A hole is a null entry on the grid whose right neighbour is an item and whose left neighbour
     * is an item too, unless it sits in column 0. [A,null,B] is a hole; [A,null], or [X,null,B]
     * away from column 0 where X is null, is not.
     */
    private boolean isHole(List<Item> group, int subIndex, int itemIndex) {
        boolean hole = false;

        if (itemIndex >= 0 && itemIndex < mNumberCols * mNumberRows && group.get(subIndex) == null) {
            final Item right = (subIndex + 1 < group.size()) ? group.get(subIndex + 1) : null;
            final Item left = (subIndex - 1 >= 0) ? group.get(subIndex - 1) : null;
            if (right != null && (itemIndex % mNumberCols == 0 || left != null)) {
                hole = true;
            }
        }
        return hole;
    }

    private boolean isItemInList(List<Item> list, Item model) {
        for (final Item current : list) {
            if (isSameItem(current, model)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLarge(GridRect rect) {
        return rect != null && (rect.colSpan > 1 || rect.rowSpan > 1);
    }

    private boolean isSmall(GridRect rect) {
        return rect != null && (rect.colSpan == 1 && rect.rowSpan == 1);
    }

    /**
     * Recognises the off-grid marker cell that updateSpillOverItem writes, so a parked item is
     * found again when the layout is rebuilt from stored cells.
     */
    private boolean isSpillOverItem(Item model) {
        return model != null && (model.getLocation().grid.row == (mNumberRows + 5) && model.getLocation().grid.col == (mNumberCols + 5));
    }

    /**
     * Cells outside the grid count as unblocked, so the layout walk runs past the grid freely.
     */
    private boolean isWidget(boolean[][] gridMap, int index) {
        return (index >= 0 && index < mNumberCols * mNumberRows) ? gridMap[indexToCol(index)][indexToRow(index)] : false;
    }

    private String itemToStr(Item item) {
        return itemToStr(item, -1);
    }

    private String itemToStr(Item item, int location) {
        int index = (item != null) ? colRowToIndex(item.getLocation().grid.col, item.getLocation().grid.row) : -1;
        return (item != null) ? item.getPackageName() + ":" + item.getUniqueId() + indexToStr(index) : indexToStr(location);
    }

    /**
     * Matches by unique id, so two Item objects for the same entry match; null matches nothing,
     * not even another null.
     */
    private boolean isSameItem(Item item1, Item item2) {
        return item1 != null && item2 != null && item1.getUniqueId() == item2.getUniqueId();
    }

    /**
     * The original layout may be reused when no cell is reserved, or when inserting before items
     * and the original layout has no item at the reserved cell. With the insert-after mode and a
     * reserved cell, it is never reused.
     */
    private boolean mayLocationsBeRestored(GridRect rect) {
        boolean restoreAllowed = false;
        if (rect == null) {
            restoreAllowed = true;
        } else if (!mAddAfterOccupiedItem) {
            final GroupItem groupItem = getGroupItem(mGridMap, gridToIndex(rect), mOriginalItems);
            if (groupItem == null || groupItem.item == null) {
                restoreAllowed = true;
            }
        }
        return restoreAllowed;
    }

    /**
     * Removes a whole empty slot or one entry of a group, moving later entries one cell earlier; a
     * group number past the list is ignored.
     */
    private boolean removeGroupItem(GroupItem groupItem) {
        boolean success = false;
        if (groupItem != null && groupItem.number < mItems.size()) {
            if (groupItem.subIndex == -1) {
                mItems.remove(groupItem.number);
            } else {
                mItems.get(groupItem.number).remove(groupItem.subIndex);
            }
            success = true;
        }
        return success;
    }

    /**
     * Takes the final entry of the last group when that group is not an empty slot; the group may
     * be left as an empty list.
     */
    private Item removeLastItem(ArrayList<ArrayList<Item>> items) {
        Item rval = null;
        final int group = items.size() - 1;
        if (group >= 0) {
            List<Item> groupItems = items.get(group);
            if (groupItems != null) {
                rval = groupItems.remove(groupItems.size() - 1);
            }
        }
        return rval;
    }

    /**
     * Removes the first empty slot at or after removeStart, taking back the cell an inserted null
     * entry added; nothing happens when none exists.
     */
    private void removeNextEmptyGroup(int removeStart) {
        for (int number = removeStart; number < mItems.size(); ++number) {
            if (mItems.get(number) == null) {
                mItems.remove(number);
                break;
            }
        }
    }

    /**
     * Turns a null entry at either end of a group into a standalone empty slot in the same place,
     * so the cell count and every item's cell stay the same. A null in the middle is left alone;
     * an empty slot passed in is removed.
     */
    private void replaceHoleInGroupWithEmptyGroup(GroupItem groupItem) {
        if (groupItem == null || groupItem.number >= mItems.size()) {
            return;
        }
        if (groupItem.subIndex == -1) {
            mItems.remove(groupItem.number);
        } else {
            final List<Item> group = mItems.get(groupItem.number);
            if (groupItem.subIndex == group.size() - 1) {
                group.remove(groupItem.subIndex);
                mItems.add(groupItem.number + 1, null);
            } else if (groupItem.subIndex == 0) {
                group.remove(groupItem.subIndex);
                mItems.add(groupItem.number, null);
            }
        }
    }

    /**
     * Opens the reserved cell, appends any parked item to the last group, then resolves overflow
     * or just writes new cells. The parked item is appended before overflow is counted, so it
     * takes up a cell like any other item.
     */
    private List<Item> reserveLocationAndPackItems(List<Item> items, GridRect reservedCell, boolean spillOverEnabled) {
        // Make room for the reserved cell.
        updateIconLocations(reservedCell, mGridMap);
        List<Item> rval = null;
        if (mSpillOverItem != null) {
            addAfterLastItem(mItems, mSpillOverItem);
            // Clearing the reference leaves the item's marker cell in place; it changes only when
            // cells are written back.
            updateSpillOverItem(null);
        }
        final int overflow = getNumberOfOverflowLocations(mGridMap, mItems);
        if (overflow > 0) {
            rval = handleOverflow(mItems, overflow, mGridMap, spillOverEnabled);
        } else {
            rval = updateAndGetItemWithChangedLocations(mGridMap, mItems);
        }
        return rval;
    }

    /**
     * Clears the map, the working groups and the parked item, but not mOriginalItems, which
     * resetWidgetAndIconLocations overwrites at its end.
     */
    private void resetMapAndIconArray() {
        mSpillOverItem = null;
        for (int col = 0; col < mNumberCols; ++col) {
            for (int row = 0; row < mNumberRows; ++row) {
                mGridMap[col][row] = false;
            }
        }
        mItems.clear();
    }

    /**
     * Restarts from the original layout or keeps the working groups, then reconciles them with
     * items.
     */
    private void restoreLocationsIfPossible(List<Item> items, GridRect reservedCell) {
        if (mayLocationsBeRestored(reservedCell)) {
            updateSpillOverItem(null);
            copyItemGroups(mOriginalItems, mItems);
        }
        updateCachedItems(items, mGridMap, mItems);
    }

    /**
     * Overwrites an entry in place without shifting anything; setting an empty slot makes it a
     * one-entry group, which still uses one cell.
     */
    private boolean setGroupItem(GroupItem groupItem, Item item, ArrayList<ArrayList<Item>> items) {
        boolean success = false;
        if (groupItem != null) {
            if (groupItem.subIndex == -1) {
                ArrayList<Item> array = new ArrayList<Item>(1);
                array.add(item);
                items.set(groupItem.number, array);
            } else {
                items.get(groupItem.number).set(groupItem.subIndex, item);
            }
            success = true;
        }
        return success;
    }

    /**
     * Places model only when the entry at selectIndex exists and is vacant.
     */
    private boolean setItemIfLocationIsVacant(boolean[][] gridMap, int selectIndex, Item model, ArrayList<ArrayList<Item>> items) {
        boolean success = false;
        GroupItem item = getGroupItem(gridMap, selectIndex, items);
        if (item != null && item.item == null) {
            setGroupItem(item, model, items);
            success = true;
        }
        return success;
    }

    /**
     * Falls back to the nearest vacancy; false when there is none.
     */
    private boolean setItemInClosestVacantLocation(boolean[][] gridMap, int selectIndex, Item model, ArrayList<ArrayList<Item>> items) {
        return setGroupItem(getClosestVacantLocation(gridMap, selectIndex, items), model, items);
    }

    /**
     * Writes each item's walk index back as col = index % cols and row = index / cols (with 4
     * columns, index 6 gives (2,1)), collecting only items whose stored cell changed. The list is
     * empty when nothing moved and null only for a null argument.
     */
    private List<Item> updateAndGetItemWithChangedLocations(boolean[][] gridMap, ArrayList<ArrayList<Item>> items) {
        List<Item> itemsWithChangedPosition = null;
        if (items != null) {
            final List<GroupItem> allItems = getAllGroupItems(items, gridMap, true);
            itemsWithChangedPosition = new ArrayList<Item>();

            for (GroupItem groupItem : allItems) {
                if (groupItem == null) {
                    continue;
                }
                final int col = indexToCol(groupItem.itemIndex);
                final int row = indexToRow(groupItem.itemIndex);
                final Item model = groupItem.item;
                if (model == null) {
                    continue;
                }
                if (model.getLocation().grid.col != col || model.getLocation().grid.row != row) {
                    model.getLocation().grid.col = col;
                    model.getLocation().grid.row = row;
                    itemsWithChangedPosition.add(model);
                }
            }
        }
        return itemsWithChangedPosition;
    }

    private void updateCachedItems(List<Item> items, boolean[][] gridMap, ArrayList<ArrayList<Item>> newItems) {
        final List<GroupItem> allItems = getAllGroupItems(newItems, gridMap, true);
        for (final GroupItem groupItem : allItems) {
            final Item model = groupItem.item;
            if (model == null) {
                continue;
            }

            // Large items and items missing from the list are dropped by nulling their entry,
            // which keeps the cell vacant instead of shifting neighbours.
            if (isLarge(model.getLocation().grid) || !isItemInList(items, model)) {
                setGroupItem(groupItem, null, newItems);
            }
        }

        // A parked item that is no longer in the list is forgotten.
        boolean containsSpillOver = false;
        for (final Item model : items) {
            containsSpillOver |= isSameItem(model, mSpillOverItem);
        }
        if (!containsSpillOver) {
            mSpillOverItem = null;
        }

        for (final Item model : items) {
            // Only small items not yet in the groups are added; the parked item stays parked.
            if (model == null || !isSmall(model.getLocation().grid) || groupsContainItem(model)) {
                continue;
            }
            if (isSameItem(model, mSpillOverItem)) {
                continue;
            }

            final int index = gridToIndex(model.getLocation().grid);
            if (!setItemIfLocationIsVacant(gridMap, index, model, newItems)) {
                if (!setItemInClosestVacantLocation(gridMap, index, model, newItems)) {
                    Log.e(TAG, "ERROR updateCachedItems itemFromModel=" + itemToStr(model));
                }
            }
        }
    }

    /**
     * Moves the vacant cell to the reserved position, using the first null entry inside any group
     * and the entry at the reserved cell.
     */
    private void updateIconLocations(GridRect reservedCell, boolean[][] gridMap) {
        GroupItem itemVacantLocation = getVacantLocationInGroup(gridMap, false);
        GroupItem groupItem = getGroupItem(gridMap, gridToIndex(reservedCell), mItems);

        if (groupItem != null || itemVacantLocation != null) {
            // Same group and same row: the null is shifted over, and the items between move one
            // cell toward its old place. [A,B,null,C] with B reserved and inserting before gives
            // [A,null,B,C]; equal indexes need nothing.
            if (groupItem != null && itemVacantLocation != null
                    && itemVacantLocation.number == groupItem.number
                    && indexToRow(itemVacantLocation.itemIndex) == indexToRow(groupItem.itemIndex)) {
                // Removing the later entry first, or inserting before removing the earlier one,
                // keeps groupItem.subIndex on the reserved entry.
                if (itemVacantLocation.itemIndex > groupItem.itemIndex) {
                    removeGroupItem(itemVacantLocation);
                    addGroupItem(groupItem, null, mAddAfterOccupiedItem);
                } else if (itemVacantLocation.itemIndex < groupItem.itemIndex) {
                    addGroupItem(groupItem, null, mAddAfterOccupiedItem);
                    removeGroupItem(itemVacantLocation);
                }
            } else {
                // Otherwise the existing null is first neutralised: a true hole is removed and an
                // empty slot is added after its group, while a null at a group end becomes a
                // standalone slot. The reserved entry is then looked up again because numbers and
                // indexes may have changed.
                if (itemVacantLocation != null) {
                    if (isHole(mItems.get(itemVacantLocation.number), itemVacantLocation.subIndex, itemVacantLocation.itemIndex)) {
                        addEmptySlotAfterGroup(itemVacantLocation.number);
                        removeGroupItem(itemVacantLocation);
                    } else {
                        replaceHoleInGroupWithEmptyGroup(itemVacantLocation);
                    }
                    groupItem = getGroupItem(gridMap, gridToIndex(reservedCell), mItems);
                }

                // An empty slot at the reserved cell is already vacant. Inside a group a null
                // entry is inserted and the next empty slot removed, so only items between the
                // reserved cell and that slot move one cell on.
                if (groupItem != null && groupItem.subIndex != -1) {
                    addGroupItem(groupItem, null, mAddAfterOccupiedItem);
                    removeNextEmptyGroup(groupItem.number + 1);
                }
            }
        }
    }

    /**
     * Setting an item writes the off-grid marker cell that isSpillOverItem checks; null only drops
     * the reference.
     */
    private void updateSpillOverItem(Item spillOverItem) {
        if (spillOverItem != null) {
            spillOverItem.getLocation().grid.row = mNumberRows + 5;
            spillOverItem.getLocation().grid.col = mNumberCols + 5;
        }
        mSpillOverItem = spillOverItem;
    }

    /**
     * Marks every cell of the rect as blocked; a rect reaching past the grid is ignored entirely.
     */
    public void addToMap(GridRect gridRect) {
        if (gridRect != null && gridRect.col + gridRect.colSpan <= mNumberCols
                && gridRect.row + gridRect.rowSpan <= mNumberRows) {
            for (int col = gridRect.col; col < gridRect.col + gridRect.colSpan; ++col) {
                for (int row = gridRect.row; row < gridRect.row + gridRect.rowSpan; ++row) {
                    mGridMap[col][row] = true;
                }
            }
        }

    }

    /**
     * Copy of desiredLocation, spans included, moved to the nearest vacant cell of the working
     * layout. Its row can lie past the grid when the nearest vacancy is in overflow; it is null
     * with no vacancy or no input.
     */
    public GridRect getClosestVacantLocation(GridRect desiredLocation) {
        GroupItem item = null;
        if (desiredLocation == null) {
            item = null;
        } else {
            item = getClosestVacantLocation(mGridMap, gridToIndex(desiredLocation), mItems);
        }

        GridRect rval = null;
        if (item != null) {
            rval = new GridRect();
            rval.set(desiredLocation);
            rval.col = indexToCol((item.itemIndex));
            rval.row = indexToRow((item.itemIndex));
        }
        return rval;
    }

    /**
     * Only large items are in the map, so cells holding small items still count as free.
     */
    public boolean isFree(GridRect gridRect) {
        boolean isFree = false;
        if (gridRect == null) {
            isFree = false;
        } else  {
            isFree = true;
            for (int col = gridRect.col; isFree && col < gridRect.col + gridRect.colSpan
                    && gridRect.col + gridRect.colSpan <= mNumberCols; ++col) {
                for (int row = gridRect.row; isFree && row < gridRect.row + gridRect.rowSpan
                        && gridRect.row + gridRect.rowSpan <= mNumberRows; ++row) {
                    if (mGridMap[col][row]) {
                        isFree = false;
                    }
                }
            }
        }
        return isFree;
    }

    /**
     * Returns the items whose cell changed, including a newly parked item, or null when the
     * reserved cell is large or the overflow cannot be absorbed.
     */
    public List<Item> packItems(List<Item> items, boolean spillOverEnabled) {
        List<Item> rval = null;
        if (isLarge(mReservedCell)) {
            Log.e(TAG, getClass().getSimpleName() + " Error: Moving large items are not supported");
            rval = null;
        } else {
            // Determine whether modified icons can be restored, if not just update
            // the cached icons in the model.
            restoreLocationsIfPossible(items, mReservedCell);

            // Make room for the reserved cell and then do packing
            rval = reserveLocationAndPackItems(items, mReservedCell, spillOverEnabled);
        }
        return rval;
    }

    /**
     * Hands the parked item to the caller and forgets it; its location keeps the off-grid marker
     * cell.
     */
    public Item removeSpillOverItem() {
        final Item rval = mSpillOverItem;
        updateSpillOverItem(null);
        return rval;
    }

    /**
     * Records the target and mode and reports whether the rect avoids cells blocked by large
     * items. A blocked small cell is dropped so no vacancy is opened, while a blocked large rect
     * is kept and later makes packItems refuse.
     */
    public boolean reserveLocation(GridRect desiredLocation, boolean addAfterOccupied) {
        mAddAfterOccupiedItem = addAfterOccupied;

        if (desiredLocation == null) {
            mReservedCell = null;
        } else {
            mReservedCell = desiredLocation;
        }
        boolean success = isFree(desiredLocation);
        if (!success && isSmall(desiredLocation)) {
            mReservedCell = null;
        }
        return success;
    }

    /**
     * Rebuilds the map and groups from the items' stored cells and snapshots them as the original
     * layout. Off-grid items are skipped unless they carry the spill-over marker, in which case
     * they become the parked item.
     */
    public void resetWidgetAndIconLocations(List<Item> model, GridRect reservedCell) {
        resetMapAndIconArray();
        final Item[] indexedItems = new Item[mNumberCols * mNumberRows];
        for (final Item item : model) {
            final GridRect rect = item.getLocation().grid;
            if (rect.col < mNumberCols && rect.row < mNumberRows) {
                if (isLarge(rect)) {
                    addToMap(rect);
                } else {
                    indexedItems[colRowToIndex(rect.col, rect.row)] = item;
                }
            } else {
                if (isSpillOverItem(item)) {
                    updateSpillOverItem(item);
                }
            }
        }

        /*
         * Group consecutive items, splitting at empty cells and widgets
         */
        int index = 0;
        ArrayList<Item> group = null;
        // The reserved cell's null joins the current run instead of ending it, so row A,_,B with _
        // reserved gives [A,null,B] rather than [A], null, [B]; -1 matches no cell.
        int reservedCellIndex = gridToIndex(reservedCell);

        for (int location = 0; location < indexedItems.length; ++location) {
            final Item item = indexedItems[location];

            // index advances with location, so both name the same cell.
            if (isWidget(mGridMap, index)) {
                if (item != null) {
                    Log.e(TAG, "ERROR: widget overlapping item");
                }
                addGroupIfContainsItems(mItems, group);
                group = null;
                index++;
                continue;
            }
            if (item != null) {
                if (group == null) {
                    group = new ArrayList<Item>();
                }
                group.add(item);
            } else {
                if (reservedCellIndex != index) {
                    addGroupIfContainsItems(mItems, group);
                    group = null;
                    // Every other empty cell becomes its own null slot, one cell each.
                    mItems.add(null);
                } else {
                    if (group == null) {
                        group = new ArrayList<Item>();
                    }
                    group.add(null);
                }
            }
            index++;
        }
        if (group != null) {
            mItems.add(group);
        }

        /*
         * Keep a copy of the groups to have the unmodified original
         */
        copyItemGroups(mItems, mOriginalItems);
    }

    /**
     * Reconciles with items, possibly from the original layout, then packs with no reserved cell
     * and spill-over off, which also closes any null entry left inside a group. reservedCell only
     * decides whether the original layout may be reused; null means overflow could not be
     * absorbed.
     */
    public List<Item> restore(List<Item> items, GridRect reservedCell) {
        restoreLocationsIfPossible(items, reservedCell);
        return reserveLocationAndPackItems(items, null, false);
    }

    /**
     * One cell of the layout walk: number is the group's place in the list, subIndex the entry in
     * it or -1 for an empty slot, itemIndex the linear cell, item the occupant or null. Any insert
     * or removal in the groups makes it stale.
     */
    private class GroupItem {
        public final int number;
        public final int subIndex;
        public final int itemIndex;
        public final Item item;

        public GroupItem(int number, int subIndex, int itemIndex, Item item) {
            this.number = number;
            this.subIndex = subIndex;
            this.itemIndex = itemIndex;
            this.item = item;
        }

        @Override
        public String toString() {
            return "number=" +  number + ", subIndex=" + subIndex + ", itemIndex=" + itemIndex + ", item=" + itemToStr(item);
        }
    }
}
