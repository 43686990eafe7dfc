/*
 * Computes folder-hint offsets for stage cells, measured from the centre of the grid, and never
 * positions the hint image itself.
 */
package com.velnenor.home.stage.fixed;

import com.velnenor.flix.components.Image;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.stage.StageHintPositionCalculator;

/**
 * Calculates the folder hint position for the stage.
 */
public class FixedStageHintPositionCalculator implements StageHintPositionCalculator {

    @Override
    public float getHintLocationX(Grid locGrid, ItemLocation itemLocation, int col,
            boolean isLandscape) {
        // The offset is in pixels and rounded: with 5 columns of width 100, col 4 gives 100 * (4 -
        // 2.5) = 150.
        return Math.round(locGrid.getCellWidth() * (col - locGrid.getNumCols() * 0.5f));
    }

    @Override
    public float getHintLocationY(Grid locGrid, ItemLocation itemLocation, int row,
            boolean isLandscape) {
        return Math.round(locGrid.getCellHeight() * (row - locGrid.getNumRows() * 0.5f));
    }

    @Override
    public boolean positionFolderHint(Image image, Grid locGrid, ItemLocation itemLocation, int col,
            int row, boolean isLandscape) {
        // Leaves the image untouched and returns false for every cell.
        return false;
    }
}
