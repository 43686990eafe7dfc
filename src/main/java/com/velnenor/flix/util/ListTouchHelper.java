package com.velnenor.flix.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides functionality to help implement vertical and horizontal lists. A list is
 * associated with two arbitrary values, a minimum and a maximum. These values define
 * the bounds of the list.
 */
public class ListTouchHelper implements GestureDetector.GestureListener {

    /**
     * This assumes min is not greater than max; setBounds ensures this for the bounds.
     */
    protected static float clamp(final float value, final float min, final float max) {
        return value < min ? min : value > max ? max : value;
    }

    private static final int POSITION_DELTA_INTERVAL = 8;
    private static final int VELOCITY_TIMEOUT = 500;

    // Parameters
    protected float mDpiScaling;

    protected float mDraggingSpeed;

    protected float mFlingSpeed;
    protected float mFlingAcceleration;
    protected float mFlingFriction;

    protected float mSnapStiffness;
    protected float mSnapDamping;

    protected float mSnappedDistanceTolerance;
    protected float mStoppedVelocityThreshold;

    protected float mToSnapVelocityThreshold;

    protected float mFlickVelocityThreshold;
    protected float mFlingVelocityThreshold;

    // Bounds
    protected float mBoundsMin;
    protected float mBoundsMax;
    protected boolean mBoundsEnabled;

    // Rubberband
    protected float mRubberbandSpeedMultiplier;
    protected float mRubberbandLength;
    protected float mRubberbandFriction;
    protected float mRubberbandStiffness;
    protected float mRubberbandDamping;

    protected boolean mRubberbandAtMinBound;
    protected boolean mRubberbandAtMaxBound;

    // State
    protected Scheduler mScheduler;

    protected float mPosition;
    protected float mDeltaPosition;
    protected float mVelocity;

    protected boolean mDragging;

    protected boolean mFlinging;
    protected FrictionDynamics mFlingDynamics;
    protected FlingTask mFlingTask;

    protected boolean mSnapping;
    protected SpringDynamics mSnapDynamics;
    protected SnapTask mSnapTask;

    protected float mDragStartPosition;
    protected float mFlingStartPosition;

    protected boolean mSwiped;
    protected long mLastMoveTime;
    protected boolean mDelayedStop;
    protected boolean mAutoSnappingEnabled;

    protected List<Listener> mListeners;
    protected DisplayMetrics mDisplayMetrics;

    protected int mMoveType;

    protected int mDirection;
    protected boolean mInvertedDirection;

    protected SnappingStrategy mSnappingStrategy;
    protected SnappingStrategy.Snap mSnap;

    /**
     * Creates a {@link com.velnenor.flix.util.ListTouchHelper} object for the given
     * {@link com.velnenor.flix.util.Scheduler} object.
     * <p/>
     * <p>
     * The {@code Scheduler} object is used for the timing of dynamic effects like flinging and
     * snapping.
     * </p>
     * @param context The context whose display metrics will be used to scale the input of the list.
     * @param scheduler A scheduler that will be used for dynamic effects like flinging and
     *            snapping.
     *
     * @see com.velnenor.flix.util.Scheduler
     */
    public ListTouchHelper(final Context context, final Scheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalArgumentException("A Scheduler must be provided");
        }

        // The metrics must be filled before setDefaultParams, which derives mDpiScaling from their
        // DPI values.
        mDisplayMetrics = new DisplayMetrics();

        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(mDisplayMetrics);

        mScheduler = scheduler;
        mListeners = new ArrayList<Listener>();

        // For any non-negative clock value, dt is then at least VELOCITY_TIMEOUT, so the first
        // tracked move starts velocity tracking from zero.
        mLastMoveTime = -VELOCITY_TIMEOUT;
        mDelayedStop = true;

        setDirection(0);
        setDefaultParams();

        // Default snapping strategy
        mSnappingStrategy = new PeriodicSnappingStrategy(1f);

        mSnap = new SnappingStrategy.Snap();

        // Fling handling
        mFlingDynamics = new FrictionDynamics(1.5f);
        mFlingTask = new FlingTask();

