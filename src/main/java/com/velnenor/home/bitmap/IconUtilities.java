package com.velnenor.home.bitmap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velnenor.flix.util.Utils;
import com.velnenor.home.model.PackageHandler;

/**
 * Handling different icon formats and resizing them.
 */
public class IconUtilities {

    private static final String LOG_TAG = IconUtilities.class.getSimpleName();

    /**
     * The density values buckets.
     */
    private static final int[] ICON_DENSITY_BUCKETS = new int[] {
            DisplayMetrics.DENSITY_LOW,
            DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_XHIGH,
            DisplayMetrics.DENSITY_XXHIGH,
            DisplayMetrics.DENSITY_XXXHIGH
    };

    /**
     * Converts a bitmap to a gray scale one.
     *
     * @param bitmap the source bitmap, modified in place to grayscale.
     */
    public static void convertBitmapToGrayscale(Bitmap bitmap) {
        Bitmap input = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(input, 0, 0, paint);
    }

    /**
     * Creates a scaled bitmap from a {@link Drawable}.
     *
     * @param drawable the {@link Drawable}.
     * @param newWidth the desired width of the returned bitmap.
     * @param newHeight the desired height of the returned bitmap.
     * @param padding the padding to fill up with transparent area.
     * @return the {@link Bitmap} constructed from the {@link Drawable}.
     */
    public static Bitmap createBitmapFromDrawable(
            Drawable drawable, int newWidth, int newHeight, int padding) {
        Bitmap icon = Bitmap.createBitmap(newWidth + padding * 2, newHeight + padding * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(padding, padding, newWidth + padding, newHeight + padding);
        drawable.draw(canvas);
        return icon;
    }

    /**
     * Calls {@link #createIconBitmap(Context, int, int, Drawable, int, boolean)}, used to make
     * drawable into bitmap with no padding and proper scaling.
     *
     * @param context the context to get density information from
     * @param newWidth the width to scale to.
     * @param newHeight the height to scale to.
     * @param drawable the drawable to return in bitmap format.
     * @return the scaled bitmap.
     */
    public static Bitmap createIconBitmap(Context context, int newWidth, int newHeight,
            Drawable drawable) {
        return createIconBitmap(context, newWidth, newHeight, drawable, 0, false);
    }

    /**
     * Creates an icon bitmap with a padding from a drawable with options to create the icon with
     * a specific icon size, also an option if a smaller image should be scaled up to fit.
     *
     * @param context the context to get density information from.
     * @param newWidth the new maximum width of the bitmap.
     * @param newHeight the new maximum height of the bitmap.
     * @param icon the drawable to resize to and to get the density information from.
     * @param padding the padding to add to the bitmap, the size will be increased with the
     *            padding value on all of the four sides. The {@code icon} parameter should
     *            be the icon without any padding.
     * @param fill if {@code true} a bitmap smaller than the given dimensions is scaled up to
     *            fit them.
     * @return the icon bitmap.
     */
    public static Bitmap createIconBitmap(Context context, int newWidth, int newHeight,
            Drawable icon, int padding, boolean fill) {
        if (icon instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            return createIconBitmap(bitmap, context, newWidth, newHeight, padding, fill);
        } else {
            return createBitmapFromDrawable(icon, newWidth, newHeight, padding);
        }
    }

    /**
     * Creates an icon bitmap with a padding following the actual density.
     *
     * @param sourceBitmap the bitmap to resize to and to get the density information from.
     * @param newWidth the new maximum width of the bitmap.
     * @param newHeight the new maximum height of the bitmap.
     * @param padding the padding to add to the bitmap, the size will be increased with the
     *            padding value on all of the four sides. The {@code bitmap} parameter should be the
     *            icon without any padding.
     * @param fill if {@code true} a bitmap smaller than the given dimensions is scaled up to
     *            fit them.
     * @param density the density of the icon creation to use
     * @return the icon bitmap.
     */
    public static Bitmap createIconBitmap(Bitmap sourceBitmap, int density, int newWidth,
            int newHeight,int padding, boolean fill) {
        Bitmap bitmap = sourceBitmap;
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
            bitmap.setDensity(density);
        }
        int bitmapWidth = bitmap.getScaledWidth(density);
        int bitmapHeight = bitmap.getScaledHeight(density);
        if (bitmapWidth > newWidth || bitmapHeight > newHeight
                || (fill && (bitmapWidth < newWidth && bitmapHeight < newHeight))) {
            float ratio = bitmapWidth / (float) bitmapHeight;
            if ((long) bitmapWidth * newHeight > (long) bitmapHeight * newWidth) {
                bitmapWidth = newWidth;
                bitmapHeight = Math.round(newWidth / ratio);
            } else {
                bitmapWidth = Math.round(newHeight * ratio);
                bitmapHeight = newHeight;
            }
            bitmap.setDensity(density);
            bitmap = createScaledPaddedBitmap(bitmap, bitmapWidth, bitmapHeight, padding);
        } else {
            if (bitmap.getDensity() != density) {
                bitmap.setDensity(density);
                bitmap = createScaledPaddedBitmap(bitmap, bitmapWidth, bitmapHeight, padding);
            } else {
                bitmap = createPaddedBitmap(bitmap, padding);
            }
        }
        return bitmap;
    }

