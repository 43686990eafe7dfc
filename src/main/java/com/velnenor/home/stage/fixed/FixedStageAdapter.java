package com.velnenor.home.stage.fixed;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Specialized StageAdapter that keeps a hole in the middle position of the stage.
 */
public class FixedStageAdapter extends StageAdapter {

    /**
     * Constructor.
     *
     * @param stageModel the data model.
     * @param scene the Scene.
     * @param listener the item view listener.
     * @param stageGrid the default page Grid.
     */
    public FixedStageAdapter(StageModel stageModel, Scene scene, PageItemViewListener listener, Grid stageGrid) {
        super(stageModel, scene, listener, stageGrid);
    }

    @Override
    protected void doConfigurationUpdate(Grid grid) {
        // Stage grid only supports one column or row.
        int numColsRows = (mLandscape ? mRows : mCols);
        // The hole is the middle slot of the stage's single line of cells. With 5 cells the hole
        // is 2. With 4 cells it is also 2, one slot right of centre.
        mHolePosition = (numColsRows / 2);
    }

    @Override
    public ItemLocation getLocationForColRow(int col, int row) {
        if (mLandscape) {
            // Portrait is non-transposed, landscape needs row->col mapping.
            col = Math.abs(row - (mRows - 1));
        }

        ItemLocation location;
        if (col == mHolePosition) {
            // We don't create items for the hole.
            location = null;
        } else {
            // Columns after the hole shift down by one, so stored positions have no gap. With the
            // hole at 2, column 3 maps to position 2 and column 4 to position 3.
            int pos = col > mHolePosition ? col - 1 : col;
            location = new ItemLocation(getDefaultPage(), pos);
        }

        return location;
    }
}
