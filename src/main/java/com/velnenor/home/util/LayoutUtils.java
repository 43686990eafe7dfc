/*
 * Decides layout orientation and text direction for a Scene from its size, one boolean resource
 * and the context configuration. useLandscapeLayout and usePortraitLayoutInLandscapeOrientation
 * share one lazily loaded flag, so whichever runs first reads the resource for both.
 */
package com.velnenor.home.util;

import android.view.View;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.xmarshmallow.home.R;

public class LayoutUtils {

    /**
     * Null until first read; once set it is not reloaded for the rest of the process.
     */
    static volatile Boolean sPortraitLayoutInLandscape = null;

    public static boolean isLandscape(Scene scene) {
        // A square scene, with equal width and height, counts as portrait.
        return scene.getWidth() > scene.getHeight();
    }

    public static boolean useLandscapeLayout(Scene scene) {
        if (sPortraitLayoutInLandscape == null) {
            sPortraitLayoutInLandscape = HomeApplication.getResourceManager(scene.getContext())
                    .getBoolean(R.bool.portrait_layout_in_landscape);
        }
        return isLandscape(scene) && !sPortraitLayoutInLandscape;
    }

    public static boolean usePortraitLayoutInLandscapeOrientation(Scene scene) {
        if (sPortraitLayoutInLandscape == null) {
            sPortraitLayoutInLandscape = HomeApplication.getResourceManager(scene.getContext())
                    .getBoolean(R.bool.portrait_layout_in_landscape);
        }
        return sPortraitLayoutInLandscape;
    }

    public static boolean useRtlLayoutDirection(Scene scene) {
        return (scene.getContext().getResources().getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL);
    }
}
