/*
 * Caches one SRC_ATOP colour filter per click alpha in a static SparseArray, so the filter for
 * each alpha is built only once.
 */
package com.velnenor.home.presenter.view;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.SparseArray;

/**
 * Simple cache to reuse already created color filters.
 */
public class ClickColorFilterCache {

    private static final SparseArray<ColorFilter> sColorFilterCache = new SparseArray<ColorFilter>();

    public static ColorFilter getColorFilter(int clickAlpha) {
        ColorFilter filter = sColorFilterCache.get(clickAlpha);
        if (filter == null) {
            // The alpha fills the top byte over a dark grey; for example, alpha 150 gives
            // 0x96333333.
            filter = new PorterDuffColorFilter(
                    clickAlpha << 24 | 0x00333333,
                    PorterDuff.Mode.SRC_ATOP);
            sColorFilterCache.put(clickAlpha, filter);
        }
        return filter;
    }
}
