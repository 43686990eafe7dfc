package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.velnenor.grid.Grid;
import com.xmarshmallow.home.R;

/**
 * Gives the grid, that is the rows, columns and cell size, of each ConfigUI menu.
 */
public class CuiGridHandler {

    /** The ConfigUI menu types. */
    public enum CuiGridType {
        GRID_MAIN_MENU,
        GRID_APPS,
        GRID_SHORTCUTS,
        GRID_WALLPAPERS,
        GRID_WIDGETS
    }

    /**
     * Creates the grid of a menu type for the current orientation. Menus are horizontal in
     * portrait, and in landscape only when cui_menu_horizontal_in_landscape is set; otherwise they
     * are vertical. A horizontal menu splits its thickness into rows and runs on in cells of
     * cui_grid_cell_width; a vertical one splits it into columns and runs on in cells of
     * cui_grid_cell_height. The direction the menu scrolls in counts as one row or column. The main
     * menu has one row or column in cui_grid_height_small, the other menus two in
     * cui_grid_height_large. Example: 192 px large height in portrait gives 2 rows of 96 px.
     *
     * @param type The menu type.
     * @param context The Context.
     * @return The grid of the menu.
     */
    public static Grid getGrid(CuiGridType type, Context context) {
        Resources res = context.getResources();
        boolean horizontal =
                res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                || res.getBoolean(R.bool.cui_menu_horizontal_in_landscape);

        int lines;
        int thickness;
        if (type == CuiGridType.GRID_MAIN_MENU) {
            lines = 1;
            thickness = res.getDimensionPixelSize(R.dimen.cui_grid_height_small);
        } else {
            lines = 2;
            thickness = res.getDimensionPixelSize(R.dimen.cui_grid_height_large);
        }

        if (horizontal) {
            return new Grid(lines, 1, res.getDimensionPixelSize(R.dimen.cui_grid_cell_width),
                    thickness / lines);
        }
        return new Grid(1, lines, thickness / lines,
                res.getDimensionPixelSize(R.dimen.cui_grid_cell_height));
    }
}
