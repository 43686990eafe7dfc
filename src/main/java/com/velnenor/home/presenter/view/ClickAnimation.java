package com.velnenor.home.presenter.view;

import android.support.v4.util.Pools;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * Used to animate the clicking of an icon or an application item in the pages.
 */
public class ClickAnimation extends Animation {

    /**
     * interface for providing access to the view.
     */
    public interface ClickAnimationView {

        /**
         * Called when it's time to invalidate the view.
         */
        void invalidate();

        int getClickAlpha();

        void setClickAlpha(int alpha);

        Scene getScene();

        /**
         * Called when the click animation is finished.
         */
        void onClickAnimationFinish();
    }

    /**
     * Press eases in; release and cancel run linearly.
     */
    public static final Interpolator CLICK_PRESS_INTERPOLATOR =
            HomeAnimationUtils.getFastOutLinearInInterpolator();

    public static final Interpolator CLICK_RELEASE_INTERPOLATOR =
            HomeAnimationUtils.getLinearInterpolator();

    protected ClickAnimationView mView;

    /**
     * Keeps up to 4 recycled animations; releases beyond that are dropped. The pool rejects an
     * instance that is released twice.
     */
    private static final Pools.SimplePool<ClickAnimation> sClickAnimationPool =
            new Pools.SimplePool<ClickAnimation>(4);

    /**
     * Creates an animation for the provided {@link ClickAnimationView}.
     *
     * @param view the view to animate
     */
    public ClickAnimation(ClickAnimationView view) {
        mView = view;
    }

    private static void initCancelAnimation(ClickAnimation clickAnimation) {
        // Starts from the current alpha so an interrupted press fades back from wherever it
        // reached.
        clickAnimation.setRange(clickAnimation.mView.getClickAlpha(), 0.0f);
        clickAnimation.setDuration(80);
        clickAnimation.setInterpolator(CLICK_RELEASE_INTERPOLATOR);
    }

    private static void initPressAnimation(ClickAnimation clickAnimation) {
        // Click alpha runs from 0 to 150; a press climbs from the current value over 80 ms.
        clickAnimation.setRange(clickAnimation.mView.getClickAlpha(), 150.0f);
        clickAnimation.setDuration(80);
        clickAnimation.setInterpolator(CLICK_PRESS_INTERPOLATOR);
    }

    private static void initReleaseAnimation(ClickAnimation clickAnimation) {
        // Release always starts from the full 150, whatever the current alpha.
        clickAnimation.setRange(150.0f, 0.0f);
        clickAnimation.setDuration(100);
        clickAnimation.setInterpolator(CLICK_RELEASE_INTERPOLATOR);
    }

    /**
     * Reuses a pooled instance or makes a new one; callers set range, duration and interpolator
     * afterwards.
     */
    private static ClickAnimation obtain(ClickAnimationView view) {
        ClickAnimation a = sClickAnimationPool.acquire();
        if (a != null) {
            a.mView = view;
        } else {
            a = new ClickAnimation(view);
        }
        return a;
    }

    /**
     * Obtains a cancel animation from recycled animations for the provided
     * {@link ClickAnimationView}.
     *
     * @param view the view to animate
     * @return the cancel animation
     */
    public static ClickAnimation obtainCancelAnimation(ClickAnimationView view) {
        ClickAnimation a = obtain(view);
        initCancelAnimation(a);
        return a;
    }

    /**
     * Obtains a press animation from recycled animations for the provided
     * {@link ClickAnimationView}.
     *
     * @param view the view to animate
     * @return the press animation
     */
    public static ClickAnimation obtainPressAnimation(ClickAnimationView view) {
        ClickAnimation a = obtain(view);
        initPressAnimation(a);
        return a;
    }

    /**
     * Obtains a release animation from recycled animations for the provided
     * {@link ClickAnimationView}.
     *
     * @param view the view to animate
     * @return the release animation
     */
    public static ClickAnimation obtainReleaseAnimation(ClickAnimationView view) {
        ClickAnimation a = obtain(view);
        initReleaseAnimation(a);
        return a;
    }

    /**
     * Cancel the animation.
     */
    public void cancel() {
        mView.getScene().removeTask(this);
    }

    @Override
    public void onFinish() {
        mView.onClickAnimationFinish();
    }

    @Override
    public void onUpdate(float value, float progress) {
        // Alpha is rounded to an integer before it is applied.
        mView.setClickAlpha(Math.round(value));
        mView.invalidate();
    }

    /**
     * Puts the animation back in the list of recycled animations and ready for reuse.
     */
    public void recycle() {
        // The view is cleared, so start, cancel or updates throw until the instance is obtained
        // again.
        reset();
        mView = null;
        sClickAnimationPool.release(this);
    }

    /**
     * Starts running the animation.
     */
    public void start() {
        mView.getScene().addTask(this);
        mView.invalidate();
    }

}
