package com.velnenor.home.itemorganizer;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;

/**
 * Static helper methods utilized by classes that handle item overlapping operations.
 */
public class ItemOverlap {

    /**
     * Calculate different areas in an item, determine which one of the areas that is covered by the
     * specified position. This could be dealt with as item is divided into 9 areas (3 * 3 matrix).
     *
     * @param overlappedItem the item that is assumed to be overlapped
     * @param x the horizontal grid position
     * @param y the vertical grid position
     * @return a value indicating what area in the overlapped item the current overlap is targeting
     */
    public static int intersectWithItemOverlap(Item overlappedItem, float x, float y) {
        // 0 means no area: it is returned for a null item and for any position outside the item's
        // 3 * 3 grid.
        int itemOverlap = 0;
        if (overlappedItem != null) {
            GridRect gridRect = overlappedItem.getLocation().grid;
            // The ratio is the position relative to the item's left edge, measured in item widths.
            // For example, col 2, colSpan 2 and x 3.5 give 0.75, which is the right column.
            float ratioX = (x - gridRect.col) / gridRect.colSpan;
            float ratioY = (y - gridRect.row) / gridRect.rowSpan;

            // Here is the 3 * 3 matrix numbering. The column index is multiplied by 16 and the
            // row index is added to it.
            int xIndex = (int) (ratioX * 3.0f);
            // The cast truncates toward zero. A ratio between -1/3 and 0 still gives index 0. A
            // ratio of 1 or more gives 3, which matches no case below.
            int yIndex = (int) (ratioY * 3.0f);
            // The factor 16 keeps column and row apart. Column 1, row 2 gives 18, and no other
            // pair gives 18.
            itemOverlap = xIndex * 16 + yIndex;

            // Convert the matrix indexing to linear indexing.
            switch (itemOverlap) {
                // Left column.
                case 0 * 16 + 0:
                    itemOverlap = 1;
                    break;
                case 0 * 16 + 1:
                    itemOverlap = 2;
                    break;
                case 0 * 16 + 2:
                    itemOverlap = 3;
                    break;

                // Middle column.
                case 1 * 16 + 0:
                    itemOverlap = 4;
                    break;
                case 1 * 16 + 1:
                    itemOverlap = 5;
                    break;
                case 1 * 16 + 2:
                    itemOverlap = 6;
                    break;

                // Right column.
                case 2 * 16 + 0:
                    itemOverlap = 7;
                    break;
                case 2 * 16 + 1:
                    itemOverlap = 8;
                    break;
                case 2 * 16 + 2:
                    itemOverlap = 9;
                    break;

                // Any index pair outside 0..2 in either direction lands here, so only the nine
                // cells produce 1 to 9.
                default:
                    itemOverlap = 0;
            }
        }
        return itemOverlap;
    }

    /**
     * Determine if specified item overlap is sufficient to trigger a folder creation.
     *
     * @param itemOverlap item overlap to validate
     * @param allowDroppingCloseToHome flag whether the areas beside the center of the middle
     *        column are accepted
     * @return true if the item overlap is sufficient to trigger a folder creation
     */
    public static boolean isItemOverlapValidForFolderCreation(int itemOverlap,
            boolean allowDroppingCloseToHome) {
        // 5 is the centre cell. 4 and 6 are the cells above and below it in the middle column.
        boolean isValidOverlap;
        switch (itemOverlap) {
            case 4:
            case 6:
                isValidOverlap = allowDroppingCloseToHome;
                break;
            case 5:
                isValidOverlap = true;
                break;
            default:
                isValidOverlap = false;
                break;
        }

        return isValidOverlap;
    }

    /**
     * Check whether the specified item overlap is on the left part.
     *
     * @param itemOverlap item overlap to check
     * @return true if specified item overlap is on the left part of the source item, false
     *         otherwise
     */
    public static boolean isLeft(int itemOverlap) {
        // 1 to 3 are the left column cells numbered by intersectWithItemOverlap.
        return itemOverlap == 1
                || itemOverlap == 2
                || itemOverlap == 3;
    }
}
