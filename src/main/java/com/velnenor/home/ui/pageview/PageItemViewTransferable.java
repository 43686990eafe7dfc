/*
 * Wraps a PageItemView as a Transferable, so the transfer code can move it as one object. The
 * item, spans and depth are read live from the wrapped view. The drag bitmap exists only for
 * icon-label views. The drop-hint bitmap and the cancellable flag are plain state set by the
 * caller, defaulting to null and false.
 */
package com.velnenor.home.ui.pageview;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.Transferable;

public class PageItemViewTransferable implements Transferable {

    protected boolean mCancellable = false;
    protected Bitmap mDropHintBitmap;
    protected final PageItemView mPageItemView;

    public PageItemViewTransferable(final PageItemView pageItemView) {
        super();
        mPageItemView = pageItemView;
    }

    @Override
    public boolean bitmapContainsIconOnly() {
        // Icon-label views report an icon-only bitmap without padding; all other views report the
        // reverse.
        return mPageItemView instanceof IconLabelView;
    }

    @Override
    public boolean bitmapHasPadding() {
        return !(mPageItemView instanceof IconLabelView);
    }

    @Override
    public Bitmap getBitmap() {
        if (mPageItemView instanceof IconLabelView) {
            IconLabelView view = (IconLabelView) mPageItemView;
            // Other view types get null here, so callers must handle a missing bitmap.
            return view.getImage().getBitmap();
        }

        return null;
    }

    @Override
    public int getColSpan() {
        // Spans come from the item's grid location, so they change if the item is moved.
        return mPageItemView.getItem().getLocation().grid.colSpan;
    }

    @Override
    public Component getComponent() {
        return mPageItemView;
    }

    @Override
    public Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    @Override
    public Item getItem() {
        return mPageItemView.getItem();
    }

    @Override
    public int getRowSpan() {
        return mPageItemView.getItem().getLocation().grid.rowSpan;
    }

    @Override
    public float getWorldZ() {
        return mPageItemView.getWorldZ();
    }

    @Override
    public boolean isCancellable() {
        return mCancellable;
    }

    @Override
    public void setDropHintBitmap(final Bitmap dropHintBitmap) {
        mDropHintBitmap = dropHintBitmap;
    }

    @Override
    public void setIsCancellable(final boolean cancellable) {
        mCancellable = cancellable;
    }

    @Override
    public boolean supportsHinting() {
        // Hinting is always reported as supported, whatever the view type.
        return true;
    }
}
