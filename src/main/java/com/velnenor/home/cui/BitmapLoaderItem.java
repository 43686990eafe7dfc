package com.velnenor.home.cui;

import android.graphics.Bitmap;

/**
 * The bitmaps loaded for one grid item by an {@link AsyncBitmapLoader}.
 */
public class BitmapLoaderItem {

    private final Bitmap mIconBitmap;
    private final Bitmap mLabelBitmap;

    /**
     * Constructor
     *
     * @param icon The loaded icon, may be null.
     * @param label The loaded label bitmap, may be null.
     */
    public BitmapLoaderItem(Bitmap icon, Bitmap label) {
        mIconBitmap = icon;
        mLabelBitmap = label;
    }

    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }

    public Bitmap getLabelBitmap() {
        return mLabelBitmap;
    }
}
