/*
 * Looks up bitmaps in an LruCache keyed by arbitrary objects. The int overloads box the key with
 * Integer.valueOf, so they reach the same entries as Integer keys, and get returns null when there
 * is no entry.
 */
package com.velnenor.flix.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    private LruCache<Object, BitmapData> mCache;

    public static class BitmapData {
        private Bitmap mBitmap;

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    public final Bitmap get(int hash) {
        return get(Integer.valueOf(hash));
    }

    public final Bitmap get(Object hash) {
        final BitmapData bitmapData = getData(hash);
        return bitmapData != null ? bitmapData.getBitmap() : null;
    }

    public final BitmapData getData(int hash) {
        return getData(Integer.valueOf(hash));
    }

    public final BitmapData getData(Object hash) {
        return mCache.get(hash);
    }
}
