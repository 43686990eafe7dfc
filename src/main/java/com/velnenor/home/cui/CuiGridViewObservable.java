package com.velnenor.home.cui;

import android.database.Observable;

/**
 * Keeps the {@link CuiGridViewObserver}s of an adapter and dispatches its change events to them.
 */
public class CuiGridViewObservable extends Observable<CuiGridViewObserver> {

    /**
     * Tells every registered observer that the whole data set has changed.
     */
    public void notifyChanged() {
        synchronized (mObservers) {
            // Walks backwards so an observer may unregister itself from its callback.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

    /**
     * Tells every registered observer that the view at a rank has changed.
     *
     * @param rank The rank of the changed view.
     */
    public void viewChanged(int rank) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onViewChanged(rank);
            }
        }
    }
}
