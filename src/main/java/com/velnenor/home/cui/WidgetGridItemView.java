package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Specialized CuiGridItemView that shows a widget or widget group: its preview with the label
 * below.
 */
public class WidgetGridItemView extends CuiGridItemView {

    /**
     * See the base class constructor.
     */
    public WidgetGridItemView(Scene scene, CuiGridItemView.CuiGridItemEventListener listener, CuiGridItem item,
            Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, listener, item, icon, label, labelBitmap);
        // A long press starts a drag of the item to the desktop.
        mButton.setLongPressEnabled(true);
    }

    @Override
    protected void onLayout(int width, int height) {
        // The icon and the label hanging below it are centred in this view as one group. Only the
        // sizes of the two are used, so the result is the same however often this runs, also
        // after the click area has been added.
        float groupHeight = mIconView.getHeight() + mLabelView.getHeight();
        Layouter.place(mIconView, 0.5f, 0f, this, 0.5f, 0.5f);
        mIconView.move(0, -groupHeight / 2f);
        Layouter.place(mLabelView, 0.5f, 0f, mIconView, 0.5f, 1.0f, 0);
    }

    @Override
    public void onRelease() {
    }

}
