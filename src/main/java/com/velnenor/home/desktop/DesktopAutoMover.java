/*
 * Finds a free place on the grid for an item location pushed aside by a dragged location, changing
 * the given location in place. move tries four placements in a fixed order and stops at the first
 * free one: beside the drag rectangle in the drag direction, beside it across that direction, on
 * its far side, and finally the nearest free spot anywhere. Each placement is checked by
 * isLocationVacant against the caller's occupied list, and a failed attempt puts the location
 * back, so a false result leaves it unchanged. The group variant of move shifts a set of locations
 * as one rigid block.
 */
package com.velnenor.home.desktop;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Finds vacant grid locations for item locations that are overlapped by a dragged location.
 */
public class DesktopAutoMover {

    /**
     * Order in which move tries placements; when several spots are free, this order decides which
     * one wins.
     */
    private static final AutoMoveStrategy[] AUTOMOVE_STRATEGIES = new AutoMoveStrategy[] {
            AutoMoveStrategy.BUMP,
            AutoMoveStrategy.YIELD,
            AutoMoveStrategy.SWAP,
            AutoMoveStrategy.NEAREST
    };

    private static enum AutoMoveStrategy {
        BUMP, YIELD, SWAP, NEAREST
    }

    private final Grid mGrid;

    public DesktopAutoMover(Grid grid) {
        mGrid = grid;
    }

    /**
     * Tries to move the location by bumping to the side (outside) border of dragLocation.
     */
    private boolean bump(ItemLocation location, ItemLocation dragLocation,
            DesktopAutoMoveManager.DragDirection direction, List<ItemLocation> locations,
            List<ItemLocation> group) {
        // Only one coordinate changes, so only that one is saved for undoing.
        int previous = -1;
        GridRect curr = location.grid;
        GridRect dragRect = dragLocation.grid;
        // The item is set flush against the side of the drag rectangle it is pushed toward: UP
        // with drag row 3 and item rowSpan 2 gives row 1, just above; DOWN with drag rows 3 to 4
        // gives row 5, just below.
        switch (direction) {
            case UP:
                previous = curr.row;
                curr.row = dragRect.row - curr.rowSpan;
                break;
            case DOWN:
                previous = curr.row;
                curr.row = dragRect.row + dragRect.rowSpan;
                break;
            case LEFT:
                previous = curr.col;
                curr.col = dragRect.col - curr.colSpan;
                break;
            case RIGHT:
                previous = curr.col;
                curr.col = dragRect.col + dragRect.colSpan;
                break;
            default:
                break;
        }

        boolean success = isLocationVacant(location, locations, group, mGrid);
        // Undoing the coordinate lets the next strategy start from the original location.
        if (!success) {
            switch (direction) {
                case UP:
                case DOWN:
                    curr.row = previous;
                    break;
                case LEFT:
                case RIGHT:
                    curr.col = previous;
                    break;
                default:
                    break;
            }
        }
        return success;
    }

    private static boolean isLocationInsideGrid(ItemLocation location, Grid grid) {
        // Highest top-left column and row that still fit the span: with 4 columns and colSpan 2,
        // col may be 0 to 2.
        int maxCol = grid.getNumCols() - location.grid.colSpan;
        int maxRow = grid.getNumRows() - location.grid.rowSpan;
        return (location.grid.col >= 0 && location.grid.col <= maxCol)
                && (location.grid.row >= 0 && location.grid.row <= maxRow);
    }

