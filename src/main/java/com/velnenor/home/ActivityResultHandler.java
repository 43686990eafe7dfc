package com.velnenor.home;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Handles the delivering of activity result to all fragments.
 */
public class ActivityResultHandler {
    private final SparseArray<ActivityResultListener> mListeners =
            new SparseArray<ActivityResultListener>();

    // Listeners at or above this request code are removed after their first result.
    private final int mDynamicStartRequestCode = 100;

    /**
     * Interface that fragments should implement if they want to handle the activity result.
     */
    public interface ActivityResultListener {
        /**
         * The callback when activity result is reposed.
         *
         * @param requestCode the given request code
         * @param resultCode the given result code
         * @param data the activity result data intent
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    //
    // ActivityResultHandler
    //

    /**
     * Adds an listener to for the activity result with the given request code.
     *
     * @param requestCode the request code to add listener to
     * @param listener the activity result listener
     */
    public void addListener(int requestCode, ActivityResultListener listener) {
        // Each request code holds only one listener, and adding again replaces the previous one.
        mListeners.put(requestCode, listener);
    }

    /**
     * Handles the callback when activity result is reposed from the activity.
     *
     * @param requestCode the given request code
     * @param resultCode the given result code
     * @param data the activity result data intent
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no registered listener is ignored.
        ActivityResultListener listener = mListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
            // Codes below 100 stay registered for repeated results. Codes from 100 up are removed
            // after their result is delivered. Removal runs after the callback, so a listener that
            // re-registers the same code inside it is dropped as well.
            if (requestCode >= mDynamicStartRequestCode) {
                mListeners.delete(requestCode);
            }
        }
    }

    /**
     * Removes all listeners.
     *
     */
    public void removeAllListeners() {
        mListeners.clear();
    }
}
