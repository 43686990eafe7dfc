/*
 * Shows a plain information dialog about personal data: it inflates a fixed layout, wraps the
 * activity in the dialog theme, and offers one OK button with no listener, so tapping it just
 * closes the dialog.
 */
package com.velnenor.home.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.velnenor.home.HomeDialogFragment;
import com.xmarshmallow.home.R;

public class PersonalDataDialog extends HomeDialogFragment {

    public static PersonalDataDialog newInstance() {
        PersonalDataDialog fragment = new PersonalDataDialog();
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getString(R.string.home_search_personal_data_dialog_title);
        String ok = getString(R.string.gui_ok_txt);
        Activity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // A null root is passed because the dialog supplies the parent, which is also why the
        // inflate lint warning is suppressed.
        View dialogView = inflater.inflate(R.layout.dialog_personal_data, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.DialogTheme));
        return builder.setTitle(title).setView(dialogView).setPositiveButton(ok, null).create();
    }
}
