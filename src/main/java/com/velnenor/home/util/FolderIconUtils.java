/*
 * Draws folder icons by placing scaled miniatures of the folder's contents onto a background
 * bitmap, either in a two-column grid or as a centred stack of up to three layers. A single shared
 * instance caches a default folder background and a FolderIconDisplayData holding the miniature
 * rectangles, both sized from the user's icon size and rebuilt by updateIconData when that size
 * changes. mLock serialises that rebuild with the drawing methods, which read the cached data and
 * move its shared grid rectangle. When the icon pack supports custom folder icons, the pack's
 * layout chooses stack or grid and the pack finishes the image; otherwise miniatures are drawn in
 * a grid on a copy of the default background.
 */
package com.velnenor.home.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

import java.util.List;

/**
 * A helper class responsible to provide a folder icon regarding the number of items inside the
 * folder and the chosen icon pack {@link IconPack#supportsCustomFolderIcon()} and the chosen folder
 * layout {@link IconPack#getFolderLayout()}.
 */
public class FolderIconUtils {

    private static final String TAG = HomeDebug.makeLogTag(FolderIconUtils.class);

    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile FolderIconUtils sFolderIconUtils;

    /**
     * Guards mFolderBackground and mFolderIconDisplayData, including gridIconRect, which each grid
     * draw moves before drawing.
     */
    private final Object mLock = new Object();

    private FolderIconDisplayData mFolderIconDisplayData = null;

    private Bitmap mFolderBackground = null;

    private final Paint mStackBackPaint;

    private final Paint mStackMiddlePaint;

    private final Paint mStackFrontPaint;

    private final Context mContext;

    private final UserSettings mUserSettings;

