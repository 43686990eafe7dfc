/*
 * Keeps the last failure reported through the uncaught-exception callback and throws it later from
 * reThrow as a RemoteException; if nothing was reported, reThrow does nothing.
 */
package com.velnenor.runtimeskinning;

import android.os.RemoteException;

/**
 * An exception handler to catch reflection exceptions and helps re-throw them later.
 */
/* package */ class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Throwable mCause;

    void reThrow() throws RemoteException {
        if (mCause != null) {
            RemoteException remoteException;
            if (mCause instanceof RemoteException) {
                remoteException = (RemoteException) mCause;
            } else {
                remoteException = new RemoteException();
                // Other throwables are wrapped, so callers only handle RemoteException.
                remoteException.initCause(mCause);
            }
            throw remoteException;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        mCause = ex;
    }

}
