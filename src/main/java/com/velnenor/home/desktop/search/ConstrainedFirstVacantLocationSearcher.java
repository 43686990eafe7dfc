package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;

import java.util.List;

/**
 * Class to locate empty location in the order defined by <code>PageIterator</code>.
 */
public class ConstrainedFirstVacantLocationSearcher {
    protected final int mSpanX;
    protected final int mSpanY;
    protected final PageIterator mPageIterator;
    protected final GridRect mSearchArea;
    protected final List<Item> mItems;

    /**
     * Constructor.
     *
     * @param items List of items on the page.
     * @param spanX The number of items the object will take in x direction.
     * @param spanY The number of items the object will take in y direction.
     * @param pageIterator The page iteration behavior to find the first vacant location.
     * @param searchArea The area on each page to search for a vacant location within.
     * @param grid the grid used for column and row indexing.
     */
    public ConstrainedFirstVacantLocationSearcher(List<Item> items, int spanX, int spanY,
            PageIterator pageIterator, GridRect searchArea, Grid grid) {
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
        // The caller's GridRect is clamped in place, not copied. With 4 columns, col -2 and
        // colSpan 10 become col 0 and colSpan 4; col 5 becomes col 3 and colSpan at most 1.
        mSearchArea = searchArea;
        int numColumns = grid.getNumCols();
        mSearchArea.col = Math.max(mSearchArea.col, 0);
        mSearchArea.col = Math.min(mSearchArea.col, numColumns - 1);
        mSearchArea.colSpan = Math.min(mSearchArea.colSpan, numColumns - mSearchArea.col);

        int numRows = grid.getNumRows();
        mSearchArea.row = Math.max(mSearchArea.row, 0);
        mSearchArea.row = Math.min(mSearchArea.row, numRows - 1);
        mSearchArea.rowSpan = Math.min(mSearchArea.rowSpan, numRows - mSearchArea.row);
    }

    /**
     * Finds the first vacant position on a page.
     *
     * @param spanX The number of items the object will take in x direction.
     * @param spanY The number of items the object will take in y direction.
     * @param page The page to be searched.
     * @param items List of items on the page.
     * @param vacantLocation Empty location that in case of success is set to the location found.
     * @return Whether a vacant location was found or not.
     */
    private boolean getFirstVacantLocation(int spanX, int spanY, int page, List<Item> items,
            ItemLocation vacantLocation) {

        int minSearchColumn = mSearchArea.col;
        int minSearchRow = mSearchArea.row;
        // This is the last start column that keeps the span inside the search area. If the span is
        // wider than the area, the loop never runs and the result is false.
        int maxSearchColumn = mSearchArea.col + mSearchArea.colSpan - spanX;
        int maxSearchRow = mSearchArea.row + mSearchArea.rowSpan - spanY;

        // Candidates are written straight into vacantLocation. On failure it holds the last
        // candidate tried, which is why getVacantLocation(int) returns null instead.
        ItemLocation location = vacantLocation;

        // Row-major order, so the topmost, then leftmost, vacant position inside the area is
        // returned.
        for (int j = minSearchRow; j <= maxSearchRow; j++) {
            for (int i = minSearchColumn; i <= maxSearchColumn; i++) {
                location.grid.col = i;
                location.grid.row = j;
                location.grid.colSpan = spanX;
                location.grid.rowSpan = spanY;
                location.page = page;
                location.position = -1;
                if (DesktopModel.isVacant(location, items)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds the first vacant location on a page.
     * @param page The page to be searched.
     * @return The vacant location or null if no vacant position was found.
     */
    private ItemLocation getVacantLocation(int page) {
        ItemLocation vacantLocation = new ItemLocation(page, -1);
        return getFirstVacantLocation(mSpanX, mSpanY, page, mItems, vacantLocation)
                ? vacantLocation : null;
    }

    /**
     * Finds the first vacant location.
     * @return The first vacant location or null if none was found.
     */
    public ItemLocation getVacantLocation() {
        // The iterator is not reset, so a second call continues from where the previous one
        // stopped.
        while (mPageIterator.hasNext()) {
            ItemLocation vacantLocation = getVacantLocation(mPageIterator.next());
            if (vacantLocation != null) {
                return vacantLocation;
            }
        }
        return null;
    }
}
