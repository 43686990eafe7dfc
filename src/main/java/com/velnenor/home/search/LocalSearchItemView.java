/*
 * A text row that tints its top compound drawable with a color filter whose strength, clickAlpha,
 * is animated on press and release. ObjectAnimator drives the "clickAlpha" property through
 * getClickAlpha and setClickAlpha, and mClickAnimator holds the one animator that runs at a time.
 * setPressed chooses the press or release animation, and onTouchEvent records a cancelled gesture
 * so it fades out without the release flash. setStayPressed can hold the tint after release until
 * it is cleared.
 */
package com.velnenor.home.search;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;

public class LocalSearchItemView extends TextView {
    /**
     * The running press or release animation. Each animate method cancels it before starting a new
     * one, so two animators never compete over clickAlpha.
     */
    private ObjectAnimator mClickAnimator;
    private int mClickAlpha;
    private boolean mTouchCancelled;
    private boolean mStayPressed;

    public LocalSearchItemView(Context context) {
        this(context, null, 0);
    }

    public LocalSearchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSearchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fades from the current value down to 0 without jumping to 150, so an aborted gesture simply
     * fades out.
     */
    private void animateCancel() {
        if (mClickAnimator != null) {
            mClickAnimator.cancel();
        }
        mClickAnimator = getReleaseAnimator();
        mClickAnimator.start();
    }

    private void animatePress() {
        if (mClickAnimator != null) {
            mClickAnimator.cancel();
        }
        mClickAnimator = getPressAnimator();
        mClickAnimator.start();
    }

    private void animateRelease() {
        if (mClickAnimator != null) {
            mClickAnimator.cancel();
        }

        // Jumps to full tint before fading, so a quick tap still shows a visible flash even if the
        // 80 ms press animation had barely started.
        setClickAlpha(150);

        mClickAnimator = getReleaseAnimator();
        mClickAnimator.start();
    }

    private ObjectAnimator getPressAnimator() {
        ObjectAnimator clickAnimator = ObjectAnimator.ofInt(this, "clickAlpha", 150);
        clickAnimator.setDuration(80);
        clickAnimator.setInterpolator(ClickAnimation.CLICK_PRESS_INTERPOLATOR);
        return clickAnimator;
    }

    private ObjectAnimator getReleaseAnimator() {
        ObjectAnimator clickAnimator = ObjectAnimator.ofInt(this, "clickAlpha", 0);
        clickAnimator.setDuration(80);
        clickAnimator.setInterpolator(ClickAnimation.CLICK_RELEASE_INTERPOLATOR);
        return clickAnimator;
    }

    public int getClickAlpha() {
        return mClickAlpha;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This is recorded before super.onTouchEvent, which may call setPressed(false) during a
        // cancel. setPressed then reads the flag and skips the release flash, because the cancel
        // fade is already running.
        mTouchCancelled = event.getAction() == MotionEvent.ACTION_CANCEL;
        if (mTouchCancelled) {
            animateCancel();
        }
        return super.onTouchEvent(event);
    }

    public void setClickAlpha(int clickAlpha) {
        if (clickAlpha != mClickAlpha) {
            mClickAlpha = clickAlpha;
            // Index 1 of the compound drawables is the top drawable.
            Drawable drawable = getCompoundDrawables()[1]; //Might be null
            if (mClickAlpha > 0) {
                drawable.setColorFilter(ClickColorFilterCache.getColorFilter(mClickAlpha));
            } else {
                drawable.setColorFilter(null);
            }
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean hasPressStateChanged = pressed != isPressed();
        super.setPressed(pressed);
        if (hasPressStateChanged) {
            if (pressed) {
                animatePress();
            } else {
                // While stay-pressed is set, the tint stays at its current value until
                // setStayPressed(false) is called.
                if (!mStayPressed && !mTouchCancelled) {
                    animateRelease();
                }
            }
        }
    }

    public void setStayPressed(boolean stayPressed) {
        if (mStayPressed != stayPressed) {
            mStayPressed = stayPressed;
            // Clearing stay-pressed removes the tint at once instead of animating it.
            if (!mStayPressed) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                setClickAlpha(0);
            }
        }
    }
}
