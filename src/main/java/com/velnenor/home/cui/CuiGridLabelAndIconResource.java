package com.velnenor.home.cui;

import android.graphics.Bitmap;

public class CuiGridLabelAndIconResource implements CuiGridResource {

    private final Bitmap mBitmap1;
    private Bitmap mBitmap2;
    private final Bitmap mLabelBitmap;
    private final String mLabel;

    /**
     * Constructor
     *
     * @param labelBitmap Bitmap representation of a text label.
     * @param label The text label.
     * @param bitmap1 A Bitmap object to wrap.
     * @param bitmap2 A another Bitmap object to wrap.
     */
    public CuiGridLabelAndIconResource(Bitmap labelBitmap, String label, Bitmap bitmap1, Bitmap bitmap2) {
        mLabelBitmap = labelBitmap;
        mLabel = label;
        mBitmap1 = bitmap1;
        mBitmap2 = bitmap2;
    }

    @Override
    public Bitmap getBitmap1() {
        return mBitmap1;
    }

    @Override
    public Bitmap getBitmap2() {
        return mBitmap2;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public Bitmap getLabelBitmap() {
        return mLabelBitmap;
    }
}
