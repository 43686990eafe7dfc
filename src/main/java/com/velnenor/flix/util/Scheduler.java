package com.velnenor.flix.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scheduler class for updating tasks.
 * 
 */
public class Scheduler {

    /**
     * Runnable for delayed tasks.
     * 
     */
    private class TaskRunnable implements Runnable {

        private Task mTask;
        /**
         * mHandlerNext is in uptime for postAtTime, and mSchedulerNext is in scheduler time
         * (pauses excluded) for onUpdate. Both advance by the interval from their previous values,
         * so callback latency does not accumulate. For example, with uptime 10,000, scheduler time
         * 9,000, delay 500 and interval 100, runs posted at 10,500 and 10,600 receive 9,500 and
         * 9,600.
         */
        private long mHandlerNext;
        private long mInterval;
        private long mSchedulerNext;
        /**
         * Both flags are guarded by this runnable's monitor. Together they keep a runnable out of
         * the pool while run() is still using it.
         */
        private boolean mRemoved;
        private boolean mExecuting;
        
        protected void recycle() {
            synchronized (this) {
                mExecuting = false;
                mTask = null;
                mRemoved = false;
            }
            Scheduler.this.recycleTaskRunnable(this);
        }
        
        public void remove() {
            synchronized (this) {
                // mHandler is also the post token, so only posts made by this scheduler are
                // removed.
                mHandler.removeCallbacks(this, mHandler);
                mRemoved = true;
                // While run() is executing, recycling is left to run(), which checks mRemoved
                // after onUpdate.
                if (!mExecuting) {
                    recycle();
                }
            }
        }
        
        @Override
        public void run() {
        
            synchronized (this) {
                mExecuting = true;
                if (mRemoved) {
                    recycle();
                    return;
                }
            }
            
            // onUpdate is called outside the monitor, so a task can remove itself from inside it.
            // The runnable is then only flagged here and recycled below.
            if (mTask.onUpdate(mSchedulerNext)) {
                
                mHandlerNext += mInterval;
                mSchedulerNext += mInterval;
                
                // Reposting and the removal check share the monitor. A concurrent remove() either
                // cancels the new post or is caught by this check.
                synchronized (this) {
                    if (mRemoved) {
                        recycle();
                    } else {
                        mHandler.postAtTime(this, mHandler, mHandlerNext);
                    }
                }
                
                // Catches a remove() that arrives between the two blocks; otherwise the runnable
                // is marked idle.
                synchronized (this) {
                    if (mRemoved) {
                        recycle();
                    } else {
                        mExecuting = false;
                    }
                }
                
            } else {
                // Returning false removes the task and its name entry. remove() sees mExecuting
                // and only cancels, leaving recycling to this line. The lock order is mTaskLock,
                // then this runnable.
                synchronized (mTaskLock) {
                    removeDelayedTask(mTask, true);
                    recycle();
                }
            }
        }
        
        public TaskRunnable start(Task task, long time, long delay, long interval) {
            
            long now = SystemClock.uptimeMillis();
            
            synchronized (mTaskLock) {
                // Registered before the first post, so hasTask and duplicate checks see the task
                // immediately.
                mDelayedTasks.put(task, this);
            }
            mTask = task;
            mInterval = interval;
            // delay applies only to the first run; interval applies to every later run.
            mHandlerNext = now + delay;
            mSchedulerNext = time + delay;
            
            synchronized (this) {
                mHandler.postAtTime(this, mHandler, mHandlerNext);
            }
            
            return this;
        }
    }
    
    /**
     * Task class for scheduler tasks.
     * 
     */
    public static interface Task {
        
        /**
         * Called when the scheduler is being updated.
         * 
         * @param time the current time, in milliseconds.
         * 
         * @return true if the task wants to remain in the scheduler, false if it should be removed.
         */
        public boolean onUpdate(long time);
    }
    
    /**
     * Task class for more advanced scheduler tasks.
     * 
     */
    public static interface ExtendedTask extends Task {
        
