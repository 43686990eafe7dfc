package com.velnenor.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;
import com.xmarshmallow.home.R;

/**
 * A dialog which allows users to change the sort mode ot the apptray.
 */
public class AppTraySortModeDialogFragment extends HomeDialogFragment {

    /**
     * Convert an index to the correspnding {@link AppTrayPreferenceManager.SortMode}.
     * @param index The index of the button to convert.
     * @param context The context to get resources from.
     * @return The corresponding SortMode.
     */
    public static AppTrayPreferenceManager.SortMode convertIndexToSortMode(int index, Context context)
            throws IllegalArgumentException {
        // Indices are mapped by comparing label text, not position. The order of the label array
        // in resources is free, but each label must equal one of these strings.
        Resources resources = context.getResources();
        String[] labels = resources.getStringArray(R.array.apptray_search_mode_labels);

        // An out-of-range index throws. Any in-range label that matches none of the three strings
        // becomes OWN_ORDER.
        if (index < 0 || index >= labels.length) {
            throw new IllegalArgumentException("Illegal sort mode index.");
        } else if (labels[index].equals(resources.getString(
                R.string.home_app_tray_sort_mode_dialog_most_used_sort_mode_txt))) {
            return AppTrayPreferenceManager.SortMode.MOST_USED;
        } else if (labels[index].equals(resources.getString(
                R.string.home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt))) {
            return AppTrayPreferenceManager.SortMode.ALPHABETICAL;
        } else if (labels[index].equals(resources.getString(
                R.string.home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt))) {
            return AppTrayPreferenceManager.SortMode.RECENTLY_INSTALLED;
        } else {
            return AppTrayPreferenceManager.SortMode.OWN_ORDER;
        }
    }

    /**
     * Convert a {@link com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode} to the correspnding button index.
     * @param sortMode The sort mode to convert.
     * @param context The context to get resources from.
     * @return The corresponding button index, or -1 (no selection) for WORK.
     * @throws IllegalArgumentException if the sort mode is not valid.
     */
    private static int convertSortModeToIndex(
            AppTrayPreferenceManager.SortMode sortMode,
            Context context) throws IllegalArgumentException {

        Resources res = context.getResources();
        String[] labels = res.getStringArray(R.array.apptray_search_mode_labels);

        // WORK has no button, so it selects none. A label missing from the array keeps -1 and
        // throws below.
        int index = -1;
        switch (sortMode) {
        case MOST_USED:
            index = findIndex(labels, res.getString(
                    R.string.home_app_tray_sort_mode_dialog_most_used_sort_mode_txt));
            break;
        case ALPHABETICAL:
            index = findIndex(labels, res.getString(
                    R.string.home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt));
            break;
        case RECENTLY_INSTALLED:
            index = findIndex(labels, res.getString(
                    R.string.home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt));
            break;
        case OWN_ORDER:
            index = findIndex(labels, res.getString(
                    R.string.home_app_tray_sort_mode_dialog_own_order_sort_mode_txt));
            break;
        case WORK:
            return -1;
        default:
            break;
        }
        if (index == -1) {
            throw new IllegalArgumentException("Illegal sort mode.");
        }
        return index;
    }

    /**
     * Returns the first exact match, or -1 when there is none.
     */
    private static int findIndex(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Creates a new AppTraySortModeDialogFragment.
     *
     * @param selectedSortMode The currently selected sortMode.
     * @param context The context to get resources from.
     * @return A new AppTraySortModeDialogFragment instance.
     */
    public static AppTraySortModeDialogFragment newInstance(
            AppTrayPreferenceManager.SortMode selectedSortMode, Context context) {

        AppTraySortModeDialogFragment dialogFragment = new AppTraySortModeDialogFragment();

        // -1 for WORK, which checks no button. Throws IllegalArgumentException when the mode's
        // label is not in the array.
        int selectedSortModeIndex = convertSortModeToIndex(selectedSortMode, context);

        Bundle bundle = new Bundle();
        // This key is shared with onCreateDialog and with the click options below.
        bundle.putInt("selectedRadioButtonIndex", selectedSortModeIndex);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on the arguments set by newInstance.
        int selectedRadioButton = getArguments().getInt("selectedRadioButtonIndex");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_app_tray_sort_mode_dialog_title_txt)
                .setSingleChoiceItems(R.array.apptray_search_mode_labels, selectedRadioButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final int actionCode = DialogFactory.Action.SET_SORT_MODE.getActionCode();
                                final Bundle options = new Bundle();
                                // The raw array index is passed on, not a SortMode. The receiver
                                // has to map it back.
                                options.putInt("selectedRadioButtonIndex", which);
                                notifyDialogButtonClicked(actionCode, options);
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                })
                .create();
    }

}
