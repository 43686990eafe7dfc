package com.velnenor.home.storage;

/**
 * Callback for notifying that a write to storage has completed.
 */
public interface OnWriteCompletedCallback {

    /**
     * Called on the main thread when the write has completed.
     */
    void onWriteCompleted();
}
