package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Provides utility functions for searching specific locations.
 */
public final class SearchUtil {

    /**
     * Performs a linear search for an empty location on the specified page.
     *
     * @param panelSpanX the number of columns the object will take up.
     * @param panelSpanY the number of rows the object will take up.
     * @param items list of items on the page.
     * @param startPage page to start search from.
     * @param pages array of pages in the current workspace.
     * @param grid the grid used for column and row indexing.
     * @return Empty location found or null if no empty location was found.
     */
    public static ItemLocation getFirstVacantLocation(int panelSpanX, int panelSpanY,
            List<Item> items, int startPage, int[] pages, Grid grid) {
        // Searches without an area constraint, in forward row-major order, starting at startPage
        // and spreading outward.
        return getVacantLocation(panelSpanX, panelSpanY, items, startPage, pages, grid,
                true /*search forward*/);
    }

    /**
     * Performs a search for an empty location within the search area of the pages.
     * @param panelSpanX the number of columns the object will take up.
     * @param panelSpanY the number of rows the object will take up.
     * @param items list of items on the page.
     * @param startPage page to start search from.
     * @param pages array of pages in the current workspace.
     * @param searchArea The area in the grid to use for search.
     * @param grid the grid used for column and row indexing.
     * @return Empty location found or null if no empty location was found.
     */
    public static ItemLocation getFirstVacantLocation(int panelSpanX, int panelSpanY,
            List<Item> items, int startPage, int[] pages, GridRect searchArea, Grid grid) {
        // Guard needed because the page iterator's first next() indexes pages directly and would
        // fail on an empty array.
        if (pages.length == 0) {
            return null;
        }

        // If startPage is not in pages, the search starts from the first entry.
        int startPageIndex = getPageStartIndex(startPage, pages);
        // Direction -1 tries the earlier neighbour first. For example, pages {0,1,2,3} with start
        // 2 are visited as 2, 1, 3, 0.
        PageIterator pageIterator = new DistanceBasedPageIterator(startPageIndex, pages, -1);
        // The searcher clamps searchArea in place, so the caller's rect is changed to fit the
        // grid.
        ConstrainedFirstVacantLocationSearcher searcher = new
                ConstrainedFirstVacantLocationSearcher(items, panelSpanX, panelSpanY,
                pageIterator, searchArea, grid);
        return searcher.getVacantLocation();
    }

    /**
     * Performs a linear search for an empty location on the specified page.
     * @param panelSpanX The number of columns the object will take up.
     * @param panelSpanY The number of rows the object will take up.
     * @param items list of items on the page.
     * @param page page.
     * @param grid The grid used for column and row indexing.
     * @return Empty location found or null if no empty location was found.
     */
    public static ItemLocation getLastVacantLocationOnPage(
            int panelSpanX, int panelSpanY, List<Item> items, int page, Grid grid) {
        // A one-element page array limits the search to this page, scanning backward from the
        // bottom-right.
        return getVacantLocation(panelSpanX, panelSpanY, items, page, new int[]{page}, grid,
                false /*search backward*/);
    }

    /**
     * Returns the start page index.
     *
     * @param startPage Page to start searches from.
     * @param pages Array of pages in desktop.
     * @return Index to the specified start page.
     */
    private static int getPageStartIndex(int startPage, int[] pages) {
        // Falls back to index 0 when startPage is absent. With duplicates, the first occurrence is
        // used.
        int startPageIndex = 0;
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == startPage) {
                startPageIndex = i;
                break;
            }
        }
        return startPageIndex;
    }

    /**
     * Performs a linear search for an empty location on the specified page.
     * @param panelSpanX the number of columns the object will take up.
     * @param panelSpanY the number of rows the object will take up.
     * @param items list of items on the page.
     * @param startPage page to start search from.
     * @param pages array of pages in the current workspace.
     * @param grid the grid used for column and row indexing.
     * @param searchForward true to search the empty space in forward order (increasing index
     *                      order, and row-column order), false for reverse.
     * @return Empty location found or null if no empty location was found.
     */
    private static ItemLocation getVacantLocation(int panelSpanX, int panelSpanY,
            List<Item> items, int startPage, int[] pages, Grid grid, boolean searchForward) {

        if (pages.length == 0) {
            return null;
        }
        int startPageIndex = getPageStartIndex(startPage, pages);
        // Same outward order as the constrained overload: the earlier neighbour first, then
        // alternating.
        PageIterator pageIterator = new DistanceBasedPageIterator(startPageIndex, pages, -1);

        LinearVacantLocationSearcher searcher = new LinearVacantLocationSearcher(grid, items,
                panelSpanX, panelSpanY, pageIterator, searchForward);
        return searcher.getVacantLocation();
    }
}
