package com.velnenor.flix.util;

/**
 * Simulates the physics of an object moving with friction.
 */
public class FrictionDynamics extends Dynamics {

    protected float mFriction;


    /**
     * Creates a {@code FrictionDynamics} type with the provided friction setting.
     * @param friction if 0 then nothing will slow down the velocity
     */
    public FrictionDynamics(float friction) {
        setFriction(friction);
    }


    @Override
    public boolean hasTarget() {
        // No target, so DynamicsTask never snaps the value when finishing.
        return false;
    }


    @Override
    public boolean isAtRest() {
        // Rest depends on velocity only, since there is no target.
        return Math.abs(mVelocity) < mVelocityTolerance;
    }


    @Override
    protected void onUpdate(int timeDelta) {
        // Milliseconds to seconds: 10 ms gives 0.01.
        float dt = timeDelta / 1000f;
        // Deceleration is proportional to velocity. Example: friction 2, velocity 100 and dt 0.01
        // give acceleration -200, and the value grows by 0.99.
        float acceleration = -mFriction * mVelocity;
        mValue += mVelocity * dt + 0.5f * acceleration * dt * dt;

        // The velocity is updated in two halves, the second using the acceleration at the
        // half-updated velocity. In the example it goes 100, then 99, then 98.01.
        mVelocity += 0.5f * acceleration * dt;
        acceleration = -mFriction * mVelocity;
        mVelocity += 0.5f * acceleration * dt;
    }


    /**
     * Sets a friction value. A value of 0 results in no friction
     * causing this object to never become at rest.
     * @param friction the friction coefficient
     */
    public void setFriction(float friction) {
        mFriction = friction;
    }

}
