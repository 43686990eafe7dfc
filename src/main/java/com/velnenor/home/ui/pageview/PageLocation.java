package com.velnenor.home.ui.pageview;

import java.util.ArrayList;

/**
 * Where is an item view placed in a {@link PageView}
 */
public class PageLocation {
    /**
     * The Z Order of the item view
     */
    public int zOrder;

    /**
     * The page
     */
    public int page;

    /**
     * The column
     */
    public int col;

    /**
     * The row
     */
    public int row;

    /**
     * The number of columns this item view spans
     */
    public int colSpan;

    /**
     * The number of rows this item view spans
     */
    public int rowSpan;

    /**
     * One static pool shared by all callers. It grows with every recycle and is never trimmed.
     */
    private static final ArrayList<PageLocation> mRecycledLocations = new ArrayList<PageLocation>();

    private PageLocation() {
    }

    private void init() {
        zOrder = 0;
        page = 0;
        col = 0;
        row = 0;
        colSpan = 0;
        rowSpan = 0;
    }

    /**
     * @return a PageLocation object to use
     */
    public static PageLocation obtain() {
        // Takes from the end of the list for constant-time removal. Both new and pooled instances
        // come back with every field at 0.
        return mRecycledLocations.isEmpty()
                ? new PageLocation()
                : mRecycledLocations.remove(mRecycledLocations.size() - 1);
    }

    @Override
    public boolean equals(Object o) {
        // All six fields, including zOrder, must match, and the classes must be identical, so a
        // subclass instance is never equal.
        boolean eq = true;

        if (this != o) {
            if (o == null) {
                eq = false;
            } else if (getClass() != o.getClass()) {
                eq = false;
            } else {
                PageLocation loc = (PageLocation) o;

                if (zOrder != loc.zOrder) {
                    eq = false;
                } else if (page != loc.page) {
                    eq = false;
                } else if (col != loc.col) {
                    eq = false;
                } else if (colSpan != loc.colSpan) {
                    eq = false;
                } else if (row != loc.row) {
                    eq = false;
                } else if (rowSpan != loc.rowSpan) {
                    eq = false;
                }
            }
        }

        return eq;
    }

    @Override
    public int hashCode() {
        // Always throws, so a PageLocation cannot be used as a key in a hash-based collection.
        throw new UnsupportedOperationException();
    }

    /**
     * Marks the object as available for other uses. No usage of the object is allowed after this
     * method has been called.
     */
    public void recycle() {
        // Resets the fields before pooling. Recycling the same instance twice puts it in the pool
        // twice, so two later obtain calls would share it.
        init();
        mRecycledLocations.add(this);
    }

    @Override
    public String toString() {
        // zOrder is not printed. Page 2, col 1, row 3, spanning 2x1 gives "Page 2 (1,3,2,1)".
        StringBuilder builder = new StringBuilder();
        builder.append("Page ");
        builder.append(page);
        builder.append(" (");
        builder.append(col);
        builder.append(",");
        builder.append(row);
        builder.append(",");
        builder.append(colSpan);
        builder.append(",");
        builder.append(rowSpan);
        builder.append(")");

        return builder.toString();
    }
}
