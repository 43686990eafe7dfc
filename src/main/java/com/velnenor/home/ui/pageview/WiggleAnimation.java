/*
 * Builds a one-shot pick-up effect from ComponentAnimation steps, each given its own start offset.
 * A scale-up to toScale and a rotation to 15 degrees both start at 0 and last 200. Six rotation
 * swings then run back to back, and the last of them also scales back to 1. The running time
 * variable supplies each step's start.
 */
package com.velnenor.home.ui.pageview;

import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * {@link WiggleAnimation} is an animation for when user holds an item.
 */
public class WiggleAnimation extends AnimationSet {

    public WiggleAnimation(Component componentToAnimate) {
        this(componentToAnimate, 1.2f);
    }

    public WiggleAnimation(Component componentToAnimate, float toScale) {
        Interpolator decelerate = HomeAnimationUtils.getDecelerateInterpolator();
        Interpolator accelerate = HomeAnimationUtils.getAccelerateInterpolator();
        Interpolator accAndDeceleration = HomeAnimationUtils.getAccelerateDecelerateInterpolator();

        // With these values the steps run at 0–200, then 200–334, 334–468, 468–586, 586–704,
        // 704–806 and 806–973, so the whole effect lasts 973.
        final long toScaleDuration = 200;
        final long overshootRotationDuration = 200;
        final long wiggleDuration1 = 134;
        final long wiggleDuration2 = 134;
        final long wiggleDuration3 = 118;
        final long wiggleDuration4 = 118;
        final long wiggleDuration5 = 102;
        final long wiggleDuration6 = 167;

        final float overshootRotationZ = 15f;

        // The Z rotation goes 0 → 15 → -15 → 11 → -11 → 8 → -6 → 0, so each swing is smaller than
        // the one before.
        final float wiggleRotationZ1 = -15f;
        final float wiggleRotationZ2 = 11f;
        final float wiggleRotationZ3 = -11f;
        final float wiggleRotationZ4 = 8f;
        final float wiggleRotationZ5 = -6f;

        long time = 0;

        // This animation grows the item and rotates it a bit to give a pick-up feeling.
        ComponentAnimation toScaleAnimation =
                new ComponentAnimation(componentToAnimate, toScaleDuration, time);
        toScaleAnimation.setInterpolator(accelerate);
        toScaleAnimation.setScaling(1f, toScale);
        addAnimation(toScaleAnimation);

        ComponentAnimation overshootRotation =
                new ComponentAnimation(componentToAnimate, overshootRotationDuration, time);
        overshootRotation.setInterpolator(accelerate);
        overshootRotation.setRotationZ(0f, overshootRotationZ);
        addAnimation(overshootRotation);

        // Time advances by overshootRotationDuration only. wiggle1 starts when the scale-up ends
        // only because toScaleDuration has the same value.
        time += overshootRotationDuration;
        ComponentAnimation wiggle1 =
                new ComponentAnimation(componentToAnimate, wiggleDuration1, time);
        wiggle1.setInterpolator(accAndDeceleration);
        // Each swing starts at the angle where the previous one ended, so the rotation never
        // jumps.
        wiggle1.setRotationZ(overshootRotationZ, wiggleRotationZ1);
        addAnimation(wiggle1);

        time += wiggleDuration1;
        ComponentAnimation wiggle2 =
                new ComponentAnimation(componentToAnimate, wiggleDuration2, time);
        wiggle2.setInterpolator(accAndDeceleration);
        wiggle2.setRotationZ(wiggleRotationZ1, wiggleRotationZ2);
        addAnimation(wiggle2);

        time += wiggleDuration2;
        ComponentAnimation wiggle3 =
                new ComponentAnimation(componentToAnimate, wiggleDuration3, time);
        wiggle3.setInterpolator(accAndDeceleration);
        wiggle3.setRotationZ(wiggleRotationZ2, wiggleRotationZ3);
        addAnimation(wiggle3);

        time += wiggleDuration3;
        ComponentAnimation wiggle4 =
                new ComponentAnimation(componentToAnimate, wiggleDuration4, time);
        wiggle4.setInterpolator(accAndDeceleration);
        wiggle4.setRotationZ(wiggleRotationZ3, wiggleRotationZ4);
        addAnimation(wiggle4);

        time += wiggleDuration4;
        ComponentAnimation wiggle5 =
                new ComponentAnimation(componentToAnimate, wiggleDuration5, time);
        wiggle5.setInterpolator(accAndDeceleration);
        wiggle5.setRotationZ(wiggleRotationZ4, wiggleRotationZ5);
        addAnimation(wiggle5);

        time += wiggleDuration5;
        ComponentAnimation wiggle6 =
                new ComponentAnimation(componentToAnimate, wiggleDuration6, time);
        wiggle6.setInterpolator(decelerate);
        wiggle6.setRotationZ(wiggleRotationZ5, 0f);
        // Scales back from toScale to 1 while the last swing returns to 0. With the default of
        // 1.2, the component ends at its original size and angle.
        wiggle6.setScaling(toScale, 1f);
        addAnimation(wiggle6);
    }
}
