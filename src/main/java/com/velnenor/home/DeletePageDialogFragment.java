/*
 * Asks the user to confirm deleting a desktop page, and reports the choice back through the home
 * dialog base class. newInstance stores the action id and page index in the fragment arguments, so
 * onCreateDialog can read them again after the fragment is recreated. The delete button sends the
 * page index under that action id, while cancel only dismisses the dialog.
 */
package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.xmarshmallow.home.R;

/**
 * A dialog for confirming the deletion of a desktop page.
 */
public class DeletePageDialogFragment extends HomeDialogFragment {

    public static DeletePageDialogFragment newInstance(final int dialogId, final int pageIndex) {
        DeletePageDialogFragment dialog = new DeletePageDialogFragment();

        Bundle args = new Bundle();
        args.putInt("actionId", dialogId);
        args.putInt("pageIndex", pageIndex);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Both values come from the arguments set in newInstance; a fragment created without them
        // would read 0 for each.
        final int actionId = getArguments().getInt("actionId");
        final int pageIndex = getArguments().getInt("pageIndex");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_desktop_delete_pane_content_txt)
                .setPositiveButton(R.string.gui_delete_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // The result bundle carries only the page index, under the same key as the
                        // arguments, so the listener knows which page to delete.
                        Bundle bundle = new Bundle();
                        bundle.putInt("pageIndex", pageIndex);
                        notifyDialogButtonClicked(actionId, bundle);
                    }
                })
                .setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Cancelling sends no result, so listeners only ever hear about confirmed
                        // deletions.
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }
}
