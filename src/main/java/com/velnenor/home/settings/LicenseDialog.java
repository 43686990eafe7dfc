package com.velnenor.home.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.xmarshmallow.home.R;

/**
 * Dialog showing, as plain text, the licence notices of the libraries the application ships,
 * followed by the licence they are under.
 */
public class LicenseDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message of an alert dialog scrolls, so the whole licence text fits.
        String text = getString(R.string.home_license_notices_txt) + "\n\n"
                + getString(R.string.home_license_apache_2_0_txt);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_license_dialog_title_txt)
                .setMessage(text)
                .setPositiveButton(R.string.gui_ok_txt, null)
                .create();
    }
}
