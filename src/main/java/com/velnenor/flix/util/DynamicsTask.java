package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * Provides a generic interface which uses a dynamics object to calculate values over time.
 * When onUpdate(long) is called the dynamics value is updated and a callback to
 * onUpdate(Dynamics, float, float) will deliver evaluated values.
 * The Listener interface allows listening to start and finish callbacks.
 * The dynamics class needs to implement a time update method for instance {@code FrictionDynamics}.
 * When a dynamics is at rest the task object can either end immediately or delay
 * the finish for another iteration.
 * The feature is called delayed finish and it allows making other calculations before ending.
 * Note that if the dynamics never comes at rest the task will never finish on its own.
 * {@code Scheduler.ExtendedTask} provides callbacks for when the task is removed and added.
 * @param <T> the type of dynamics to use with this DynamicsTask
 */
public abstract class DynamicsTask<T extends Dynamics> implements Scheduler.ExtendedTask {

    /**
     * Listener interface for receiving notifications when a {@code DynamicsTask} is started and
     * finished.
     * @param <T> the type of dynamics to use with the DynamicsTask
     */
    public interface Listener<T extends Dynamics> {

        /**
         * Called when the {@code DynamicsTask} has just started.
         * This method will always be triggered before onFinish.
         * @param dynamicsTask the DynamicsTask that has just started.
         * @param dynamics the dynamics instance used in the task
         * @see Listener#onFinish(DynamicsTask, Dynamics)
         */
        void onStart(DynamicsTask<T> dynamicsTask, T dynamics);

        /**
         * Called when the {@code DynamicsTask} has finished.
         * This method will always be triggered after onStart.
         * @param dynamicsTask the DynamicsTask that has just finished the task.
         * @param dynamics the dynamics instance used in the task
         * @see Listener#onStart(DynamicsTask, Dynamics)
         */
        void onFinish(DynamicsTask<T> dynamicsTask, T dynamics);

        /**
         * Simple Adapter class for the DynamicsTask.Listener, will ease your implementation for
         * simpler listeners.
         * @param <T> the type of dynamics used in the DynamicsTask
         */
        abstract class Adapter<T extends Dynamics> implements DynamicsTask.Listener<T> {

            @Override
            public void onStart(DynamicsTask<T> dynamicsAnimation, T dynamics) {
            }


            @Override
            public void onFinish(DynamicsTask<T> dynamicsAnimation, T dynamics) {
            }
        }
    }

    protected ArrayList<Listener<T>> mTaskListeners;

    protected final T mDynamics;

    protected boolean mFinishEnabled;
    protected boolean mDelayedFinish;

    protected boolean mStarted;
    protected boolean mFinished;
    protected boolean mStopped;
    protected boolean mAdded;


    /**
     * Construct a DynamicsTask based on the provided dynamics object.
     * @param dynamics a dynamics object
     */
    public DynamicsTask(T dynamics) {
        mDynamics = dynamics;
        // Finish is default enabled
        mFinishEnabled = true;
        // Finish is default delayed
        mDelayedFinish = true;
    }


    /**
     * Returns true when the task finished right now. Returns false when the finish is deferred:
     * mFinished is set, and the next onUpdate decides.
     */
    private boolean finish() {
        boolean finished = true;
        // Snap the value to its target value just before finishing.
        if (mDynamics.hasTarget()) {
            // Snaps exactly onto the target so the last delivered value is not a tolerance away
            // from it.
            mDynamics.setValue(mDynamics.getTarget());
        }
        onUpdate(mDynamics, mDynamics.getValue(), mDynamics.getDelta());
        // make sure that another execution will call notify finish
        if (mDelayedFinish) {
            mFinished = true;
            finished = false;
        } else {
            reset();
            notifyFinish();
        }
        return finished;
    }


    /**
     * Adds a listener object to receive events such as when this task is started or finished.
     * @param listener a listener
     */
    public void addListener(Listener<T> listener) {
        if (mTaskListeners == null) {
            mTaskListeners = new ArrayList<Listener<T>>();
        }
        mTaskListeners.add(listener);
    }


    /**
     * Clears all registered listeners.
     */
    public void clearListeners() {
        if (mTaskListeners != null) {
            mTaskListeners.clear();
        }
    }


    /**
     * Returns the dynamics which this task uses.
     * @return the dynamics object
     */
    public T getDynamics() {
        return mDynamics;
    }

    /**
     * Calls the task's own onFinish before the listeners. The size is read once, so listeners
     * added during a callback are skipped.
     */
    protected void notifyFinish() {
        onFinish(mDynamics);

        int size = mTaskListeners != null ? mTaskListeners.size() : 0;
        for (int i = 0; i < size; i++) {
            mTaskListeners.get(i).onFinish(this, mDynamics);
        }
    }

    protected void notifyStart() {
        onStart(mDynamics);

        int size = mTaskListeners != null ? mTaskListeners.size() : 0;
        for (int i = 0; i < size; i++) {
            mTaskListeners.get(i).onStart(this, mDynamics);
        }
    }


    @Override
    public void onAddedTo(Scheduler scheduler) {
        mAdded = true;
    }


    /**
     * Called when the dynamics has become at rest.
     * @param dynamics the dynamics which is about to stop updating.
     */
    public void onFinish(T dynamics) {

    }


    @Override
    public void onRemovedFrom(Scheduler scheduler) {
        // Leaving the scheduler resets the task without any finish callback.
        mAdded = false;
        reset();
    }


    /**
     * Called when the dynamics has just started.
     * @param dynamics the dynamics which is about to start updating.
     */
    public void onStart(T dynamics) {

    }


    /**
     * Called in each update with the dynamics value and delta.
     * The dynamics object can be used to retrieve other parameters.
     * @param dynamics the dynamics which is about to start updating.
     * @param value the current dynamics value
     * @param delta the change in dynamics value since last call
     */
    public abstract void onUpdate(T dynamics, float value, float delta);


    @Override
    public boolean onUpdate(long time) {
        boolean reenter = true;
        // reset() clears mStarted, so a task that runs again notifies start again.
        if (!mStarted) {
            mStarted = true;
            notifyStart();
        }
        // On the deferred finish frame, the finish is cancelled if the dynamics moved out of rest,
        // e.g. after setVelocity in the last onUpdate callback.
        if (mFinished) {
            if (mDynamics.isAtRest()) {
                reset();
                notifyFinish();
                return false;
            } else {
                mFinished = false;
            }
        }
        // stop() forces the finish path even while moving. With mFinishEnabled false, only stop()
        // ends the task.
        if ((mFinishEnabled && mDynamics.isAtRest()) || mStopped) {
            reenter = !finish();
        } else {
            mDynamics.update(time);
            onUpdate(mDynamics, mDynamics.getValue(), mDynamics.getDelta());
        }
        return reenter;
    }


    /**
     * Resets this class and its dynamics to the initial states.
     */
    protected void reset() {
        mStarted = false;
        mStopped = false;
        mFinished = false;
        // Also resets the dynamics' time reference, so the first update after a restart does not
        // integrate.
        mDynamics.reset();
    }
}
