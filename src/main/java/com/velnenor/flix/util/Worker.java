package com.velnenor.flix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Worker class that cycles between the background and foreground threads.
 * First the worker loads on the background thread, then the loaded task notifies on the
 * foreground thread, for easy display hookups.
 */
public final class Worker {
    /**
     * Pool of all workers
     */
    static protected final ArrayList<Worker> sPool = new ArrayList<Worker>();
    /**
     * Tasks currently running, for debugging
     */
    static protected ArrayList<Task> sDebugRunningTasks = new ArrayList<>();
    /**
     * Flag for the worker being closed
     */
    protected boolean mClosing, mClosed;
    /**
     * The work task currently being executed
     */
    protected Task mExecutingTask;
    protected final Handler mBackgroundThreadHandler;
    /**
     * Runnable used to trigger onExecute of a Task on the background thread
     */
    protected final Runnable mBackgroundThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clear the interrupt to prevent exceptions from thread interruption being called late
            //noinspection ResultOfMethodCallIgnored
            Thread.interrupted();

            // A task canceled before it starts skips onExecute. The main-thread runnable is still
            // posted, so onCancel runs and the queue advances.
            if (!mExecutingTask.isCanceled()) {
                mExecutingTask.onExecute();
            }

            // And back into the main thread to notify of the onExecute having completed
            synchronized (mMainThreadHandler) {
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };
    protected final HandlerThread mBackgroundThread;

    /**
     * Simple work task. To perform work, track its progress, etc.
     */
    public static abstract class Task {
        /**
         * Optional human readable identifier (used for debugging)
         */
        final String mName;
        /**
         * True if canceled.
         */
        boolean mCanceled;
        /**
         * Whether the background thread is interrupted when this task is canceled
         */
        boolean mInterruptOnCancel;
        /**
         * Set to true before onSetup if this task should be executed on the main thread.
         * This is only intended for lightweight tasks, and generally should be false for
         * tasks whose execution can take a long time. If onExecute takes too long time
         * to execute, it will stall many processes that depends on the main thread.
         */
        boolean mOnMainThread;
        /**
         * Queue priority, higher runs first. Sorted by priority first, then sequence.
         */
        int mQueuePriority;
        /**
         * Posting order of the task, lower runs first among equal priorities.
         */
        int mSequence;
        /**
         * Identifier of the task, by default the name.
         */
        Object mId;

        public Task() {
            this(null);
        }

        public Task(String name) {
            mName = name;
            mId = name;
        }

        /**
         * Called on the background thread (or the main thread if mOnMainThread is set) to do the work.
         * This is where all the IO/CPU intensive actions should happen, and any
         * changes to the control structure of the view (e.g. adding child views) should not be
         * made here as it may not be thread safe.
         */
        public abstract void onExecute();

        /**
         * Returns true if this task has canceled. This value is only guaranteed safe for use within
         * the onExecute work.
         */
        public boolean isCanceled() {
            return mCanceled;
        }

        /**
         * Called on the UI thread if the work has canceled
         */
        public void onCancel() {
        }

        /**
         * Called before execute
         */
        public void onSetup() {
        }

        /**
         * Called on the UI thread once the work has finished
         */
        public void onFinish() {
        }

        @Override
        public String toString() {
            return mName != null ? (mName + " (" + super.toString() + ")") : super.toString();
        }
    }

