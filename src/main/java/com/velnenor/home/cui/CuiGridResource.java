package com.velnenor.home.cui;

import android.graphics.Bitmap;

/**
 * The resources shown by one ConfigUI grid item: an icon, an optional second bitmap and a label,
 * both as text and as a rendered bitmap.
 */
public interface CuiGridResource {

    /**
     * @return The icon or preview of the item, or null while it is not loaded.
     */
    Bitmap getIconBitmap();

    /**
     * @return A second bitmap of the item, or null.
     */
    Bitmap getBitmap2();

    /**
     * @return The label text.
     */
    String getLabel();

    /**
     * @return The label rendered as a bitmap, or null while it is not loaded.
     */
    Bitmap getLabelBitmap();
}
