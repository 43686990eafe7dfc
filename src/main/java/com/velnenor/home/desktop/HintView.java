package com.velnenor.home.desktop;

import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;

/**
 * HintView is basically an image that can be faded in and out.
 */
public class HintView extends Component {
    private final HintFadeAnimation mAnimation;
    private HintAnimationListener mHintAnimationListener;
    private final Image mImageView;

    /**
     * Animation types used by the fade animation.
     */
    private static final class AnimationTypes {
        /**
         * Stored in the animation so the finish callback and reversals can tell which fade is in
         * progress.
         */
        static final int FADE_IN = 0;
        static final int FADE_OUT = 1;
    }

    /**
     * Should be notified whenever an animation changes status.
     */
    public interface HintAnimationListener {
        /**
         * Called when the fade out animation ends.
         *
         * @see #animateOut()
         * @param hintView The HintView executing this animation
         */
        void onOutAnimationFinish(HintView hintView);
    }

    /**
     * A simple fade animation for usage by the HintView class.
     */
    private static class HintFadeAnimation extends Animation {
        private int mAnimationType;
        private final Component mComponent;

        public HintFadeAnimation(Component component) {
            mComponent = component;
            setInterpolator(new DecelerateInterpolator(2.5f));
        }

        public int getAnimationType() {
            return mAnimationType;
        }

        @Override
        public void onUpdate(float value, float progress) {
            // The value is the interpolated alpha within the range set by runAnimation.
            mComponent.setAlpha(value);
            mComponent.getScene().invalidateComponent(mComponent);
        }

        public void setAnimationType(int animationType) {
            mAnimationType = animationType;
        }
    }

    public HintView(final Scene scene, float width, float height) {
        super(scene);

        mImageView = new Image(mScene);
        // Half opacity is the fully shown level; the fades run between 0 and 0.5.
        mImageView.setAlpha(0.5f);
        addChild(mImageView);

        mAnimation = new HintFadeAnimation(mImageView);
        mAnimation.addListener(new Animation.Listener() {
            @Override
            public void onFinish(Animation animation) {
                // Only the end of a fade out is reported; the end of a fade in is not.
                if (mHintAnimationListener != null
                        && mAnimation.getAnimationType() == AnimationTypes.FADE_OUT) {
                    mHintAnimationListener.onOutAnimationFinish(HintView.this);
                }
            }

            @Override
            public void onStart(Animation animation) {
                /* do nothing */
            }
        });

        setSize(width, height);
    }

    /**
     * Fades alpha between 0 and 0.5 over up to 900 ms. Asking for the fade that is already
     * scheduled does nothing. Asking for the opposite fade while one runs reverses it from the
     * current alpha.
     */
    private void runAnimation(int animationType) {
        float start = 0.0f;
        float end = 0.0f;
        long duration = 0L;

        boolean isAnimationRunning = mScene.getScheduler().hasTask(mAnimation);
        int currentAnimationType = mAnimation.getAnimationType();

        if (isAnimationRunning && currentAnimationType == animationType) {
            return;
        }

        if (animationType == AnimationTypes.FADE_IN) {
            end = 0.5f;
            if (isAnimationRunning && mAnimation.isRunning()
                    && currentAnimationType == AnimationTypes.FADE_OUT) {
                start = mAnimation.getValue();
                // The time back is scaled by how far the fade out got. For example, at progress
                // 0.4 the fade in takes 0.4 * 900 = 360 ms.
                duration = (long)(mAnimation.getProgress() * 900.0f);
            } else {
                start = 0.0f;
                duration = 900L;
            }
        } else if (animationType == AnimationTypes.FADE_OUT) {
            end = 0.0f;
            // A fade out always takes the full 900 ms, even when it starts from a partial alpha.
            duration = 900L;
            if (isAnimationRunning && mAnimation.isRunning()
                    && currentAnimationType == AnimationTypes.FADE_IN) {
                start = mAnimation.getValue();
            } else {
                start = 0.5f;
            }
        }

        // The animation is reset and reconfigured in place. It is only added when not already
        // scheduled, so the scene never holds it twice.
        mAnimation.reset();
        mAnimation.setRange(start, end);
        mAnimation.setDuration(duration);
        mAnimation.setAnimationType(animationType);
        mImageView.setAlpha(start);
        mScene.invalidateComponent(mImageView);
        if (!isAnimationRunning) {
            mScene.addTask(mAnimation);
        }
    }

    /**
     * Runs the fade in animation.
     */
    public void animateIn() {
        runAnimation(AnimationTypes.FADE_IN);
    }

    /**
     * Runs the fade out animation.
     */
    public void animateOut() {
        runAnimation(AnimationTypes.FADE_OUT);
    }

    /**
     * @return The Image component in this hint view.
     */
    public Component getImage() {
        return mImageView;
    }

    /**
     * Resets the Hint view.
     */
    public void reset() {
        // Hides the view, unschedules the fade, and restores the image to its initial bitmap-less,
        // half-opaque state at the origin.
        setVisible(false);
        mScene.removeTask(mAnimation);
        mAnimation.reset();
        mImageView.setBitmap(null);
        mImageView.setAlpha(0.5f);
        mImageView.setPosition(0f, 0f);
    }

    /**
     * Sets the opacity of the image.
     *
     * @param alpha The opacity (0.0 - 1.0).
     */
    @Override
    public void setAlpha(float alpha) {
        // Applies to the image only, not to this component. A running fade overwrites it on its
        // next update.
        mImageView.setAlpha(alpha);
    }

    /**
     * Sets the listener for animation state changes.
     *
     * @param listener The listener object
     */
    public void setAnimationListener(HintAnimationListener listener) {
        mHintAnimationListener = listener;
    }

    /**
     * Sets the bitmap shown in this view.
     *
     * @param bitmap The bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        mImageView.setBitmap(bitmap);
    }
}
