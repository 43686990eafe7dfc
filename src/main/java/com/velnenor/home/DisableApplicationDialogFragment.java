package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.xmarshmallow.home.R;

/**
 * The DisableApplicationDialogFragment is used to display dialogs which enable application disabling.
 * This confirmation dialog shows the app icon and name in the dialog when possible.
 */
public class DisableApplicationDialogFragment extends AppInfoDialogFragment {
    /**
     * Create a disable application confirmation dialog fragment.
     * @param actionId the action id the fragment should perform when the button is pressed.
     * @param appLabel the application label.
     * @param packageName the application package name.
     * @param appName the name of the activity that is associated with the icon
     * @return a DisableApplicationDialogFragment
     */
    public static DisableApplicationDialogFragment newInstance(int actionId, String appLabel,
            String packageName, String appName) {
        DisableApplicationDialogFragment dialog = new DisableApplicationDialogFragment();
        // Arguments go through setArguments so the fragment gets them back when the system
        // recreates it; onCreateDialog reads them by key.
        Bundle args = getDialogArgumentsBundle(actionId, appLabel, packageName, appName);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Creates the dialog.
     * @param savedInstanceState savedInstanceState
     * @return the created dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These keys must match the ones used to build the bundle in newInstance, or the values
        // read back as 0 or null.
        final int actionId = getArguments().getInt("actionId");
        final String appLabel = getArguments().getString("appLabel");
        final String packageName = getArguments().getString("applicationPackageName");
        final String appName = getArguments().getString("appName");

        Drawable icon = getIconDrawable(getActivity(), packageName);
        View title = createAppInfoTitle(getActivity(), appLabel, icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title closes this confirmation first, then opens the system app info
                // screen for the package.
                dismiss();
                getActivity().startActivity(getAppInfoIntent(packageName));
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.home_disable_dialog_content_txt, appLabel))
                .setPositiveButton(R.string.gui_delete_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button reports back, with actionId and the
                                // package and activity names; cancelling just closes the dialog
                                // and sends nothing.
                                dialog.dismiss();
                                notifyDialogButtonClicked(actionId,
                                        getResponseBundle(packageName, appName));
                            }
                        })
                .setNegativeButton(R.string.gui_cancel_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setCustomTitle(title)
                .create();
    }
}
