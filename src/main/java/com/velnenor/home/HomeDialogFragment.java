package com.velnenor.home;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Hosted dialog fragments in Home should extend this class to
 * make sure there are standard methods available.
 */
public abstract class HomeDialogFragment extends DialogFragment {

    /**
     * Interface definition for a callback to be invoked when some state
     * in a DialogFragment changes.
     */
    public interface HomeDialogFragmentEventListener {

        /**
         * Called when one of the buttons in a dialog is clicked.
         * @param buttonId The dialog's button identifier
         * @param payload Payload containing button click specific data
         */
        void onDialogButtonClicked(int buttonId, Bundle payload);

        /**
         * Called when the fragment is created and therefore available.
         * @param fragment The created fragment
         */
        void onDialogFragmentCreated(HomeDialogFragment fragment);

        /**
         * Called when the fragment is destroyed and therefore no longer available.
         * @param fragment The destroyed fragment
         */
        void onDialogFragmentDestroyed(HomeDialogFragment fragment);
    }

    /**
     * Base implementation of an HomeDialogFragmentEventListener which can be used in instances when
     * only one method needs to be implemented.
     */
    public static class HomeDialogFragmentEventListenerBase implements HomeDialogFragmentEventListener {

        @Override
        public void onDialogButtonClicked(int buttonId, Bundle payload) {
            //The default implementation does nothing
        }

        @Override
        public void onDialogFragmentCreated(HomeDialogFragment fragment) {
            //The default implementation does nothing
        }

        @Override
        public void onDialogFragmentDestroyed(HomeDialogFragment fragment) {
            //The default implementation does nothing
        }
    }

    /**
     * Held only by this instance and not saved with the fragment state. A recreated fragment falls
     * back to its activity or target fragment until this is set again.
     */
    private HomeDialogFragmentEventListener mListener;

    /**
     * Lookup order is the explicitly set listener, then the hosting activity, then the target
     * fragment. Returns null when none of them implements the interface, and the notification is
     * then dropped silently.
     */
    private HomeDialogFragmentEventListener getEventListener() {
        HomeDialogFragmentEventListener listener = null;
        if (mListener != null) {
            listener = mListener;
        } else if (getActivity() instanceof HomeDialogFragmentEventListener) {
            listener = (HomeDialogFragmentEventListener) getActivity();
        } else if (getTargetFragment() instanceof HomeDialogFragmentEventListener) {
            listener = (HomeDialogFragmentEventListener) getTargetFragment();
        }
        return listener;
    }

    /**
     * Cancels the dialog instances associated with the fragment
     */
    public void cancelDialog() {
        // Does nothing when no dialog exists, for example when the fragment is not shown as a
        // dialog.
        Dialog d = getDialog();
        if (d != null) {
            d.cancel();
        }
    }

    /**
     * Notify the listener that a dialog button has been clicked
     * @param buttonId The dialog's button identifier
     * @param payload Payload containing button click specific data
     */
    protected void notifyDialogButtonClicked(int buttonId, Bundle payload) {
        HomeDialogFragmentEventListener listener = getEventListener();
        if (listener != null) {
            listener.onDialogButtonClicked(buttonId, payload);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here, after the activity is attached, so the activity fallback in
        // getEventListener() can find it.
        HomeDialogFragmentEventListener listener = getEventListener();
        if (listener != null) {
            listener.onDialogFragmentCreated(this);
        }
    }

    @Override
    public void onDestroy() {
        // The listener is notified before super.onDestroy(), while the fragment is still attached
        // to its activity.
        HomeDialogFragmentEventListener listener = getEventListener();
        if (listener != null) {
            listener.onDialogFragmentDestroyed(this);
        }
        super.onDestroy();
    }

    /**
     * Set an event listener for this dialog.
     * The listener lets the dialog inform the hosting view when events occurs.
     * @param listener The listener with the communication channel to the hosting view
     */
    public void setEventListener(HomeDialogFragmentEventListener listener) {
        mListener = listener;
    }
}
