package com.velnenor.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;
import com.xmarshmallow.home.R;

/**
 * Dialog for confirming the removal of an app tray folder. The apps in the folder stay in the app
 * tray.
 */
public class FolderUninstallDialogFragment extends HomeDialogFragment {

    /**
     * Creates a new instance of FolderUninstallDialogFragment.
     * @return the newly created fragment instance
     */
    public static FolderUninstallDialogFragment newInstance() {
        return new FolderUninstallDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_apptray_folder_uninstall_txt)
                .setPositiveButton(R.string.gui_delete_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button reports; leaving the dialog in any other way changes
                        // nothing.
                        dialog.dismiss();
                        notifyDialogButtonClicked(
                                DialogFactory.Action.UNINSTALL_FOLDER.getActionCode(), new Bundle());
                    }
                })
                .create();
    }
}
