package com.velnenor.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;

/**
 * A component that displays a bitmap, either given directly or decoded from a resource.
 */
public class Image extends Component {

    protected int mResId;
    protected Bitmap mBitmap;
    protected boolean mAutoSizeToBitmap;

    /**
     * Optional source rectangle of mBitmap. If this is non-null, only this part of the bitmap
     * will be displayed.
     */
    protected Rect mBitmapSourceBounds;

    protected RectF mImageBounds;

    /**
     * Creates a new Image object.
     *
     * @param scene the scene to add the image to.
     */
    public Image(Scene scene) {
        this(scene, null);
    }

    /**
     * Creates a new Image object.
     *
     * @param scene the scene to add the image to.
     * @param bitmap the bitmap to show.
     */
    public Image(Scene scene, Bitmap bitmap) {
        super(scene);
        // Auto sizing is enabled before the bitmap is set, so the first bitmap already sets the
        // size.
        prepareForDrawing();
        setAutoSizeToBitmap(true);
        setBitmap(bitmap);
    }

    /**
     * Creates a new Image object.
     *
     * @param scene the scene to add the image to.
     * @param resId the id of the resource to decode bitmap from.
     */
    public Image(Scene scene, int resId) {
        super(scene);
        prepareForDrawing();
        setAutoSizeToBitmap(true);
        setBitmap(resId);
    }

    /**
     * Decodes the specified resource id. Subclasses may override this to use another way of
     * decoding. The default implementation uses BitmapFactory.decodeResource.
     *
     * @param res the Resources object containing the image data, as per BitmapFactory.decodeResource
     * @param id the resource id of the image data, as per BitmapFactory.decodeResource
     * @param opts the bitmap options
     *
     * @return The resulting bitmap
     *
     * @see BitmapFactory#decodeResource(android.content.res.Resources, int)
     */
    protected Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
        // A failed decode throws instead of returning null, so a nonzero resource id never leaves
        // a null bitmap.
        Bitmap result = BitmapFactory.decodeResource(res, id, opts);
        if (result == null) {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x" +
                    Integer.toHexString(id));
        }
        return result;
    }

    /**
     * @return The bitmap currently being displayed by this {@link Image}.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * This method will search for the specified resource in the bitmap cache bound to the specified
     * scene, and return it if it exists.
     *
     * @param scene the current scene
     * @param id the resource id to fetch
     *
     * @return the bitmap or null if no suitable bitmap was found.
     */
    protected Bitmap getResourceFromCache(Scene scene, int id) {
        BitmapCache bc = scene.getBitmapCache();
        // Without a cache the lookup misses, and the caller decodes.
        return bc != null ? bc.get(id) : null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            if (mImageBounds != null) {
                // Non-null image bounds mean the size differs from the bitmap, or a source rect is
                // set; the bitmap is scaled into them. A null source rect draws the whole bitmap.
                canvas.drawBitmap(mBitmap, mBitmapSourceBounds, mImageBounds, mPaint);
            } else {
                // Size matches the bitmap, draw it as is
                canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            }
        } else {
            // Image cannot be drawn as it does not have a bitmap.
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    /**
     * Specifies whether this component should adapt its size to the bitmap size.
     *
     * @param auto true to auto size the image to the bitmap size.
     */
    public void setAutoSizeToBitmap(boolean auto) {
        mAutoSizeToBitmap = auto;
    }

    /**
     * Sets the resource to create bitmap from.
     *
     * @param resId id of the resource with bitmap data.
     *
     * @see #setBitmap(int, android.graphics.BitmapFactory.Options)
     */
    public void setBitmap(int resId) {
        setBitmap(resId, null);
    }

    /**
     * Sets the resource to create bitmap from.
     *
     * @param resId id of the resource with bitmap data.
     * @param options decoder options.
     *
     * @see BitmapFactory#decodeResource(android.content.res.Resources, int)
     * @see #decodeResource(android.content.res.Resources, int, android.graphics.BitmapFactory
     * .Options)
     */
    public void setBitmap(int resId, BitmapFactory.Options options) {
        // Id 0 clears the bitmap, and with auto sizing shrinks the component to 0x0.
        if (resId == 0) {
            setBitmap(null);
        } else {
            assertContext();

            // The cache is read first. A decoded bitmap is not stored in it here.
            Bitmap bitmap = getResourceFromCache(mScene, resId);

            if (bitmap == null) {
                bitmap = decodeResource(mScene.getContext().getResources(), resId, options);
            }

            setBitmap(bitmap);

            // setBitmap(Bitmap) resets mResId to 0, so the id must be assigned after that call.
            mResId = resId;
        }
    }

    /**
     * Sets the bitmap that should be drawn by this component.
     *
     * @param bitmap the bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mResId = 0;

        if (mAutoSizeToBitmap) {
            if (bitmap != null) {
                // setSize already updates the image bounds; the call below covers the case where
                // the size is left unchanged.
                setSize(bitmap.getWidth(), bitmap.getHeight());
            } else {
                setSize(0, 0);
            }
        }

        updateImageBounds();
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        updateImageBounds();
    }

    @Override
    public String toShortString() {
        return super.toShortString() + ": " + mBitmap;
    }

    protected void updateImageBounds() {
        // Bounds are needed only when the size differs from the bitmap. Example: a 64x64 bitmap at
        // size 128x64 gives bounds (0, 0, 128, 64) and is stretched horizontally. When a source
        // rect is set, existing bounds are kept even if the sizes match.
        if (mBitmap != null && (mWidth != mBitmap.getWidth() || mHeight != mBitmap.getHeight())) {
            if (mImageBounds == null) {
                mImageBounds = new RectF(0, 0, mWidth, mHeight);
            } else {
                mImageBounds.set(0, 0, mWidth, mHeight);
            }
        } else if (mBitmapSourceBounds == null) {
            mImageBounds = null;
        }
    }
}
