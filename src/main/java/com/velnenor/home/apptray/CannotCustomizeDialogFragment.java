package com.velnenor.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.home.HomeDialogFragment;
import com.xmarshmallow.home.R;

/**
 * Dialog telling users that apps in the app tray can only be moved when the app tray is sorted
 * in own order.
 */
public class CannotCustomizeDialogFragment extends HomeDialogFragment {

    /**
     * Creates a new instance of CannotCustomizeDialogFragment.
     * @return the newly created fragment instance
     */
    public static CannotCustomizeDialogFragment newInstance() {
        return new CannotCustomizeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_apptray_cannot_customize_txt)
                .setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
