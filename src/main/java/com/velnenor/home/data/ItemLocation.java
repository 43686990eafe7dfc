package com.velnenor.home.data;

import com.velnenor.grid.GridRect;

/**
 * ItemLocation describes the location of an {@link Item}, either as a flat position on a page
 * or as a rectangle in the grid of a page.
 */
public class ItemLocation {

    /**
     * A flat location has position >= 0 and all grid fields at -1. A grid location has position
     * -1. overlaps() relies on this -1 marker.
     */
    public int page;
    public int position;
    public final GridRect grid;

    public ItemLocation(int page, int position, int col, int row, int colSpan, int rowSpan) {
        this.page = page;
        this.position = position;

        grid = new GridRect();
        grid.col = col;
        grid.row = row;
        grid.colSpan = colSpan;
        grid.rowSpan = rowSpan;
    }

    /**
     * @param page The page
     * @param col The start column
     * @param row The start row
     * @param colSpan The column span
     * @param rowSpan The row span
     */
    public ItemLocation(int page, int col, int row, int colSpan, int rowSpan) {
        // Position -1 marks this as a grid location, so overlaps() compares rectangles instead of
        // flat positions.
        this(page, -1, col, row, colSpan, rowSpan);
    }

    /**
     * @param page The page
     * @param pos The flat position
     */
    public ItemLocation(int page, int pos) {
        // Grid fields are all -1 for a flat location. They are still compared by equals() and
        // hashCode().
        this(page, pos, -1, -1, -1, -1);
    }

    /**
     * @param location The {@link ItemLocation} which location will be copied.
     */
    public static ItemLocation copy(ItemLocation location) {
        if (location == null) {
            return null;
        }
        // Builds a new GridRect, so changing the copy never changes the source's grid.
        return new ItemLocation(location.page, location.position, location.grid.col,
                location.grid.row, location.grid.colSpan, location.grid.rowSpan);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ItemLocation itemLoc = (ItemLocation) obj;
        if (page != itemLoc.page) {
            return false;
        }
        if (position != itemLoc.position) {
            return false;
        }
        if (grid.col != itemLoc.grid.col) {
            return false;
        }
        if (grid.colSpan != itemLoc.grid.colSpan) {
            return false;
        }
        if (grid.row != itemLoc.grid.row) {
            return false;
        }
        if (grid.rowSpan != itemLoc.grid.rowSpan) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same six fields as equals(), so equal locations always hash equally.
        result = prime * result + grid.col;
        result = prime * result + grid.colSpan;
        result = prime * result + page;
        result = prime * result + grid.row;
        result = prime * result + grid.rowSpan;
        result = prime * result + position;
        return result;
    }

    /**
     * Test if this location overlap the candidate location.
     * @param loc The candidate location
     * @return true if this location overlap the candidate
     */
    public boolean overlaps(ItemLocation loc) {
        // If either side is a grid location, compare rectangles on the same page. Only when both
        // have flat positions are the positions compared directly.
        if (position == -1 || loc.position == -1) {
            return page == loc.page && loc.grid.overlaps(grid);
        } else {
            return position == loc.position && page == loc.page;
        }
    }

    /**
     * Set this location to the values represented by the arguments.
     * @param page The page
     * @param pos The flat position
     * @param col The start column
     * @param row The start row
     * @param colSpan The column span
     * @param rowSpan The row span
     */
    public void set(int page, int pos, int col, int row, int colSpan, int rowSpan) {
        this.page = page;
        position = pos;
        grid.col = col;
        grid.row = row;
        grid.colSpan = colSpan;
        grid.rowSpan = rowSpan;
    }

    /**
     * Set this location to the values of the provided location.
     * @param source The location to copy the values from.
     */
    public void set(ItemLocation source) {
        // grid is final, so values are copied into the existing GridRect. Anyone holding this grid
        // sees the change.
        page = source.page;
        position = source.position;
        grid.col = source.grid.col;
        grid.row = source.grid.row;
        grid.colSpan = source.grid.colSpan;
        grid.rowSpan = source.grid.rowSpan;
    }

    @Override
    public String toString() {
        return "ItemLocation ["
            + "page=" + page
            + ", pos=" + position
            + ", col=" + grid.col
            + ", row=" + grid.row
            + ", colSpan=" + grid.colSpan
            + ", rowSpan=" + grid.rowSpan
            + "]";
    }

    /**
     * Union a location to this location, if both are on the same page.
     * @param loc The location to union with.
     */
    public void union(ItemLocation loc) {
        // Locations on different pages are left untouched rather than merged.
        if (page == loc.page) {
            grid.union(loc.grid);
        }
    }
}
