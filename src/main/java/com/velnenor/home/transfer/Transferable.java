package com.velnenor.home.transfer;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.home.data.Item;

/**
 * An object that can be dragged or transferred to another transfer target.
 *
 */
public interface Transferable {

    /**
     * Get the Component that will be rendered and transferred.
     *
     * @return The Component that will be transferred.
     */
    Component getComponent();

    /**
     * Get the Bitmap that will be rendered and transferred. If null, a bitmap is
     * created from the {@link #getComponent() Component} instead.
     *
     * @return The Bitmap that will be transferred. Could be null.
     */
    Bitmap getBitmap();

    /**
     * Get the actual Item if the Transferable holds one. Will return null if the
     * Transferable doesn't hold an Item.
     *
     * @return The Item if the Transferable holds one. Could be null.
     */
    Item getItem();

    /**
     * Returns the world Z the transferred image should use.
     *
     * @return The world Z the transferred image should use.
     */
    float getWorldZ();

    /**
     * Returns the number of rows in this Transferable.
     *
     * @return The number of rows in this Transferable.
     */
    int getRowSpan();

    /**
     * Returns the number of columns in this Transferable.
     *
     * @return The number of columns in this Transferable.
     */
    int getColSpan();

    /**
     * Returns if the bitmap contains only the icon.
     *
     * @return True if the bitmap contains only the icon, false otherwise.
     */
    boolean bitmapContainsIconOnly();

    /**
     * Returns true if the bitmap contains extra space around the content for hinting. Returns
     * false if the hint is totally within the content of the bitmap.
     *
     * @return True if the bitmap contains extra space around the content for hinting.
     */
    boolean bitmapHasPadding();

    /**
     * Check if this Transferable can be cancelled or not.
     *
     * @return True if the Transferable can be cancelled, false otherwise.
     */
    boolean isCancellable();

    /**
     * Sets this Transferable as cancellable or not.
     *
     * @param isCancellable If this Transferable should be cancellable or not
     */
    void setIsCancellable(boolean isCancellable);

    /**
     * Sets the bitmap to use for hinting the drop target.
     * @param dropHintBitmap the drop hinting bitmap
     */
    void setDropHintBitmap(Bitmap dropHintBitmap);

    /**
     * Get the bitmap to use for hinting.
     * @return The drop hinting bitmap, or null if no bitmap was set.
     */
    Bitmap getDropHintBitmap();

    /**
     * Returns if this Transferable supports hinting
     * @return true if the item supports hinting, false otherwise
     */
    boolean supportsHinting();

}
