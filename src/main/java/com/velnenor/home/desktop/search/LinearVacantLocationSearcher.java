package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;

import java.util.List;

/**
 * To be used as a page iterator if it is wanted to search for empty space in increasing index
 * order, and row/column order within the page.
 */
public class LinearVacantLocationSearcher {
    protected final Grid mGrid;
    protected final List<Item> mItems;
    protected final int mSpanX;
    protected final int mSpanY;
    protected final PageIterator mPageIterator;
    protected final boolean mSearchForward;

    /**
     * Constructor.
     *
     * @param grid Current grid model.
     * @param items List of items on the page.
     * @param spanX The number of items the object will take in x direction.
     * @param spanY The number of items the object will take in y direction.
     * @param pageIterator The page iteration behavior to find the first vacant location.
     * @param searchForward true to search the empty space in forward order (increasing index
     *                      order, and row-column order), false for reverse.
     */
    public LinearVacantLocationSearcher(Grid grid, List<Item> items, int spanX, int spanY,
            PageIterator pageIterator, boolean searchForward) {
        mGrid = grid;
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
        mSearchForward = searchForward;
    }

    /**
     * Finds the first vacant position on a page.
     *
     * @param spanX The number of items the object will take in x direction.
     * @param spanY The number of items the object will take in y direction.
     * @param page The page to be searched.
     * @param grid The grid used for column and row indexing.
     * @param items List of items on the page.
     * @param vacantLocation Empty location that in case of success is set to the location found.
     * @return Whether a vacant location was found or not.
     */
    private boolean getFirstVacantLocation(int spanX, int spanY, int page, Grid grid,
            List<Item> items, ItemLocation vacantLocation) {
        int numColumns = grid.getNumCols();
        int numRows = grid.getNumRows();

        // If the span exceeds the grid, these are negative and the loops never run, so the result
        // is false.
        int maxCols = numColumns - spanX;
        int maxRows = numRows - spanY;
        // Candidates are written straight into vacantLocation, so it only means something when
        // true is returned.
        ItemLocation location = vacantLocation;

        for (int j = 0; j <= maxRows; j++) {
            for (int i = 0; i <= maxCols; i++) {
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
     * Finds the last vacant location on a page.
     *
     * @param spanX The number of items the object will take in x direction.
     * @param spanY The number of items the object will take in y direction.
     * @param page The page to be searched.
     * @param grid The grid used for column and row indexing.
     * @param items List of items on the page.
     * @param vacantLocation Empty location that in case of success is set to the location found.
     * @return Whether a vacant location was found or not.
     */
    private boolean getLastVacantLocation(int spanX, int spanY, int page, Grid grid,
            List<Item> items, ItemLocation vacantLocation) {

        int numColumns = grid.getNumCols();
        int numRows = grid.getNumRows();

        int col = numColumns - spanX;
        int row = numRows - spanY;
        // A separate probe object means vacantLocation is only assigned from candidates that
        // passed the vacancy check.
        ItemLocation location = new ItemLocation(page, col, row, spanX, spanY);

        // Visits candidates in reverse row-major order, starting at the bottom-right position
        // where the span still fits.
        for (int j = row; j >= 0; j--) {
            for (int i = col; i >= 0; i--) {
                location.grid.col = i;
                location.grid.row = j;
                if (!DesktopModel.isVacant(location, items)) {
                    return vacantLocation.grid.col >= 0;
                }
                vacantLocation.set(page, -1, i, j, spanX, spanY);
            }
        }

        // No item on the page: its first cell is the last vacant location, if the span fits.
        return vacantLocation.grid.col >= 0;
    }

    /**
     * Finds the first vacant location on a page.
     * @param page The page to be searched.
     * @return The vacant location or null if no vacant position was found.
     */
    private ItemLocation getVacantLocation(int page) {
        ItemLocation vacantLocation = new ItemLocation(page, -1);
        // Both directions fill the same freshly created location, and null means no result on this
        // page.
        return (mSearchForward
            ? getFirstVacantLocation(mSpanX, mSpanY, page, mGrid, mItems, vacantLocation)
            : getLastVacantLocation(mSpanX, mSpanY, page, mGrid, mItems, vacantLocation))
            ? vacantLocation : null;

    }

    /**
     * Finds the first vacant location.
     * @return The first vacant location or null if none was found.
     */
    public ItemLocation getVacantLocation() {
        // The iterator is not reset, so a repeated call continues from the page after the last one
        // returned.
        while (mPageIterator.hasNext()) {
            ItemLocation vacantLocation = getVacantLocation(mPageIterator.next());
            if (vacantLocation != null) {
                return vacantLocation;
            }
        }
        return null;
    }
}
