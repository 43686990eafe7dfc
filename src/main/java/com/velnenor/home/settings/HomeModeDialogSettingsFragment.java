/*
 * Shows an alert dialog built from the home mode layout, with Apply and Cancel buttons. On Apply,
 * it reads the current choice from the embedded toggle view. It then reports that choice to its
 * event listener as the SET_HOME_STYLE action, with the boolean under "selectedValue". Cancel only
 * closes the dialog.
 */
package com.velnenor.home.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;
import com.xmarshmallow.home.R;

/**
 * Dialog that lets the user choose between the automatic and the manual home mode.
 */
public class HomeModeDialogSettingsFragment extends HomeDialogFragment {

    /**
     * Both buttons share this listener. Only the positive button reports a choice, and the dialog
     * is dismissed in every case.
     */
    private final DialogInterface.OnClickListener mOnClickListener
            = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                HomeModeSettingsToggleView toggle
                        = getToggleView(HomeModeDialogSettingsFragment.this.getDialog());
                // If the dialog is gone or the layout has no toggle view, nothing is reported and
                // the dialog just closes.
                if (toggle != null) {
                    forwardUserChoice(toggle.isModeEnabled());
                }
            }
            dialog.dismiss();
        }
    };

    private void forwardUserChoice(boolean selectedValue) {
        int actionCode = DialogFactory.Action.SET_HOME_STYLE.getActionCode();
        Bundle extraInfo = new Bundle();
        extraInfo.putBoolean("selectedValue", selectedValue);
        // The action code tells the receiver which dialog answered; the extras bundle carries the
        // selected mode.
        notifyDialogButtonClicked(actionCode, extraInfo);
    }

    private HomeModeSettingsToggleView getToggleView(Dialog dialog) {
        if (dialog == null) {
            return null;
        }
        return (HomeModeSettingsToggleView)
                dialog.findViewById(R.id.dialog_home_mode_selection_view);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.gui_apply_txt, mOnClickListener)
                .setNegativeButton(R.string.gui_cancel_txt, mOnClickListener)
                .setView(R.layout.home_mode_settings_dialog_view);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Let the information text scroll when it does not fit.
        TextView info = (TextView) getDialog().findViewById(R.id.home_mode_toggle_information_text);
        // Checking first avoids installing a new movement method on every resume.
        if (info.getMovementMethod() == null) {
            info.setMovementMethod(new ScrollingMovementMethod());
        }
    }

}
