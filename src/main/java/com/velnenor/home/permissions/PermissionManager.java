package com.velnenor.home.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Toast;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.HomeFragment;
import com.xmarshmallow.home.R;

/**
 * A class used for managing permission requests in one handy location.
 */
public class PermissionManager implements HomeDialogFragment.HomeDialogFragmentEventListener {

    /** Logging TAG */
    private static final String TAG = PermissionManager.class.getSimpleName();
    /** Request code and dialog action used for the CALL_PHONE permission */
    private static final int REQUEST_CODE_CALL_PHONE = 51729;
    /** The singleton instance of this class */
    private static PermissionManager sInstance;
    /** The context related to this PermissionManager */
    private final Context mContext;
    /** The delayed request intent and options for launching activities requiring permissions */
    private Intent mRequestIntent;
    private Bundle mRequestOptions;

    /**
     * Create a personalized message based on the application name and the label related to a
     * permission group.
     * @param context The context to use for getting package and resource info.
     * @param appName The name of the application to insert into the message
     * @param permissionGroup The permission group from which to extract the label
     * @param rationale The text stored in the resources that explains why this permission is needed
     * @return The personalized message as a Spannable object
     */
    public static Spannable generatePermissionDeniedMessage(Context context, String appName,
            String permissionGroup, String rationale) {
        // The label is resolved before formatting so that the same string can be found again in
        // the message and made bold.
        String permissionLabel = getPermissionGroupLabel(context.getPackageManager(),
                permissionGroup);
        String message = context.getString(R.string.home_missing_permission_dialog_content,
                appName, permissionLabel, rationale);
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        Spannable spannable = new SpannableStringBuilder(message);
        // Only the first occurrence of the label is bolded. An empty label, from an unknown group,
        // gives the span range 0..0.
        int start = message.indexOf(permissionLabel);
        int end = start + permissionLabel.length();
        spannable.setSpan(bold, start, end, 0);
        return spannable;
    }

    /**
     * Get the PermissionManager singleton instance
     * @param context The context related to the instance
     * @return The PermissionManager instance
     */
    public synchronized static PermissionManager getInstance(Context context) {
        // The first caller's context is kept for the life of the process, and contexts passed by
        // later callers are ignored. Callers should pass the application context.
        if (sInstance == null) {
            sInstance = new PermissionManager(context);
        }
        return sInstance;
    }

