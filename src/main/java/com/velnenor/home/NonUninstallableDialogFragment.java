package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.xmarshmallow.home.R;

/**
 * Dialog fragment for notifying the user that the application can not be uninstalled
 */
public class NonUninstallableDialogFragment extends AppInfoDialogFragment {

    /**
     * Create a new instance of the NonUninstallableDialogFragment.
     * @param actionId the id of the user action associated with this dialog
     * @param appLabel the name of the application
     * @return the fragment
     */
    public static NonUninstallableDialogFragment newInstance(int actionId, String appLabel) {
        NonUninstallableDialogFragment fragment = new NonUninstallableDialogFragment();
        fragment.setArguments(getDialogArgumentsBundle(actionId, appLabel, null, null));
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        final String appLabel = getArguments().getString("appLabel");
        return new AlertDialog.Builder(getActivity())
                .setTitle(appLabel)
                .setMessage(getResources().getString(
                        R.string.home_app_info_dialog_content_txt, appLabel))
                .setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        notifyDialogButtonClicked(actionId, getResponseBundle(null, null));
                    }
                })
                .create();
    }
}
