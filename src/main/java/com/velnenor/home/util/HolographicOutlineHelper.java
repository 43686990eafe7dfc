package com.velnenor.home.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

/**
 * Turns a bitmap into a coloured, blurred outline of its shape, used as a drop hint.
 */
public class HolographicOutlineHelper {

    /**
     * Blur radius of the medium outline, in dp. It fits inside the 2 dp padding that the
     * drop hint bitmap gets around the item.
     */
    private static final float MEDIUM_BLUR_RADIUS_DP = 2.0f;

    private static HolographicOutlineHelper sInstance;

    private final Paint mBlurPaint;

    private final Paint mHolographicPaint;

    private final int[] mBlurOffset = new int[2];

    private HolographicOutlineHelper(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        mBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mBlurPaint.setMaskFilter(new BlurMaskFilter(MEDIUM_BLUR_RADIUS_DP * density,
                BlurMaskFilter.Blur.NORMAL));
        mHolographicPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Returns the shared helper, created with the density of the first context given.
     *
     * @param context A context
     * @return The helper
     */
    public static synchronized HolographicOutlineHelper obtain(Context context) {
        if (sInstance == null) {
            sInstance = new HolographicOutlineHelper(context);
        }
        return sInstance;
    }

    /**
     * Replaces the content of a bitmap with a blurred glow of its shape: the shape filled with
     * color, surrounded by a soft edge in outlineColor. Not thread-safe; call from one thread.
     *
     * @param srcDst The mutable bitmap to read the shape from and to draw the outline into
     * @param srcDstCanvas A canvas; it is set to draw into srcDst and left so
     * @param color The colour of the shape
     * @param outlineColor The colour of the blurred edge
     */
    public void applyMediumExpensiveOutlineWithBlur(Bitmap srcDst, Canvas srcDstCanvas, int color,
            int outlineColor) {
        srcDstCanvas.setBitmap(srcDst);

        // The blurred mask is larger than the bitmap; the offset places it back over the shape.
        Bitmap glow = srcDst.extractAlpha(mBlurPaint, mBlurOffset);
        Bitmap shape = srcDst.extractAlpha();

        srcDstCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        mHolographicPaint.setColor(outlineColor);
        srcDstCanvas.drawBitmap(glow, mBlurOffset[0], mBlurOffset[1], mHolographicPaint);
        mHolographicPaint.setColor(color);
        srcDstCanvas.drawBitmap(shape, 0, 0, mHolographicPaint);

        glow.recycle();
        shape.recycle();
    }
}
