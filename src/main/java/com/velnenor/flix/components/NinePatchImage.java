/*
 * A component that stretches a nine-patch bitmap over its current size and uses the patch's
 * padding as its inner margin. Every constructor ends in init, which sets the padding or an empty
 * Rect, builds the NinePatch from the bitmap's chunk and sizes the component to the bitmap. The
 * resource constructor takes a bitmap and its padding from the scene's BitmapCache when the entry
 * is a NinePatchBitmapData, and otherwise decodes the resource. setPaint and setNinePatchBitmap
 * both keep the NinePatch drawing with mPaint.
 */
package com.velnenor.flix.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.BitmapCache.BitmapData;

import java.io.IOException;
import java.io.InputStream;

public class NinePatchImage extends Component {

    protected Bitmap mBitmap;
    protected RectF mDrawingRect;
    protected NinePatch mNinePatch;
    protected Rect mNinePatchPadding;
    protected int mResId;

    public NinePatchImage(final Scene scene) {
        this(scene, (Bitmap) null, null);
    }

    public NinePatchImage(final Scene scene, final int resId) {
        super(scene);
        assertContext();
        Rect padding = null;
        Bitmap image = null;
        final BitmapData data = getResourceFromCache(scene, resId);
        // Any other cached entry carries no padding, so the resource is decoded again.
        if (data != null && data instanceof NinePatchBitmapData) {
            image = data.getBitmap();
            padding = ((NinePatchBitmapData) data).getNinePatchPadding();
        } else {
            final Context context = scene.getContext();
            // decodeNinePatch fills this Rect with the padding read from the nine-patch.
            padding = new Rect();
            image = decodeNinePatch(context.getResources(), resId, padding);
        }
        init(image, padding);
        // Assigned after init, because setNinePatchBitmap inside init resets mResId to 0.
        mResId = resId;
    }

    /**
     * Create a NinePatchImage with the given scene and Bitmap.
     *
     * @param scene the parent scene for this component.
     * @param bitmap the Bitmap used as content ninepatch image.
     */
    public NinePatchImage(final Scene scene, final Bitmap bitmap) {
        this(scene, bitmap, null);
    }

    public NinePatchImage(final Scene scene, final Bitmap bitmap, final Rect padding) {
        super(scene);
        init(bitmap, padding);
    }

    public static Bitmap decodeNinePatch(final Resources res, final int resId, final Rect padding) {
        return decodeNinePatch(res, resId, padding, null);
    }

    /**
     * Opening the raw resource with a TypedValue lets decodeResourceStream take the resource's
     * density into account. A null padding is replaced by a scratch Rect, so callers may skip the
     * padding. An IOException is ignored. A null result throws with the id in hex; for example,
     * resId 255 reports "0xff".
     */
    public static Bitmap decodeNinePatch(final Resources res, final int resId, Rect padding,
                                         Options opts) {
        Bitmap bitmap = null;
        final TypedValue value = new TypedValue();
        final InputStream is = res.openRawResource(resId, value);
        if (padding == null) {
            padding = new Rect();
        }
        if (opts == null) {
            opts = new Options();
        }
        try {
            bitmap = BitmapFactory.decodeResourceStream(res, value, is, padding, opts);
            is.close();
        } catch (IOException e) {
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x" + Integer.toHexString(resId));
        }
        return bitmap;
    }

    /**
     * prepareForDrawing comes before setNinePatchBitmap, which hands mPaint to the NinePatch.
     */
    private void init(final Bitmap bitmap, final Rect padding) {
        prepareForDrawing();
        mDrawingRect = new RectF();
        if (padding != null) {
            setNinePatchPadding(padding);
        } else {
            mNinePatchPadding = new Rect();
        }
        // With a null bitmap, mNinePatch stays null and onDraw only reports drawNull.
        if (bitmap != null) {
            setNinePatchBitmap(bitmap);
            setSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    protected BitmapData getResourceFromCache(final Scene scene, final int resId) {
        final BitmapCache bitmapCache = scene.getBitmapCache();
        return bitmapCache != null ? bitmapCache.getData(resId) : null;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (mBitmap != null) {
            // The rect is rebuilt on every draw, so the patch follows any size change.
            mDrawingRect.set(0, 0, mWidth, mHeight);
            mNinePatch.draw(canvas, mDrawingRect);
        } else {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    /**
     * Sets the size of content. Based on given size, the ninepatch's size
     * will be updated.
     *
     * @param width the width of the content
     * @param height the height of the content
     */
    public void setContentSize(float width, float height) {
        // The size is the content plus the padding. For example, padding 4,2,4,2 and content
        // 100x20 give a size of 108x24.
        setSize(mNinePatchPadding.left + width + mNinePatchPadding.right,
                mNinePatchPadding.top + height + mNinePatchPadding.bottom);
    }

    public void setNinePatchBitmap(final int resId) {
        final Rect ninePatchPadding = new Rect();
        final Bitmap bitmap = decodeNinePatch(mScene.getContext().getResources(), resId, ninePatchPadding);
        if (bitmap != null) {
            setNinePatchPadding(ninePatchPadding);
            setNinePatchBitmap(bitmap);
            // Assigned after the Bitmap overload, which resets mResId to 0.
            mResId = resId;
        }
    }

    /**
     * A null bitmap clears mBitmap but keeps the old mNinePatch; onDraw checks only mBitmap. A
     * bitmap without a valid chunk throws IllegalArgumentException.
     */
    public void setNinePatchBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
        mResId = 0;
        if (bitmap != null) {
            final byte[] chunk = bitmap.getNinePatchChunk();
            if (!NinePatch.isNinePatchChunk(chunk)) {
                throw new IllegalArgumentException("Bitmap is not a nine-patch");
            }
            mNinePatch = new NinePatch(bitmap, chunk, null);
            mNinePatch.setPaint(mPaint);
        }
    }

    /**
     * Sets the padding for the ninepatch. Sets the inner margin for this component and
     * updates the mNinePatchPadding value.
     *
     * @param ninePatchPadding the padding specified by a ninepatch
     */
    public void setNinePatchPadding(Rect ninePatchPadding) {
        // mNinePatchPadding keeps the caller's Rect object itself, not a copy.
        setInnerMargin(ninePatchPadding.left, ninePatchPadding.top, ninePatchPadding.right, ninePatchPadding.bottom);
        mNinePatchPadding = ninePatchPadding;
    }

    @Override
    public void setPaint(final Paint paint) {
        // The superclass stores the new paint before it is forwarded. mNinePatch is null until a
        // bitmap has been set.
        super.setPaint(paint);
        if (mNinePatch != null) {
            mNinePatch.setPaint(mPaint);
        }
    }

    /**
     * A cache entry that also holds the nine-patch padding, so the resource constructor can skip
     * decoding.
     */
    protected static class NinePatchBitmapData extends BitmapData {
        private Rect mNinePatchPadding;

        public Rect getNinePatchPadding() {
            return mNinePatchPadding;
        }

    }

}
