package com.velnenor.home;

/**
 * Base class for the parts of the home screen that follow the life cycle of the main view. Every
 * callback does nothing here; subclasses override the ones they need.
 */
public abstract class LifeCycleBase {

    /**
     * Called when created.
     */
    public void onCreate() {
    }

    /**
     * Called when destroyed.
     */
    public void onDestroy() {
    }

    /**
     * Called when detached from its owner.
     */
    public void onDetach() {
    }

    /**
     * Called when started.
     */
    public void onStart() {
    }

    /**
     * Called when stopped.
     */
    public void onStop() {
    }

    /**
     * Called when resumed.
     */
    public void onResume() {
    }

    /**
     * Called when paused.
     */
    public void onPause() {
    }
}