    /**
     * Get the label related to a specific permission group.
     * @param pm A PackageManager instance to use for querying permission information
     * @param permissionGroup The permission group to query for
     * @return The label, or an empty String if not found
     */
    public static String getPermissionGroupLabel(PackageManager pm, String permissionGroup) {
        // An empty string is returned when the group is unknown, so callers never get null.
        String groupLabel = "";
        try {
            PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(permissionGroup, 0);
            if (groupInfo != null) {
                groupLabel = groupInfo.loadLabel(pm).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Invalid permission group: " + permissionGroup);
        }
        return groupLabel;
    }

    /**
     * Get the index of a specific permission from an array of permissions.
     * @param permissions An array of permissions to query
     * @param requestedPermission The permission to find
     * @return The index of the requested permission if found. -1 otherwise.
     */
    private static int getPermissionIndex(String[] permissions, String requestedPermission) {
        // The index of the first match is returned. Duplicate entries after it are not examined.
        int index = -1;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (requestedPermission.equals(permission)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Handle the processed result from a permission request.
     * @param permissions The array of permissions received from the request
     * @param grantResults The result array associated with the permissions
     * @param targetPermission The permission that is being requested
     * @return 0 if the permission has been granted, -1 if denied and 1 if there was an error
     */
    private int getPermissionStatusFromResult(
            String[] permissions, int[] grantResults, String targetPermission) {
        // An empty permissions array means the request was interrupted, for example dismissed
        // without an answer, and is reported as 1, an error.
        if (permissions.length > 0) {
            int index = getPermissionIndex(permissions, targetPermission);
            // The bounds check keeps a shorter grantResults array from throwing. Such a result is
            // treated as an error (1).
            if (index != -1 && grantResults.length > index) {
                switch (grantResults[index]) {
                    case PackageManager.PERMISSION_GRANTED:
                        return PackageManager.PERMISSION_GRANTED;
                    case PackageManager.PERMISSION_DENIED:
                        return PackageManager.PERMISSION_DENIED;
                    // Any unknown grant value is treated as a denial.
                    default:
                        return PackageManager.PERMISSION_DENIED;
                }
            }
        }
        // The codes 0 and -1 equal PERMISSION_GRANTED and PERMISSION_DENIED, which is why
        // handlePhoneCallPermissionStatus switches on those constants. The value 1 falls through
        // to its default branch.
        return 1;
    }

    /**
     * Private constructor for the manager.
     * @param context The context to use, should be the application context.
     */
    private PermissionManager(Context context) {
        mContext = context;
    }

    /**
     * Handle the status of a phone call permission request based on a status code.
     * @param status The status code of the permission request:<br>
     * 0 means that the CALL_PHONE permission is granted and the Intent should be launched.<br>
     * -1 means that the CALL_PHONE permission is denied by the user. If it cannot be requested
     * again an error dialog is shown to the user.<br>
     * 1 means that an error occurred during the request process and the request is dropped.
     */
    private void handlePhoneCallPermissionStatus(final int status) {
        // Status 1, and any other value, lands in default, so the pending intent is dropped
        // without any feedback to the user.
        switch (status) {
            case PackageManager.PERMISSION_GRANTED:
                if (mRequestIntent != null) {
                    try {
                        mContext.startActivity(mRequestIntent, mRequestOptions);
                    } catch (Exception e) {
                        Toast.makeText(mContext, R.string.home_error_activity_not_found_txt,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case PackageManager.PERMISSION_DENIED:
                HomeFragment home = HomeFragment.getActiveInstance();
                if (home != null && home.isAdded()) {
                    Activity activity = home.getActivity();
                    // Once the rationale may no longer be shown, the system will not ask again, so
                    // the only way to grant the permission is app settings. The dialog points
                    // there.
                    if (activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(
                            activity, Manifest.permission.CALL_PHONE)) {
                        showCallDeniedDialog(home);
                    }
                }
                break;
            default:
                break;
        }

        // The pending request is always cleared, whatever the status, so that the next call to
        // checkCallPhonePermissionAndStartActivityIfAble is accepted.
        mRequestIntent = null;
        mRequestOptions = null;
    }

    /**
     * Show the call denied dialog.
     * @param fragment The fragment from which to get the fragment manager
     */
    @TargetApi(23)
    private void showCallDeniedDialog(HomeFragment fragment) {
        FragmentManager fm = fragment.getFragmentManager();
        String tag = DialogFactory.Action.CONFIRMATION_DIALOG.getTag();
        // If a dialog with this tag is already showing, a second one is not stacked on top of it.
        if (fm.findFragmentByTag(tag) != null) {
            return;
        }
        String applicationName = mContext.getString(R.string.home_application_name_txt);
        String errorTitle = mContext.getString(
                R.string.home_missing_permission_dialog_title, applicationName);
        String rationale = mContext.getString(
                R.string.home_missing_permission_dialog_phone_rationale);
        Spannable errorMessage = generatePermissionDeniedMessage(
                mContext, applicationName, Manifest.permission_group.PHONE, rationale);
        String okString = mContext.getString(R.string.home_missing_permission_dialog_settings_button);
        String cancelString = mContext.getString(R.string.gui_cancel_txt);
        // The request code doubles as the dialog's action ID.
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(errorTitle,
                errorMessage, okString, cancelString, REQUEST_CODE_CALL_PHONE);
        // Button clicks come back to this manager through onDialogButtonClicked.
        dialog.setEventListener(this);
        dialog.show(fm, tag);
    }

    /**
     * This method should be called when an Intent requiring the CALL_PHONE permission should be
     * launched.
     * <p>
     * If the CALL_PHONE permission is not granted it is requested. Based on the status of the
     * permission check one of the following actions are taken:<br>
     * No active activity - The request is dropped.<br>
     * Denied - The request is dropped and an error dialog may be displayed to the user.<br>
     * Granted - The Intent is launched.<br>
     * @param intent The intent to launch
     * @param options Additional Intent options
     */
    public void checkCallPhonePermissionAndStartActivityIfAble(Intent intent, Bundle options) {
        // Only one request can be pending at a time. Calls made while a permission request is
        // outstanding are dropped, not queued.
        if (mRequestIntent == null) {
            mRequestIntent = intent;
            mRequestOptions = options;
            if (ContextCompat.checkSelfPermission(
                    mContext, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                Activity home = HomeFragment.getActiveActivity();
                if (home != null) {
                    // The result arrives asynchronously and must be forwarded to
                    // handleRequestPermissionsResult by the activity. The intent stays pending
                    // until then.
                    ActivityCompat.requestPermissions(home, new String[] {
                            Manifest.permission.CALL_PHONE
                    }, REQUEST_CODE_CALL_PHONE);
                } else {
                    // With no activity available to show the system prompt, the request is dropped
                    // as an error.
                    handlePhoneCallPermissionStatus(1);
                }
            } else {
                handlePhoneCallPermissionStatus(PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    /**
     * Handle the result of a permission request.
     * @param requestCode The request code associated with the action
     * @param permissions The array of permissions received
     * @param grantResults An array containing the results of the permission requests which maps
     * to the permissions array. Can either be PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public void handleRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Results for other request codes are ignored.
            case REQUEST_CODE_CALL_PHONE:
                handlePhoneCallPermissionStatus(getPermissionStatusFromResult(
                        permissions, grantResults, Manifest.permission.CALL_PHONE));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogButtonClicked(int action, Bundle extras) {
        // Only the positive button acts. It opens this app's details page in system settings,
        // where the user can grant the permission by hand.
        if (action == DialogInterface.BUTTON_POSITIVE && mContext != null) {
            Intent app_settings = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + mContext.getPackageName()));
            // NEW_TASK is required because mContext need not be an Activity. CLEAR_TASK makes sure
            // the settings screen starts fresh.
            app_settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(app_settings);
        }

    }

    @Override
    public void onDialogFragmentCreated(HomeDialogFragment fragment) {
        // Not interested in this event
    }

    @Override
    public void onDialogFragmentDestroyed(HomeDialogFragment fragment) {
        // Not interested in this event
    }
}
