/*
 * Static helpers for fitting and scaling image sizes, small float math, and rendering a Drawable
 * or a View into a new Bitmap. Both bitmap helpers make the bitmap the content size plus a margin
 * on every side and draw into it through a Canvas. createBitmapFromView first runs measureView,
 * then rounds the measured size up to even numbers through roundUpToNearest and ceil, lays the
 * view out and draws it.
 */
package com.velnenor.flix.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import java.util.Random;

/**
 * Utility functions
 */
public class Utils {
    /** Color matrix that sets the alpha to the average of the RGB channels and clears the colors */
    private static final float[] RGB_TO_ALPHA = {
        0,    0,    0,    0, 0,
        0,    0,    0,    0, 0,
        0,    0,    0,    0, 0,
        1/3f, 1/3f, 1/3f, 0, 0
    };
    /**
     * This one instance is set on every view that reaches measureView without layout params, so
     * all such views share it.
     */
    private static final LayoutParams sLayoutParamsWrapContent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    private static final Random sRandom = new Random();

    /**
     * The inverse scaling is truncated: fitting 1000 pixels into 300 gives a scaling of 0.3 and a
     * sample size of (int) 3.33 = 3. Any scaling of 1 or more gives 1.
     */
    static public int calculateSampleSizeToFit(final int srcWidth, final int srcHeight, final int maxWidth, final int maxHeight, final boolean fill) {
        final float scaling = calculateScalingToFit(srcWidth, srcHeight, maxWidth, maxHeight, fill);
        if (scaling < 1) {
            return (int) (1.0f / scaling);
        }
        return 1;
    }

    /**
     * With fill, the larger ratio is used so the result covers the box on both axes; otherwise the
     * smaller one, so it fits inside. For 200x100 into 100x100 the ratios are 0.5 and 1, so fill
     * gives 1 and fit gives 0.5.
     */
    static public float calculateScalingToFit(final float srcWidth, final float srcHeight, final float maxWidth, final float maxHeight, final boolean fill) {
        final float scalingWidth = maxWidth / srcWidth;
        final float scalingHeight = maxHeight / srcHeight;
        return (fill ? Math.max(scalingWidth, scalingHeight) : Math.min(scalingWidth, scalingHeight));
    }

    static public int ceil(final float value) {
        // Positive values get just under 1 added before truncation, so 2.1 becomes 3 while 2.0
        // stays 2; values of zero or below truncate toward zero, so -2.5 becomes -2.
        return value > 0 ? (int) (value + 0.9999999) : (int) value;
    }

    static public float clamp(final float value, final float min, final float max) {
        return (value > max ? max : (value < min ? min : value));
    }

    static public Bitmap createBitmapFromDrawable(final Drawable image, int width, int height, final int margin, final Config config) {
        // Passing -1 for width or height takes the drawable's intrinsic size instead.
        if (width == -1) {
            width = image.getIntrinsicWidth();
        }
        if (height == -1) {
            height = image.getIntrinsicHeight();
        }
        // Set the bitmap size and a small margin to prevent clipping of AA edges
        final Bitmap bitmap = Bitmap.createBitmap(width + margin * 2, height + margin * 2, config);
        final Canvas canvas = new Canvas(bitmap);
        final int x = margin;
        final int y = margin;
        // The drawable's bounds are replaced with the inner rectangle, offset by the margin on
        // both axes.
        image.setBounds(x, y, x + width, y + height);
        image.draw(canvas);
        return bitmap;
    }

    static public Bitmap createBitmapFromView(final View view, final int maxWidth, final int maxHeight, final int margin, final Config config) {
        measureView(view, maxWidth, maxHeight);
        // Set the bitmap size and a small margin to prevent clipping of AA edges
        final int measuredWidth = roundUpToNearest(view.getMeasuredWidth(), 2);
        final int measuredHeight = roundUpToNearest(view.getMeasuredHeight(), 2);
        final Bitmap bitmap = Bitmap.createBitmap(measuredWidth + margin * 2, measuredHeight + margin * 2, config);
        final Canvas canvas = new Canvas(bitmap);
        // The translation lets the view be laid out at 0,0 while still drawing inside the margin.
        canvas.translate(margin, margin);
        final int x = 0;
        final int y = 0;
        view.layout(x, y, x + measuredWidth, y + measuredHeight);
        view.draw(canvas);
        return bitmap;
    }

    static public boolean equals(final float a, final float b) {
        return Math.abs(a - b) < 0.0001f;
    }

    static public boolean equals(final Object a, final Object b) {
        // The runtime classes must match before equals is called, so a subclass instance never
        // equals a parent-class instance here.
        return (a == b) || (a != null && b != null && a.getClass() == b.getClass() && a.equals(b));
    }

    static public float linear(final float start, final float finish, final float progress) {
        return start + (finish - start) * progress;
    }

    static public void measureView(final View view, final int targetWidth, final int targetHeight) {
        measureView(view, targetWidth, targetHeight, false);
    }

    static public void measureView(final View view, final int targetWidth, final int targetHeight, final boolean exact) {
        LayoutParams layout = view.getLayoutParams();
        if (layout == null) {
            layout = sLayoutParamsWrapContent;
            view.setLayoutParams(layout);
        }
        // For each axis, a positive target gives EXACTLY when exact is set and AT_MOST otherwise.
        // A MATCH_PARENT target with a non-negative layout size gives EXACTLY at that layout size.
        // Any other target, such as 0, gives UNSPECIFIED.
        view.measure(
                targetWidth > 0 ? (exact ? MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.AT_MOST)) : ((targetWidth == LayoutParams.MATCH_PARENT) && (layout.width >= 0) ? MeasureSpec.makeMeasureSpec(layout.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)),
                targetHeight > 0 ? (exact ? MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.AT_MOST)) : ((targetHeight == LayoutParams.MATCH_PARENT) && (layout.height >= 0) ? MeasureSpec.makeMeasureSpec(layout.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
    }

    static public int roundUpToNearest(final float value, final int multiple) {
        // For example, 7 with a multiple of 2 gives ceil(3.5) = 4, times 2 = 8.
        return ceil(value / multiple) * multiple;
    }

    /**
     * Color utils
     */
    static public class ColorUtils {
        static public int multiplyAlpha(final int color, final float multiplier) {
            // The alpha byte is scaled and rounded while the RGB bits are kept, so an alpha of 128
            // with multiplier 0.5 becomes 64.
            final int a = ((color >> 24) & 0xff);
            final int scaledA = Math.round(a * multiplier);
            return (scaledA << 24) | (color & 0x00ffffff);
        }
    }
}
