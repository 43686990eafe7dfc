package com.velnenor.home.cui;

import android.graphics.Bitmap;

public class CuiGridLabelAndIconResource implements CuiGridResource {

    private final Bitmap mIconBitmap;
    private Bitmap mBitmap2;
    private final Bitmap mLabelBitmap;
    private final String mLabel;

    /**
     * Constructor
     *
     * @param labelBitmap Bitmap representation of a text label.
     * @param label The text label.
     * @param iconBitmap A Bitmap object to wrap.
     * @param bitmap2 A another Bitmap object to wrap.
     */
    public CuiGridLabelAndIconResource(Bitmap labelBitmap, String label, Bitmap iconBitmap, Bitmap bitmap2) {
        mLabelBitmap = labelBitmap;
        mLabel = label;
        mIconBitmap = iconBitmap;
        mBitmap2 = bitmap2;
    }

    @Override
    public Bitmap getIconBitmap() {
        return mIconBitmap;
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
