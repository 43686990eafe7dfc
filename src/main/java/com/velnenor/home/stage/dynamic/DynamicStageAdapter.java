package com.velnenor.home.stage.dynamic;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * An adapter for the adding or moving of items on a Dynamic Stage.
 */
public class DynamicStageAdapter extends StageAdapter {

    /**
     * Creates a new DynamicStageAdapter instance.
     *
     * @param stageModel The dynamic stage model.
     * @param scene The scene the adapter is bound to.
     * @param stageViewForwarding A listener that will be notified of item events from the added
     *            items.
     * @param grid The grid that should be used for layout.
     */
    public DynamicStageAdapter(StageModel stageModel, Scene scene,
            PageItemViewListener stageViewForwarding, Grid grid) {
        super(stageModel, scene, stageViewForwarding, grid);
    }

    @Override
    protected void doConfigurationUpdate(Grid grid) {
        // No grid update needed.
    }

    @Override
    public ItemLocation getLocationForColRow(int col, int row) {
        // In landscape the row is mirrored into a position. With 4 items and room to spare, row 0
        // maps to position 4 and row 4 maps to position 0. When the stage is full, one slot is
        // left out.
        if (mLandscape) {
            int itemCount = getItemCount();
            int itemsCount = isFull() ? itemCount - 1 : itemCount;
            col = itemsCount - row;
        }
        // Positions are clamped to the range 0 to itemCount, where itemCount means after the last
        // item.
        if (col > getItemCount()) {
            col = getItemCount();
        } else if (col < 0) {
            col = 0;
        }

        return new ItemLocation(getDefaultPage(), col);
    }
}