    /**
     * Creates an icon bitmap with a padding following the actual density.
     *
     * @param sourceBitmap the bitmap to resize to and to get the density information from.
     * @param context the {@link Context} to retrieve display metrics from.
     * @param newWidth the new maximum width of the bitmap.
     * @param newHeight the new maximum height of the bitmap.
     * @param padding the padding to add to the bitmap, the size will be increased with the
     *            padding value on all of the four sides. The {@code bitmap} parameter should be the
     *            icon without any padding.
     * @param fill if {@code true} a bitmap smaller than the given dimensions is scaled up to
     *            fit them.
     * @return the icon bitmap.
     */
    public static Bitmap createIconBitmap(Bitmap sourceBitmap, Context context, int newWidth,
            int newHeight,int padding, boolean fill) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        return createIconBitmap(sourceBitmap, density, newWidth, newHeight, padding, fill);
    }

    /**
     * Creates a bitmap from a {@link MirrorBitmapDrawable} of the given icon.
     *
     * @param context the activity context.
     * @param icon the small icon.
     * @param resizeAmount the height part to use when resizing the given icon.
     * @param mirrored passed on to the {@link MirrorBitmapDrawable} as 1 if {@code true},
     *            otherwise 0.
     * @return the bitmap of the drawable.
     */
    public static Bitmap createMirrorBitmap(Context context, Bitmap icon, int resizeAmount,
            boolean mirrored) {
        int mirrorPosition = mirrored ? 1 : 0;
        Drawable drawable = new MirrorBitmapDrawable(icon, mirrorPosition, resizeAmount);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        return createIconBitmap(context, width, height, drawable);
    }

    /**
     * Creates a padded bitmap of a bitmap image. The padding will be added equally on all four sides
     * of the given bitmap.
     *
     * @param sourceBitmap the bitmap to add padding to.
     * @param padding the amount of padding to add to the bitmap image.
     * @return the padded bitmap.
     */
    public static Bitmap createPaddedBitmap(Bitmap sourceBitmap, final int padding) {
        if (sourceBitmap == null || padding <= 0) {
            return sourceBitmap;
        }
        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(sourceBitmap.getWidth() + padding * 2,
                sourceBitmap.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(sourceBitmap, padding, padding, null);
        return bitmap;
    }

    /**
     * Creates a padded bitmap of a bitmap image. The amount of padding to add to the different
     * sides of the bitmap image is specified by the rectangle given in parameter.
     *
     * @param sourceBitmap the bitmap to add padding to.
     * @param padding the amount of padding to add to the different sides of the bitmap image,
     *             top, left, bottom and right.
     * @return the padded bitmap.
     */
    public static Bitmap createPaddedBitmap(Bitmap sourceBitmap, Rect padding) {
        Bitmap bitmap = sourceBitmap;
        if (bitmap != null && (padding.top > 0
                || padding.left > 0
                || padding.bottom > 0
                || padding.right > 0)) {
            bitmap = Bitmap.createBitmap(sourceBitmap.getWidth() + padding.left + padding.right,
                    sourceBitmap.getHeight() + padding.top + padding.bottom,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(sourceBitmap, padding.left, padding.top, null);
        }
        return bitmap;
    }

    /**
     * Creates a scaled bitmap with added padding
     *
     * @param bitmap the source bitmap to scale.
     * @param newWidth the new desired width of the bitmap.
     * @param newHeight the new desired height of the bitmap.
     * @param padding the padding value to add to all of the sides.
     * @return the new scaled padded bitmap.
     */
    private static Bitmap createScaledPaddedBitmap(Bitmap bitmap, int newWidth, int newHeight,
            int padding) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth + padding * 2, newHeight + padding * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        Rect src = null;
        Rect dst = new Rect(padding, padding, newWidth + padding,newHeight + padding);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return scaledBitmap;
    }

    /**
     * Returns a similar bitmap with a maximum width and height to the input arguments. If
     * the input size is not larger than the given parameters the source bitmap itself is
     * returned.
     *
     * @param sourceBitmap the bitmap source to create from.
     * @param maxWidth the max width allowed for the new bitmap.
     * @param maxHeight the max height allowed for the new bitmap.
     * @return the new bitmap with sizes smaller or equal to the given size.
     */
    public static Bitmap createSmallerBitmap(Bitmap sourceBitmap, int maxWidth, int maxHeight) {
        final float sourceWidth = sourceBitmap.getWidth();
        final float sourceHeight = sourceBitmap.getHeight();
        Bitmap bitmap = sourceBitmap;
        if (sourceWidth > maxWidth || sourceHeight > maxHeight) {
            int recalculatedWidth;
            int recalculatedHeight;
            if (sourceHeight / maxHeight > sourceWidth / maxWidth) {
                recalculatedWidth = Math.round(maxHeight * sourceWidth / sourceHeight);
                recalculatedHeight = maxHeight;
            } else {
                recalculatedWidth = maxWidth;
                recalculatedHeight = Math.round(maxWidth * sourceHeight / sourceWidth);
            }
            bitmap = Bitmap.createScaledBitmap(sourceBitmap, recalculatedWidth, recalculatedHeight,
                    true /* filter */);
        }
        return bitmap;
    }

    /**
     * Alternative to {@link BitmapFactory#decodeResource(Resources, int)}, using
     * {@link BitmapFactory.Options} to change the size of the decoded {@link Bitmap} according to
     * given parameters. This is useful if one does not want to load a {@link Bitmap} larger than
     * what is needed to avoid out of memory exceptions.
     *
     * @param res the {@link Resources} from which {@link Bitmap} will be loaded.
     * @param resId the resource id identifying the {@link Bitmap} data.
     * @param maxWidth the maximum width of the decoded {@link Bitmap}.
     * @param maxHeight the maximum height of the decoded {@link Bitmap}.
     * @return the decoded {@link Bitmap}, or {@code null} if the image could not be decoded.
     */
    public static Bitmap decodeLargeBitmapResource(Resources res, int resId, int maxWidth,
            int maxHeight) {
        Bitmap source;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // Get width and height without decoding the bitmap
        BitmapFactory.decodeResource(res, resId, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            options.inSampleSize = Utils.calculateSampleSizeToFit(
                    options.outWidth, options.outHeight, maxWidth, maxHeight, true);
            options.inJustDecodeBounds = false;
            source = BitmapFactory.decodeResource(res, resId, options);
        } else {
            // The bounds could not be read for this image, so create a bitmap from the drawable
            // instead.
            Drawable image = res.getDrawable(resId, null);
            source = Utils.createBitmapFromDrawable(image,
                    -1, -1, 0,
                    Bitmap.Config.ARGB_8888);
        }

        if (source == null) {
            return null;
        }

        // Scale down the decoded bitmap to fit the maximum size.
        float scale = Utils.calculateScalingToFit(source.getWidth(),
                source.getHeight(), maxWidth, maxHeight, false);
        int newWidth = (int) (source.getWidth() * scale);
        int newHeight = (int) (source.getHeight() * scale);
        newWidth = newWidth > 0 ? newWidth : 1;
        newHeight = newHeight > 0 ? newHeight : 1;
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }

    /**
     * Returns a bitmap image fetched from a drawable.
     *
     * @param drawable the source drawable.
     * @param width the size in pixels of the resulting bitmap image.
     * @param height the size in pixels of the resulting bitmap image.
     * @return the resulting bitmap image.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable, int width, int height) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable != null) {
            bitmap = createBitmapFromDrawable(drawable, width, height, 0);
        }
        return bitmap;
    }

    /**
     * Creates a default application icon from resources with a specific pixel size.
     *
     * @param context {@link Context} of the application loading the icon.
     * @param density the currently set density.
     * @param size the final desired size in pixels.
     * @return the default application icon in bitmap format.
     */
    public static Bitmap getDefaultAppIcon(Context context, int density, int size) {
        Drawable source = Resources.getSystem().getDrawableForDensity(
                android.R.drawable.sym_def_app_icon, density);
        return createIconBitmap(context, size, size, source, 1, false);
    }

    /**
     * Returns the smallest density bucket in which a 48dp icon is at least the given size in
     * pixels, or the largest bucket if none is.
     *
     * @param iconSize the icon size in pixels to check.
     * @return the selected density bucket.
     */
    public static int getIconDpi(int iconSize) {
        int dpi = ICON_DENSITY_BUCKETS[ICON_DENSITY_BUCKETS.length - 1];
        for (int i = ICON_DENSITY_BUCKETS.length - 1; i >= 0; i--) {
            if (iconSize > ICON_DENSITY_BUCKETS[i] * 48 / DisplayMetrics.DENSITY_DEFAULT) {
                break;
            }
            dpi = ICON_DENSITY_BUCKETS[i];
        }
        return dpi;
    }

    /**
     * Uses the resource identifier for the icon as first preference and with a dpi of the generated
     * app icon, which is retrieved from a {@link ResolveInfo} object. If the icon cannot be
     * retrieved directly from the application, the default icon is used instead.
     */
    public static Drawable loadIcon(Context context, ResolveInfo resolveInfo, int dpi) {
        Drawable icon = null;
        try {
            final int iconResource = resolveInfo.getIconResource();
            if (iconResource != 0) {
                final PackageManager packageManager = context.getPackageManager();
                final Resources resources = packageManager.getResourcesForApplication(
                        resolveInfo.activityInfo.applicationInfo);
                icon = resources.getDrawableForDensity(iconResource, dpi);
            }
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            // Ignored, we'll use the default icon instead
        } catch (OutOfMemoryError e) {
            // Ignored, we'll use the default icon instead
        }

        if (icon == null) {
            icon = Resources.getSystem().getDrawableForDensity(
                    android.R.drawable.sym_def_app_icon, dpi);
        }

        return icon;
    }

    /**
     * Returns the drawable icon with the specified density. If the icon drawable cannot be
     * retrieved from the {@link PackageHandler.AppInfo}, the default icon is returned.
     */
    public static Drawable loadIcon(PackageHandler.AppInfo app, int density) {
        Drawable icon = null;
        try {
            icon = app.getIcon(density);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "Error loading icon: " + app, e);
        }

        if (icon == null) {
            icon = Resources.getSystem().getDrawableForDensity(
                    android.R.drawable.sym_def_app_icon, density, null);
        }
        return icon;
    }

    public static Drawable loadIconForApplication(Context context, String packageName, int dpi) {
        Drawable icon = null;
        if (packageName != null) {
            try {
                final PackageManager packageManager = context.getPackageManager();
                final ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                if (appInfo != null && appInfo.icon != 0) {
                    final Resources resources = packageManager.getResourcesForApplication(appInfo);
                    if (resources != null) {
                        icon = resources.getDrawableForDensity(appInfo.icon, dpi, null);
                    }
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                // Ignored, the icon variable will be null
            }

            if (icon == null) {
                icon = Resources.getSystem().getDrawableForDensity(
                        android.R.drawable.sym_def_app_icon, dpi, null);
            }
        }
        return icon;
    }
}