    /**
     * Returns true if the location is not overlapped by any occupied location.
     * @param group
     *            a group of ItemLocations that are dragged together, they can overlap with
     *            themselves.
     */
    public static boolean isLocationVacant(ItemLocation location, List<ItemLocation> occupied,
            List<ItemLocation> group, Grid grid) {
        // A location that does not fit in the grid is never vacant.
        if (isLocationInsideGrid(location, grid)) {
            ItemLocation groupBounds = null;
            // A group counts only with two or more members; null, empty or single lists fall back
            // to a plain overlap check.
            boolean inGroup = group != null && group.size() > 1;
            if (inGroup) {
                // The union of the members is the block's bounding box, and the candidate location
                // gives where that box's top-left goes.
                groupBounds = ItemLocation.copy(group.get(0));
                for (ItemLocation l : group) {
                    groupBounds.union(l);
                }
            }
            for (ItemLocation loc : occupied) {
                if (loc.overlaps(location)) {
                    // An occupied location hitting the candidate box blocks it only if it hits a
                    // member: each member is shifted by the candidate's offset from the bounds and
                    // tested. With bounds at col 1 and the candidate at col 3, members move 2
                    // columns right, and an occupied cell in a gap between them does not block.
                    if (inGroup) {
                        boolean overlapped = false;
                        for (ItemLocation l : group) {
                            ItemLocation temp = ItemLocation.copy(l);
                            GridRect shiftedRect = temp.grid;
                            GridRect candidateRect = location.grid;
                            GridRect boundsRect = groupBounds.grid;
                            shiftedRect.col += candidateRect.col - boundsRect.col;
                            shiftedRect.row += candidateRect.row - boundsRect.row;
                            overlapped = loc.overlaps(temp);
                            if (overlapped) {
                                break;
                            }
                        }
                        if (!overlapped) {
                            continue;
                        }
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean nearest(ItemLocation location, ItemLocation dragLocation,
            DesktopAutoMoveManager.DragDirection direction, List<ItemLocation> locations,
            List<ItemLocation> group) {
        // Every top-left position that keeps the item inside the grid is tried, row by row.
        int maxCol = mGrid.getNumCols() - location.grid.colSpan;
        int maxRow = mGrid.getNumRows() - location.grid.rowSpan;
        ItemLocation newLocation = ItemLocation.copy(DesktopAutoMoveManager.INVALID_ITEM_LOCATION);
        ItemLocation test = ItemLocation.copy(location);
        int distance = Integer.MAX_VALUE;
        boolean success = false;
        for (int row = 0; row <= maxRow; row++) {
            for (int col = 0; col <= maxCol; col++) {
                test.grid.col = col;
                test.grid.row = row;
                if (isLocationVacant(test, locations, group, mGrid)) {
                    int newDistance = mGrid.calculateDistance(
                            location.grid, test.grid);
                    // Strict comparison keeps the first closest spot in scan order on ties;
                    // distance is measured by mGrid.calculateDistance from the original position.
                    if (distance > newDistance) {
                        distance = newDistance;
                        newLocation.set(test);
                        success = true;
                    }
                }
            }
        }
        // The location changes only when some vacant spot exists; the scan costs rows times
        // columns times occupied locations.
        if (success) {
            location.set(newLocation);
        }
        return success;
    }

    /**
     * Tries to move the location to the opposite side of dragLocation.
     */
    private boolean swap(ItemLocation location, ItemLocation dragLocation,
            DesktopAutoMoveManager.DragDirection direction, List<ItemLocation> locations,
            List<ItemLocation> group) {
        int previous = -1;
        GridRect curr = location.grid;
        GridRect dragRect = dragLocation.grid;
        // Mirror of bump: the item goes flush to the far side of the drag rectangle, so UP with
        // drag rows 3 to 4 gives row 5, below it.
        switch (direction) {
            case UP:
                previous = curr.row;
                curr.row = dragRect.row + dragRect.rowSpan;
                break;
            case DOWN:
                previous = curr.row;
                curr.row = dragRect.row - curr.rowSpan;
                break;
            case LEFT:
                previous = curr.col;
                curr.col = dragRect.col + dragRect.colSpan;
                break;
            case RIGHT:
                previous = curr.col;
                curr.col = dragRect.col - curr.colSpan;
                break;
            default:
                break;
        }
        boolean success = isLocationVacant(location, locations, group, mGrid);
        if (!success) {
            switch (direction) {
                case UP:
                case DOWN:
                    curr.row = previous;
                    break;
                case LEFT:
                case RIGHT:
                    curr.col = previous;
                    break;
                default:
                    break;
            }
        }
        return success;
    }

    /**
     * Tries to move the location by 'yielding' to a closer edge of the dragLocation.
     */
    private boolean yield(ItemLocation location, ItemLocation dragLocation,
            DesktopAutoMoveManager.DragDirection direction, List<ItemLocation> locations,
            List<ItemLocation> group) {
        int previous = -1;
        boolean success = false;
        GridRect curr = location.grid;
        GridRect dragRect = dragLocation.grid;
        // The item moves across the drag direction, keeping its other coordinate, and the side
        // nearer its current position is tried first. Drag at col 2 with colSpan 2 and item at col
        // 1 with colSpan 1 gives left 1 and right 4, distances 0 and 3, so left; equal distances
        // try right, or bottom, first.
        switch (direction) {
            case UP:
            case DOWN:
                // Try free space to the left or right of the drag location.
                previous = curr.col;
                int left = dragRect.col - curr.colSpan;
                int right = dragRect.col + dragRect.colSpan;
                boolean closerLeft =
                        Math.abs(left - curr.col) < Math.abs(right - curr.col);
                curr.col = closerLeft ? left : right;
                success = isLocationVacant(location, locations, group, mGrid);
                if (!success) {
                    curr.col = closerLeft ? right : left;
                    success = isLocationVacant(location, locations, group, mGrid);
                }
                // Neither side fit, so the original column is restored.
                if (!success) {
                    curr.col = previous;
                }
                break;
            case LEFT:
            case RIGHT:
                // try free space above or below the drag location.
                previous = curr.row;
                int top = dragRect.row - curr.rowSpan;
                int bottom = dragRect.row + dragRect.rowSpan;
                boolean closerTop =
                        Math.abs(top - curr.row) < Math.abs(bottom - curr.row);
                curr.row = closerTop ? top : bottom;
                success = isLocationVacant(location, locations, group, mGrid);
                if (!success) {
                    curr.row = closerTop ? bottom : top;
                    success = isLocationVacant(location, locations, group, mGrid);
                }
                if (!success) {
                    curr.row = previous;
                }
                break;
            default:
                break;
        }
        return success;
    }

    /**
     * Tries each strategy in turn; each failed one has already undone its change, so the next
     * starts from the original location. Returns false with the location unchanged when even the
     * full-grid scan finds nothing.
     */
    public boolean move(ItemLocation location, ItemLocation dragLocation,
            DesktopAutoMoveManager.DragDirection direction, List<ItemLocation> locations,
            List<ItemLocation> group) {
        boolean success = false;
        for (AutoMoveStrategy strategy : AUTOMOVE_STRATEGIES) {
            switch (strategy) {
                case BUMP:
                    success = bump(location, dragLocation, direction, locations, group);
                    break;
                case YIELD:
                    success = yield(location, dragLocation, direction, locations, group);
                    break;
                case SWAP:
                    success = swap(location, dragLocation, direction, locations, group);
                    break;
                case NEAREST:
                    success = nearest(location, dragLocation, direction, locations, group);
                    break;
                default:
                    break;
            }
            if (success) {
                break;
            }
        }
        return success;
    }

    /**
     * Moves several locations as one block: their union is moved as a single location, with the
     * members passed as the group so gaps between them are ignored, then each member is shifted by
     * the box's offset. If the box moves from row 1 to row 4, every member moves down 3 rows. An
     * empty list returns false.
     */
    public boolean move(ItemLocation dragLocation, DesktopAutoMoveManager.DragDirection dragDirection,
            List<ItemLocation> locations, List<ItemLocation> overlapped) {
        boolean success = false;
        if (!overlapped.isEmpty()) {
            ItemLocation bounds = ItemLocation.copy(overlapped.get(0));
            for (ItemLocation l : overlapped) {
                bounds.union(l);
            }
            ItemLocation movedBounds = ItemLocation.copy(bounds);
            // A copy is moved so the original bounds stay available for computing the offset.
            success = move(movedBounds, dragLocation, dragDirection, locations, overlapped);
            if (success) {
                for (ItemLocation l : overlapped) {
                    int colOffset = movedBounds.grid.col - bounds.grid.col;
                    int rowOffset = movedBounds.grid.row - bounds.grid.row;
                    l.grid.col += colOffset;
                    l.grid.row += rowOffset;
                }
            }
        }
        return success;
    }
}
