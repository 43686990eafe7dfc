/*
 * Groups child animations so they run as one. Children added through addAnimation inherit
 * whichever settings the set has been given, and each one reports its start and finish to a shared
 * RunningAnimationsListener. On each scheduler tick onUpdate advances every running child, drives
 * the set's own value from the time since the first child started, and ends the set once the
 * listener has counted as many finishes as there are children. Settings changed later are pushed
 * down to existing children and flagged so that later children inherit them too. With no children
 * the set runs as a plain Animation.
 */
package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

public class AnimationSet extends Animation {

    protected ArrayList<Animation> mAnimations;
    /**
     * Children still being ticked. It is refilled from mAnimations whenever it is empty, and a
     * child is dropped as soon as its onUpdate returns false.
     */
    protected ArrayList<Animation> mRunning;
    protected RunningAnimationsListener mAnimationListener;

    /**
     * Record that the matching setter was called on the set, so addAnimation copies reversed,
     * delayed start and delayed finish only when they were set explicitly.
     */
    protected boolean mSetReversed;
    protected boolean mSetDelayedStart;
    protected boolean mSetDelayedFinish;


    /**
     * Long.MIN_VALUE marks duration and delay as unset, so children keep their own values for
     * them.
     */
    public AnimationSet() {
        this(Long.MIN_VALUE, Long.MIN_VALUE);
    }


    public AnimationSet(long duration) {
        this(duration, Long.MIN_VALUE);
    }


    public AnimationSet(long duration, long delay) {
        super(duration, delay);

        mAnimations = new ArrayList<Animation>();
        mRunning = new ArrayList<Animation>();

        mAnimationListener = new RunningAnimationsListener();
        mInterpolator = null;
    }


    /**
     * Returns the child's index for use with getAnimation. A delay or duration is copied only when
     * not Long.MIN_VALUE, and an interpolator only when non-null; otherwise the child keeps its
     * own.
     */
    public int addAnimation(Animation animation) {

        mAnimations.add(animation);

        if (mDelay != Long.MIN_VALUE) {
            animation.setDelay(mDelay);
        }

        if (mDuration != Long.MIN_VALUE) {
            animation.setDuration(mDuration);
        }

        if (mInterpolator != null) {
            animation.setInterpolator(mInterpolator);
        }

        if (mSetReversed) {
            animation.setReversed(mReversed);
        }

        if (mSetDelayedStart) {
            animation.setDelayedStart(mDelayedStart);
        }

        if (mSetDelayedFinish) {
            animation.setDelayedFinish(mDelayedFinish);
        }

        // The set learns of the child's start and finish only through this listener; without it
        // the set would never start or end.
        animation.addListener(mAnimationListener);

        return mAnimations.size() - 1;
    }


    @Override
    public void addListener(Listener listener) {
        super.addListener(listener);
    }


    public Animation getAnimation(int index) {
        return mAnimations.get(index);
    }


    @Override
    public void onUpdate(float value, float delta) {

    }


    @Override
    public final boolean onUpdate(long time) {
        boolean reenter;
        if (mAnimations.isEmpty()) {
            reenter = super.onUpdate(time);
        } else {
            // Initialize running
            if (mRunning.isEmpty()) {
                Animation animation;
                int size = mAnimations.size();
                for (int i = 0; i < size; i++) {
                    animation = mAnimations.get(i);
                    if (animation != null) {
                        mRunning.add(animation);
                    }
                }
            }

            // Update the running animations
            int size = mRunning.size();
            for (int i = 0; i < size; i++) {
                // Removing at i shifts later children down, so i and size step back. For example,
                // with A, B, C where B is done, C moves to index 1 and is visited next.
                if (!mRunning.get(i).onUpdate(time)) {
                    mRunning.remove(i);
                    size--;
                    i--;
                }
            }

            // Update this class
            if (mStarted) {
                // mStarted is set by the listener when the first child starts, and mStartTime is
                // still -1 from init at that point, so the set's clock begins on that tick.
                if (mStartTime == -1) {
                    mStartTime = time;
                }

                long elapsed = time - mStartTime;
                // Clamped so the value stops at the end of the range. With duration 1000, the
                // clock started at 100 and a tick at 1600, elapsed is 1500, clamped to 1000, so v
                // is 1 and the value is mEnd (mStart if reversed).
                if (elapsed > mDuration) {
                    elapsed = mDuration;
                }

                float v = mReversed ? 1f - elapsed * mInvDuration : elapsed * mInvDuration;
                float fraction = mInterpolator != null ? mInterpolator.getInterpolation(v) : v;
                float value = mStart + fraction * (mEnd - mStart);
                mDelta = value - mValue;
                mValue = value;
                onUpdate(mValue, mDelta);
            }

            // We are done
            if (mAnimationListener.mHasFinished) {
                // mHasFinished is set once the finish count reaches the number of children.
                // Children notify finish inside their own onUpdate, so this is seen on the same
                // tick the last child ends.
                mAnimationListener.mHasFinished = false;
                mAnimationListener.mNbrStarted = 0;
                mAnimationListener.mNbrFinished = 0;
                reset();
                notifyFinish();
                reenter = false;
            } else {
                reenter = true;
            }
        }

        return reenter;
    }


