package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.xmarshmallow.home.R;

/**
 * Dialog fragment for uninstall of applications.
 */
public class UninstallApplicationDialogFragment extends AppInfoDialogFragment {

    /**
     * Fragment argument key, information key for the package name
     */
    private static final String ARG_PACKAGE_NAME = "applicationPackageName";

    /**
     * Fragment argument key, information key for the app name
     */
    private static final String ARG_APP_NAME = "appName";

    /**
     * Create a new instance of the UninstallApplicationDialogFragment.
     * @param actionId the action id to use in the callback
     * @param applicationPackageName the package name of the application to be removed by the
     *        dialog fragment
     * @param appLabel the name of the application to be removed by the dialog fragment
     * @param appName the name (class) of the application to be removed by the dialog fragment
     * @return the fragment
     */
    public static UninstallApplicationDialogFragment newInstance(int actionId,
            String appLabel, String applicationPackageName, String appName) {
        UninstallApplicationDialogFragment fragment = new UninstallApplicationDialogFragment();
        fragment.setArguments(getDialogArgumentsBundle(
                actionId, appLabel, applicationPackageName, appName));
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        final String appLabel = getArguments().getString("appLabel");
        final String packageName = getArguments().getString(ARG_PACKAGE_NAME);
        final String appName = getArguments().getString(ARG_APP_NAME);

        // Load icon for the application so that we can show it in the dialog
        Drawable icon = getIconDrawable(getActivity(), packageName);
        View title = createAppInfoTitle(getActivity(), appLabel, icon, new View.OnClickListener() {
           @Override
            public void onClick(View view) {
                dismiss();
                getActivity().startActivity(getAppInfoIntent(packageName));
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(
                        R.string.home_uninstall_dialog_content_txt, appLabel))
                .setPositiveButton(R.string.gui_delete_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        notifyDialogButtonClicked(actionId,
                                getResponseBundle(packageName, appName));
                    }
                })
                .setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCustomTitle(title)
                .create();
    }
}
