/*
 * Computes where the drop hint and folder hint go on the dynamic stage, as offsets from the centre
 * of the hint grid. The offsets are based on the adapter's current item count, minus one when the
 * stage is full. In portrait only X varies and Y is 0; in landscape only Y varies and X is 0.
 */
package com.velnenor.home.stage.dynamic;

import com.velnenor.flix.components.Image;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageHintPositionCalculator;

/**
 * A StageHintPositionCalculator implementation that calculates the positions of the hints for
 * Dynamic Stage.
 */
public class DynamicStageHintPositionCalculator implements StageHintPositionCalculator {

    private final StageAdapter mStageAdapter;

    /**
     * Creates a new DynamicStageHintPositionCalculator.
     *
     * @param stageAdapter The StageAdapter.
     */
    public DynamicStageHintPositionCalculator(StageAdapter stageAdapter) {
        mStageAdapter = stageAdapter;
    }

    /**
     * When the stage is full, one fewer slot is counted.
     */
    private int getItemOffset() {
        int itemCount = mStageAdapter.getItemCount();
        return mStageAdapter.isFull() ? itemCount - 1 : itemCount;
    }

    @Override
    public float getHintLocationX(Grid grid, ItemLocation location, int targetCol,
            boolean landscape) {
        // Centres the row of slots on zero. For example, with an offset of 3 and a cell width of
        // 100, position 0 gives -150 and position 3 gives 150.
        return landscape ? 0 : Math.round(
                grid.getCellWidth() * (location.position - getItemOffset() * 0.5f));
    }

    @Override
    public float getHintLocationY(Grid grid, ItemLocation location, int targetRow,
            boolean landscape) {
        // Mirrors the order along Y. With an offset of 3 and a cell height of 100, position 0
        // gives 1.5 cells, or 150, and position 3 gives -150.
        return landscape ? Math.round(grid.getCellHeight()
                * (Math.abs(location.position - getItemOffset()) - getItemOffset() * 0.5f)) : 0;
    }

    @Override
    public boolean positionFolderHint(Image folderHint, Grid hintGrid, ItemLocation location,
            int targetCol, int targetRow, boolean landscape) {
        // Centres the folder hint on the computed point and always reports it as placed.
        folderHint.setPosition(getHintLocationX(hintGrid, location, targetCol, landscape),
                getHintLocationY(hintGrid, location, targetRow, landscape), 0.5f, 0.5f);
        return true;
    }

}
