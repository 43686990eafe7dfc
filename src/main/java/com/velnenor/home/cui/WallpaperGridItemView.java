package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Specialized CuiGridItemView that shows a wallpaper: its thumbnail, made to the cell size by the
 * model, fills the view and the label lies along its bottom edge.
 */
public class WallpaperGridItemView extends CuiGridItemView {

    /**
     * See the base class constructor.
     */
    public WallpaperGridItemView(Scene scene, CuiGridItemView.CuiGridItemEventListener listener, CuiGridItem item,
            Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, listener, item, icon, label, labelBitmap);
        // A long press starts a drag of the item to the desktop.
        mButton.setLongPressEnabled(true);
    }

    @Override
    protected void onLayout(int width, int height) {
        Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mLabelView, 0.5f, 1.0f, this, 0.5f, 1.0f);
    }

    @Override
    public void onRelease() {
    }

}
