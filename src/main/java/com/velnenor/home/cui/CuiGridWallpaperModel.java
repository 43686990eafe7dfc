/*
 * Builds the wallpaper menu grid. load() posts a worker task whose onExecute fetches every
 * wallpaper item from a new WallpaperProvider. Its onFinish appends those items to mGridItems,
 * hands each grid item to the shared bitmap loader, and then marks the model loaded. The loader
 * makes a cell-sized preview for wallpaper leaves, uses the resource's own icon for the "more
 * picker" entry, and renders a label bitmap for each item. onDestroy closes the loader after the
 * base teardown.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.flix.util.Worker;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The data class for the wallpaper menu.
 */
public class CuiGridWallpaperModel extends CuiGridModel {

    private final float mTextSize;

    /**
     * Created once in the constructor and closed in onDestroy, so it belongs to this model.
     */
    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /**
     * @param context Application context
     */
    public CuiGridWallpaperModel(Context context) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_WALLPAPERS, context));

        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);

        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem data) {
                // Any item type other than the two checked below keeps a null icon, but it still
                // gets a label bitmap.
                Bitmap iconBitmap = null;
                if (data.getGridItemType() == CuiGridItem.CuiGridItemType.ITEM_WALLPAPER_LEAF) {
                    // The preview is requested at the grid's full cell width and height.
                    iconBitmap = WallpaperProvider.getWallpaperPreview(
                            ((CuiGridWallpaperItem) data).getThumbnailPath(),
                            mGrid.getCellWidth(),
                            mGrid.getCellHeight());
                } else if (data.getGridItemType()
                        == CuiGridItem.CuiGridItemType.ITEM_WALLPAPERS_MORE_PICKER) {
                    iconBitmap = data.getResource().getIconBitmap();
                }

                // The last argument is 2 here, while the widget models pass 1 for their labels.
                Bitmap labelBitmap = createBitmapFromLabel(data.getResource().getLabel(),
                        mTextSize, 2);

                return new BitmapLoaderItem(iconBitmap, labelBitmap);
            }
        };
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_WALLPAPERS;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            // Hands the result from onExecute to onFinish. It starts empty, and onExecute replaces
            // it with the provider's list.
            private List<CuiGridWallpaperItem> gridItems = new ArrayList<>();

            @Override
            public void onExecute() {
                gridItems = (new WallpaperProvider(mContext)).getAllWallpaperItems();
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);
                // Queues every item now in mGridItems, not only the ones just added.
                for (CuiGridItem item : mGridItems) {
                    mAsyncBitmapLoader.load(item, CuiGridWallpaperModel.this);
                }
                setLoaded();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base class teardown so the loader stops once the model is destroyed.
        mAsyncBitmapLoader.close();
    }
}
