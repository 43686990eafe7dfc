package com.velnenor.grid;

/**
 * A grid of a specific size.
 */
public class Grid {

    /**
     * Cell width in pixels.
     */
    private final int mCellWidth;

    /**
     * Cell height in pixels.
     */
    private final int mCellHeight;

    /**
     * @see #getNumRows
     */
    private final int mRows;

    /**
     * @see #getNumCols
     */
    private final int mCols;

    /**
     * Constructor.
     * @param rows how many rows the grid consists of
     * @param cols how many columns the grid consists of
     * @param cellWidth the width of a cell, in pixels
     * @param cellHeight the height of a cell, in pixels
     */
    public Grid(final int rows, final int cols, final int cellWidth, final int cellHeight) {
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mRows = rows;
        mCols = cols;
    }

    /**
     * Returns the number of rows in the grid
     * @return number or rows
     */
    public int getNumRows() {
        return mRows;
    }

    /**
     * Returns the number of columns in the grid
     * @return number of columns
     */
    public int getNumCols() {
        return mCols;
    }

    /**
     * Returns the height of a cell, in pixels
     * @return the cell height
     */
    public int getCellHeight() {
        return mCellHeight;
    }

    /**
     * Returns the width of a cell, in pixels
     * @return the cell width
     */
    public int getCellWidth() {
        return mCellWidth;
    }

    /**
     * Calculates the distance between an x,y position and a layout of an item at {@code otherCol,
     * otherRow}.
     *
     * @param x the x of the position
     * @param y the y of the position
     * @param otherCol the cell column
     * @param otherRow the cell row
     * @param otherColSpan the cell column span
     * @param otherRowSpan the cell row span
     * @return the squared distance
     */
    public int calculateDistance(final int x, final int y, final int otherCol,
            final int otherRow, final int otherColSpan, final int otherRowSpan) {
        // Pixel center of the item, computed as (2 * col + span) * size / 2 so that an odd span
        // keeps its half cell until the single integer division. Example: col 1, span 1, width 100
        // gives (2 + 1) * 100 / 2 = 150.
        int cx = ((otherCol * 2 + otherColSpan) * mCellWidth) / 2;
        int cy = ((otherRow * 2 + otherRowSpan) * mCellHeight) / 2;
        int dx = cx - x;
        int dy = cy - y;
        // No square root is taken, so compare the result only with other squared distances. Large
        // pixel offsets can overflow int here.
        return (dx * dx + dy * dy);
    }

    /**
     * Calculates the distance between two items.
     * @param item1 the first item
     * @param item2 the second item
     * @return the distance
     */
    public int calculateDistance(final GridRect item1, final GridRect item2) {
        // The first item is reduced to its pixel center in the same way, so the result is the
        // squared distance between the two centers.
        return calculateDistance(((item1.col * 2 + item1.colSpan) * mCellWidth) / 2,
                ((item1.row * 2 + item1.rowSpan) * mCellHeight) / 2,
                item2.col, item2.row, item2.colSpan, item2.rowSpan);
    }
}
