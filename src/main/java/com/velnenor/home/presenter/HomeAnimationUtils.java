package com.velnenor.home.presenter;

import android.app.ActivityOptions;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import com.velnenor.flix.components.Scene;

/**
 * Shared interpolators for the home animations, and the options for animating an activity launch
 * out of an item on the screen.
 */
public final class HomeAnimationUtils {

    private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    private static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();

    private static final Interpolator ACCELERATE_DECELERATE_INTERPOLATOR =
            new AccelerateDecelerateInterpolator();

    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    /**
     * Starts fast and slows gently into the end (material standard curve).
     */
    private static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR =
            new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);

    /**
     * Starts slowly and keeps speeding up to the end (material exit curve).
     */
    private static final Interpolator FAST_OUT_LINEAR_IN_INTERPOLATOR =
            new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f);

    private HomeAnimationUtils() {
    }

    public static Interpolator getDecelerateInterpolator() {
        return DECELERATE_INTERPOLATOR;
    }

    public static Interpolator getAccelerateInterpolator() {
        return ACCELERATE_INTERPOLATOR;
    }

    public static Interpolator getAccelerateDecelerateInterpolator() {
        return ACCELERATE_DECELERATE_INTERPOLATOR;
    }

    public static Interpolator getLinearInterpolator() {
        return LINEAR_INTERPOLATOR;
    }

    public static Interpolator getFastOutSlowInInterpolator() {
        return FAST_OUT_SLOW_IN_INTERPOLATOR;
    }

    public static Interpolator getFastOutLinearInInterpolator() {
        return FAST_OUT_LINEAR_IN_INTERPOLATOR;
    }

    /**
     * Makes the activity options that let a launched activity scale up from the given bounds.
     *
     * @param scene The scene the bounds are given in.
     * @param sourceBounds The bounds to launch from, in scene coordinates.
     * @return The options as a Bundle, or null (the default animation) when there are no bounds
     *         or the scene has no view.
     */
    public static Bundle makeLaunchAnimation(Scene scene, Rect sourceBounds) {
        Bundle options = null;
        View sceneView = scene.getView();
        if (sourceBounds != null && sceneView != null) {
            options = ActivityOptions.makeScaleUpAnimation(sceneView, sourceBounds.left,
                    sourceBounds.top, sourceBounds.width(), sourceBounds.height()).toBundle();
        }
        return options;
    }
}
