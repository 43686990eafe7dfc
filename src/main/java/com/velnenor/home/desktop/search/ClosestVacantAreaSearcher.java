package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.itemorganizer.ItemOverlap;

import java.util.List;

/**
 * Class to locate empty location in the order defined by <code>PageIterator</code>.
 */
public class ClosestVacantAreaSearcher {
    /**
     * The grid size bounds every search, and mItems is the occupancy source. Its entries are not
     * filtered by page here, except in the linear search.
     */
    private final Grid mGrid;
    private final PageIterator mPageIterator;
    private final List<Item> mItems;
    private final int mSpanX;
    private final int mSpanY;

    /**
     * Constructor.
     *
     * @param grid Current grid model.
     * @param items List of items on the page.
     * @param spanX The number of items the object will take in x direction.
     * @param spanY The number of items the object will take in y direction.
     * @param pageIterator The page iteration behavior to find the first vacant location.
     */
    public ClosestVacantAreaSearcher(Grid grid, List<Item> items, int spanX, int spanY,
            PageIterator pageIterator) {
        mGrid = grid;
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
    }

    /**
     * Calculate the nearest location.
     *
     * @param startX The start column for the distance calculation.
     * @param startY the start row for the distance calculation.
     * @param grid The grid for dimensioning purpose.
     * @param page the page number that the location will be located.
     * @param spanX the column span of the area to find.
     * @param spanY the row span of the area to find.
     * @param vacantLocation the location data structure to receive value.
     *
     * @return true whether this method has found a new location. false otherwise.
     */
    private boolean calculateNearestLocation(int startX, int startY, Grid grid, int page,
            int spanX, int spanY, ItemLocation vacantLocation) {
        // Tries every top-left cell where the span still fits and keeps the vacant candidate with
        // the smallest grid distance. For example, a 2x1 span on a 4x4 grid gives maxCols 2 and
        // maxRows 3, so 12 candidates. If the span is larger than the grid, the loops never run
        // and the result is false.
        int numColumns = grid.getNumCols();
        int numRows = grid.getNumRows();

        int maxCols = numColumns - spanX;
        int maxRows = numRows - spanY;

        // A single probe object is reused for all candidates, so only the best match is written
        // into vacantLocation.
        ItemLocation vacant = null;
        int distance = Integer.MAX_VALUE;
        boolean foundLocation = false;

        for (int row = 0; row <= maxRows; row++) {
            for (int col = 0; col <= maxCols; col++) {
                if (vacant == null) {
                    vacant = new ItemLocation(page, col, row, spanX, spanY);
                } else {
                    vacant.grid.col = col;
                    vacant.grid.row = row;
                    vacant.grid.colSpan = spanX;
                    vacant.grid.rowSpan = spanY;
                    vacant.page = page;
                }
                // Now check if there are items that occupies this area.
                boolean vacantFound = true;
                for (Item item : mItems) {
                    if (item.getLocation().overlaps(vacant)) {
                        vacantFound = false;
                        break;
                    }
                }
                if (vacantFound) {
                    int dist = grid.calculateDistance(startX, startY,
                            vacant.grid.col, vacant.grid.row, vacant.grid.colSpan,
                            vacant.grid.rowSpan);
                    // The comparison is strict, so on equal distance the first candidate in
                    // row-major order wins. vacantLocation is only written on an improvement.
                    if (distance > dist) {
                        distance = dist;
                        vacantLocation.set(vacant);
                        foundLocation = true;
                    }
                }
            }
        }
        return foundLocation;
    }

    /**
     * Calculate the column at the specified index.
     *
     * @param index the index to the specified index.
     *
     * @return the column number of the index.
     */
    private int indexToCol(int index) {
        // Indices are row-major, with index = row * numCols + col. With 4 columns, index 9 is
        // column 1.
        return index % mGrid.getNumCols();
    }

    /**
     * Calculate the row at the specified index.
     *
     * @param index the index to the specified location.
     *
     * @return the row number of the index.
     */
    private int indexToRow(int index) {
        // With 4 columns, index 9 is row 2.
        return index / mGrid.getNumCols();
    }

    /**
     * Move the target area to the specified index and check whether it is free.
     *
     * @param occupied the array containing occupied or vacant for each location.
     * @param targetLocation the target area to use, its column and row are updated.
     * @param index the index to move the target area to.
     *
     * @return true if no occupied location was found within the target area.
     */
    private boolean isLocationFree(boolean[][] occupied, GridRect targetLocation, int index) {
        int col = indexToCol(index);
        int row = indexToRow(index);
        // The caller's rect is moved even when the result is false. getVacantLocationLinearSearch
        // relies on this to read the last tested position back from targetArea.
        targetLocation.col = col;
        targetLocation.row = row;

        boolean free = true;
        for (int cellCol = targetLocation.col;
                free && cellCol < (targetLocation.col + targetLocation.colSpan)
                && (targetLocation.col + targetLocation.colSpan) <= mGrid.getNumCols();
                cellCol++) {

            for (int cellRow = targetLocation.row;
                    free && cellRow < (targetLocation.row + targetLocation.rowSpan)
                    && (targetLocation.row + targetLocation.rowSpan) <= mGrid.getNumRows();
                    cellRow++) {

                // The array is indexed [col][row], matching how it is allocated and filled.
                if (occupied[cellCol][cellRow]) {
                    free = false;
                }
            }
        }
        return free;
    }