        /**
         * Called when the task is added to a scheduler.
         *
         * @param scheduler the scheduler the task was added to.
         */
        public void onAddedTo(Scheduler scheduler);

        /**
         * Called when the task is removed from a scheduler.
         *
         * @param scheduler the scheduler the task was removed from.
         */
        public void onRemovedFrom(Scheduler scheduler);
    }
    
    /**
     * Guards the task lists and maps. Hooks and task callbacks run outside it, except when a
     * delayed task ends itself.
     */
    protected final Object mTaskLock;
    
    /**
     * Handler() binds to the constructing thread's looper, so delayed tasks run on that thread.
     */
    protected final Handler mHandler;
    
    protected final List<Task> mRegularTasks;
    
    /**
     * A reused snapshot of the regular tasks for update(), so tasks can be added or removed during
     * the loop. It is cleared afterwards.
     */
    protected final List<Task> mUpdatingTasks;
    
    protected final HashMap<Task, TaskRunnable> mDelayedTasks;
    
    protected final ArrayList<TaskRunnable> mTaskRunnablePool;
    
    protected final Map<Task, Object> mTaskToName;
    
    protected final Map<Object, List<Task>> mNamedTasks;
    
    protected long mLastUpdateTime;
    
    /**
     * -1 means not paused.
     */
    protected long mPauseTime;
    
    protected long mTotalPauseDuration;
    
    /**
     * True while update() runs and no task has been removed from outside the loop. Once cleared,
     * each remaining snapshot entry is checked with wasTaskRemoved before it runs.
     */
    protected boolean mCleanUpdate;
    
    protected boolean mBlocked;
    
    public Scheduler() {
        mTaskLock = new Object();
        mHandler = new Handler();
        mRegularTasks = new ArrayList<Task>();
        mUpdatingTasks = new ArrayList<Task>();
        mDelayedTasks = new HashMap<Task, TaskRunnable>();
        mTaskRunnablePool = new ArrayList<TaskRunnable>();
        mTaskToName = new HashMap<Task, Object>();
        mNamedTasks = new HashMap<Object, List<Task>>();
        mPauseTime = -1;
    }

