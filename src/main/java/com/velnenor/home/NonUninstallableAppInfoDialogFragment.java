package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.xmarshmallow.home.R;

/**
 * A specific app info dialog fragment used to notify the user that the application in question can
 * not be uninstalled. This dialog is based on the
 * {@link com.velnenor.home.AppInfoDialogFragment}.
 * <p>
 * Provides a way to notify the user that an application can't be uninstalled and an option to go to
 * the application info screen in the OS where various settings for the application can be found.
 */
public class NonUninstallableAppInfoDialogFragment extends AppInfoDialogFragment {
    /**
     * Create a dialog that will offer the user the option to go to App Info screen in the OS.
     * @param actionId action id that will be passed back to the listener.
     * @param title window title.
     * @param applicationPackageName the package name of the application for
     *            which the icon is displayed.
     * @param appName the name of the application for which the icon is displayed.
     * @return a new instance of this dialog.
     */
    public static NonUninstallableAppInfoDialogFragment newInstance(int actionId, String title,
            String applicationPackageName, String appName) {
        NonUninstallableAppInfoDialogFragment frag = new NonUninstallableAppInfoDialogFragment();
        // The bundle comes from the shared helper, so onCreateDialog must read the same keys that
        // it writes.
        Bundle bundle = getDialogArgumentsBundle(actionId, title, applicationPackageName, appName);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These keys have to match the ones getDialogArgumentsBundle puts in the arguments. A
        // missing string key yields null here.
        final int actionId = getArguments().getInt("actionId");
        final String title = getArguments().getString("appLabel");
        final String packageName = getArguments().getString("applicationPackageName");
        final String appName = getArguments().getString("appName");
        Drawable applicationIcon = getIconDrawable(getActivity(), packageName);
        // Tapping the custom title closes this dialog and opens the system app info screen for the
        // package.
        View titleView = createAppInfoTitle(getActivity(), title, applicationIcon,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the activity is started, while
                        // getActivity is still used afterwards.
                        dismiss();
                        getActivity().startActivity(getAppInfoIntent(packageName));
                    }
                });

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(getResources().getString(R.string.home_app_info_dialog_content_txt,
                        title))
                .setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The listener receives the action id from newInstance together with a
                        // response bundle built from the package and app name.
                        notifyDialogButtonClicked(actionId, getResponseBundle(packageName,
                                appName));
                    }

                })
                .setCustomTitle(titleView)
                .create();

        return dialog;
    }
}
