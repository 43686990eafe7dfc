package com.velnenor.grid;

/**
 * Helper class to handle a rectangle in a grid.
 */
public class GridRect {

    /**
     * The column the rectangle starts on.
     */
    public int col;

    /**
     * The row the rectangle starts on.
     */
    public int row;

    /**
     * The amount of columns the rectangle spans.
     */
    public int colSpan;

    /**
     * The amount of rows the rectangle spans.
     */
    public int rowSpan;

    /**
     * Empty constructor.
     */
    public GridRect() {
    }

    /**
     * Copy constructor.
     *
     * @param other other rectangle
     */
    public GridRect(final GridRect other) {
        set(other);
    }

    /**
     * All four fields must match, and the classes must be exactly the same, so a subclass instance
     * never equals a plain GridRect.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        GridRect other = (GridRect) obj;
        if (col != other.col) {
            return false;
        } else if (colSpan != other.colSpan) {
            return false;
        }
        return (row == other.row && rowSpan == other.rowSpan);
    }

    @Override
    public int hashCode() {
        int result = 1;
        int prime = 31;
        // Hashes the same four fields that equals compares, so equal rects always have equal
        // hashes.
        result = prime * result + col;
        result = prime * result + colSpan;
        result = prime * result + row;
        return prime * result + rowSpan;
    }

    /**
     * Returns true if the specified rect overlaps this one.
     *
     * @param other the rect to compare with
     * @return true if rects overlaps
     */
    public boolean overlaps(final GridRect other) {
        // The far edges are exclusive, so rects that only touch do not overlap. Example: col 0
        // span 2 and col 2 span 1 fail because 2 < 0 + 2 is false.
        return (other.col < col + colSpan) && (col < other.col + other.colSpan)
                && (other.row < row + rowSpan) && (row < other.row + other.rowSpan);
    }

    /**
     * Sets this rect to other.
     * @param other the rect to set from
     */
    public void set(final GridRect other) {
        col = other.col;
        row = other.row;
        colSpan = other.colSpan;
        rowSpan = other.rowSpan;
    }

    @Override
    public String toString() {
        return "(" + col + ", " + row + ") + (" + colSpan + ", " + rowSpan + ")";
    }

    /**
     * Unions this rect with the other.
     * Any rect with a zero-size will be ignored.
     * If this rect has a zero-size, the new rect is equal to the other.
     * @param other the rect to union with
     */
    public void union(final GridRect other) {
        // A zero span on either axis counts as empty. If other is empty, this rect is unchanged.
        // If this rect is empty, it becomes a copy of other.
        if (other.colSpan == 0 || other.rowSpan == 0) {
            return;
        } else if (colSpan == 0 || rowSpan == 0) {
            set(other);
            return;
        }

        int oright = other.col + other.colSpan;
        int obottom = other.row + other.rowSpan;

        int tright = col + colSpan;
        int tbottom = row + rowSpan;

        // The far edges are taken before col and row move, because the spans are rebuilt from them
        // below. Example: (1, 1) + (2, 2) union (0, 3) + (1, 1) gives right 3 and bottom 4, then
        // (0, 1) + (3, 3).
        int right = oright > tright ? oright : tright;
        int bottom = obottom > tbottom ? obottom : tbottom;

        if (col > other.col) {
            col = other.col;
        }
        if (row > other.row) {
            row = other.row;
        }
        colSpan = right - col;
        rowSpan = bottom - row;
    }
}
