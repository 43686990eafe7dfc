package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.xmarshmallow.home.R;

/**
 * Dialog informing users that the grid size of their desktop has changed
 */
public class UpgradeChangeGridSizeDialogFragment extends HomeDialogFragment {

    /**
     * Creates a new instance of UpgradeChangeGridSizeDialogFragment
     * @return the newly created fragment instance
     */
    public static UpgradeChangeGridSizeDialogFragment newInstance() {
        return new UpgradeChangeGridSizeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_grid_size_change_notification_title)
                .setMessage(R.string.home_grid_size_change_notification_text)
                .setCancelable(false)
                .setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
