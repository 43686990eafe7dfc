package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;

/**
 * Factory for creating {@link CuiGridItemView}s for the ConfigUI grids.
 */
public class CuiGridItemViewFactory {

    /**
     * Creates a grid item view for the specified grid type.
     *
     * @param scene The Scene.
     * @param gridType The ConfigUI grid type.
     * @param cuiGridItem The CuiGridItem keeping the resources for the grid item.
     * @param gridItemEventListener The grid item callback.
     * @param resource The resource used for the grid item.
     *
     * @return created CuiGridItemView
     */
    public static CuiGridItemView createGridItemView(Scene scene, CuiGridHandler.CuiGridType gridType,
            CuiGridItem cuiGridItem,
            CuiGridItemView.CuiGridItemEventListener gridItemEventListener,
            CuiGridResource resource) {
        CuiGridItemView view = null;

        if (cuiGridItem != null) {
            Bitmap icon = null;
            Bitmap labelBitmap = null;
            String label = null;

            if (resource != null) {
                icon = resource.getIconBitmap();
                labelBitmap = resource.getLabelBitmap();
                label = resource.getLabel();
            }

            switch (gridType) {
            case GRID_MAIN_MENU:
                view = new MainMenuGridItemView(scene, gridItemEventListener, cuiGridItem, icon,
                        label, labelBitmap);
                break;
            case GRID_APPS:
            case GRID_SHORTCUTS:
                view = new AppShortcutGridItemView(scene, gridItemEventListener, cuiGridItem, icon,
                        label, labelBitmap);
                break;
            case GRID_WALLPAPERS:
                CuiGridItem.CuiGridItemType gridItemType = cuiGridItem.getGridItemType();
                if (gridItemType.equals(CuiGridItem.CuiGridItemType.ITEM_WALLPAPER_LEAF)) {
                    view = new WallpaperGridItemView(scene, gridItemEventListener, cuiGridItem,
                            icon, label, labelBitmap);
                } else if (gridItemType.equals(CuiGridItem.CuiGridItemType.ITEM_WALLPAPERS_MORE_PICKER)) {
                    view = new MoreGridItemView(scene, gridItemEventListener, cuiGridItem, icon,
                            label, labelBitmap);
                }
                break;
            case GRID_WIDGETS:
                CuiGridItem.CuiGridItemType widgetItemType = cuiGridItem.getGridItemType();
                if (widgetItemType.equals(CuiGridItem.CuiGridItemType.ITEM_WIDGETS_MORE_SHORTCUT_GROUP)
                        || widgetItemType.equals(CuiGridItem.CuiGridItemType.ITEM_WIDGETS_MORE_APP_GROUP)) {
                    view = new MoreGridItemView(scene, gridItemEventListener, cuiGridItem, icon,
                            label, labelBitmap);
                } else {
                    view = new WidgetGridItemView(scene, gridItemEventListener, cuiGridItem, icon,
                            label, labelBitmap);
                }
                break;
            default:
                break;
            }
        }

        return view;
    }
}
