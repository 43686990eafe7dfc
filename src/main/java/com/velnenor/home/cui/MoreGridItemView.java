package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;

/**
 * Specialized CuiGridItemView that shows a "more" entry, which opens a further menu or picker:
 * the cui_menu_more icon given by its model, with the label below, laid out as a widget is. It
 * is only tapped, never dragged.
 */
public class MoreGridItemView extends WidgetGridItemView {

    /**
     * See the base class constructor.
     */
    public MoreGridItemView(Scene scene, CuiGridItemView.CuiGridItemEventListener listener, CuiGridItem item,
            Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, listener, item, icon, label, labelBitmap);
        mButton.setLongPressEnabled(false);
    }
}
