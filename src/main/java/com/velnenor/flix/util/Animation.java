package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Class for running animations. <br>
 * It is possible to set interpolators and change range, speed etc. You can also construct an animation set using a
 * set of animations with certain delays. You can also listen to callbacks by using the {@link Animation.Listener}
 * interface.
 */
public abstract class Animation implements Scheduler.ExtendedTask {

    protected ArrayList<Listener> mListeners;

    protected long mTime;
    protected long mStartTime;
    protected long mDuration;
    protected float mInvDuration;
    protected long mDelay;
    protected float mValue;
    protected float mDelta;
    protected float mStart;
    protected float mEnd;
    protected Interpolator mInterpolator;
    protected boolean mStarted;
    protected boolean mStopped;
    protected boolean mReversed;

    protected boolean mAboutToStart;
    protected boolean mAboutToFinish;

    protected boolean mDelayedStart;
    protected boolean mDelayedFinish;


    /**
     * Constructs an animation with zero duration and no delay.
     */
    public Animation() {
        this(0, 0);
    }


    /**
     * Constructs an animation with the given duration and no delay.
     *
     * @param duration the duration of the animation, in milliseconds
     * @see Animation#Animation(long, long)
     */
    public Animation(long duration) {
        this(duration, 0);
    }


    /**
     * Constructs an animation with the given duration and delay.
     *
     * @param duration the duration of the animation, in milliseconds
     * @param delay the delay of the animation (before it starts), in milliseconds
     * @see Animation#Animation(long)
     */
    public Animation(long duration, long delay) {
        mDuration = duration;
        // With zero duration this is infinite, but it is never used then: once started, elapsed is
        // at least 0, so onUpdate takes the finish branch on the first frame.
        mInvDuration = 1f / mDuration;
        mDelay = delay;
        mStart = 0f;
        mEnd = 1f;
        // Finishing is delayed by default. The frame that reaches the end value leaves the task
        // scheduled, and the next frame resets and notifies listeners.
        mDelayedFinish = true;
        init();
        onCreate();
    }


    /**
     * Pushes the final value (the end value, or the start value when reversed) through the
     * interpolator. Returns true only if the animation finished right now. With delayed finish it
     * returns false and sets mAboutToFinish, so the next onUpdate completes it.
     */
    private boolean finish() {
        boolean finished = true;
        float v = mReversed ? 0f : 1f;
        float fraction = mInterpolator != null ? mInterpolator.getInterpolation(v) : v;
        float value = mStart + fraction * (mEnd - mStart);
        mDelta = value - mValue;
        mValue = value;
        onUpdate(value, mDelta);
        if (mDelayedFinish) {
            mAboutToFinish = true;
            finished = false;
        } else {
            reset();
            notifyFinish();
        }
        return finished;
    }


    private void init() {
        mTime = 0;
        mValue = 0f;
        mStarted = false;
        mStopped = false;
        mAboutToStart = false;
        mAboutToFinish = false;
        // -1 marks "start time not fixed yet"; start() replaces it on its first call.
        mStartTime = -1;
    }


    /**
     * Interpolator helper method.
     *
     * @param from the from value of the linear interpolator
     * @param to the to value of the linear interpolator
     * @param t the time value of the linear interpolator between 0 and 1, where 0 will return the from value and 1
     *            will return the to value.
     * @return the interpolated value
     */
    public static float interpolate(float from, float to, float t) {
        // Not clamped: from 10, to 20 and t 0.25 give 12.5, while t 1.5 gives 25.
        return from + t * (to - from);
    }


