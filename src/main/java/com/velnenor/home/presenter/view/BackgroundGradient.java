/*
 * Shows and hides a nine-patch image either instantly or with a 200 ms alpha fade. Each direction
 * uses its own reusable ComponentAnimation task.
 */
package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;

/**
 * A nine-patch background that can be shown and hidden with a fade.
 */
public class BackgroundGradient extends NinePatchImage {

    /**
     * Fades alpha from 1 to 0 and makes the image invisible when it ends.
     */
    private final ComponentAnimation mHideAnim;

    /**
     * Makes the image visible at the start, so the fade from 0 to 1 can be seen.
     */
    private final ComponentAnimation mShowAnim;

    public BackgroundGradient(Scene scene) {
        super(scene);

        mHideAnim = new ComponentAnimation(this);
        mHideAnim.setDuration(200);
        mHideAnim.setAlpha(1.0f, 0.0f);
        mHideAnim.setInvisibleOnEnd(true);

        mShowAnim = new ComponentAnimation(this);
        mShowAnim.setDuration(200);
        mShowAnim.setAlpha(0.0f, 1.0f);
        mShowAnim.setVisibleOnStart(true);

    }

    /**
     * Both tasks are removed first so that a fade still running in either direction cannot finish
     * after the new state is set. reset restarts the fade from its full range.
     */
    public void hide(boolean animate) {
        mScene.removeTask(mShowAnim);
        mScene.removeTask(mHideAnim);
        if (animate) {
            mHideAnim.reset();
            mScene.addTask(mHideAnim);
        } else {
            setAlpha(0.0f);
            setVisible(false);
        }
    }

    public void show(boolean animate) {
        mScene.removeTask(mShowAnim);
        mScene.removeTask(mHideAnim);
        if (animate) {
            mShowAnim.reset();
            mScene.addTask(mShowAnim);
        } else {
            setAlpha(1.0f);
            setVisible(true);
        }
    }

}