    @Override
    public void reset() {
        // Also resets every child and the listener counts, so a restarted set counts starts and
        // finishes from zero.
        super.reset();
        int size = mAnimations.size();
        for (int i = 0; i < size; i++) {
            final Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.reset();
            }
        }
        mAnimationListener.reset();
    }


    @Override
    public AnimationSet setDelay(long delay) {
        // Long.MIN_VALUE is stored on the set but not pushed to children, matching the unset
        // meaning used by addAnimation.
        if (delay != Long.MIN_VALUE) {
            int size = mAnimations.size();
            for (int i = 0; i < size; i++) {
                final Animation animation = mAnimations.get(i);
                if (animation != null) {
                    animation.setDelay(delay);
                }
            }
        }

        return (AnimationSet) super.setDelay(delay);
    }


    @Override
    public void setDelayedFinish(boolean delayFinish) {
        // Flagged so children added later receive the value too, not just the existing ones.
        mSetDelayedFinish = true;
        int size = mAnimations.size();
        for (int i = 0; i < size; i++) {
            final Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.setDelayedFinish(delayFinish);
            }
        }
        super.setDelayedFinish(delayFinish);
    }


    @Override
    public void setDelayedStart(boolean delayStart) {
        mSetDelayedStart = true;
        int size = mAnimations.size();
        for (int i = 0; i < size; i++) {
            final Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.setDelayedStart(delayStart);
            }
        }
        super.setDelayedStart(delayStart);
    }


    @Override
    public AnimationSet setDuration(long duration) {
        if (duration != Long.MIN_VALUE) {
            int size = mAnimations.size();
            for (int i = 0; i < size; i++) {
                final Animation animation = mAnimations.get(i);
                if (animation != null) {
                    animation.setDuration(duration);
                }
            }
        }

        return (AnimationSet) super.setDuration(duration);
    }


    @Override
    public AnimationSet setInterpolator(Interpolator interpolator) {
        // Unlike addAnimation, this pushes a null interpolator to every existing child as well.
        int size = mAnimations.size();
        for (int i = 0; i < size; i++) {
            final Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.setInterpolator(interpolator);
            }
        }
        return (AnimationSet) super.setInterpolator(interpolator);
    }


    @Override
    public Animation setReversed(boolean reversed) {
        mSetReversed = true;
        int size = mAnimations.size();
        for (int i = 0; i < size; i++) {
            final Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.setReversed(reversed);
            }
        }
        return super.setReversed(reversed);
    }


    @Override
    public void stop() {
        super.stop();

        // Only children still in mRunning are stopped; each then finishes through its own stopped
        // path on a later tick.
        int size = mRunning.size();
        for (int i = 0; i < size; i++) {
            mRunning.get(i).stop();
        }
    }

    /**
     * Counts child start and finish events for the enclosing set. The set starts on the first
     * child start and is marked finished once the finish count equals mAnimations.size().
     */
    protected class RunningAnimationsListener implements Animation.Listener {

        boolean mHasFinished;
        int mNbrStarted;
        int mNbrFinished;


        @Override
        public void onFinish(Animation animation) {

            mNbrFinished++;
            if (mNbrFinished == mAnimations.size()) {
                mHasFinished = true;
            }
        }


        @Override
        public void onStart(Animation animation) {

            mNbrStarted++;
            // Only the first child start starts the set, so the set's start callbacks fire once
            // per run.
            if (mNbrStarted == 1) {
                mStarted = true;
                notifyStart();
            }
        }


        public void reset() {
            mHasFinished = false;
            mNbrFinished = 0;
            mNbrStarted = 0;
        }
    }
}