    /**
     * Runnable used to notify the Task of an completed onExecute.
     */
    protected final Runnable mMainThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Exactly one of onCancel and onFinish runs, depending on the flag at this moment.
            if (mExecutingTask.isCanceled()) {
                mExecutingTask.onCancel();
            } else {
                mExecutingTask.onFinish();
            }
            // Must be cleared first, since executeNextTask starts nothing while a task is
            // executing.
            mExecutingTask = null;
            executeNextTask();
        }
    };
    protected final Handler mMainThreadHandler;
    protected final PriorityQueue<Task> mTaskQueue;
    protected int mThreadPriority;
    protected int mSequenceIndex;
    protected String mWorkerName;
    protected boolean mPaused;

    public Worker() {
        this(null, 0);
    }

    public Worker(String name, int priority) {
        mThreadPriority = priority;

        // Binds to the Looper of the constructing thread. That thread therefore needs a Looper,
        // and onFinish and onCancel run there.
        mMainThreadHandler = new Handler();

        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            @Override
            public int compare(final Task lhs, final Task rhs) {
                // Higher priority runs first, then the earlier sequence. Priorities 5 and 0 run 5
                // first; at equal priority, sequence 3 runs before 7.
                return lhs.mQueuePriority != rhs.mQueuePriority ? rhs.mQueuePriority - lhs.mQueuePriority : lhs.mSequence - rhs.mSequence;
            }
        });

        // The thread does not exist yet, so only mWorkerName is set here. The thread takes that
        // name.
        setName(name);

        mBackgroundThread = new HandlerThread(mWorkerName, mThreadPriority);
        mBackgroundThread.start();

        // Required after handler thread start
        Looper looper = mBackgroundThread.getLooper();

        if (looper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }

        mBackgroundThreadHandler = new Handler(looper);

        // The queue is empty here, so nothing starts.
        executeNextTask();
    }

    /**
     * Cancels a task. task must not be null.
     */
    public void cancel(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        // A queued task stays in the queue and is skipped when dequeued. A running task gets
        // onCancel instead of onFinish.
        task.mCanceled = true;

        synchronized (mTaskQueue) {
            // Interrupt the thread if the current task is the one being canceled
            if (task == mExecutingTask && task.mInterruptOnCancel) {
                mBackgroundThread.interrupt();
            }
        }
    }

    public void cancelAll() {
        // cancel() re-enters this same lock.
        synchronized (mTaskQueue) {
            if (mExecutingTask != null) {
                cancel(mExecutingTask);
            }
            for (Task t : mTaskQueue) {
                cancel(t);
            }
        }
    }

    public void close() {
        // Lock order is sPool, then mTaskQueue.
        synchronized (sPool) {
            sPool.remove(this);
            synchronized (mTaskQueue) {
                if (!mClosed) {
                    mClosing = true;
                    // quit() runs at once and sets mClosed, so tasks still queued are never
                    // started.
                    quit();
                }
            }
        }
    }

    protected void executeNextTask() {
        // Starts a task only when not paused, not closed and nothing is executing. At most one
        // task runs at a time.
        if (!mPaused) {
            synchronized (mTaskQueue) {
                if (mExecutingTask == null && !mClosed && !mTaskQueue.isEmpty()) {
                    // At least one task in the list, so grab it
                    Task task;

                    // Drops canceled tasks. The last task taken may still be canceled, which the
                    // check below handles.
                    do {
                        task = mTaskQueue.remove();
                    } while (task.isCanceled() && !mTaskQueue.isEmpty());

                    if (!task.isCanceled()) {
                        // Set up the work task before starting
                        task.onSetup();
                        mExecutingTask = task;

                        // Main-thread tasks go through the same runnable, so the queue advances
                        // the same way.
                        if (task.mOnMainThread) {
                            synchronized (mMainThreadHandler) {
                                mMainThreadHandler.post(mBackgroundThreadRunnable);
                            }
                        } else {
                            // Trigger the background work
                            mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                        }
                    }

                    if (mClosing && mTaskQueue.isEmpty()) {
                        // Quit now, as there are no additional tasks
                        quit();
                    }
                }
            }
        }
    }

    @Override
    protected void finalize() {
        try {
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Posts work to the queue, with 0 priority (higher priority sorts first)
     */
    public void post(final Task task) {
        post(task, 0, false);
    }

    /**
     * Adds work to the queue, with a ranking of 'queuePriority' (higher priority means 'do first'),
     * and 'interruptOnCancel' driving whether the background thread gets interrupted if this task is canceled.
     */
    public void post(Task task, final int queuePriority, final boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }
        // Reposting clears a previous cancel and takes a new sequence number.
        task.mCanceled = false;
        task.mInterruptOnCancel = interruptOnCancel;

        // Add the request to the task queue
        synchronized (mTaskQueue) {
            // A task already queued is taken out first (matched by equals), so its new priority
            // and sequence place it correctly.
            mTaskQueue.remove(task);
            task.mQueuePriority = queuePriority;
            task.mSequence = mSequenceIndex++;
            mTaskQueue.add(task);
        }

        executeNextTask();
    }

    protected void quit() {
        synchronized (mTaskQueue) {
            if (!mClosed) {
                mClosed = true;

                // Stop the background thread's looper
                Looper looper = mBackgroundThread.getLooper();
                if (looper != null) {
                    // Pending messages are discarded, and the background thread ends.
                    looper.quit();
                }
            }
        }
    }

    public void setName(String name) {
        if (name != null) {
            // For example, "loader" at priority 10 becomes "loader [10]".
            mWorkerName = name + " [" + mThreadPriority + "]";
        } else {
            mWorkerName = "Worker [" + mThreadPriority + "]";
        }
        synchronized (mTaskQueue) {
            // Null while called from the constructor.
            if (mBackgroundThread != null) {
                mBackgroundThread.setName(mWorkerName);
            }
        }
    }
}
