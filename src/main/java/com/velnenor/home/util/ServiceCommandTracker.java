package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Help class that keeps track of service commands and reports finished commands as stoppable
 * in the order the commands were received.
 */
public class ServiceCommandTracker {

    /**
     * Commands in the order they were started; guarded by mStartCommandLock.
     */
    private final ArrayList<CommandInfo> mStartedCommands = new ArrayList<ServiceCommandTracker.CommandInfo>();
    private final Object mStartCommandLock = new Object();
    private final ServiceStopper mServiceStopper;

    private static class CommandInfo {
        public final int startId;
        public boolean finished;

        public CommandInfo(int startId) {
            this.startId = startId;
        }
    }

    /**
     * Callback interface to stop a service.
     */
    public interface ServiceStopper {
        /**
         * This callback is called when a finished command, and all commands started before it,
         * can be stopped.
         *
         * @param startId
         *            The start id of the command to stop.
         */
        public void onStopCommand(int startId);
    }

    /**
     * The implementation takes a callback for stopping the service in the correct order with
     * {@link ServiceStopper}.
     *
     * @param serviceStopper
     *            The stopper implementation.
     */
    public ServiceCommandTracker(ServiceStopper serviceStopper) {
        mServiceStopper = serviceStopper;
    }

    private CommandInfo findCommand(int startId) {
        for (CommandInfo info : mStartedCommands) {
            if (info.startId == startId) {
                return info;
            }
        }
        return null;
    }

    /**
     * Caller must hold mStartCommandLock. Stops only from the front: with ids 1, 2 and 3 where 2
     * and 3 are finished, nothing is stopped until 1 finishes, then 1, 2 and 3 are reported in
     * that order.
     */
    private void stopFinishedCommandsInOrder() {
        Iterator<CommandInfo> iterator = mStartedCommands.iterator();
        while (iterator.hasNext()) {
            CommandInfo commandInfo = iterator.next();
            if (commandInfo.finished) {
                iterator.remove();
                // The callback runs on the thread calling finishCommand, while the lock is held.
                mServiceStopper.onStopCommand(commandInfo.startId);
            } else {
                // Break on first not finished
                break;
            }
        }
    }

    /**
     * Mark command as finished.
     *
     * @param startId
     *            The id of the finished command.
     */
    public void finishCommand(int startId) {
        synchronized (mStartCommandLock) {
            CommandInfo commandInfo = findCommand(startId);
            // An unknown id is ignored, but the stop pass still runs.
            if (commandInfo != null) {
                commandInfo.finished = true;
            }
            stopFinishedCommandsInOrder();
        }
    }

    /**
     * Add new command to track.
     *
     * @param newStartId
     *            The new started command.
     */
    public void startCommand(int newStartId) {
        synchronized (mStartCommandLock) {
            // Appended in call order, which is the order commands are later stopped in.
            mStartedCommands.add(new CommandInfo(newStartId));
        }
    }

}
