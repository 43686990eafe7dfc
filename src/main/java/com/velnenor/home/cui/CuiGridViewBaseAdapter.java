package com.velnenor.home.cui;

/**
 * Data class for the {@link CuiGridView}.
 * The objects pertaining to the data set is represented by views and those views
 * can be updated through the notifyContentChanged-method or notifyViewChanged-method.
 */
public abstract class CuiGridViewBaseAdapter {

    /**
     * Keeps track of the observers of the data set.
     */
    private final CuiGridViewObservable mObservable =
        new CuiGridViewObservable();

    /**
     * Should be called when the data has changed.
     * The registered observers are notified.
     */
    public void notifyContentChanged() {
        // Every registered observer is told the whole data set changed. CuiGridView rebuilds all
        // items and dividers in response.
        mObservable.notifyChanged();
    }

    /**
     * Should be called when a view of the data set has changed.
     * The registered observers are notified.
     *
     * @param rank The rank of the view that has changed.
     */
    public void notifyViewChanged(final int rank) {
        // Only the view at this rank is refreshed, not the whole grid.
        mObservable.viewChanged(rank);
    }

    /**
     * Registers a component as an observer of data set events.
     * The component must implement the {@link CuiGridViewObserver} interface.
     *
     * @param observer The component that is tied to this data object.
     */
    public void registerObserver(final CuiGridViewObserver observer) {
        mObservable.registerObserver(observer);
    }

    /**
     * Unregisters a component as an observer of data set events.
     * The component must implement the {@link CuiGridViewObserver} interface.
     *
     * @param observer The component that is tied to this data object.
     */
    public void unregisterObserver(final CuiGridViewObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /**
     * Unregisters all components from observation.
     */
    public void onDestroy() {
        // Removes every observer, not just one. CuiGridView unregisters itself first and then
        // calls this when the adapter is replaced.
        mObservable.unregisterAll();
    }
}
