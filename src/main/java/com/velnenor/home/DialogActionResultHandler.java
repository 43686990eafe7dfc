package com.velnenor.home;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * Handles the delivering of dialog actions to activities/fragments.
 */
public class DialogActionResultHandler {
    private final SparseArray<DialogActionListener> mListeners =
            new SparseArray<DialogActionListener>();

    /**
     * Interface that fragments should implement if they want to handle the action result.
     * Will be called by a dialog as long as it is attached to the fragment.
     */
    public interface DialogActionListener {
        /**
         * The callback when a dialog action is reposed.
         *
         * @param dialogActionCode the action code that the dialog originated from
         * @param result the result of the dialog action and where the action took place
         */
        void onDialogActionPerformed(final int dialogActionCode, final Bundle result);
    }

    /**
     * Adds an listener to for a dialog action result with the given action code.
     *
     * @param dialogActionCode the dialog action code to add listener to
     * @param listener the dialog action listener to deliver dialog result to
     */
    public void addListener(final int dialogActionCode, final DialogActionListener listener) {
        // Each action code holds only one listener, and adding again replaces the previous one.
        mListeners.put(dialogActionCode, listener);
    }

    /**
     * Handles the callback when a dialog reports an action result from itself
     *
     * @param dialogActionCode the action code that the dialog originated from
     * @param result the Bundle containing the result from that dialog action
     */
    void handleDialogAction(final int dialogActionCode, final Bundle result) {
        DialogActionListener listener = mListeners.get(dialogActionCode);
        // A result with no registered listener is dropped silently.
        if (listener != null) {
            // The listener stays registered after delivery. Call removeListener to drop it.
            listener.onDialogActionPerformed(dialogActionCode, result);
        }
    }

    /**
     * Removes all listeners.
     */
    public void removeAllListeners() {
        mListeners.clear();
    }

    /**
     * Removes the listener for the given dialog action code
     *
     * @param dialogActionCode the action code to remove the listener for
     */
    public void removeListener(final int dialogActionCode) {
        // Removing a code that has no listener does nothing.
        mListeners.remove(dialogActionCode);
    }
}