    private FolderIconUtils(Context context, UserSettings settings) {
        mUserSettings = settings;
        mContext = context.getApplicationContext();
        mStackBackPaint = new Paint();
        mStackBackPaint.setFilterBitmap(true);
        // Masking white with 0x66FFFFFF keeps alpha 0x66 (about 40%), and SRC_ATOP lays that
        // translucent white over the miniature's opaque pixels only, washing out the rearmost
        // stack layer more than the middle one, whose alpha is 0x33 (about 20%).
        mStackBackPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE & 0x66FFFFFF,
                PorterDuff.Mode.SRC_ATOP));
        mStackMiddlePaint = new Paint();
        mStackMiddlePaint.setFilterBitmap(true);
        mStackMiddlePaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE & 0x33FFFFFF,
                PorterDuff.Mode.SRC_ATOP));
        mStackFrontPaint = new Paint();
        mStackFrontPaint.setFilterBitmap(true);
        // Must run before any drawing, since the draw methods read mFolderIconDisplayData without
        // a null check.
        updateIconData(false);
        mUserSettings.addUserSettingsListener(new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                updateIconData(false);
            }
        });
    }

    /**
     * Layout value 1 selects the stack; every other value falls back to the grid.
     */
    private Bitmap generateFolderIcon(Bitmap folderIcon, List<Bitmap> miniatures, int folderLayout) {
        if (folderLayout == 1) {
            return generateStackFolderIcon(folderIcon, miniatures);
        } else {
            return generateGridFolderIcon(folderIcon, miniatures);
        }
    }

    private Bitmap generateGridFolderIcon(Bitmap folderIcon, List<Bitmap> miniatures) {
        synchronized (mLock) {
            if (miniatures != null && miniatures.size() > 0) {
                int miniatureCount = miniatures.size();
                Canvas canvas = new Canvas(folderIcon);
                for (int i = 0; i < miniatureCount; i++) {
                    Bitmap element = miniatures.get(i);
                    if (element != null) {
                        // Even indices go in the left column and odd ones in the right; index 0
                        // and 1 form the top row, and every later index is placed in the bottom
                        // row, so four miniatures fill a 2x2 grid.
                        float x =
                                (i % 2 == 0 ? mFolderIconDisplayData.miniaturePaddingSide
                                        : mFolderIconDisplayData.miniaturePaddingSide
                                                + mFolderIconDisplayData.miniatureIconSize
                                                + mFolderIconDisplayData.miniaturePaddingBetween);
                        float y =
                                (i / 2 == 0 ? mFolderIconDisplayData.miniaturePaddingTop
                                        : mFolderIconDisplayData.miniaturePaddingTop
                                                + mFolderIconDisplayData.miniatureIconSize
                                                + mFolderIconDisplayData.miniaturePaddingBetween);
                        // The one shared rect is moved to each cell in turn, which is why this
                        // runs under mLock.
                        mFolderIconDisplayData.gridIconRect.offsetTo(x, y);
                        canvas.drawBitmap(element, null, mFolderIconDisplayData.gridIconRect,
                                mStackFrontPaint);
                    }
                }
            }
            return folderIcon;
        }
    }

    private Bitmap generateStackFolderIcon(Bitmap folderIcon, List<Bitmap> miniatures) {
        synchronized (mLock) {
            if (miniatures != null && !miniatures.isEmpty()) {
                int miniatureCount = miniatures.size();
                Canvas canvas = new Canvas(folderIcon);
                // Counts down so the front miniature (index 0) is drawn last and lands on top; at
                // most the first four are visited, and index 3 reaches the default case, so only
                // three layers are ever drawn.
                for (int i = Math.min(miniatureCount - 1, 3); i >= 0; i--) {
                    Bitmap element = miniatures.get(i);
                    switch (i) {
                        case 0:
                            canvas.drawBitmap(element, null, mFolderIconDisplayData.stackIconFrontRect,
                                    mStackFrontPaint);
                            break;
                        case 1:
                            canvas.drawBitmap(element, null, mFolderIconDisplayData.stackIconMiddleRect,
                                    mStackMiddlePaint);
                            break;
                        case 2:
                            canvas.drawBitmap(element, null, mFolderIconDisplayData.stackIconBackRect,
                                    mStackBackPaint);
                            break;
                        default:
                            break;
                    }
                }
            }
            return folderIcon;
        }
    }

    /**
     * The context and settings only matter on the first call; later calls return the existing
     * instance and ignore them.
     */
    public static FolderIconUtils getInstance(Context context, UserSettings settings) {
        if (sFolderIconUtils == null) {
            synchronized (FolderIconUtils.class) {
                if (sFolderIconUtils == null) {
                    sFolderIconUtils = new FolderIconUtils(context, settings);
                }
            }
        }
        return sFolderIconUtils;
    }

    /**
     * Generate the representation of the folder icon for the provided miniatures.
     *
     * @param settings the user settings to retrieve the information needed
     * @param miniatures the miniatures to be include the icon folder miniature representation
     * @return the icon to be rendered for the specified miniatures
     */
    public Bitmap generateFolderIcon(UserSettings settings, List<Bitmap> miniatures) {
        // Stays null when miniatures is null, so callers get null rather than a background in that
        // case.
        Bitmap returnIcon = null;
        if (miniatures != null) {
            IconPack iconPack = settings.getIconPack();
            try {
                // Custom-pack icons start from a blank bitmap of the plain icon size, not the
                // two-pixel-larger default background, and the pack's own generateFolderIcon then
                // produces the final image from it.
                if (iconPack != null && iconPack.supportsCustomFolderIcon()) {
                    int iconSize = settings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
                    Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                    returnIcon = generateFolderIcon(bitmap, miniatures, iconPack.getFolderLayout());
                    returnIcon = iconPack.generateFolderIcon(returnIcon, iconSize, 1);
                } else {
                    returnIcon = getDefaultFolderBackgroundCopy();
                    returnIcon = generateGridFolderIcon(returnIcon, miniatures);
                }
            } catch (Throwable t) {
                // Any failure, including errors from the icon pack, yields the plain default
                // background without miniatures.
                return getDefaultFolderBackgroundCopy();
            }
        }
        return returnIcon;
    }

    public Bitmap getDefaultFolderBackgroundCopy() {
        synchronized (mLock) {
            // Returns a mutable copy so callers can draw miniatures on it without altering the
            // cached background.
            return mFolderBackground.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    public void updateIconData(boolean forceUpdate) {
        synchronized (mLock) {
            int iconSize =
                    mUserSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
            // The folder background is two pixels larger than the icon size
            iconSize += 2;
            // The background is rebuilt only when forced, not yet created, or its width no longer
            // matches the icon size plus two.
            if (forceUpdate || mFolderBackground == null
                    || iconSize != mFolderBackground.getWidth()) {
                Bitmap bitmap =
                        StaticBitmaps.getBitmapCopy(HomeApplication.getResourceManager(mContext),
                                R.drawable.home_folder_folder_v2);
                mFolderBackground =
                        IconUtilities.createIconBitmap(bitmap, mContext, iconSize, iconSize,
                                0, true);
                // Falls back to a transparent bitmap of the right size so later copies and size
                // checks never see null.
                if (mFolderBackground == null) {
                    mFolderBackground =
                            Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                }
            }
            // Display data depends only on the background width, so it is recreated only when that
            // width changes, even after a forced background reload.
            if (mFolderIconDisplayData == null
                    || mFolderIconDisplayData.backgroundIconSize != mFolderBackground.getWidth()) {
                final Resources resources = mContext.getResources();
                mFolderIconDisplayData = new FolderIconDisplayData(resources, mFolderBackground);
            }
        }
    }

    /**
     * The display data for the folder icon.
     */
    private static final class FolderIconDisplayData {

        public final int backgroundIconSize;

        public final int miniatureIconSize;

        public final int miniaturePaddingSide;

        public final int miniaturePaddingBetween;

        public final int miniaturePaddingTop;

        public final int displayDensityDpi;

        public final RectF gridIconRect;

        public final RectF stackIconBackRect;

        public final RectF stackIconMiddleRect;

        public final RectF stackIconFrontRect;

        /**
         * Rectangles are sized from the smaller side, so a non-square background is logged but
         * still yields square miniatures.
         */
        public FolderIconDisplayData(Resources resources, Bitmap backgroundIcon) {
            int width = backgroundIcon.getWidth();
            int height = backgroundIcon.getHeight();
            if (width != height) {
                Log.w(TAG, "The folder bg icon is not square!");
            }
            backgroundIconSize = Math.min(width, height);
            miniaturePaddingSide =
                    resources.getDimensionPixelSize(R.dimen.folder_miniature_padding_side);
            miniaturePaddingTop =
                    resources.getDimensionPixelSize(R.dimen.folder_miniature_padding_top);
            // Example: with a 98 px background, 10 px side padding and 7 px between, each
            // miniature is (98 - 20 - 7) / 2 = 35 px after integer division.
            miniatureIconSize =
                    (backgroundIconSize - 2 * miniaturePaddingSide - resources
                            .getDimensionPixelSize(R.dimen.folder_miniature_padding_between)) / 2;
            // Recomputed from the rounded miniature size so the gap absorbs the rounding
            // remainder; in the example above it becomes 98 - 70 - 20 = 8 px instead of 7.
            miniaturePaddingBetween =
                    backgroundIconSize - (2 * miniatureIconSize) - (2 * miniaturePaddingSide);
            displayDensityDpi = resources.getDisplayMetrics().densityDpi;
            gridIconRect = new RectF(0, 0, miniatureIconSize, miniatureIconSize);
            // Layers are 50%, 65% and 80% of the background; for a 100 px background they are 50,
            // 65 and 80 px wide.
            float stackIconBackSize = 0.5f * backgroundIconSize;
            float stackIconMiddleSize = 0.65f * backgroundIconSize;
            float stackIconFrontSize = 0.8f * backgroundIconSize;
            stackIconBackRect = new RectF(0, 0, stackIconBackSize, stackIconBackSize);
            // Each layer is centred horizontally and pushed lower the nearer it is to the front;
            // at 100 px the back layer sits at x 25, y 7.5, the middle at x 17.5, y 12.5, and the
            // front at x 10, y 20, ending exactly at the bottom edge.
            stackIconBackRect.offset((backgroundIconSize - stackIconBackSize) / 2.0f,
                    0.075f * backgroundIconSize);
            stackIconMiddleRect = new RectF(0, 0, stackIconMiddleSize, stackIconMiddleSize);
            stackIconMiddleRect.offset((backgroundIconSize - stackIconMiddleSize) / 2.0f,
                    0.125f * backgroundIconSize);
            stackIconFrontRect = new RectF(0, 0, stackIconFrontSize, stackIconFrontSize);
            stackIconFrontRect.offset((backgroundIconSize - stackIconFrontSize) / 2.0f,
                    0.20f * backgroundIconSize);
        }
    }

}