    /**
     * The first call fixes the start at time plus delay, e.g. time 1000 and delay 200 give 1200.
     * Until a frame reaches that time it returns false and nothing is notified.
     */
    private boolean start(long time) {
        boolean start = true;
        if (mStartTime == -1) {
            mStartTime = time + mDelay;
        }
        if (time >= mStartTime) {
            mStarted = true;
            // With delayed start, the next onUpdate moves mStartTime to that frame's time, so the
            // first animated frame begins at elapsed 0.
            if (mDelayedStart) {
                mAboutToStart = true;
            }
            notifyStart();
        } else {
            start = false;
        }
        return start;
    }


    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>();
        }
        mListeners.add(listener);
    }


    public void clearListeners() {
        if (mListeners != null) {
            mListeners.clear();
        }
    }


    /**
     * Returns the progress of the animation in the range from 0 to 1(exclusive). Will equal 1 when the animation
     * has finished or is about to finish. Will equal 0 when the animation has not yet started or has been reset.
     *
     * @return the progress of the animation
     */
    public float getProgress() {
        // Example: start 1000, mTime 1150, duration 300 gives 0.5. Before the start time, elapsed
        // is negative and the result is 0.
        long elapsed = mTime - mStartTime;
        return mStarted && elapsed >= 0 ? (mAboutToFinish || elapsed >= mDuration) ? 1f
                        : (float) elapsed / mDuration : 0f;
    }


    public float getValue() {
        return mValue;
    }


    /**
     * Checks if this class is running a task.
     *
     * @return true if running a task, false if not
     */
    public boolean isRunning() {
        return mStarted && !mStopped;
    }


    protected void notifyFinish() {
        onFinish();

        // The size is read once, so listeners added during a callback are not called in this
        // round.
        int size = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < size && i < mListeners.size(); i++) {
            mListeners.get(i).onFinish(this);
        }
    }


    protected void notifyStart() {
        onStart();

        int size = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < size; i++) {
            mListeners.get(i).onStart(this);
        }
    }


    @Override
    public void onAddedTo(Scheduler scheduler) {

    }


    /**
     * Will be called right after this object has been created.
     */
    public void onCreate() {

    }


    public void onFinish() {

    }


    @Override
    public void onRemovedFrom(Scheduler scheduler) {

    }


    /**
     * Will be called when this class is about to start.
     */
    public void onStart() {

    }


    /**
     * Updates this object.
     *
     * @param value the value to update with
     * @param delta the delta value
     */
    public abstract void onUpdate(float value, float delta);


    @Override
    public boolean onUpdate(long time) {
        // Order matters. A pending delayed finish is completed before anything else, and returning
        // false takes the task out of the scheduler.
        boolean reenter = true;
        if (mAboutToFinish) {
            reset();
            notifyFinish();
            reenter = false;
        } else {
            if (mAboutToStart) {
                mAboutToStart = false;
                // Re-bases the start to the frame after the one that called start().
                mStartTime = time;
            }
            // After stop() the animation jumps straight to its final value instead of stepping
            // further.
            if (mStopped) {
                reenter = !finish();
            } else {
                if (!mStarted) {
                    if (start(time)) {
                        // Seeds mValue so the first delta is measured from the initial value (the
                        // end value when reversed).
                        mValue = mReversed ? mEnd : mStart;
                    } else {
                        // Still waiting out the delay: keep being scheduled, but leave mTime
                        // untouched.
                        return reenter;
                    }
                }
                mTime = time;
                long elapsed = time - mStartTime;
                if (elapsed >= mDuration) {
                    reenter = !finish();
                } else {

                    // Example: duration 300 and elapsed 75 give v 0.25, or 0.75 when reversed.
                    float v = mReversed ? 1f - elapsed * mInvDuration : elapsed * mInvDuration;
                    float fraction = mInterpolator != null ? mInterpolator.getInterpolation(v) : v;
                    float value = mStart + fraction * (mEnd - mStart);
                    mDelta = value - mValue;
                    mValue = value;
                    onUpdate(value, mDelta);

                    // Handles stop() called from inside the onUpdate callback within the same
                    // frame.
                    if (mStopped && finish()) {
                        reenter = false;
                    }
                }
            }
        }
        return reenter;
    }


    public void reset() {
        init();
    }


    /**
     * Sets the delay of this animation (before it starts), in milliseconds
     *
     * @param delay the delay, in milliseconds
     * @return this object, for chaining
     */
    public Animation setDelay(long delay) {
        mDelay = delay;
        return this;
    }


    /**
     * Sets if this class should finish immediately or delayed.
     *
     * @param delayFinish true to finish delayed, false to finish immediately
     */
    public void setDelayedFinish(boolean delayFinish) {
        mDelayedFinish = delayFinish;
    }


    /**
     * Sets if this class should start immediately or delayed.
     *
     * @param delayStart true to start delayed, false to start immediately
     */
    public void setDelayedStart(boolean delayStart) {
        mDelayedStart = delayStart;
    }


    /**
     * Sets the duration of this animation
     *
     * @param duration the duration of the animation, in milliseconds
     * @return this object, for chaining
     */
    public Animation setDuration(long duration) {
        mDuration = duration;
        // Must stay in step with mDuration, because onUpdate multiplies by this inverse rather
        // than dividing.
        mInvDuration = 1f / mDuration;
        return this;
    }


    /**
     * Sets the interpolator for this animation
     *
     * @param interpolator the interpolator to use
     * @return this object, for chaining
     */
    public Animation setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }


    /**
     * Set the output range used by this animation
     *
     * @param start the start value
     * @param end the end value
     * @return this object, for chaining
     */
    public Animation setRange(float start, float end) {
        mStart = start;
        mEnd = end;
        return this;
    }


    /**
     * Sets whether to play the animation in reverse. If set to true, the animation will progress from the end value to
     * the start value.
     *
     * @param reversed true if the animation should progress from end to start, false if from start to end
     * @return this object, for chaining
     */
    public Animation setReversed(boolean reversed) {
        mReversed = reversed;
        return this;
    }


    /**
     * Stop doing animation and start finishing up.
     */
    public void stop() {
        // Takes effect on the next onUpdate, which snaps to the final value.
        mStopped = true;
    }

    /**
     * Listen to callbacks when an animation starts and finishes.
     */
    public interface Listener {

        /**
         * Triggered when an animation has finished
         *
         * @param animation the animation that has finished.
         */
        void onFinish(Animation animation);


        /**
         * Triggered when an animation has just started
         *
         * @param animation the animation that has started.
         */
        void onStart(Animation animation);

        /**
         * Simple Adapter class for the Animation.Listener, will ease your implementation for simpler listeners.
         */
        abstract class Adapter implements Animation.Listener {

            @Override
            public void onFinish(Animation animation) {

            }


            @Override
            public void onStart(Animation animation) {

            }
        }
    }
}
