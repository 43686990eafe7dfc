/*
 * Builds a drawable that shows a bitmap next to a faded mirror copy of itself, either to its right
 * or below it. setBitmap does all the work up front. It trims near-transparent trailing columns or
 * rows, renders a flipped half-size copy of the strip nearest that edge, scales it back up and
 * fades it with a gradient. draw then only copies the two bitmaps to the canvas.
 */
package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class MirrorBitmapDrawable extends Drawable {
    final Paint mScalePaint = new Paint();
    /**
     * With DST_IN, the reflection already in the bitmap keeps only as much alpha as the shader
     * drawn through this paint, so the gradient becomes the fade.
     */
    final Paint mReflectionPaint = new Paint();

    private Bitmap mBitmap;
    private Bitmap mReflectionBitmap;

    private int mSourceWidth;
    private int mSourceHeight;
    private int mWidth;
    private int mHeight;
    /**
     * Source size minus the trailing transparent columns or rows; the reflection starts at this
     * edge.
     */
    private int mRealWidth;
    private int mRealHeight;

    private boolean mMirror = true;
    private int mReflectionSize;
    // 1 places the reflection to the right, anything else below
    private int mMirrorPosition = 0;

    public MirrorBitmapDrawable(Bitmap bitmap, int position, int reflectionSize) {
        mScalePaint.setFilterBitmap(true);
        mReflectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mMirrorPosition = position;
        mReflectionSize = reflectionSize;
        setBitmap(bitmap);
    }

    /**
     * Counts columns from the right edge that hold no pixel with alpha above 60, stopping at the
     * first column that does; a bitmap with no such pixel returns its full width.
     */
    private static int getEmptyColumns(Bitmap map) {
        final int w = map.getWidth();
        final int h = map.getHeight();
        int empty = 0;
        for (int x = w - 1; x >= 0; x--) {
            for (int y = 0; y < h; y++) {
                if ((map.getPixel(x, y) & 0xFF000000) >>> 24 > 60) {
                    return empty;
                }
            }
            empty++;
        }

        return empty;
    }

    /**
     * Same scan as getEmptyColumns but over rows from the bottom, reading one row at a time into a
     * reused buffer.
     */
    private static int getEmptyRows(Bitmap map) {
        final int w = map.getWidth();
        final int h = map.getHeight();
        int empty = 0;
        final int[] row = new int[w];
        for (int y = h - 1; y >= 0; y--) {
            map.getPixels(row, 0, w, 0, y, w, 1);

            for (int pixel : row) {
                if ((pixel & 0xFF000000) >>> 24 > 60) {
                    return empty;
                }
            }
            empty++;
        }

        return empty;
    }

    @Override
    public void draw(Canvas canvas) {
        // The reflection starts at the trimmed edge, so it covers any transparent margin of the
        // source instead of following the full source size.
        if (mMirror) {
            if (mMirrorPosition == 1) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
                canvas.drawBitmap(mReflectionBitmap, mRealWidth, 0, null);
            } else {
                canvas.drawBitmap(mBitmap, 0, 0, null);
                canvas.drawBitmap(mReflectionBitmap, 0, mRealHeight, null);
            }
        } else {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return mMirror ? mHeight : mSourceHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mMirror ? mWidth : mSourceWidth;
    }

    /**
     * Translucent because the reflection is at most about a quarter opaque.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;

        if (bitmap != null) {
            mSourceWidth = mBitmap.getWidth();
            mSourceHeight = mBitmap.getHeight();

            if (mMirrorPosition == 1) {
                mRealWidth = mSourceWidth - getEmptyColumns(mBitmap);
                mWidth = mRealWidth + mReflectionSize;
                mHeight = mSourceHeight;

                Matrix matrix = new Matrix();
                // After the pre-translate, a source x maps to (mRealWidth - x) / 2. For mRealWidth
                // 100 and mReflectionSize 40, x 100 lands at 0 and x 60 lands at 20, the edge of
                // the 20-wide intermediate. So the 40 columns nearest the trimmed edge are
                // mirrored.
                matrix.setScale(-0.5f, 0.5f);
                matrix.preTranslate(-mRealWidth, 0);

                // mReflectionSize / 2 and the halved height must each be at least 1, because
                // createBitmap rejects a zero dimension; drawing at half size and scaling back up
                // softens the reflection.
                Bitmap intermediate = Bitmap.createBitmap(mReflectionSize / 2, mSourceHeight / 2,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(intermediate);
                canvas.drawBitmap(mBitmap, matrix, mScalePaint);

                mReflectionBitmap =
                        Bitmap.createScaledBitmap(intermediate, mReflectionSize, mSourceHeight, true);
                intermediate.recycle();

                // The fade goes from 0x40 alpha at the seam to fully transparent at the far edge.
                Shader shader =
                        new LinearGradient(0, 0, mReflectionSize, 0, 0x40000000, 0x00000000,
                                Shader.TileMode.REPEAT);
                mReflectionPaint.setShader(shader);
                canvas.setBitmap(mReflectionBitmap);
                canvas.drawRect(0, 0, mReflectionSize, mSourceHeight, mReflectionPaint);
            } else {
                // Reflection below: the same steps with the axes swapped, flipping about
                // mRealHeight and fading from top to bottom.
                mRealHeight = mSourceHeight - getEmptyRows(mBitmap);
                mWidth = mSourceWidth;
                mHeight = mRealHeight + mReflectionSize;

                Matrix matrix = new Matrix();
                matrix.setScale(0.5f, -0.5f);
                matrix.preTranslate(0, -mRealHeight);

                Bitmap intermediate = Bitmap.createBitmap(mSourceWidth / 2, mReflectionSize / 2,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(intermediate);
                canvas.drawBitmap(mBitmap, matrix, mScalePaint);
                mReflectionBitmap =
                        Bitmap.createScaledBitmap(intermediate, mSourceWidth, mReflectionSize, true);
                intermediate.recycle();

                Shader shader =
                        new LinearGradient(0, 0, 0, mReflectionSize, 0x40000000, 0x00000000,
                                Shader.TileMode.CLAMP);
                mReflectionPaint.setShader(shader);
                canvas.setBitmap(mReflectionBitmap);
                canvas.drawRect(0, 0, mSourceWidth, mReflectionSize, mReflectionPaint);
            }

        } else {
            mSourceWidth = mSourceHeight = mWidth = mHeight = mReflectionSize = 0;
        }
    }
}
