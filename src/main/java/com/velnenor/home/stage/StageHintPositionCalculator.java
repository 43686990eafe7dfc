package com.velnenor.home.stage;

import com.velnenor.flix.components.Image;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;

/**
 * StageHintPositionCalculator interface.
 */
public interface StageHintPositionCalculator {

    /**
     * Positions the specified folder hint view for the cell at the specified location.
     *
     * @param hint The folder hint image
     * @param grid The grid
     * @param location The location
     * @param col The column
     * @param row The row
     * @param isLandscape True if in landscape orientation
     * @return True if the hint has been positioned, false if default handling shall be used
     */
    boolean positionFolderHint(Image hint, Grid grid, ItemLocation location, int col, int row,
            boolean isLandscape);

    /**
     * Computes hint x location when an item is dragged over the item location.
     *
     * @param grid The grid
     * @param location current item location
     * @param col the column
     * @param isLandscape Is landscape mode
     * @return the hint x position
     */
    float getHintLocationX(Grid grid, ItemLocation location, int col, boolean isLandscape);

    /**
     * Computes hint y location when an item is dragged over the item location.
     *
     * @param grid The grid
     * @param location current item location
     * @param row the row
     * @param isLandscape Is landscape mode
     * @return the hint y position
     */
    float getHintLocationY(Grid grid, ItemLocation location, int row, boolean isLandscape);

}
