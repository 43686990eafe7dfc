package com.velnenor.flix.util;

/**
 * Abstract base class for dynamics objects which are used to
 * calculate different physical parameters over time.
 * @see DynamicsTask
 */
public abstract class Dynamics {

    protected float mDistanceTolerance = 0.001f;
    protected float mVelocityTolerance = 0.010000001f;
    protected float mVelocity;

    protected float mTarget;

    protected float mDelta;
    protected float mValue;
    protected float mPrevValue;

    protected long mLastTime;


    protected Dynamics() {
        reset();
    }


    /**
     * Returns the calculated change in value since the last update.
     * @return the delta value
     */
    public float getDelta() {
        return mDelta;
    }


    /**
     * Calculates and returns the distance from the
     * current value to the current target value.
     * @return the distance to the target value
     */
    protected float getDistanceToTarget() {
        return mTarget - mValue;
    }


    /**
     * Returns the target value.
     * @return the target value
     */
    public float getTarget() {
        return mTarget;
    }


    /**
     * Returns the current value.
     * @return this value
     */
    public float getValue() {
        return mValue;
    }


    /**
     * Returns the current velocity.
     * @return the velocity
     */
    public float getVelocity() {
        return mVelocity;
    }


    /**
     * Returns whether a target value is set.
     * @return true if target value is set, false otherwise
     */
    public abstract boolean hasTarget();


    /**
     * Returns true if this dynamics is at rest. This is determined by
     * comparing the velocity and the distance to a target value with tolerance thresholds.
     * @return true if at rest, false otherwise
     * @see Dynamics#setAtRestDistance
     * @see Dynamics#setAtRestVelocity
     */
    public boolean isAtRest() {
        // Both velocity and distance to the target must be under their thresholds.
        boolean atRestVelocity = Math.abs(mVelocity) < mVelocityTolerance;
        boolean atRestDistance = Math.abs(mValue - mTarget) < mDistanceTolerance;
        return atRestVelocity && atRestDistance;
    }


    /**
     * Updates the value with the provided time delta.
     * @param timeDelta the time delta
     */
    protected abstract void onUpdate(int timeDelta);


    /**
     * Reset this dynamics objects to its initial state.
     */
    public void reset() {
        // Makes the next update(time) with any time above 0 see a gap over 500 ms. That first
        // update only records the reference time and does not integrate.
        mLastTime = -500;
        // Makes the next delta measure only changes made after reset, including setValue calls.
        mPrevValue = mValue;
    }


    /**
     * Sets the threshold for the distance to the target value
     * below which this dynamics is considered at rest.
     * @param distance a threshold having the unit of the value
     */
    public void setAtRestDistance(float distance) {
        mDistanceTolerance = distance;
    }


    /**
     * Sets the threshold for the velocity
     * below which this dynamics is considered at rest.
     * @param velocity a threshold having the unit of the velocity
     */
    public void setAtRestVelocity(float velocity) {
        mVelocityTolerance = velocity;
    }


    /**
     * Defines the target value. This is dependent on the dynamics type
     * and the value is often only used when isAtRest() is called.
     * @param target a value having the same unit as the value
     */
    public void setTarget(float target) {
        mTarget = target;
    }


    /**
     * Sets the current value of this dynamics type.
     * @param value a value
     */
    public void setValue(float value) {
        mValue = value;
    }


    /**
     * Sets the current velocity of this dynamics type.
     * @param velocity a velocity
     */
    public void setVelocity(float velocity) {
        mVelocity = velocity;
    }


    /**
     * Updates the value with a time.
     * Note that the time difference must not exceed
     * 500 ms or else no changes will be applied.
     * @param time a time when this value was calculated
     */
    public void update(long time) {

        long timeDelta = (time - mLastTime);
        // A larger gap is dropped entirely, not capped: 600 ms gives no motion. A negative gap
        // gives no steps either.
        if (timeDelta > 500) {
            timeDelta = 0;
        }

        // Spread out update over time
        while (timeDelta > 0) {
            onUpdate((int) Math.min(timeDelta, 10));
            timeDelta -= 10;
        }

        // Calculate the delta
        mDelta = mValue - mPrevValue;
        mPrevValue = mValue;

        // Store time to be used as a reference.
        mLastTime = time;
    }

}
