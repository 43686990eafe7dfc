package com.velnenor.home.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.home.HomeDialogFragment;
import com.xmarshmallow.home.R;

/**
 * Dialog informing the user that an application cannot be started because it is stored on
 * external storage that is not available. Shown with the tag of
 * {@link com.velnenor.home.DialogFactory.Action#APP_ON_EXTERNAL_STORAGE}.
 */
public class OnExternalStorageDialog extends HomeDialogFragment {

    /**
     * Creates a new instance of OnExternalStorageDialog.
     *
     * @param title The title of the dialog, naming the application.
     * @return the newly created fragment instance
     */
    public static OnExternalStorageDialog newInstance(String title) {
        // Kept in the arguments so that it survives recreation of the fragment.
        OnExternalStorageDialog fragment = new OnExternalStorageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(R.string.home_app_on_sd_card_dialog_content_txt)
                .setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
