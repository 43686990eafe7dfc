package com.velnenor.home;

import android.app.DialogFragment;
import android.app.FragmentManager;

import com.xmarshmallow.home.R;

/**
 * Factory for dialogs, there should only be one instance of a dialog per fragment
 * manager. All such dialogs need to have a unique dialog Action code.
 * Offers ability to show different types of dialogs.
 *
 */
public class DialogFactory {

    /**
     * Helper method for displaying dialogs.
     */
    public static void showDialog(final String tag, final DialogFragment dialog) {
        final HomeFragment homeFragment = HomeFragment.getActiveInstance();
        // Shown only when an active HomeFragment is attached and allows dialogs. Otherwise the
        // dialog is dropped and nothing is called back.
        if (homeFragment != null && homeFragment.isAdded() && homeFragment.canShowDialogs()) {
            final FragmentManager fm = homeFragment.getFragmentManager();
            // At most one dialog per tag is shown. A request arriving while one with the same tag
            // is present is ignored.
            if (fm.findFragmentByTag(tag) == null) {
                dialog.show(fm, tag);
            }
        }
    }

    /**
     * Codes for the dialogs that can be shown ..
     */
    public enum Action {
        /**
         * Each action pairs a fragment tag with a resource id used as its action code. showDialog
         * skips a dialog whose tag is already present, and result handlers key listeners by the
         * code, so both must stay unique across values.
         */
        DELETE_FOLDER("folderDeleteDialog", R.id.dialog_delete_folder_action),
        DELETE_PAGE("deletePageDialog", R.id.dialog_delete_page_action),
        DELETE_UNLOADABLE_APP("deleteUnloadableAppDialog", R.id.dialog_delete_unloadable_app),
        APP_ON_EXTERNAL_STORAGE("onExternalStorageDialog", R.id.dialog_app_on_external_storage),
        FOLDER_NAME("folderNameDialog", R.id.dialog_folder_name_action),
        UNINSTALL_FOLDER("folderUninstallDialog", R.id.dialog_uninstall_folder_action),
        UPGRADE_CHANGE_GRID_SIZE(
                "upgradeChangeGridSizeDialog", R.id.dialog_upgrade_change_grid_size_action),
        CANNOT_CUSTOMIZE("cannotCustomizeDialog", R.id.dialog_cannot_customize_action),
        SET_SORT_MODE("setAppTraySortModeDialog", R.id.dialog_set_apptray_sort_mode_action),
        SET_HOME_STYLE("setHomeStyle", R.id.dialog_set_home_type_action),
        CONFIRMATION_DIALOG("confirmationDialog", R.id.dialog_confirmation_request),
        UNINSTALL_APP("uninstallAppDialog", R.id.dialog_uninstall_app),
        DISABLE_APP("disableAppDialog", R.id.dialog_disable_app),
        NON_UNINSTALLABLE_APPINFO("nonUninstallableAppInfoDialog", R.id.dialog_non_uninstallable_appinfo),
        NON_UNINSTALLABLE("nonUninstallableDialog", R.id.dialog_non_uninstallable);

        final String mDialogTag;
        final int mDialogActionCode;

        /**
         * Private constructor.
         *
         * @param dialogTag the displayed dialogs tag
         * @param dialogActionCode the response id for when the user clicks the dialog
         */
        private Action(final String dialogTag, final int dialogActionCode) {
            mDialogTag = dialogTag;
            mDialogActionCode = dialogActionCode;
        }

        /**
         * Return the tag for this dialog.
         *
         * @return the dialog Tag
         */
        public String getTag() {
            return mDialogTag;
        }

        /**
         * Return the action code for this dialog.
         *
         * @return the dialog ActionCode
         */
        public int getActionCode() {
            return mDialogActionCode;
        }
    }
}
