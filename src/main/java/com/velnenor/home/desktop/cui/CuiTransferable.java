package com.velnenor.home.desktop.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.home.cui.AppShortcutGridItemView;
import com.velnenor.home.cui.CuiGridItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.transfer.Transferable;

/**
 * Holder class for data needed to transfer an existing item onto the desktop.
 */
public class CuiTransferable implements Transferable {

    private final Bitmap mBitmap;
    private final boolean mSupportsHinting;
    private final Item mItem;
    private final Component mComponent;
    private final int mRowSpan;
    private final int mColSpan;
    private final float mZ;
    private final CuiGridItem mGridItem;

    /**
     * Null until setDropHintBitmap is called; along with mCancellable, it is the only state that
     * can change after construction.
     */
    private Bitmap mDropHintBitmap;
    /**
     * Every transfer starts cancellable; only setIsCancellable can turn this off.
     */
    private boolean mCancellable = true;

    /**
     * Constructor.
     * @param component The view to be transferred.
     * @param item The item representing the long pressed view.
     * @param bitmap The view as a bitmap.
     * @param supportsHinting Whether the view supports drop hinting or not.
     * @param rowSpan The current row span.
     * @param colSpan The current column span.
     * @param z The current z world location of the transfer coordinate.
     * @param gridItem The CuiItem that the long pressed item originates from.
     */
    public CuiTransferable(Component component, Item item, Bitmap bitmap,
            boolean supportsHinting, int rowSpan, int colSpan, CuiGridItem gridItem, float z) {
        mComponent = component;
        mItem = item;
        mBitmap = bitmap;
        mSupportsHinting = supportsHinting;
        mRowSpan = rowSpan;
        mColSpan = colSpan;
        mGridItem = gridItem;
        mZ  = z;
    }

    @Override
    public boolean bitmapContainsIconOnly() {
        // Only app shortcut views are transferred as an icon-only bitmap.
        return mComponent instanceof AppShortcutGridItemView;
    }

    @Override
    public boolean bitmapHasPadding() {
        // This holds for every component type, including app shortcut views that are transferred
        // as icon-only bitmaps.
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public int getColSpan() {
        return mColSpan;
    }

    @Override
    public Component getComponent() {
        return mComponent;
    }

    /**
     * Not part of Transferable, so a caller must hold the concrete CuiTransferable type to reach
     * the originating grid item.
     */
    public CuiGridItem getCuiItem() {
        return mGridItem;
    }

    @Override
    public Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    @Override
    public Item getItem() {
        return mItem;
    }

    @Override
    public int getRowSpan() {
        return mRowSpan;
    }

    /**
     * Fixed at construction, so later updates to the drop's z coordinate from the callback handler
     * do not show up here.
     */
    @Override
    public float getWorldZ() {
        return mZ;
    }

    @Override
    public boolean isCancellable() {
        return mCancellable;
    }

    @Override
    public void setDropHintBitmap(Bitmap bitmap) {
        mDropHintBitmap = bitmap;
    }

    @Override
    public void setIsCancellable(boolean isCancellable) {
        mCancellable = isCancellable;
    }

    @Override
    public boolean supportsHinting() {
        return mSupportsHinting;
    }
}