    /**
     * Calculate the index at the specified location.
     *
     * @param location the location to get the index for.
     *
     * @return the index for the location.
     */
    private int locationToIndex(GridRect location) {
        // This is the inverse of indexToCol and indexToRow. Row 2, column 1 on a 4-column grid
        // gives 9.
        return location.row * mGrid.getNumCols() + location.col;
    }

    /**
     * Set the target location as occupied.
     *
     * @param occupied the array containing occupied or vacant for each location.
     * @param targetLocation the target area to use.
     */
    private void setLocationAsOccupied(boolean[][] occupied, GridRect targetLocation) {
        // Clipped to the grid bounds, so an item whose span runs past the right or bottom edge
        // marks only the cells inside the array.
        for (int cellCol = targetLocation.col;
                cellCol < (targetLocation.col + targetLocation.colSpan)
                && cellCol < mGrid.getNumCols(); cellCol++) {

            for (int cellRow = targetLocation.row;
                    cellRow < (targetLocation.row + targetLocation.rowSpan)
                    && cellRow < mGrid.getNumRows(); cellRow++) {

                occupied[cellCol][cellRow] = true;
            }
        }
    }

    /**
     * Find a vacant location.
     *
     * @param startX The start column for the distance calculation.
     * @param startY the start row for the distance calculation.
     * @param vacantLocation Output parameter for the vacant location found.
     *
     * @return true if a vacant location was found. false otherwise.
     */
    public boolean getClosestVacantLocation(int startX, int startY, ItemLocation vacantLocation) {
        // Resetting lets the same searcher be queried repeatedly from the first page of its
        // iteration order.
        mPageIterator.reset();
        boolean foundLocation = false;
        // Zeroed first, so a failed search leaves all-zero values rather than data from an earlier
        // call.
        vacantLocation.set(0, 0, 0, 0, 0, 0);

        while (mPageIterator.hasNext()) {
            int page = mPageIterator.next();
            // next() yields a page number, not an index. The first page with any vacancy wins,
            // even if a later page has a nearer spot.
            foundLocation = calculateNearestLocation(startX, startY, mGrid, page,
                    mSpanX, mSpanY, vacantLocation);
            if (foundLocation) {
                break;
            }
        }

        return foundLocation;
    }

    /**
     * Get the item count of the current page.
     *
     * @return the item count.
     */
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Find a vacant location by linear search. This method should be called when we drop
     * an item to a location where it overlaps or hits another item.
     *
     * @param location the location to the item that needs a vacant location.
     * @param result the location that is free for the location parameter.
     * @param direction the direction of overlap of this location compared to the first item.
     *
     * @return true if a new location is found, and contains result. false otherwise.
     */
    public boolean getVacantLocationLinearSearch(ItemLocation location,
            ItemLocation result, int direction) {
        int numLocations = mGrid.getNumCols() * mGrid.getNumRows();
        boolean[][] occupied = new boolean[mGrid.getNumCols()][mGrid.getNumRows()];

        int page = location.page;
        // Only items on the target page mark cells as occupied.
        for (Item item : mItems) {
            if (item.getLocation().page == page) {
                setLocationAsOccupied(occupied, item.getLocation().grid);
            }
        }

        GridRect targetArea = new GridRect();
        targetArea.set(location.grid);
        int startSearchIndex = locationToIndex(targetArea);

        // The first check is at the requested position itself.
        boolean canBeFree = isLocationFree(occupied, targetArea, startSearchIndex);
        // For a left overlap, the cell just before the start is also tried.
        if (!canBeFree && startSearchIndex > 0 && ItemOverlap.isLeft(direction)) {
            // The specified location is occupied and the item overlaps left,
            // so check the previous location as well.
            canBeFree = isLocationFree(occupied, targetArea, startSearchIndex - 1);
        }

        int searchIndex = startSearchIndex;
        // Scans forward to the end of the grid first, then backward from the start, so a free spot
        // after the start is preferred over one before it.
        while (!canBeFree && searchIndex < numLocations) {
            canBeFree = isLocationFree(occupied, targetArea, searchIndex);
            searchIndex++;
        }

        // Perform a search to the beginning of the grid if not successful.
        searchIndex = startSearchIndex;
        while (!canBeFree && searchIndex >= 0) {
            canBeFree = isLocationFree(occupied, targetArea, searchIndex);
            searchIndex--;
        }

        // Page and the other fields come from the requested location; only the grid rect is
        // replaced by the free position found.
        if (canBeFree) {
            result.set(location);
            result.grid.set(targetArea);
        }
        return canBeFree;
    }

    /**
     * Identify if a page is contained in the page array that the object is using.
     *
     * @param page Page to search for.
     * @return true if the page is found.
     */
    public boolean searchPage(int page) {
        // Looks in the iterator's page array, independently of how far iteration has progressed.
        return mPageIterator.searchPage(page);
    }
}
