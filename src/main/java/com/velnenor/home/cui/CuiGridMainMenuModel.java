/*
 * Builds the fixed entries of the main menu grid. load() posts a worker task that turns each icon
 * and string resource pair into a CuiGridItem with a one-line label bitmap, then hands the
 * finished list to the shared model and marks it loaded. Entries keep a set order, and the themes
 * entry is added only when the resource flag enables it, so the grid holds three or four items.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The model for the main menu grid.
 */
public class CuiGridMainMenuModel extends CuiGridModel {

    /**
     * Text size for every label bitmap, read once from dimension resources so all entries render
     * at the same size.
     */
    private final float mTextSize;
    private final boolean mEnableThemes;

    /**
     * Creates an instance.
     *
     * @param context The Context.
     */
    public CuiGridMainMenuModel(Context context) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_MAIN_MENU, context));

        Resources resources = context.getResources();
        mTextSize = resources.getDimension(R.dimen.cui_menu_item_text_size);

        mEnableThemes = resources.getBoolean(R.bool.cui_main_menu_enable_themes);
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_MAIN_MENU;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            // Filled only inside this task; onFinish copies it into mGridItems with one addAll, so
            // the model list never holds a partly built menu.
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            private void addGridItem(int iconResId, int labelResId, CuiGridItem.CuiGridItemType gridItemType) {
                Resources resources = mContext.getResources();

                Bitmap icon = HomeApplication.getResourceManager(mContext).getBitmap(
                        iconResId);
                String label = resources.getString(labelResId);
                // One line at most; createBitmapFromLabel limits the bitmap to 90% of the grid
                // cell width.
                Bitmap labelBitmap = createBitmapFromLabel(label, mTextSize, 1);

                // The resource has no second bitmap and the item carries no extra data; the icon
                // is final here, so unlike the shortcut grid no async bitmap load follows.
                gridItems.add(new CuiGridItem(gridItemType, new CuiGridLabelAndIconResource(
                        labelBitmap, label, icon, null), null, 1, 1));
            }

            @Override
            public void onExecute() {
                addGridItem(R.drawable.cust_bar_widgets, R.string.home_cui_menu_widgets_txt,
                        CuiGridItem.CuiGridItemType.ITEM_MAIN_MENU_WIDGETS_AND_APPS);

                addGridItem(R.drawable.cust_bar_wallpapers, R.string.home_cui_menu_wallpapers_txt,
                        CuiGridItem.CuiGridItemType.ITEM_MAIN_MENU_WALLPAPERS);

                // Themes sits between wallpapers and settings, so settings moves from index 3 to
                // index 2 when this flag is off.
                if (mEnableThemes) {
                    addGridItem(R.drawable.cust_bar_themes, R.string.home_cui_menu_themes_txt,
                            CuiGridItem.CuiGridItemType.ITEM_MAIN_MENU_THEMES);
                }

                addGridItem(R.drawable.cust_bar_settings, R.string.home_cui_main_menu_settings_txt,
                        CuiGridItem.CuiGridItemType.ITEM_MAIN_MENU_SETTINGS);
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);
                setLoaded();
            }
        });
    }
}
