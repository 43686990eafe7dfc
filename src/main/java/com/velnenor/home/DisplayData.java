/*
 * Caches display and system-bar measurements in static fields and derives from them the inset and
 * centering offsets that the getters return. updateConfiguration must run before updateOffsets,
 * because it fills both display sizes and looks up the status and navigation bar sizes that
 * updateOffsets compares against. updateOffsets takes the space a workspace leaves uncovered on
 * the real display, matches it against those bar sizes, and picks one of several offset layouts.
 * Nothing here is synchronized, and every value is zero until the first update.
 */
package com.velnenor.home;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;

import com.xmarshmallow.home.R;

/**
 * A helper class for getting / updating display data to avoid code duplication.
 */
public final class DisplayData {
    // Set variables corresponding to what is assumed to be default values
    private static int sNavigationBarSize = 0;
    private static int sStatusBarSize = 0;
    /**
     * Filled in place by updateConfiguration through Display.getSize and getRealSize, so the final
     * Point objects are reused rather than replaced.
     */
    private static final Point sDisplaySizeExcludingBars = new Point();
    private static final Point sDisplaySizeIncludingBars = new Point();
    private static int sTopOffset = 0;
    private static int sBottomOffset = 0;
    private static int sRightOffset = 0;
    private static int sXoffset = 0;
    private static int sYoffset = 0;

    /**
     * Half of whatever is left after the overlay. Java integer division truncates toward zero, so
     * a gap of 0 with an overlay of 75 gives -37.
     */
    private static int calculateXoffset(int gap, int overlayHeight) {
        return (gap - overlayHeight) / 2;
    }

    private static int calculateYoffset(int gap, int overlayHeight) {
        return (gap - overlayHeight) / 2;
    }

    /**
     * Inclusive window of plus or minus 3 pixels, so an expected 144 accepts any value from 141 to
     * 147.
     */
    private static boolean equalsWithinTolerance(int value, int expectedValue) {
        final int allowedVariance = 3;
        return (expectedValue - allowedVariance) <= value  && value <= (expectedValue + allowedVariance);
    }

    public static int getBottomOffset() {
        return sBottomOffset;
    }

    public static int getRightOffset() {
        return sRightOffset;
    }

    public static int getTopOffset() {
        return sTopOffset;
    }

    public static int getXoffset() {
        return sXoffset;
    }

    public static int getYoffset() {
        return sYoffset;
    }

    public static void updateConfiguration(Resources res, final Display display) {
        display.getSize(sDisplaySizeExcludingBars);
        display.getRealSize(sDisplaySizeIncludingBars);
        // Orientation comes from the size excluding bars: wider than tall counts as landscape.
        boolean isPortraitOrientation = sDisplaySizeExcludingBars.x < sDisplaySizeExcludingBars.y;
        // The bar is treated as being at the bottom in portrait, or when the bars take no width,
        // so that the real width is not larger than the usable width.
        boolean isNavigationBarLocatedBottom = isPortraitOrientation
                || sDisplaySizeExcludingBars.x >= sDisplaySizeIncludingBars.x;

        // Get the status bar and the navigation bar sizes
        int statusBarResourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimension does not exist, so the app's own
        // default offset is used instead.
        if (statusBarResourceId > 0) {
            sStatusBarSize = res.getDimensionPixelSize(statusBarResourceId);
        } else {
            sStatusBarSize = res.getDimensionPixelSize(R.dimen.home_default_status_bar_offset);
        }
        int navigationBarResourceId;
        // The system resource is picked by placement: bottom in portrait, bottom in landscape, or
        // at the side, where its width is the relevant size.
        if (isNavigationBarLocatedBottom) {
            if (isPortraitOrientation) {
                navigationBarResourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            } else {
                navigationBarResourceId = res.getIdentifier("navigation_bar_height_landscape",
                        "dimen", "android");
            }
        } else {
            navigationBarResourceId = res.getIdentifier("navigation_bar_width", "dimen", "android");
        }

        if (navigationBarResourceId > 0) {
            sNavigationBarSize = res.getDimensionPixelSize(navigationBarResourceId);
        } else {
            sNavigationBarSize = res.getDimensionPixelSize(R.dimen.home_default_navigation_bar_offset);
        }
    }

