package com.velnenor.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.HomeDialogFragment;
import com.xmarshmallow.home.R;

/**
 * A dialog with a listener.
 */
public class FolderDeleteDialogFragment extends HomeDialogFragment
        implements DialogActionResultHandler.DialogActionListener {
    private DialogListener mFolderDeleteDialogListener;
    /**
     * Set once a result has been sent, so onDestroy does not report a second cancel after a button
     * press.
     */
    private boolean mIsListenerNotified = false;

    /**
     * Returns a new folder delete dialog fragment.
     * @param folderDeleteDialogListener the dialog listener that handles the button callbacks.
     * @param dialogFactory the handler that receives the dialog action listener.
     * @return a new folder delete dialog fragment.
     */
    public static FolderDeleteDialogFragment newInstance(DialogListener folderDeleteDialogListener,
            DialogHandler dialogFactory) {
        FolderDeleteDialogFragment fragment = new FolderDeleteDialogFragment();
        fragment.mFolderDeleteDialogListener = folderDeleteDialogListener;
        // The fragment registers itself for DELETE_FOLDER actions. Button results come back
        // through onDialogActionPerformed rather than going straight to the listener.
        dialogFactory.addDialogActionListener(DialogFactory.Action.DELETE_FOLDER.getActionCode(),
                fragment);
        return fragment;
    }

    private void notifyDialogButtonClicked(boolean isCanceled) {
        Bundle args = new Bundle();
        // This "cancel" key must match the key read in onDialogActionPerformed.
        args.putBoolean("cancel", isCanceled);
        notifyDialogButtonClicked(DialogFactory.Action.DELETE_FOLDER.getActionCode(), args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_folder_confirm_delete_txt)
                .setPositiveButton(R.string.gui_delete_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before dismissing, so a later onDestroy sees that the
                        // result was already sent.
                        mIsListenerNotified = true;
                        dialog.dismiss();
                        notifyDialogButtonClicked(false);
                    }
                })
                .setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsListenerNotified = true;
                        dialog.dismiss();
                        notifyDialogButtonClicked(true);
                    }
                })
                .create();
    }

    @Override
    public void onDestroy() {
        // If the dialog is destroyed without a button press, that is reported once as a cancel.
        if (!mIsListenerNotified) {
            notifyDialogButtonClicked(true);
            mIsListenerNotified = true;
        }
        super.onDestroy();
    }

    @Override
    public void onDialogActionPerformed(int action, Bundle extras) {
        if (action == DialogFactory.Action.DELETE_FOLDER.getActionCode()) {
            // Missing extras or a missing "cancel" key count as a cancel, so onOk only runs on an
            // explicit false.
            boolean canceled = true;
            if (extras != null) {
                canceled = extras.getBoolean("cancel", true);
            }
            // With no listener, the result is dropped.
            if (mFolderDeleteDialogListener != null) {
                if (canceled) {
                    mFolderDeleteDialogListener.onCancel();
                } else {
                    mFolderDeleteDialogListener.onOk();
                }
            }
        }
    }

    /**
     * A dialog listener for the 'ok' and 'cancel' buttons.
     * <p/>
     * Note that the {@link #onCancel()} method will be executed when the dialog is
     * destroyed without any button having been pressed.
     * <p/>
     * @see #onOk()
     * @see #onCancel()
     */
    public interface DialogListener {
        /**
         * Method to be executed when 'ok' is pressed.
         */
        void onOk();

        /**
         * Method to be executed when 'cancel' is pressed.
         */
        void onCancel();
    }
}
