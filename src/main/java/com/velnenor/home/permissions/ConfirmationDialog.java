/*
 * Two-button confirmation dialog fragment whose title, message, button labels and request code are
 * kept in its arguments Bundle, so instances must come from newInstance. A button click or a
 * cancel passes the button id and a Bundle holding the request code to notifyDialogButtonClicked,
 * and a cancel is reported as the negative button.
 */
package com.velnenor.home.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.velnenor.home.HomeDialogFragment;

public class ConfirmationDialog extends HomeDialogFragment {

    /**
     * A single listener serves both buttons, and the which argument tells them apart.
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finishDialog(which);
        }
    };

    private void finishDialog(int which) {
        Bundle result = new Bundle();
        // Relies on the arguments set by newInstance, because getArguments returns null on an
        // instance built any other way.
        result.putInt("requestCode", getArguments().getInt("requestCode"));
        notifyDialogButtonClicked(which, result);
    }

    public static ConfirmationDialog newInstance(String title, CharSequence message,
            String positiveButtonTitle, String negativeButtonTitle, int requestCode) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putCharSequence("message", message);
        args.putString("positive", positiveButtonTitle);
        args.putString("negative", negativeButtonTitle);
        args.putInt("requestCode", requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or an outside touch is reported as BUTTON_NEGATIVE, so callers handle it the
        // same way as a decline.
        finishDialog(DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
            .setTitle(args.getString("title"))
            .setMessage(args.getCharSequence("message"))
            .setPositiveButton(args.getString("positive"), mOnClickListener)
            .setNegativeButton(args.getString("negative"), mOnClickListener)
            .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The message view only exists once super.onStart has shown the dialog. LinkMovementMethod
        // then makes any links in the message clickable.
        final View view = getDialog().findViewById(android.R.id.message);
        if (view instanceof TextView) {
            ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
