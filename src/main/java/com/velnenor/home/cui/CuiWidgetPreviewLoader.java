/*
 * Produces preview bitmaps for widget grid items. It decodes the item's icon resource from the
 * owning package at the requested size, or draws the resource's drawable when decoding yields
 * nothing. For items that belong to a user other than the main one, it adds the platform's user
 * badge, sized and spaced from the widget cell height, padding the bitmap first when it is too
 * small for the badge. Whenever no bitmap results, including a missing package or resource, the
 * system default app icon is rendered instead.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.view.View;

import com.velnenor.home.bitmap.IconUtilities;
import com.xmarshmallow.home.R;

final class CuiWidgetPreviewLoader {
    /**
     * Places the badge at the bottom trailing corner. In LTR the x offset is measured from the
     * right edge, and the y offset is always measured from the bottom. For example, a 100x100
     * bitmap with badge 26 and margins 4 gives the LTR rect (70,70,96,96).
     */
    private static Bitmap addBadgeToBitmap(Context context, PackageManager pm, UserHandle user,
            Bitmap bitmap, int badgeSize, int margin, int bottomMargin) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // When badge plus margin does not fit, or the badged result is not a BitmapDrawable, the
        // input bitmap is returned unchanged.
        if (badgeSize + margin <= width && badgeSize + bottomMargin <= height) {
            Resources resources = context.getResources();
            if (resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                margin = width - badgeSize - margin;
            }
            bottomMargin = height - badgeSize - bottomMargin;

            Rect badgeLocation = new Rect(margin, bottomMargin,
                    margin + badgeSize, bottomMargin + badgeSize);
            Drawable original = new BitmapDrawable(resources, bitmap);
            Drawable badged = pm.getUserBadgedDrawableForDensity(original, user, badgeLocation, 0);
            if (badged instanceof BitmapDrawable) {
                return ((BitmapDrawable) badged).getBitmap();
            }
        }

        return bitmap;
    }

    private static Bitmap createBadgedBitmap(Context context, PackageManager pm, UserHandle user,
            Bitmap bitmap, int bitmapWidth, int bitmapHeight) {
        // Badge size is 26% and margin 4% of the cell height, truncated; a 200px cell gives 52 and
        // 8.
        int badgeSize = getUserProfiledBadgeSize(context);
        int badgeMargin = getUserProfiledBadgeMargin(context);

        Rect bitmapPadding = new Rect();
        Bitmap padded = createPaddedBitmapToMakeRoomForBadgeIfNeeded(bitmap, bitmapWidth,
                bitmapHeight, badgeSize, badgeMargin, bitmapPadding);
        if (padded == null) {
            return null;
        }

        // Padding shifts the image inward, so each margin grows by its padding when badge, margin
        // and padding fit. The margin drops to 0 when even badge plus margin exceeds the padded
        // size; otherwise it stays unchanged.
        int expectedPaddedWidth = (badgeSize + badgeMargin + bitmapPadding.left);
        int badgeMarginX = badgeMargin;
        if (expectedPaddedWidth <= padded.getWidth()) {
            badgeMarginX += bitmapPadding.left;
        } else if (badgeSize + badgeMargin > padded.getWidth()) {
            badgeMarginX = 0;
        }
        int expectedPaddedHeight = (badgeSize + badgeMargin + bitmapPadding.top);
        int badgeMarginY = badgeMargin;
        if (expectedPaddedHeight <= padded.getHeight()) {
            badgeMarginY += bitmapPadding.top;
        } else if (badgeSize + badgeMargin > padded.getHeight()) {
            badgeMarginY = 0;
        }
        return addBadgeToBitmap(context, pm, user, padded, badgeSize, badgeMarginX, badgeMarginY);
    }

    /**
     * Renders the system default app icon at the density that matches icon_image_size, with
     * normalization off.
     */
    private static Bitmap createDefaultIcon(Context context, int iconCacheWidth,
            int iconCacheHeight) {
        Resources resources = context.getResources();
        int iconSize = resources.getDimensionPixelSize(R.dimen.icon_image_size);
        Drawable defaultIcon = Resources.getSystem().
                getDrawableForDensity(android.R.drawable.sym_def_app_icon,
                        IconUtilities.getIconDpi(iconSize), null);
        final boolean normalize = false;
        return IconUtilities.createIconBitmap(context, iconCacheWidth, iconCacheHeight,
                defaultIcon, 0, normalize);
    }

    /**
     * Pads each short axis by half its shortfall on both sides, rounded up. Width 40 against badge
     * 52 plus margin 8 is short by 20, giving 10 per side and a 60px result; if 60 exceeds
     * bitmapWidth, it returns null. bitmapPadding is an out-parameter and stays 0 on axes that
     * already have room.
     */
    private static Bitmap createPaddedBitmapToMakeRoomForBadgeIfNeeded(Bitmap bitmap,
            int bitmapWidth, int bitmapHeight, int badgeSize, int badgeMargin,
            Rect bitmapPadding) {
        boolean hasWidthSpaceForBadge = bitmap.getWidth() >= badgeSize + badgeMargin;
        boolean hasHeightSpaceForBadge = bitmap.getHeight() >= badgeSize + badgeMargin;
        if(!hasWidthSpaceForBadge || !hasHeightSpaceForBadge) {
            if (!hasWidthSpaceForBadge) {
                int paddingX =
                        (int) Math.ceil(((badgeSize + badgeMargin) - bitmap.getWidth()) * 0.5);
                if (paddingX * 2 + bitmap.getWidth() > bitmapWidth) {
                    // Cannot place bitmap inside bitmapWidth
                    return null;
                }
                bitmapPadding.left = paddingX;
                bitmapPadding.right = paddingX;
            }
            if (!hasHeightSpaceForBadge) {
                int paddingY =
                        (int) Math.ceil(((badgeSize + badgeMargin) - bitmap.getHeight()) * 0.5);
                if (paddingY * 2 + bitmap.getHeight() > bitmapHeight) {
                    // Cannot place bitmap inside bitmapHeight
                    return null;
                }
                bitmapPadding.top = paddingY;
                bitmapPadding.bottom = paddingY;
            }
            return IconUtilities.createPaddedBitmap(bitmap, new Rect(bitmapPadding));
        }
        return bitmap;
    }

    /**
     * Turns a missing package into Resources.NotFoundException so that loadWidgetPreviewBitmap's
     * single catch covers both a missing package and a missing resource.
     */
    private static Resources getResourcesForApplication(PackageManager pm, String packageName) {
        Resources re = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            if (ai != null) {
                re = pm.getResourcesForApplication(ai);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        if (re == null) {
            throw new Resources.NotFoundException("Unable to find package named:" + packageName);
        }
        return re;
    }

    private static int getUserProfiledBadgeMargin(Context context) {
        return (int) (context.getResources().getDimensionPixelSize(
                R.dimen.cui_widget_cell_height) * 0.04f);
    }

    private static int getUserProfiledBadgeSize(Context context) {
        return (int) (context.getResources().getDimensionPixelSize(
                R.dimen.cui_widget_cell_height) * 0.26f);
    }

    public static Bitmap loadWidgetPreviewBitmap(Context context, PackageManager pm, int iconWidth,
            int iconHeight, CuiGridWidgetBaseItem baseItem, UserHandle mainUser) {
        Bitmap bitmap = null;

        try {
            // A zero resource id skips straight to the default icon.
            int resourceId = baseItem.getIconResourceId();
            if (resourceId != 0) {
                String packageName = baseItem.getIconPackageName();
                Resources resources = getResourcesForApplication(pm, packageName);
                bitmap = IconUtilities.decodeLargeBitmapResource(
                        resources, resourceId, iconWidth, iconHeight);
                if (bitmap == null) {
                    Drawable drawable = resources.getDrawable(resourceId, null);
                    if (drawable != null) {
                        bitmap = IconUtilities.createBitmapFromDrawable(
                                drawable, iconWidth, iconHeight, 0);
                    }
                }

                UserHandle user = baseItem.getUser();
                // Only items with an explicit user different from the main user are badged; a null
                // user counts as the main user.
                boolean shouldBadge = (user != null && !mainUser.equals(user));

                if (shouldBadge && bitmap != null) {
                    Bitmap maybeBadgedBitmap = createBadgedBitmap(
                            context, pm, user, bitmap, iconWidth, iconHeight);
                    // A null from badging, when padding cannot fit, keeps the unbadged bitmap.
                    if (maybeBadgedBitmap != null) {
                        bitmap = maybeBadgedBitmap;
                    }
                }
            }
        } catch (Resources.NotFoundException nfe) { }

        // Reached with null after a caught NotFoundException, a zero resource id, or failed
        // decoding and drawing.
        if (bitmap == null) {
            // Use a default icon.
            bitmap = createDefaultIcon(context, iconWidth, iconHeight);
        }

        return bitmap;
    }
}
