package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.velnenor.home.resources.ResourceManager;

/**
 * Holds static bitmaps that will be reused multiple times over.
 * The {@link StaticBitmaps#clearAll()} method should be called
 * to release all the bitmaps when no longer in need.
 */
public class StaticBitmaps {

    private static final String TAG = StaticBitmaps.class.getName();

    /**
     * Keyed by resource id. Entries with a padding rect come from nine-patch loads, entries with a
     * null rect from plain loads. Callers reach it only through synchronized public methods.
     */
    private final static SparseArray<ImageData> sBitmapArray = new SparseArray<ImageData>();

    private static final class ImageData {
        final Bitmap bitmap;
        final Rect rect;

        private ImageData(Bitmap bitmap, Rect rect) {
            this.bitmap = bitmap;
            this.rect = rect;
        }
    }

    private StaticBitmaps() {
    }

    /**
     * Replaces any earlier entry for the same id.
     */
    private static void addToCache(int resourceId, Bitmap bitmap, Rect rect) {
        sBitmapArray.put(resourceId, new ImageData(bitmap, rect));
    }

    /**
     * Drop all the cached bitmaps.
     */
    public static synchronized void clearAll() {
        // Drops references only; the bitmaps are not recycled here, so callers still holding one
        // can keep drawing it.
        sBitmapArray.clear();
    }

    /**
     * Return a mutable copy of a static bitmap.
     * This should only be called when a mutable copy is needed,
     * otherwise {@link StaticBitmaps#getNinePatchBitmap(ResourceManager, int, Rect)}
     * (or a corresponding method) should be called instead.
     *
     * @param resources the resources
     * @param resourceId the resource id of the static bitmap
     * @return the mutable copy or null if the bitmap was not found
     */
    public static synchronized Bitmap getBitmapCopy(ResourceManager resources, int resourceId) {
        Bitmap bitmap = getOrCreateBitmap(resources, resourceId, null);
        if (bitmap != null) {
            // A mutable ARGB_8888 copy, so edits never reach the shared cached instance.
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return null;
    }

    private static Bitmap getFromCache(int resourceId, Rect outRect) {
        ImageData imageData = sBitmapArray.get(resourceId);
        Bitmap bitmap = null;
        if (imageData != null) {
            bitmap = imageData.bitmap;
            // A bitmap cached by a plain load has no padding, so outRect stays untouched even when
            // the caller wanted nine-patch padding.
            if (imageData.rect != null && outRect != null) {
                outRect.set(imageData.rect);
            }
        }
        return bitmap;
    }

    /**
     * Return a nine patch bitmap.
     *
     * @param resources the resources
     * @param resourceId the resource id for the required nine patch bitmap
     * @param outRect the rect to use as base for the rendering.
     *        This rect will be filled with correct paddings.
     * @return the nine patch bitmap or null if the bitmap was not found
     * @throws IllegalArgumentException if outRect is null
     */
    public static synchronized Bitmap getNinePatchBitmap(ResourceManager resources, int resourceId,
            Rect outRect) {
        if (outRect == null) {
            throw new IllegalArgumentException("Rect must not be null");
        }
        return getOrCreateBitmap(resources, resourceId, outRect);
    }

    private static Bitmap getOrCreateBitmap(ResourceManager resources, int resourceId, Rect outRect) {
        Bitmap bitmap = getFromCache(resourceId, outRect);
        if (bitmap == null) {
            // A non-null outRect selects nine-patch loading; the padding goes into both the cache
            // entry and outRect.
            if (outRect != null) {
                Rect padding = new Rect();
                bitmap = resources.getNinePatchBitmap(resourceId, padding);
                if (bitmap != null) {
                    addToCache(resourceId, bitmap, padding);
                    outRect.set(padding);
                }
            } else {
                // A failure is logged and returns null. A null result from getBitmap is cached,
                // but it reads back as null, so the next call loads again.
                try {
                    bitmap = resources.getBitmap(resourceId);
                    addToCache(resourceId, bitmap, null);
                } catch (Exception e) {
                    Log.w(TAG, "getBitmap: resource not found!");
                }
            }
        }
        return bitmap;
    }
}