    /**
     * Updates the calculation values related to what space is used when workspace is visible to
     * the user.
     * @param workspaceWidth The width of the workspace.
     * @param workspaceHeight The height of the workspace.
     */
    public static void updateOffsets(int workspaceWidth, int workspaceHeight) {
        boolean isPortraitOrientation = workspaceWidth < workspaceHeight;
        // Orientation follows the workspace, but bar placement still reads the display sizes
        // cached by updateConfiguration.
        boolean isNavigationBarLocatedBottom = isPortraitOrientation
                || sDisplaySizeExcludingBars.x >= sDisplaySizeIncludingBars.x;
        if (isNavigationBarLocatedBottom) {
            int navBarGap = (sDisplaySizeIncludingBars.y - workspaceHeight);

            boolean showStatusBar = false;
            boolean showNavBar = false;
            // Example with nav 144 and status 72 on a real height of 2000: a workspace of 1856
            // leaves a gap of 144 and sets showNavBar; a workspace of 1784 leaves 216, which is
            // 144 + 72, and sets showStatusBar; any other gap leaves both flags false.
            if (equalsWithinTolerance(navBarGap, sNavigationBarSize)) {
                showNavBar = true;
            } else if (equalsWithinTolerance(navBarGap, sNavigationBarSize + sStatusBarSize)) {
                showStatusBar = true;
            }
            // The show flags arrive in parameters named noNavbar and noStatusbar. With these flags
            // at most one of them is true.
            updateOffsetsBasedOnBottomLocatedNavBar(showNavBar, showStatusBar);
        } else {
            int navBarGap = (sDisplaySizeIncludingBars.x - workspaceWidth);
            int statusBarGap = (sDisplaySizeIncludingBars.y - workspaceHeight);

            boolean showStatusBar = !equalsWithinTolerance(statusBarGap, sStatusBarSize);
            // Each flag is true when the measured gap is not within tolerance of the bar size.
            boolean showNavBar = !equalsWithinTolerance(navBarGap, sNavigationBarSize);
            updateOffsetsBasedOnRightLocatedNavBar(showNavBar, showStatusBar);
        }
    }

    /**
     * With nav 144 and status 72: showNavBar gives top 72 and Y 72; showStatusBar gives top 0 and
     * Y (144 - 72) / 2 = 36; neither flag gives bottom 144, top 72 and Y 0. All three branches
     * leave X and the right offset at 0.
     */
    private static void updateOffsetsBasedOnBottomLocatedNavBar(boolean noNavbar, boolean noStatusbar) {
        if (noNavbar && !noStatusbar) { // Only status bar
            sBottomOffset = 0;
            sTopOffset = sStatusBarSize;
            sYoffset = calculateYoffset(sNavigationBarSize, 0);
        } else if (!noNavbar && noStatusbar) { // only navigation bar
            sBottomOffset = 0;
            sTopOffset = 0;
            sYoffset = calculateYoffset(sNavigationBarSize, sStatusBarSize);
        } else { // both navigation bar and status bar
            sBottomOffset = sNavigationBarSize;
            sTopOffset = sStatusBarSize;
            sYoffset = calculateYoffset(0, 0);
        }

        sRightOffset = 0;
        sXoffset = 0;
    }

    /**
     * The first parameter true gives right offset equal to the nav size and X 0, otherwise X is
     * half the nav size. A false second parameter gives Y equal to minus half the status size with
     * no top inset; a true one gives top equal to the status size and Y 0.
     */
    private static void updateOffsetsBasedOnRightLocatedNavBar(boolean noNavbar, boolean noStatusbar) {
        if (noNavbar) {
            sRightOffset = sNavigationBarSize;
            sXoffset = calculateXoffset(0, 0);
        } else {
            sRightOffset = 0;
            sXoffset = calculateXoffset(sNavigationBarSize, 0);
        }
        if (!noStatusbar) {
            sBottomOffset = 0;
            sTopOffset = 0;
            sYoffset = calculateYoffset(0, sStatusBarSize);
        } else {
            sBottomOffset = 0;
            sTopOffset = sStatusBarSize;
            sYoffset = calculateYoffset(0, 0);
        }
    }
}
