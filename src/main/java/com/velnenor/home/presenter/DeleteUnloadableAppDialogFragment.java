package com.velnenor.home.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.UserHandle;

import com.velnenor.home.HomeDialogFragment;
import com.xmarshmallow.home.R;

/**
 * Class displaying dialog for deletion requests of apps that can't be represented in Home.
 */
public class DeleteUnloadableAppDialogFragment extends HomeDialogFragment {

    /**
     * Creates a new instance of {@link DeleteUnloadableAppDialogFragment}. The arguments
     * stored are:<br>
     * "actionId" int: The ID of the action.<br>
     * "appLabel" String: The title of the dialog.<br>
     * "applicationPackageName" String: The package name of the app.<br>
     * "user" UserHandle: The UserHandle of the app.<br>
     * @param id the ID of the action.
     * @param title The title for the dialogue.
     * @param packageName The package name of the app.
     * @param userHandle The UserHandle of the app.
     * @return a configured instance of {@link DeleteUnloadableAppDialogFragment}.
     */
    public static DeleteUnloadableAppDialogFragment newInstance(int id, String title, String packageName, UserHandle userHandle) {
        // The values are stored in the arguments bundle so that they survive recreation of the
        // fragment.
        DeleteUnloadableAppDialogFragment fragment = new DeleteUnloadableAppDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("actionId", id);
        bundle.putString("appLabel", title);
        bundle.putString("applicationPackageName", packageName);
        bundle.putParcelable("user", userHandle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        String title = getArguments().getString("appLabel");
        final String packageName = getArguments().getString("applicationPackageName");
        // The UserHandle goes back into the listener arguments unchanged, so the listener can tell
        // which user profile the package belongs to.
        final UserHandle userHandle = (UserHandle) getArguments().getParcelable("user");

        AlertDialog dialog = new AlertDialog
                .Builder(getActivity())
                .setTitle(title)
                .setMessage(R.string.home_delete_unloadable_app_dialog_content_txt)
                .setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The listener receives the action ID plus the package name and user,
                        // under the same keys used for the arguments. Cancel only dismisses the
                        // dialog and notifies nobody.
                        Bundle args = new Bundle();
                        args.putString("applicationPackageName", packageName);
                        args.putParcelable("user", userHandle);
                        notifyDialogButtonClicked(actionId, args);
                    }
                })
                .setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        return dialog;
    }
}
