package com.velnenor.home.presenter.view;

import android.view.MotionEvent;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;

/**
 * Accessible button whose click sound can be turned off.
 */
public class HomeAccessibleButton extends AccessibleButton {

    private boolean mClickSoundEnabled = true;
    private boolean mTouchCancelled;

    public HomeAccessibleButton(Scene scene) {
        super(scene);
    }

    @Override
    public void makeClickSound() {
        // When disabled, no click sound is made at all.
        if (mClickSoundEnabled) {
            super.makeClickSound();
        }
    }

    public void onCancel() {
        // NOP
    }

    public void onPress() {
        // NOP
    }

    @Override
    public void onPress(float x, float y) {
        super.onPress(x, y);
        // The base press handling runs first, then the no-argument hook for subclasses.
        onPress();
    }

    public void onRelease() {
        // NOP
    }

    @Override
    public void onRelease(float x, float y) {
        super.onRelease(x, y);
        // A release that ends a cancelled touch reaches subclasses as onCancel(), not as
        // onRelease().
        if (mTouchCancelled) {
            onCancel();
        } else {
            onRelease();
        }
    }

    @Override
    public boolean onTouch(int action, boolean isInside, float x, float y,
            MotionEvent event) {
        // Action 15 is the touch cancel action
        mTouchCancelled = (action == 15);
        // The flag is refreshed on every touch callback, so it reflects only the latest action.
        return super.onTouch(action, isInside, x, y, event);
    }

    /**
     * Set if the class should make a click sound or not.
     *
     * @param enabled True to enable the click sound, false to disable it.
     */
    public void setClickSoundEnabled(boolean enabled) {
        mClickSoundEnabled = enabled;
    }
}