        // Snapping
        mSnapDynamics = new SpringDynamics();
        mSnapTask = new SnapTask();
    }

    /**
     * Aborts the current animation effects, removes any dynamic effects from the scheduler, and
     * sets current velocity to 0.
     *
     * @see #abortFling()
     * @see #abortSnap()
     */
    public void abort() {
        // Both effects are stopped before the velocity is cleared, so neither can write a new
        // velocity afterward.
        abortSnap();
        abortFling();
        mVelocity = 0f;
    }

    /**
     * Stops any fling effect and removes it from the scheduler.
     *
     * @see com.velnenor.flix.util.Scheduler
     */
    public void abortFling() {
        // The task is marked aborted first, so it does nothing if an update is still delivered,
        // and then it is removed from the scheduler.
        mFlingTask.abort();
        mScheduler.removeTask(mFlingTask);
    }

    /**
     * Stops any snapping effect and removes it from the scheduler.
     *
     * @see com.velnenor.flix.util.Scheduler
     */
    public void abortSnap() {
        mSnapTask.abort();
        mScheduler.removeTask(mSnapTask);
    }

    /**
     * Adds a Listener to the list. The Listener will receive notifications when the list is
     * changing.
     *
     * @param listener Listener to add to this object
     */
    public void addListener(final Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Adjusts the dragging speed by the given multiplicative factor. The dragging speed controls
     * how much the list moves when dragging occurs.
     *
     * @param factor Multiplicative factor to apply to the current speed value.
     *
     * @see #setDraggingSpeed(float)
     */
    public void adjustDraggingSpeed(final float factor) {
        mDraggingSpeed *= factor;
    }

    /**
     * Adjusts the fling acceleration value by the given multiplicative factor.
     *
     * @param factor The multiplicative factor to apply to the current acceleration value.
     *
     * @see #setFlingAcceleration(float)
     */
    public void adjustFlingAcceleration(final float factor) {
        mFlingAcceleration *= factor;
    }

    /**
     * Adjusts the fling friction by the given multiplicative factor.
     *
     * @param factor A multiplicative factor to apply to the current friction value.
     *
     * @see #setFlingFriction(float)
     */
    public void adjustFlingFriction(final float factor) {
        mFlingFriction *= factor;
    }

    /**
     * Adjusts the fling speed by the given multiplicative factor.
     *
     * @param factor A multiplicative factor to apply to the current speed value.
     *
     * @see #setFlingSpeed(float)
     */
    public void adjustFlingSpeed(final float factor) {
        mFlingSpeed *= factor;
    }

    /**
     * Adjusts the virtual properties that is used to mimic a "rubber band"-like behavior when the
     * current scrolling position is outside the set bounds.
     *
     * @param speedMultiplier The factor whose inverse is applied to the speed multiplier of the
     *            rubber band, and which is applied directly to the friction and damping values of
     *            the rubber band.
     * @param stiffnessFactor The multiplicative factor to apply to the stiffness value of the
     *            rubber band to control the pace of the list when it snaps back.
     * @param lengthMultiplier The multiplicative factor to apply to the current length multiplier
     *            value of the rubber band to control how far the list can be scrolled outside the
     *            bounds.
     *
     * @see #adjustRubberbandSpeedMultiplier(float)
     * @see #adjustRubberbandLength(float)
     * @see #adjustRubberbandFriction(float)
     * @see #adjustRubberbandStiffness(float)
     * @see #adjustRubberbandDamping(float)
     */
    public void adjustRubberband(final float speedMultiplier, final float stiffnessFactor,
            final float lengthMultiplier) {
        // The speed multiplier uses the inverse of the factor, while friction and damping use the
        // factor directly. For example, a factor of 2 halves the stretch speed and doubles
        // friction and damping. A factor of 0 makes the multiplier infinite.
        adjustRubberbandSpeedMultiplier(1f / speedMultiplier);
        adjustRubberbandLength(lengthMultiplier);
        adjustRubberbandFriction(speedMultiplier);
        adjustRubberbandStiffness(stiffnessFactor);
        adjustRubberbandDamping(speedMultiplier);
    }

    /**
     * Adjusts the rubber band damping value by the given multiplicative factor to control how much
     * the pace slows down when the list approaches its target.
     *
     * @param factor The multiplicative factor to apply to the damping value of the rubber band.
     *
     * @see #setRubberbandDamping(float)
     */
    public void adjustRubberbandDamping(final float factor) {
        mRubberbandDamping *= factor;
    }

    /**
     * Adjusts the rubber band friction value by the given multiplicative factor to configure how
     * objects controlled by a rubber band accelerate or decelerate.
     *
     * @param factor The multiplicative factor to apply to the friction.
     *
     * @see #setRubberbandFriction(float)
     */
    public void adjustRubberbandFriction(final float factor) {
        mRubberbandFriction *= factor;
    }

    /**
     * Adjust the rubber band range multiplier value by the given multiplicative factor.
     *
     * @param factor The multiplicative factor to apply to the input value to the length of the
     *            rubber band.
     *
     * @see #setRubberbandLength(float)
     */
    public void adjustRubberbandLength(final float factor) {
        mRubberbandLength *= factor;
    }

    /**
     * Adjusts the rubber band speed multiplier value by the given multiplicative factor to change
     * the pixels moved for each movement that the user makes on the list.
     *
     * @param factor The multiplicative factor to apply to the speed multiplier.
     *
     * @see #setRubberbandSpeedMultiplier(float)
     */
    public void adjustRubberbandSpeedMultiplier(final float factor) {
        mRubberbandSpeedMultiplier *= factor;
    }

    /**
     * Adjusts the rubber band stiffness value by the given multiplicative factor to control the
     * pace of the list when it snaps back.
     *
     * @param factor The multiplicative factor to apply to the stiffness value of the rubber band.
     *
     * @see #setRubberbandStiffness(float)
     */
    public void adjustRubberbandStiffness(final float factor) {
        mRubberbandStiffness *= factor;
    }

    /**
     * Adjusts how any input on this list will be scaled when it is being dragged and when it is
     * being flung.
     * <p/>
     * <p>
     * How much the input is scaled also depends on the DPI of the device.
     * </p>
     *
     * @param draggingSpeedFactor the factor of how much to scale the influence of draggings
     *            performed on the list
     * @param flingSpeedFactor the factor of how much to scale the influence of swipes performed on
     *            the list
     * @param flingAccelerationFactor the multiplicative factor to scale the acceleration
     * @param flingFrictionFactor the multiplicative factor to scale the friction that will be
     *            applied when a fling is finishing
     *
     * @see #adjustDraggingSpeed(float)
     * @see #adjustFlingSpeed(float)
     * @see #adjustFlingAcceleration(float)
     * @see #adjustFlingFriction(float)
     */
    public void adjustScrolling(final float draggingSpeedFactor, final float flingSpeedFactor,
            final float flingAccelerationFactor, final float flingFrictionFactor) {
        adjustDraggingSpeed(draggingSpeedFactor);
        adjustFlingSpeed(flingSpeedFactor);
        adjustFlingAcceleration(flingAccelerationFactor);
        adjustFlingFriction(flingFrictionFactor);
    }

    /**
     * Adjusts the snap damping value by the given multiplicative factor to control how much the
     * pace slows down when the list approaches its target.
     *
     * @param factor The factor to apply to the snap damping value to control how much the pace
     *            slows down when the widget approaches its target.
     *
     * @see #setSnapDamping(float)
     */
    public void adjustSnapDamping(final float factor) {
        mSnapDamping *= factor;
    }

    /**
     * Adjusts the snap stiffness value by the given multiplicative factor to control the pace of
     * the list at the start of a snap.
     *
     * @param factor The factor to apply to the snap stiffness value to control the pace of the list
     *            at the start of a snap.
     *
     * @see #setSnapStiffness(float)
     */
    public void adjustSnapStiffness(final float factor) {
        mSnapStiffness *= factor;
    }

    /**
     * @see #adjustSnapStiffness(float)
     * @see #adjustSnapDamping(float)
     */
    public void adjustSnapping(final float stiffnessFactor, final float dampingFactor) {
        adjustSnapStiffness(stiffnessFactor);
        adjustSnapDamping(dampingFactor);
    }

    /**
     * Removes all Listeners.
     */
    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Gets the associated bounds maximum value.
     *
     * @return The associated bounds maximum value
     *
     * @see #getBoundsMin()
     */
    public float getBoundsMax() {
        return mBoundsMax;
    }

    /**
     * Gets the associated bounds minimum value.
     *
     * @return The associated bounds minimum value
     *
     * @see #getBoundsMax()
     */
    public float getBoundsMin() {
        return mBoundsMin;
    }

    /**
     * Gets the currently activated snapping index.
     *
     * @return The snap index closest to the current position of the list.
     */
    public int getCurrent() {
        // This refills mSnap around the current position as a side effect, so later calls that
        // read mSnap see these values.
        requestSnap(mPosition);
        return getNearestSnapIndex();
    }

    /**
     * Gets the nearest snapping index to the current snapping position.
     *
     * @return The nearest snap index in relation to the current snapping position
     *
     * @see #getNearestSnapPosition()
     */
    protected int getNearestSnapIndex() {
        return getNearestSnapIndex(mSnap.mPosition);
    }

    /**
     * Gets the nearest snapping index in relation to the given position.
     *
     * @param position The position to get the nearest snapping index from
     *
     * @return The nearest snapping index in relation to the given position
     *
     * @see #getNearestSnapPosition()
     */
    protected int getNearestSnapIndex(final float position) {
        // On an exact tie between the two points, the next index is returned.
        return position - mSnap.mPositionPrev < mSnap.mPositionNext - position ? mSnap.mIndexPrev
                : mSnap.mIndexNext;
    }

    /**
     * Gets the nearest snapping position of the current snapping position.
     *
     * @return The nearest snapping position of the current snapping position
     *
     * @see #getNearestSnapIndex()
     * @see #getNearestSnapIndex(float)
     */
    protected float getNearestSnapPosition() {
        // Like getNearestSnapIndex, ties resolve to the next point.
        return mSnap.mPosition - mSnap.mPositionPrev < mSnap.mPositionNext - mSnap.mPosition ? mSnap.mPositionPrev
                : mSnap.mPositionNext;
    }

    /**
     * Gets the current position of the list.
     *
     * @return The current position of the list
     */
    public float getPosition() {
        return mPosition;
    }

    /**
     * Gets the snapping position according to the snapping strategy.
     *
     * @return The snapping position according to the snapping strategy
     *
     * @see ListTouchHelper.SnappingStrategy
     */
    protected float getSnapPosition(final boolean backward) {
        final float posA = backward ? mSnap.mPositionPrev : mSnap.mPositionNext;
        final float posB = backward ? mSnap.mPositionNext : mSnap.mPositionPrev;

        // Resistance is a fraction of the gap between the two points. For example, a resistance of
        // 0.3 with points at 2 and 3 keeps posA while the position is within 0.3 of it.
        final float resistance = Math.abs(mSnap.mResistance * (posB - posA));

        return Math.abs(mSnap.mPosition - posA) < resistance ? posA : posB;
    }

    /**
     * Gets the current snap target value of this list.
     *
     * @return The current snap target value of this list
     */
    public float getSnapTarget() {
        return mSnapDynamics.getTarget();
    }

    /**
     * Checks if there is ongoing fling effect in the {@link com.velnenor.flix.util.Scheduler}.
     *
     * @return <code>true</code> if there is a ongoing fling effect, <code>false</code> otherwise.
     *
     * @see com.velnenor.flix.util.Scheduler
     */
    public boolean isFlinging() {
        return mFlinging;
    }

    /**
     * Checks if there is ongoing snapping effect in the {@link com.velnenor.flix.util.Scheduler}.
     *
     * @return <code>true</code> if there is a ongoing snapping effect, <code>false</code>
     *         otherwise.
     *
     * @see com.velnenor.flix.util.Scheduler
     */
    public boolean isSnapping() {
        return mSnapping;
    }

    /**
     * Jumps immediately to the given position.
     *
     * @param position The new position for the list to jump too.
     */
    protected void jumpTo(final float position) {
        moveBegin();
        // Listeners get a start, a single move and a stop, as they would for a gesture.
        moveTo(position);
        moveEnd();
    }

    /**
     * Moves the list by the given delta, applying the bounds and the rubber band.
     *
     * @param delta The distance to move.
     * @param immediate <code>true</code> to reset the velocity instead of tracking it.
     * @param moveType 0 for a direct move, 1 for a drag, 2 for a fling and 3 for a snap.
     */
    protected void move(final float delta, final boolean immediate, final int moveType) {
        mMoveType = moveType;
        float pos = mPosition + delta;

        // Rubber band
        if (mBoundsEnabled) {
            // The rubber band only acts on motion that points further out. A move back toward the
            // bounds, even from outside them, is applied unscaled.
            if (pos < mBoundsMin && delta < 0) {
                if (mRubberbandAtMinBound) {
                    // Already past the bound, the whole delta is scaled. When the move crosses the
                    // bound, only the overshoot is scaled. For example, with min 0, position 0.2,
                    // delta -0.5 and multiplier 0.3, pos becomes 0 + (-0.3 * 0.3) = -0.09.
                    pos = mPosition < mBoundsMin ? mPosition + delta * mRubberbandSpeedMultiplier
                            : mBoundsMin + (pos - mBoundsMin) * mRubberbandSpeedMultiplier;

                    // The stretch can never exceed mRubberbandLength beyond the bound, whatever
                    // the input speed.
                    if (pos < mBoundsMin - mRubberbandLength) {
                        pos = mBoundsMin - mRubberbandLength;
                    }
                } else {
                    // With the rubber band off at this side, the position is pinned exactly to the
                    // bound.
                    pos = mBoundsMin;
                }
            } else if (pos > mBoundsMax && delta > 0) {
                if (mRubberbandAtMaxBound) {
                    pos = mPosition > mBoundsMax ? mPosition + delta * mRubberbandSpeedMultiplier
                            : mBoundsMax + (pos - mBoundsMax) * mRubberbandSpeedMultiplier;

                    if (pos > mBoundsMax + mRubberbandLength) {
                        pos = mBoundsMax + mRubberbandLength;
                    }
                } else {
                    pos = mBoundsMax;
                }
            }
        }

        if (immediate) {
            mVelocity = 0f;
            mLastMoveTime = -VELOCITY_TIMEOUT;
        } else {
            // Smooth velocity calculation
            final long time = mScheduler.getTime();
            final long dt = time - mLastMoveTime;

            if (dt >= VELOCITY_TIMEOUT) {
                // Too long since the last tracked move, restart velocity tracking
                mVelocity = 0f;
                mLastMoveTime = time;
            } else if (dt >= POSITION_DELTA_INTERVAL) {
                final float weight1 = 0.85f;
                final float weight2 = 0.15f;
                // The raw step is the position change times 1e-3, divided by the elapsed clock
                // ticks. Each sample adds 15% to the running velocity and the old value keeps 85%.
                // For example, a step of 0.08 over 16 ticks gives 0.08 * 1e-3 / 16 = 5e-6, which
                // moves a velocity of 0 to 7.5e-7.
                final float smoothVelocity = (pos - mPosition) * 1e-3f / (time - mLastMoveTime);
                mVelocity = mVelocity * weight1 + smoothVelocity * weight2;

                mLastMoveTime = time;
            }
        }

        // The delta records the applied step after the rubber band and clamping, not the requested
        // one.
        mDeltaPosition = pos - mPosition;
        mPosition = pos;

        // The listener count is read once before the loop; the same pattern is used by every
        // notification below.
        final int len = mListeners.size();
        for (int i = 0; i < len; i++) {
            mListeners.get(i).onMove(mPosition, mVelocity);
        }
    }

    public void moveBegin() {
        notifyMoveStarted();
    }

    public void moveEnd() {
        notifyStopped();
    }

    /**
     * Moves the list to the given position.
     *
     * @param position The position to move the list.
     */
    public void moveTo(final float position) {
        // This resets velocity tracking, so the next tracked move after a programmatic jump does
        // not mix in stale timing.
        mLastMoveTime = -VELOCITY_TIMEOUT;
        move(position - mPosition, true, 0);
        // The velocity stays zero after listeners have seen the move.
        mVelocity = 0f;
    }

    protected void notifyMoveStarted() {
        final int len = mListeners.size();
        for (int i = 0; i < len; i++) {
            mListeners.get(i).onMoveStarted(mPosition, mVelocity);
        }
    }

    /**
     * Notifies the Listeners that the current fling and/or snap effect have finished.
     */
    protected void notifyStopped() {
        final int len = mListeners.size();
        for (int i = 0; i < len; i++) {
            mListeners.get(i).onStop(mPosition);
        }
    }

    @Override
    public void onClick(float x, float y, MotionEvent motionEvent) {
    }

    @Override
    public void onDrag(final float x, final float y, float dx, float dy,
            final MotionEvent motionEvent) {
        // Any non-zero direction follows the horizontal component of the input.
        if (mDirection != 0) {
            dy = dx;
        }

        if (mInvertedDirection) {
            dy = -dy;
        }

        // Drag input is scaled by both the speed and the DPI factor before the rubber band
        // applies.
        move(dy * mDraggingSpeed * mDpiScaling, false, 1);
    }

    @Override
    public void onDraggingStarted(final float dx, final float dy) {
        mDragging = true;
        notifyMoveStarted();
    }

    @Override
    public boolean onLongPress(float x, float y, MotionEvent motionEvent) {
        // We did not handle this
        return false;
    }

    @Override
    public void onPress(final float x, final float y, final MotionEvent motionEvent) {
        // The swipe flag is reset on each press, so onReleased only skips its snap handling for
        // the gesture that actually swiped.
        mSwiped = false;
        mDragStartPosition = mPosition;

        if (isFlinging()) {
            abortFling();
        }

        if (isSnapping()) {
            abortSnap();
        }

        // Any motion from an interrupted fling or snap is discarded, so the next drag tracks
        // velocity from zero.
        mVelocity = 0;

        final int len = mListeners.size();
        for (int i = 0; i < len; i++) {
            mListeners.get(i).onPress(mPosition);
        }
    }

    @Override
    public void onReleased() {
        mDragging = false;

        // The short-circuit order matters. A release after a swipe leaves the fling or flick in
        // charge. Being out of bounds wins over auto-snapping. onStop fires here only when nothing
        // has started, or is still running, a snap.
        if (!mSwiped && !snapToBounds() && (!mAutoSnappingEnabled || !snapToClosest())
                && !mScheduler.hasTask(mSnapTask)) {
            notifyStopped();
        }
    }

    @Override
    public void onSecondaryClick(float x, float y, MotionEvent motionEvent) {
    }

    @Override
    public void onSwipe(final float x, final float y, float dx, float dy,
            final MotionEvent motionEvent) {
        if (mDirection != 0) {
            dy = dx;
        }

        mFlingStartPosition = mPosition;
        // The fling dynamics track distance from the swipe start, so they start at zero.
        mFlingDynamics.setValue(0);

        final float direction = dy < 0 ? -1 : 1;

        // The sign is taken out before Math.pow, because a negative base with a fractional
        // exponent yields NaN. For example, dy -500 with speed 4e-3, scaling 1 and acceleration 1
        // gives -2.
        float velocity = direction
                * (float) Math.pow(direction * dy * mFlingSpeed * mDpiScaling, mFlingAcceleration);

        // Inversion is applied after the power curve, so acceleration behaves the same in both
        // directions.
        if (mInvertedDirection) {
            velocity = -velocity;
        }

        final float velocityAbs = Math.abs(velocity);
        // Fling is tested before flick. With equal thresholds, as in the defaults of 0.25, every
        // swipe above the threshold flings and the flick branch is never reached.
        if (velocityAbs > mFlingVelocityThreshold) {
            mSwiped = true;
            mFlingDynamics.setVelocity(velocity);
            mFlingDynamics.reset();

            mFlingTask.init(velocity);
            mScheduler.addTask(mFlingTask);

            final int len = mListeners.size();
            for (int i = 0; i < len; i++) {
                mListeners.get(i).onFling(mPosition, velocity);
            }

            // Run the first update right away
            mScheduler.updateTask(mFlingTask);
        } else if (velocityAbs > mFlickVelocityThreshold) {
            mSwiped = true;

            float dest;

            // The flick only happens when the strategy can supply snap points; otherwise the swipe
            // only sets mSwiped.
            if (requestSnap(mPosition)) {
                // A flick moves one snap point in the direction of travel: to the previous point
                // for negative velocity, otherwise to the next.
                dest = velocity < 0 ? mSnap.mPositionPrev : mSnap.mPositionNext;
                snapTo(dest, velocity);

                final int len = mListeners.size();
                for (int i = 0; i < len; i++) {
                    mListeners.get(i).onFlick(mPosition, dest, velocity);
                }

                // Run the first update right away
                mScheduler.updateTask(mSnapTask);
            }
        }
    }

    /**
     * Removes the given Listener from this list.
     *
     * @param listener The Listener to remove from this list.
     */
    public void removeListener(final Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Requests to snap to a value, the closest value depending on the snapping strategy.
     *
     * @see #setSnappingStrategy(ListTouchHelper.SnappingStrategy)
     *
     * @return boolean Snapping was successful or not
     */
    protected boolean requestSnap(final float position) {
        if (mSnappingStrategy == null) {
            throw new IllegalStateException("A SnappingStrategy must be set.");
        }

        // The previous snap points are cleared before the strategy fills them. A strategy that
        // returns false may leave them unset.
        mSnap.reset();
        mSnap.mPosition = position;

        return mSnappingStrategy.onRequestSnap(this, position, mSnap);
    }

    /**
     * Sets the associated snapping mode.
     * <p/>
     * <p>
     * If autoSnap is <code>true</code>, every fling and release will cause the list to snap to
     * the nearest index of the currently set snapping strategy.
     * </p>
     *
     * @param snap <code>true</code> to associate the list to snap to any swipes made,
     *            <code>false</code> otherwise
     */
    public void setAutoSnapping(final boolean snap) {
        mAutoSnappingEnabled = snap;
    }

    /**
     * Sets the associated bounds for this list.
     *
     * @param min the minimum boundary value to set
     * @param max the maximum boundary value to set
     */
    public void setBounds(final float min, final float max) {
        mBoundsEnabled = true;
        mBoundsMin = min;
        // max is raised to min when it is smaller, so mBoundsMin is never above mBoundsMax and
        // clamp gets an ordered range.
        mBoundsMax = Math.max(min, max);

        final int len = mListeners.size();
        for (int i = 0; i < len; i++) {
            mListeners.get(i).onBoundsChanged(true, mBoundsMin, mBoundsMax);
        }
    }

    /**
     * Sets the default parameters for this list.
     *
     * @see #setDpiScaling(float)
     * @see #setDraggingSpeed(float)
     * @see #setFlingSpeed(float)
     * @see #setFlingAcceleration(float)
     * @see #setFlingFriction(float)
     * @see #setSnapStiffness(float)
     * @see #setSnapDamping(float)
     * @see #setRubberbandEnabled(boolean, boolean)
     * @see #setRubberbandSpeedMultiplier(float)
     * @see #setRubberbandLength(float)
     * @see #setRubberbandFriction(float)
     * @see #setRubberbandStiffness(float)
     * @see #setRubberbandDamping(float)
     * @see #setFlickVelocityThreshold(float)
     * @see #setFlingVelocityThreshold(float)
     * @see #setStoppedVelocityThreshold(float)
     * @see #setToSnapVelocityThreshold(float)
     * @see #setSnappedDistanceTolerance(float)
     */
    public void setDefaultParams() {
        // This is the ratio of the base of 240 DPI to the average of the x and y DPI. For example,
        // a display at 480 DPI on both axes gives 0.5, halving input so that physical finger
        // distance maps the same on every density.
        mDpiScaling = 240f / ((mDisplayMetrics.ydpi + mDisplayMetrics.xdpi) / 2f);

        setDraggingSpeed(3e-3f);
        setFlingSpeed(4e-3f);
        setFlingAcceleration(1f);
        setFlingFriction(1.5f);
        setSnapStiffness(150f);
        setSnapDamping(1f);

        // RubberBand
        setRubberbandEnabled(true, true);
        setRubberbandSpeedMultiplier(0.3f);
        setRubberbandLength(1f);
        setRubberbandFriction(24f);
        setRubberbandStiffness(300f);
        setRubberbandDamping(1f);

        setFlickVelocityThreshold(0.25f);
        setFlingVelocityThreshold(0.25f);
        setStoppedVelocityThreshold(0.01f);
        setToSnapVelocityThreshold(2.5f);
        setSnappedDistanceTolerance(0.002f);
    }

    /**
     * Sets the associated direction.
     *
     * @param direction <code>0</code> to follow the {@code dy} component of the input, any other
     *            value to follow the {@code dx} component
     */
    public void setDirection(final int direction) {
        setDirection(direction, false);
    }

    /**
     * Sets the associated direction and whether it is inverted or not.
     */
    public void setDirection(final int direction, final boolean inverted) {
        mDirection = direction;
        mInvertedDirection = inverted;
    }

    /**
     * Sets the associated DPI scaling for this list.
     * <p/>
     * <p>
     * This parameter is considered to improve precision and responsiveness onto different DPI
     * devices based on a base DPI of 240.
     * </p>
     *
     * @param scaling The scaling value to set
     */
    public void setDpiScaling(final float scaling) {
        mDpiScaling = scaling;
    }

    /**
     * Sets the speed value to multiply draggings by.
     *
     * @param speed The new speed that is used to multiply draggings by
     */
    public void setDraggingSpeed(final float speed) {
        mDraggingSpeed = speed;
    }

    private final boolean isThresholdDisabled(final float x) {
        // This comparison is true only for NaN, which is how callers disable a threshold.
        return x != x;
    }

    /**
     * Sets the threshold velocity that is needed for the list to perform a flick. The velocity
     * indicates scroll speed. A flick occurs when the speed of a finger swipe is higher then the
     * configured threshold velocity.
     *
     * @param velocity The threshold velocity to be used to determine if the list should perform a
     *            flick. Setting it to NaN disables flicks.
     */
    public void setFlickVelocityThreshold(final float velocity) {
        // Because the swipe check is a strict "greater than" comparison, an infinite threshold
        // turns flicks off entirely.
        mFlickVelocityThreshold = isThresholdDisabled(velocity) ? Float.POSITIVE_INFINITY
                : velocity;
    }

    /**
     * Sets the acceleration of all swipes performed on the list.
     *
     * @param acceleration The acceleration to set.
     */
    public void setFlingAcceleration(final float acceleration) {
        mFlingAcceleration = acceleration;
    }

    /**
     * Sets the friction that will be applied when a fling ends.
     *
     * @param friction The friction to set
     */
    public void setFlingFriction(final float friction) {
        mFlingFriction = friction;
    }

    /**
     * Sets the speed value that is used to multiply swipes by.
     *
     * @param speed The new speed that is used to multiply swipes by.
     */
    public void setFlingSpeed(final float speed) {
        mFlingSpeed = speed;
    }

    /**
     * Sets the threshold velocity that is needed for the list to perform a fling. The velocity
     * indicates scroll speed. A fling occurs when the speed of a finger swipe is higher then the
     * configured threshold velocity.
     *
     * @param velocity The threshold velocity to be used to determine if the list should perform a
     *            fling. Setting it to NaN disables flings.
     */
    public void setFlingVelocityThreshold(final float velocity) {
        mFlingVelocityThreshold = isThresholdDisabled(velocity) ? Float.POSITIVE_INFINITY
                : velocity;
    }

    /**
     * Sets the pixel-precise parameter set.
     */
    public void setPixelPreciseParams() {
        // The pixel thresholds are scaled by the shorter side of the display. For example, on a
        // 1080 by 1920 display the fling threshold becomes 0.25 * 1080 = 270.
        final float size = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);

        mDpiScaling = 1f;
        setDraggingSpeed(1f);
        setFlingSpeed(1f);
        setSnappedDistanceTolerance(0.5f);
        setToSnapVelocityThreshold(2.5f * size);
        setStoppedVelocityThreshold(0.01f * size);
        setFlingVelocityThreshold(0.25f * size);
        setFlickVelocityThreshold(0.25f * size);
        setRubberbandLength(1f * size);
    }

    /**
     * Sets the rubber band damping value which control how much the pace slows down when the widget
     * approaches its target.
     *
     * @param damping The damping value to set
     */
    public void setRubberbandDamping(final float damping) {
        mRubberbandDamping = damping;
    }

    /**
     * Sets the associated rubber band to exist at the minimum, maximum, or both boundary values.
     *
     * @param atMinBound <code>true</code> to associate the rubber band to exist at the minimum
     *            bound value, <code>false</code> otherwise
     * @param atMaxBound <code>true</code> to associate the rubber band to exist at the maximum
     *            bound value, <code>false</code> otherwise
     */
    public void setRubberbandEnabled(final boolean atMinBound, final boolean atMaxBound) {
        mRubberbandAtMinBound = atMinBound;
        mRubberbandAtMaxBound = atMaxBound;
    }

    /**
     * Sets the rubber band parameter which controls how objects controlled by a rubber band
     * accelerate or decelerate.
     * <p/>
     * <p>
     * A high value will make rubber band objects decelerate quicker.
     * </p>
     *
     * @param friction The friction to set
     */
    public void setRubberbandFriction(final float friction) {
        mRubberbandFriction = friction;
    }

    /**
     * Sets the (maximum) range of the rubber band.
     *
     * @param length The range that the list is allowed to be stretched beyond its bounds. This is
     *            a maximum value; the actual range that is reached depends on the forces affecting
     *            the list, such as fling speed and friction.
     */
    public void setRubberbandLength(final float length) {
        mRubberbandLength = length;
    }

    /**
     * Sets the multiplier that controls how much the list moves in relation to the user input while
     * the list is stretched beyond its boundaries.
     * <p>
     * <p>
     * A low value makes it harder to increase the list range.
     * </p>
     *
     * @param speed The speed that is used to multiply swipes by.
     */
    public void setRubberbandSpeedMultiplier(final float speed) {
        mRubberbandSpeedMultiplier = speed;
    }

    /**
     * Sets a rubber band stiffness value which controls the pace of the list when it snaps back.
     *
     * @param stiffness The stiffness to set
     */
    public void setRubberbandStiffness(final float stiffness) {
        mRubberbandStiffness = stiffness;
    }

    /**
     * Sets a damping value which controls how much the pace of the list slows down when the widget
     * approaches its target.
     *
     * @param damping The damping value to set
     */
    public void setSnapDamping(final float damping) {
        mSnapDamping = damping;
    }

    /**
     * Sets a stiffness value which controls the pace of the list at the start of a snap.
     *
     * @param stiffness The stiffness value to set
     */
    public void setSnapStiffness(final float stiffness) {
        mSnapStiffness = stiffness;
    }

    /**
     * Sets the distance tolerance value to be reached for the list to be considered snapped.
     *
     * @param distance The distance to be considered when stopping a snapping operation
     */
    public void setSnappedDistanceTolerance(final float distance) {
        mSnappedDistanceTolerance = distance;
    }

    /**
     * Sets a snapping strategy.
     *
     * @param snappingStrategy Set SnappingStrategy object containing snapping function.
     */
    public void setSnappingStrategy(final SnappingStrategy snappingStrategy) {
        mSnappingStrategy = snappingStrategy;
    }

    /**
     * Sets the threshold velocity that is needed for the list to no longer be considered in motion.
     * This threshold velocity must be reached to call the onStop method of {@link Listener}.
     *
     * @param velocity The threshold velocity to be used to determine if the list is considered to
     *            be in a state of rest.
     */
    public void setStoppedVelocityThreshold(final float velocity) {
        // Stop checks use "less than", so negative infinity means the list is never considered
        // stopped by velocity.
        mStoppedVelocityThreshold = isThresholdDisabled(velocity) ? Float.NEGATIVE_INFINITY
                : velocity;
    }

    /**
     * Sets the velocity threshold when to snap elastically. If velocity is below this value when
     * reaching the bounds, an elastic snap will occur. A high value makes the list snap faster. A
     * low value makes the list not snap until its velocity is close to 0.
     *
     * @param velocity The threshold when to snap elastically.
     */
    public void setToSnapVelocityThreshold(final float velocity) {
        // An infinite negative threshold means velocity never falls below it, so a fling never
        // hands over to a snap.
        mToSnapVelocityThreshold = isThresholdDisabled(velocity) ? Float.NEGATIVE_INFINITY
                : velocity;
    }

    /**
     * Starts snapping the list. When the list is outside a bound and the end value is at or beyond
     * that bound, the list snaps to the bound using the rubber band spring.
     *
     * @param currentValue The current position of the list.
     * @param endValue The end value of the snapping target.
     * @param speed The initial velocity of the snapping.
     * @param time The current clock value.
     */
    protected void snap(final float currentValue, final float endValue, final float speed,
            final long time) {
        if (!mBoundsEnabled) {
            snap(currentValue, endValue, speed, time, false);
        } else if (currentValue < mBoundsMin && endValue <= mBoundsMin) {
            snap(currentValue, mBoundsMin, speed, time, true);
        } else if (currentValue > mBoundsMax && endValue >= mBoundsMax) {
            snap(currentValue, mBoundsMax, speed, time, true);
        } else {
            snap(currentValue, endValue, speed, time, false);
        }
    }

    /**
     * Starts snapping the list towards the given target.
     *
     * @param currentValue The current position of the list.
     * @param endValue The end value of the snapping target.
     * @param speed The initial velocity of the snapping.
     * @param time The current clock value.
     * @param isRubberBand <code>true</code> if the elasticity (rubber band) of the list should be
     *            used, <code>false</code> otherwise.
     */
    protected void snap(final float currentValue, final float endValue, final float speed,
            final long time, final boolean isRubberBand) {
        float value = endValue;
        if (mBoundsEnabled) {
            // With bounds enabled, the target is clamped into them. A snap therefore always
            // settles inside the bounds, even when the strategy's point lies outside.
            value = clamp(value, mBoundsMin, mBoundsMax);
        }

        if (isRubberBand) {
            mSnapDynamics.setSpring(mRubberbandStiffness, mRubberbandDamping);
        } else {
            mSnapDynamics.setSpring(mSnapStiffness, mSnapDamping);
        }

        mSnapDynamics.setValue(currentValue);
        mSnapDynamics.setVelocity(speed);
        // The spring counts as at rest only when it is both within the distance tolerance and
        // below the stopped velocity threshold.
        mSnapDynamics.setAtRestDistance(mSnappedDistanceTolerance);
        mSnapDynamics.setAtRestVelocity(mStoppedVelocityThreshold);
        mSnapDynamics.setTarget(value);
        mSnapDynamics.reset();

        mSnapping = true;
        mSnapTask.init();
        // The task is removed and added again so a snap that is already running restarts with the
        // new spring state. onAddedTo sets mSnapping again.
        mScheduler.removeTask(mSnapTask);
        mScheduler.addTask(mSnapTask);

        final int len = mListeners.size();
        for (int i = 0; i < len; i++) {
            mListeners.get(i).onSnap(currentValue, value);
        }

        // Running the first step at once means the list starts moving in the same frame as the
        // snap request.
        mScheduler.updateTask(mSnapTask);
    }

    /**
     * Snaps the list to the given target value.
     *
     * @param value The target value to snap the value of the list too.
     */
    public void snapTo(final float value) {
        // Passing through the four-argument snap lets a target beyond a bound use the rubber band
        // spring.
        snap(mPosition, value, 0, mScheduler.getTime());
    }

    /**
     * Snaps the list to the given destination. The snap starts from rest; the given speed is not
     * used.
     *
     * @param destPosition The destination position of the snap.
     * @param speed The current speed.
     */
    protected void snapTo(final float destPosition, final float speed) {
        // The snap starts from rest; the speed argument does not reach the spring.
        snap(mPosition, destPosition, 0, mScheduler.getTime());
    }

    /**
     * Decelerates towards the bounds.
     *
     * @return <code>true</code> if the list will be snapped towards the bounds.
     */
    public boolean snapToBounds() {
        return snapToBounds(false);
    }

    /**
     * Decelerates towards the bounds, using the snapping parameters. If the current float mPosition
     * is below the min boundaries or above max boundaries, then the value will be decelerated
     * towards the bound.
     *
     * @param immediate <code>true</code> if the list is to be immediately moved to the target
     *            boundary
     *
     * @return <code>true</code> if the list has been moved towards the closest/nearest bound,
     *         <code>false</code> otherwise.
     */
    public boolean snapToBounds(final boolean immediate) {
        // Without bounds nothing is out of range, so no snap starts and false is returned.
        if (mBoundsEnabled) {
            if (mPosition < mBoundsMin) {
                if (immediate) {
                    jumpTo(mBoundsMin);
                } else {
                    snap(mPosition, mBoundsMin, 0f, mScheduler.getTime());
                }
                return true;
            } else if (mPosition > mBoundsMax) {
                if (immediate) {
                    jumpTo(mBoundsMax);
                } else {
                    snap(mPosition, mBoundsMax, 0f, mScheduler.getTime());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Snaps to the closest index depending on the snapping strategy.
     *
     * @return <code>true</code> if needed parameters were set for the snapping animation to
     *         initialize
     *
     * @see #setSnappingStrategy(ListTouchHelper.SnappingStrategy)
     */
    public boolean snapToClosest() {
        return snapToClosest(false);
    }

    /**
     * Snaps the list to the closest value.
     *
     * @param immediate <code>true</code> if the list is to be immediately moved to the target.
     *
     * @return <code>true</code> if needed parameters were set for the snapping animation to
     *         initialize.
     */
    public boolean snapToClosest(final boolean immediate) {
        boolean snapped = false;

        // Nothing moves when the strategy cannot supply snap points.
        if (requestSnap(mPosition)) {
            if (immediate) {
                jumpTo(getNearestSnapPosition());
            } else {
                snap(mPosition, getNearestSnapPosition(), 0f, mScheduler.getTime());
            }

            snapped = true;
        }

        return snapped;
    }

    public interface Listener {

        /**
         * Called when the bounds of the widget has changed.
         *
         * @param valid if the bounds are now valid
         * @param min the new minimum bound value of the widget
         * @param max the new maximum bound value of the widget
         */
        void onBoundsChanged(boolean valid, float min, float max);

        /**
         * Called when the list is flicked.
         *
         * @param position the current position of the list.
         * @param target the target value of the snap.
         * @param velocity the current velocity.
         */
        void onFlick(float position, float target, float velocity);

        /**
         * Called when the list is flung upon a swipe.
         *
         * @param position the position where the fling starts.
         * @param velocity the current velocity.
         */
        void onFling(float position, float velocity);

        /**
         * Called when the position of the list changes.
         *
         * @param position the new position.
         * @param velocity the current velocity.
         */
        void onMove(float position, float velocity);

        /**
         * Called when the list starts to move.
         *
         * @param position the position where the move started.
         * @param velocity the initial velocity.
         */
        void onMoveStarted(float position, float velocity);

        /**
         * Called when the list is pressed.
         *
         * @param position the position at which the press occurred.
         */
        void onPress(float position);

        /**
         * Called when a snapping animation is started.
         *
         * @param position the initial position.
         * @param target the target position.
         */
        void onSnap(float position, float target);

        /**
         * Called when the list stops moving.
         *
         * @param position the position where the list stopped.
         */
        void onStop(float position);

        /**
         * Adapter for easier implementation.
         */
        public abstract class Adapter implements Listener {

            @Override
            public void onBoundsChanged(final boolean valid, final float min, final float max) {
            }

            @Override
            public void onFlick(final float position, final float target, final float velocity) {
            }

            @Override
            public void onFling(final float position, final float velocity) {
            }

            @Override
            public void onMove(final float position, final float velocity) {
            }

            @Override
            public void onMoveStarted(final float position, final float velocity) {
            }

            @Override
            public void onPress(final float position) {
            }

            @Override
            public void onSnap(final float position, final float target) {
            }

            @Override
            public void onStop(final float position) {
            }
        }
    }

    protected class SnapTask implements Scheduler.ExtendedTask {
        protected boolean mHasStopped;
        protected boolean mWasAborted;

        public void abort() {
            mWasAborted = true;
        }

        public void init() {
            mWasAborted = false;
            mHasStopped = false;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            // mSnapping follows the scheduler membership, so isSnapping() is true exactly while
            // the task is registered.
            mSnapping = true;
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            mSnapping = false;
        }

        @Override
        public boolean onUpdate(final long time) {
            boolean needMoreTime = false;
            // An aborted task returns false, so an update that still arrives after abort() ends
            // the task without moving the list.
            if (!mWasAborted) {
                if (mHasStopped) {
                    notifyStopped();
                } else {
                    mSnapDynamics.update(time);

                    if (mSnapDynamics.isAtRest()) {
                        // The list lands exactly on the target. This removes the up to
                        // mSnappedDistanceTolerance left when the spring counts as at rest.
                        moveTo(mSnapDynamics.getTarget());
                        mVelocity = 0f;
                        // With a delayed stop, onStop is sent on the following update rather than
                        // in the same frame as the final move. The task asks for one more tick to
                        // do this.
                        if (!mDelayedStop) {
                            notifyStopped();
                        } else {
                            mHasStopped = true;
                            needMoreTime = true;
                        }
                    } else {
                        move(mSnapDynamics.getValue() - mPosition, false, 3);
                        needMoreTime = true;
                    }
                }
            }

            return needMoreTime;
        }
    }

    protected class FlingTask implements Scheduler.ExtendedTask {
        protected boolean mHasStopped;
        protected boolean mWasAborted;
        protected int mFlingDirection;

        public void abort() {
            mWasAborted = true;
        }

        public void init(final float velocity) {
            mWasAborted = false;
            mHasStopped = false;
            // A velocity of exactly zero counts as the positive direction.
            mFlingDirection = velocity < 0 ? 0 : 1;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            // mFlinging is kept in step with the scheduler through these callbacks.
            mFlinging = true;
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            mFlinging = false;
        }

        @Override
        public boolean onUpdate(final long time) {
            boolean needMoreTime = false;
            if (!mWasAborted) {
                if (mHasStopped) {
                    notifyStopped();
                } else {
                    final boolean outOfBounds = mBoundsEnabled
                            && (mPosition < mBoundsMin || mPosition > mBoundsMax);

                    if (outOfBounds) {
                        // Friction is chosen again on every frame, because the fling can cross a
                        // bound between updates. Beyond the bounds the rubber band friction slows
                        // it instead.
                        mFlingDynamics.setFriction(mRubberbandFriction);
                    } else {
                        mFlingDynamics.setFriction(mFlingFriction);
                    }

                    mFlingDynamics.update(time);
                    move(mFlingDynamics.getDelta(), false, 2);

                    final float position = mPosition;
                    final float velocity = mFlingDynamics.getVelocity();
                    final float velocityAbs = Math.abs(velocity);

                    // Out of bounds, the snap back starts at twice the normal to-snap threshold.
                    // The fling therefore hands over to the bounds spring earlier than to
                    // auto-snapping.
                    if (outOfBounds && velocityAbs < mToSnapVelocityThreshold * 2f) {
                        snapToBounds();
                    } else if (mAutoSnappingEnabled && velocityAbs < mToSnapVelocityThreshold
                            && requestSnap(position)) {

                        // A fling in the positive direction passes backward = true to
                        // getSnapPosition. posA is then the previous point, so it is only chosen
                        // while the list is within the resistance distance of it; otherwise the
                        // next point is used. With a resistance of 0, as after Snap.reset(), this
                        // is always the next point.
                        boolean backward = false;
                        if (mFlingDirection == 1) {
                            backward = true;
                        }

                        final float target = getSnapPosition(backward);

                        // The fling velocity is handed to the spring so the snap continues the
                        // motion without a jump in speed.
                        snap(position, target, velocity, time);
                    } else if (velocityAbs < mStoppedVelocityThreshold) {
                        mVelocity = 0f;

                        if (!mDelayedStop) {
                            notifyStopped();
                        } else {
                            mHasStopped = true;
                            needMoreTime = true;
                        }
                    } else {
                        needMoreTime = true;
                    }
                }
            }
            return needMoreTime;
        }
    }

    /**
     * Defines snapping intervals.
     *
     * PeriodicSnappingStrategy snaps at regular intervals. The helper's default strategy uses an
     * interval of 1.0.
     *
     * @see #setSnappingStrategy(ListTouchHelper.SnappingStrategy)
     */
    public static class PeriodicSnappingStrategy implements SnappingStrategy {
        private float mSnappingInterval;

        /**
         * Controls the interval of snapping points, e.g. around which points will the snapping
         * mechanism snap.
         *
         * @param interval Distance between the snapping points
         */
        public PeriodicSnappingStrategy(final float interval) {
            mSnappingInterval = interval;
        }

        @Override
        public boolean onRequestSnap(ListTouchHelper helper, final float position, Snap result) {
            // floor keeps the previous point at or below the position for negative values too. For
            // example, with interval 1 and position -0.3, the points are -1 at -1.0 and 0 at 0.0.
            int prevIndex = (int) Math.floor(position / mSnappingInterval);
            float newPosition = prevIndex * mSnappingInterval;

            result.setPrev(prevIndex, newPosition);
            result.setNext(prevIndex + 1, newPosition + mSnappingInterval);
            // This strategy always fills both points, so snaps with it never fail.
            return true;
        }
    }

    /**
     * Interface used for snapping strategy.
     *
     * Any snapping strategy must implement the SnappingStrategy interface so that it can guide the
     * snap mechanism.
     *
     */
    public interface SnappingStrategy {

        class Snap {
            protected int mIndexPrev;
            protected float mPositionPrev;
            protected int mIndexNext;
            protected float mPositionNext;
            protected float mPosition;
            protected float mResistance;

            public Snap() {
                // Integer.MIN_VALUE and negative infinity mark both points as not yet filled by a
                // strategy.
                mIndexPrev = Integer.MIN_VALUE;
                mPositionPrev = Float.NEGATIVE_INFINITY;
                mIndexNext = Integer.MIN_VALUE;
                mPositionNext = Float.NEGATIVE_INFINITY;
                mPosition = Float.NEGATIVE_INFINITY;
            }

            /**
             * mPosition is not cleared here; requestSnap sets it right after each reset.
             */
            public void reset() {
                mIndexPrev = Integer.MIN_VALUE;
                mPositionPrev = Float.NEGATIVE_INFINITY;
                mIndexNext = Integer.MIN_VALUE;
                mPositionNext = Float.NEGATIVE_INFINITY;
                mResistance = 0.0f;
            }

            public void setNext(int index, float position) {
                mIndexNext = index;
                mPositionNext = position;
            }

            public void setPrev(int index, float position) {
                mIndexPrev = index;
                mPositionPrev = position;
            }
        }

        /**
         * Requests a snap to a value, the closest value depending on the implementation of the
         * SnappingStrategy.
         *
         * @see ListTouchHelper#setSnappingStrategy(ListTouchHelper.SnappingStrategy)
         *
         * @param helper ListTouchHelper on which this snapping request refers
         * @param position Position of the list on which the snapping strategy needs to refer
         * @param result Snap to fill in with the two adjacent snapping points closest to the given
         *            position of the list
         *
         * @return <code>true</code> if the result was filled in and a snap can be made
         */
        boolean onRequestSnap(ListTouchHelper helper, float position, Snap result);
    }
}
