package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * Class used to represent a simple badge view.
 */
public class SimpleBadgeView extends Image {

    private ComponentAnimation mBadgeAnim;
    private boolean mShowing;

    /**
     * Creates a SimpleBadgeView instance.
     *
     * @param scene the Scene this SimpleBadgeView is a part of.
     * @param bitmapResourceId the resource id of the bitmap.
     */
    public SimpleBadgeView(final Scene scene, final int bitmapResourceId) {
        super(scene, bitmapResourceId);
        setName("SimpleBadge");
    }

    /**
     * Hides this SimpleBadgeView.
     */
    public void hide() {
        // Acts only on a state change, so a second hide() does not restart the shrink from full
        // size.
        if (mShowing) {
            mShowing = false;

            // Any show animation still running is removed first so it cannot keep scaling the
            // badge up against this one.
            if (mBadgeAnim != null) {
                getScene().removeTask(mBadgeAnim);
            }

            mBadgeAnim = new ComponentAnimation(this);
            mBadgeAnim.setDuration(200);
            mBadgeAnim.setScaling(1.0f, 0);
            mBadgeAnim.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
            mBadgeAnim.setRemoveOnEnd(true);
            getScene().addTask(mBadgeAnim);
        }
    }

    /**
     * Shows this SimpleBadgeView.
     */
    public void show() {
        if (!mShowing) {
            mShowing = true;

            if (mBadgeAnim != null) {
                getScene().removeTask(mBadgeAnim);
            }

            mBadgeAnim = new ComponentAnimation(this);
            mBadgeAnim.setDuration(200);
            // Grows from zero to full size over 200 ms, the reverse of hide().
            mBadgeAnim.setScaling(0, 1.0f);
            mBadgeAnim.setVisibleOnStart(true);
            mBadgeAnim.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
            getScene().addTask(mBadgeAnim);
        }
    }
}
