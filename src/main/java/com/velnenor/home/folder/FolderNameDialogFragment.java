/*
 * Lets the user edit a folder name in one text field and reports the result through
 * notifyDialogButtonClicked. newInstance stores an action id, a title id and the initial text in
 * the fragment arguments, and onCreateDialog builds an AlertDialog from them with Done and Cancel
 * buttons around a pre-filled EditText. Both the Done button and the keyboard's done action
 * dismiss the dialog and pass the current text under "message" with that action id. Cancel only
 * dismisses. Text typed so far is saved on recreation and preferred over the argument when the
 * dialog is rebuilt.
 */
package com.velnenor.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.home.HomeDialogFragment;
import com.xmarshmallow.home.R;

/**
 * A dialog box to edit the name of a folder.
 */
public class FolderNameDialogFragment extends HomeDialogFragment
        implements TextView.OnEditorActionListener {

    /**
     * Created only in onCreateDialog, so it is null before then; onSaveInstanceState checks for
     * this.
     */
    private EditText mEditText;

    /**
     * This is used when creating one of these views.
     * The supplied data is made into a Bundle that is used when the dialog is created.
     *
     * @param clickActionId Id for the button that was clicked.
     * @param titleId Id for the dialog title.
     * @param message The initial message for the view.
     *
     * @return A newly created dialog.
     */
    public static FolderNameDialogFragment newInstance(int clickActionId, int titleId,
            String message) {
        FolderNameDialogFragment dialogText = new FolderNameDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("actionId", clickActionId);
        bundle.putInt("titleId", titleId);
        bundle.putString("message", message);
        dialogText.setArguments(bundle);
        return dialogText;
    }

    private void notifyNameChange() {
        Bundle data = new Bundle();
        // The id given to newInstance is handed back unchanged, so the receiver gets it together
        // with the edited name.
        int actionId = getArguments().getInt("actionId");
        data.putString("message", mEditText
                .getText().toString());
        notifyDialogButtonClicked(actionId, data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt("titleId");
        // Saved state takes priority, so a recreated dialog keeps the user's edit instead of
        // reverting to the original name.
        String message = savedInstanceState != null ? savedInstanceState
                .getString("message") : getArguments().getString(
                        "message");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setPositiveButton(R.string.gui_done_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FolderNameDialogFragment.this.dismiss();
                        notifyNameChange();
                    }
                })
                .setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FolderNameDialogFragment.this.dismiss();
                    }
                }).create();

        mEditText = new EditText(getActivity());

        mEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.setText(message);
        // With the whole text selected, the first keystroke replaces the old name.
        mEditText.selectAll();

        int padding = getActivity().getResources().getDimensionPixelSize(
                R.dimen.folder_dialog_padding);
        // Pads the left, top and right sides but not the bottom, placing the field directly above
        // the buttons.
        dialog.setView(mEditText, padding, padding, padding, 0);

        // Focus the text field and show the keyboard
        mEditText.requestFocus();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mEditText.setOnEditorActionListener(this);

        return dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only IME_ACTION_DONE is consumed; any other action returns false and falls through to
        // default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            FolderNameDialogFragment.this.dismiss();
            notifyNameChange();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mEditText != null) {
            savedInstanceState.putString("message",
                    mEditText.getText().toString());
        }
    }
}
