package com.velnenor.home.cui;

/**
 * Observer of a {@link CuiGridViewBaseAdapter}, told when its data set or one of its views has
 * changed.
 */
public interface CuiGridViewObserver {

    /**
     * Called when the whole data set has changed.
     */
    void onChanged();

    /**
     * Called when the view at a rank has changed.
     *
     * @param rank The rank of the changed view.
     */
    void onViewChanged(int rank);
}
