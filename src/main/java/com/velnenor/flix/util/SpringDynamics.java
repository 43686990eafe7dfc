package com.velnenor.flix.util;

/**
 * Spring dynamics that can under-shoot and over-shoot the goal based on the
 * damping ratio.
 */
public class SpringDynamics extends Dynamics {
    /**
     * Damping as defined by the user, not the same as in the dynamics equation.
     * 0=no damping (infinite oscillation), 1=critically damped (softish), >1=
     * overdamped (sticky).
     */
    protected float mDampingRatio;
    /** Spring stiffness */
    protected float mStiffness;
    /** Actual damping */
    protected float mDamping;

    public SpringDynamics() {
        this(100.0f, 0.75f);
    }

    public SpringDynamics(final float stiffness, final float dampingRatio) {
        setSpring(stiffness, dampingRatio);
    }

    @Override
    public boolean hasTarget() {
        return true;
    }

    @Override
    public boolean isAtRest() {
        // Below ratio 1 the spring overshoots and can pass the target at speed, so the velocity
        // must also be under tolerance. At 1 or above, only the distance is tested.
        final boolean valueIsClose = Math.abs(mValue - mTarget) < mDistanceTolerance;
        if (mDampingRatio < 1) {
            final boolean speedIsClose = Math.abs(mVelocity) < mVelocityTolerance;
            return (speedIsClose && valueIsClose);
        } else {
            return valueIsClose;
        }
    }

    @Override
    protected void onUpdate(final int dtMillis) {
        // Velocity verlet integration
        final float dt = (dtMillis / 1000.0f);
        float accel = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        mValue += mVelocity * dt + .5f * accel * dt * dt;
        mVelocity += .5f * accel * dt;
        // The acceleration is recomputed at the new position, using the half-step velocity for the
        // damping term.
        accel = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        mVelocity += .5f * accel * dt;
    }

    public void setSpring(final float stiffness, final float dampingRatio) {
        mStiffness = stiffness;
        mDampingRatio = dampingRatio;
        // c = 2·ratio·√stiffness for unit mass. The defaults 100 and 0.75 give 2·0.75·10 = 15.
        mDamping = 2.0f * dampingRatio * (float) Math.sqrt(stiffness);
    }
}
