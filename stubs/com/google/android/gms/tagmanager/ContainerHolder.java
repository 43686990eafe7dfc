/*
 * Stands in for ContainerHolder of an outside analytics/tag-manager library, which is not rebuilt
 * here; this is a local stand-in that lets the app's code run. It has only the members the app
 * calls.
 */
package com.google.android.gms.tagmanager;

/**
 * Holds the current tag-manager container and tells when a refreshed one is available.
 */
public interface ContainerHolder {

    /**
     * @return The current container.
     */
    Container getContainer();

    /**
     * Requests a new container. A listener set with
     * {@link #setContainerAvailableListener(ContainerAvailableListener)} is told when it is
     * available.
     */
    void refresh();

    /**
     * Sets the listener told when a refreshed container becomes available.
     *
     * @param listener The listener
     */
    void setContainerAvailableListener(ContainerAvailableListener listener);

    /**
     * Listener for refreshed containers.
     */
    interface ContainerAvailableListener {

        /**
         * Called when a refreshed container is available.
         *
         * @param containerHolder The holder of the new container
         * @param containerVersion The version of the new container
         */
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }
}