    private void assertTaskNotNull(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Task must not be null.");
        }
    }

    /**
     * The task is normally still at its snapshot index, or one lower after an earlier removal, so
     * those two slots are checked before a full search. An empty list counts as removed.
     */
    private boolean wasTaskRemoved(Task task, int index) {
        boolean removed = true;
        synchronized (mTaskLock) {
            final int lastIndex = mRegularTasks.size() - 1;
            if (lastIndex >= 0) {
                if (index > lastIndex) {
                    index = lastIndex;
                }
                int prevIndex = index > 0 ? index - 1 : 0;
                if (mRegularTasks.get(index) == task
                     || mRegularTasks.get(prevIndex) == task
                     || mRegularTasks.contains(task)) {
                    removed = false;
                }
            }
        }
        return removed;
    }

    /**
     * Adds a task to the scheduler which will run after a specified time has passed,
     * and also periodically.
     * 
     * @param task the task to add.
     * @param delay the time to wait before the task executes initially, in milliseconds.
     * @param interval the time to wait between task update calls, in milliseconds.
     * 
     * @return true if the task was added, false if it could not be added (e.g. already scheduled).
     */
    public boolean addDelayedTask(Task task, long delay, long interval) {
        
        assertTaskNotNull(task);
        
        boolean add;
        
        synchronized (mTaskLock) {
            // Only the delayed map is checked, so the same task may be both delayed and regular.
            add = !mBlocked && !mDelayedTasks.containsKey(task);
        }
        
        if (add) {
            // The first run is timed in uptime, while onUpdate receives scheduler time.
            obtainTaskRunnable().start(task, getTime(), delay, interval);
            onDelayedTaskAdded(task);
            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onAddedTo(this);
            }
        }
        return add;
    }
    
    /**
     * Adds a task to the internal name map.
     * 
     * @param name the name of the task.
     * @param task the task to add.
     */
    protected void addNamedTask(Object name, Task task) {
        
        assertTaskNotNull(task);
        
        synchronized (mTaskLock) {
            List<Task> nameTasks = mNamedTasks.get(name);
            if (nameTasks != null) {
                nameTasks.add(task);
            } else {
                List<Task> tasks = new ArrayList<Task>();
                tasks.add(task);
                mNamedTasks.put(name, tasks);
            }
            mTaskToName.put(task, name);
        }
    }
    
    /**
     * Adds a task to the scheduler.
     * 
     * @param task the task to add.
     * 
     * @return true if the task was added, false if it could not be added (e.g. already added,
     *         or scheduler blocked.)
     */
    public boolean addTask(Task task) {
        
        assertTaskNotNull(task);
        
        boolean add = false;
        
        synchronized (mTaskLock) {
            if (!mBlocked && !mRegularTasks.contains(task)) {
                mRegularTasks.add(task);
                add = true;
            }
        }
        
        if (add) {
            onTaskAdded(task);
            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onAddedTo(this);
            }
        }
        return add;
    }
    
    /**
     * Adds a task by name to the scheduler.
     * 
     * @param name the name of the task.
     * @param task the task to add.
     * 
     * @return true if the task was added, false if it could not be added (e.g. already added,
     *         or scheduler blocked.)
     */
    public boolean addTask(Object name, Task task) {
        // The name is recorded whether or not addTask then accepts the task.
        if (name != null) {
            addNamedTask(name, task);
        }
        return addTask(task);
    }
    
    /**
     * Gets the uptime of this device.
     *
     * @return the uptime in ms.
     */
    public long getRealTime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Gets the current scheduler time in milliseconds, excluding paused time.
     * 
     * @return the time.
     */
    public long getTime() {
        // Paused time is frozen. For example, real time 20,000 with 3,000 ms paused so far gives
        // 17,000. While paused at 18,000, it stays at 15,000.
        return mPauseTime == -1
            ? (getRealTime() - mTotalPauseDuration)
            : (mPauseTime - mTotalPauseDuration);
    }
    
    /**
     * Checks if the scheduler has a regular task.
     * 
     * @return true if there's at least one regular task, false if not.
     */
    public boolean hasRegularTasks() {
        synchronized (mTaskLock) {
            return !mRegularTasks.isEmpty();
        }
    }

    /**
     * Checks if the scheduler has a specific task.
     * 
     * @param task the task to check for.
     * @return true if the scheduler has this task, false if not.
     */
    public boolean hasTask(Task task) {
        boolean hasTask = false;
        synchronized (mTaskLock) {
            if (mDelayedTasks.containsKey(task) || mRegularTasks.contains(task)) {
                hasTask = true;
            }
        }
        return hasTask;
    }

    protected final TaskRunnable obtainTaskRunnable() {
        // The most recently pooled runnable is reused first; a new one is created only when the
        // pool is empty.
        return (mTaskRunnablePool.isEmpty()
                ? new TaskRunnable()
                : mTaskRunnablePool.remove(mTaskRunnablePool.size() - 1));
    }
    
    protected void onDelayedTaskAdded(Task task) {
        // Do nothing.
    }
    
    protected void onDelayedTaskRemoved(Task task) {
        // Do nothing.
    }
    
    protected void onTaskAdded(Task task) {
        // Do nothing.
    }
    
    protected void onTaskRemoved(Task task) {
        // Do nothing.
    }
    
    protected final void recycleTaskRunnable(TaskRunnable runnable) {
        mTaskRunnablePool.add(runnable);
    }
    
    /**
     * Removes a delayed task from the scheduler.
     * 
     * @param task the task to remove.
     * 
     * @return true if the task was found and removed, false if not.
     */
    protected boolean removeDelayedTask(Task task, boolean removeFromMap) {
        
        boolean result = false;
        
        TaskRunnable runnable = null;
        
        synchronized (mTaskLock) {
            // Removing from the map under the lock means only one caller gets the runnable and
            // runs the removal hooks.
            runnable = mDelayedTasks.remove(task);
        }
        
        if (runnable != null) {
            runnable.remove();
            // Passing false keeps the name entry.
            if (removeFromMap) {
                removeTaskFromNamed(task);
            }
            onDelayedTaskRemoved(task);
            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onRemovedFrom(this);
            }
            result = true;
        }
        return result;
    }
    
    /**
     * Removes a regular task from the scheduler.
     * 
     * @param task the task to remove.
     * 
     * @return true if the task was found and removed, false if not.
     */
    protected boolean removeRegularTask(Task task, boolean removeFromMap) {
        
        boolean result = false;
        
        synchronized (mTaskLock) {
            result = mRegularTasks.remove(task);
        }
        
        if (result) {
            if (removeFromMap) {
                removeTaskFromNamed(task);
            }
            onTaskRemoved(task);
            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onRemovedFrom(this);
            }
        }
        
        return result;
    }
    
    /**
     * Removes a task from the scheduler. The task will first be removed from the list of
     * delayed tasks, if it's there.
     * 
     * @param task the task to remove.
     * 
     * @return true if the task was found and removed, false if not.
     */
    public boolean removeTask(Task task) {
        return removeTask(task, true);
    }
    
    protected boolean removeTask(Task task, boolean removeFromMap) {
        boolean result = true;
        // For a task that is both delayed and regular, one call removes only the delayed entry.
        if (!removeDelayedTask(task, removeFromMap)) {
            if (removeRegularTask(task, removeFromMap)) {
                // Tells a running update() loop to recheck its snapshot.
                mCleanUpdate = false;
            } else {
                result = false;
            }
        }
        return result;
    }

    protected void removeTaskFromNamed(Task task) {
        synchronized (mTaskLock) {
            // Skips the lookup when no names are in use.
            if (!mTaskToName.isEmpty()) {
                Object name = mTaskToName.remove(task);
                if (name != null) {
                    List<Task> list = mNamedTasks.get(name);
                    list.remove(task);
                    // Empty lists are dropped so unused names do not stay in the map.
                    if (list.isEmpty()) {
                        mNamedTasks.remove(name);
                    }
                }
            }
        }
    }

    /**
     * Updates the scheduler, with the currently available time.
     */
    public void update() {
        update(getTime());
    }
    
    /**
     * Updates the scheduler with the specified time.
     */
    public void update(long time) {
        
        mLastUpdateTime = time;
        
        List<Task> tasks = mUpdatingTasks;
        
        synchronized (mTaskLock) {
            for (int i = 0, size = mRegularTasks.size(); i < size; i++) {
                tasks.add(mRegularTasks.get(i));
            }
        }
        
        mCleanUpdate = true;
        
        for (int i = 0, size = tasks.size(); i < size; i++) {
            Task task = tasks.get(i);
            // Skips tasks removed during this pass. Tasks added during the pass first run on the
            // next update.
            if (!mCleanUpdate && wasTaskRemoved(task, i)) {
                continue;
            }
            if (!task.onUpdate(time)) {
                removeRegularTask(task, true);
            }
        }
        
        tasks.clear();
        mCleanUpdate = false;
    }

    /**
     * Updates a task, ignoring all other tasks.
     */
    public boolean updateTask(Task task) {
        return updateTask(task, getTime());
    }
    
    /**
     * Updates a task, with a specified time, ignoring all other tasks.
     *
     * @return true if the task remains, false if it was removed.
     */
    public boolean updateTask(Task task, long time) {
        boolean result = false;
        // Runs even if the task is not registered; the removal is then a no-op.
        if (!task.onUpdate(time)) {
            removeRegularTask(task, true);
            // Makes an update() in progress recheck its snapshot.
            mCleanUpdate = false;
        } else {
            result = true;
        }
        return result;
    }
}
