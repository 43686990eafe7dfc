/*
 * Main-menu grid cell that maps its item's type to one of four fixed view ids and lays out the
 * icon centred with the label beneath it. Any other item type makes the constructor throw
 * IllegalArgumentException.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.xmarshmallow.home.R;

/**
 * Specialized CuiGridItemView that shows the main menu items.
 */
public class MainMenuGridItemView extends CuiGridItemView {

    /**
     * See the base class constructor.
     */
    public MainMenuGridItemView(Scene scene, CuiGridItemView.CuiGridItemEventListener listener, CuiGridItem item,
            Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, listener, item, icon, label, labelBitmap);
        setId(item.getGridItemType());
    }

    /**
     * Maps each of the four main-menu types to its resource id through the int overload.
     */
    private void setId(CuiGridItem.CuiGridItemType type) {
        switch (type) {
        case ITEM_MAIN_MENU_WIDGETS_AND_APPS:
            setId(R.id.cui_widgets);
            break;
        case ITEM_MAIN_MENU_WALLPAPERS:
            setId(R.id.cui_wallpapers);
            break;
        case ITEM_MAIN_MENU_THEMES:
            setId(R.id.cui_themes);
            break;
        case ITEM_MAIN_MENU_SETTINGS:
            setId(R.id.cui_settings);
            break;
        default:
            throw new IllegalArgumentException("Only main menu types are supported");
        }
    }

    @Override
    public void onLayout(int width, int height) {
        // The label's top centre is attached to the icon's bottom centre with no gap, and the
        // resulting icon-and-label group is then centred in the cell.
        Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mLabelView, 0.5f, 0f, mIconView, 0.5f, 1.0f, 0);
        Layouter.placeDescendants(0.5f, 0.5f, this, 0.5f, 0.5f);
    }

    @Override
    public void onRelease() {
    }

}
