/*
 * Activity that leads the user through granting fine location permission and enabling location
 * services. It finishes with RESULT_OK only when both are in place, and with RESULT_CANCELED
 * otherwise. onCreate starts the check, and a missing permission triggers the runtime request.
 * Depending on its result, the flow continues to the services check, offers a dialog leading to
 * this app's settings page, or finishes. Each dialog reports back through onDialogButtonClicked
 * with its request code. A confirm opens the matching system settings screen, and the return from
 * that screen is rechecked in onActivityResult.
 */
package com.velnenor.home.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.search.suggest.LocationUtil;
import com.velnenor.home.statistics.TrackingUtil;
import com.xmarshmallow.home.R;

public class LocationConsentActivity extends Activity implements HomeDialogFragment.HomeDialogFragmentEventListener {

    /**
     * Request code for the runtime permission request, matched in onRequestPermissionsResult.
     */
    private static final int DIALOG_LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Shared by the services dialog and by the location settings screen it opens, so both replies
     * route by one value.
     */
    private static final int RECOGNIZED_SEARCH_LOCATION_SERVICES_REQUEST_CODE = 2;

    /**
     * Shared by the permission-denied dialog and by the app details screen it opens.
     */
    private static final int RECOGNIZED_SEARCH_LOCATION_PERMISSION_SETTINGS_REQUEST_CODE = 3;

    private static final String KEY_REQUESTED_ORIENTATION = "key_requested_orientation";

    private static final String KEY_SHOW_PERMISSION_DENIED = "key_show_permission_denied";

    private static final String[] PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * True only when the settings dialog may still be offered after a denial. It starts from the
     * intent extra and is saved across recreation.
     */
    private boolean mShowPermissionDeniedForever;

    private void checkLocationServices() {
        if (LocationUtil.isPositioningServiceEnabled(this)) {
            doFinish(true);
        } else {
            showLocationSettingsDialog();
        }
    }

    private void checkLocationStatus() {
        if (!LocationUtil.hasLocationPermission(this)) {
            if (mShowPermissionDeniedForever) {
                // shouldShowRequestPermissionRationale is false both before the first ever request
                // and after a permanent denial. If it is false here, the flag clears, so a denial
                // in this run simply finishes. If it is true because the user denied once before,
                // the flag stays, and a false answer after the request then means the user has
                // just chosen never to be asked again.
                mShowPermissionDeniedForever = permissionDeniedForeverAndEver();
            }
            // Requested even when permission is denied for good. The system then replies with a
            // denial, and onRequestPermissionsResult decides what to do.
            doPermissionRequest();
        } else if (!LocationUtil.isPositioningServiceEnabled(this)) {
            showLocationSettingsDialog();
        } else {
            doFinish(true);
        }
    }

    private void doFinish(boolean hasConsent) {
        setResult(hasConsent ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private void doPermissionRequest() {
        ActivityCompat.requestPermissions(this, PERMISSIONS,
                DIALOG_LOCATION_PERMISSION_REQUEST_CODE);
    }

    private void initOrientation() {
        // -1 equals SCREEN_ORIENTATION_UNSPECIFIED, and the orientation is applied only when it
        // differs from the current request.
        int requestedOrientation = getIntent().getIntExtra(KEY_REQUESTED_ORIENTATION, -1);
        if (getRequestedOrientation() != requestedOrientation) {
            setRequestedOrientation(requestedOrientation);
        }
    }

    private void initPermissionDeniedFlag() {
        mShowPermissionDeniedForever = getIntent().getBooleanExtra(KEY_SHOW_PERMISSION_DENIED, true);
    }

    private void onDialogConfirmed(int requestCode) {
        switch (requestCode) {
            case RECOGNIZED_SEARCH_LOCATION_SERVICES_REQUEST_CODE:
                trackEnableLocationAction("EnableLocationSettingsEntered");
                Intent locationSourceSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(locationSourceSettings,
                        RECOGNIZED_SEARCH_LOCATION_SERVICES_REQUEST_CODE);
                break;
            case RECOGNIZED_SEARCH_LOCATION_PERMISSION_SETTINGS_REQUEST_CODE:
                trackEnableLocationAction("EnableLocationPermissionSettingsEntered");
                Intent applicationDetailsSettings = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(applicationDetailsSettings,
                        RECOGNIZED_SEARCH_LOCATION_PERMISSION_SETTINGS_REQUEST_CODE);
                break;
        }
    }

    private void onDialogDenied(int requestCode) {
        switch (requestCode) {
            case RECOGNIZED_SEARCH_LOCATION_SERVICES_REQUEST_CODE:
                trackEnableLocationAction("EnableLocationSettingsDenied");
                doFinish(false);
                break;

            case RECOGNIZED_SEARCH_LOCATION_PERMISSION_SETTINGS_REQUEST_CODE:
                trackEnableLocationAction("EnableLocationPermissionSettingsDenied");
                doFinish(false);
                break;
        }
    }

    private boolean permissionDeniedForeverAndEver() {
        // The negated rationale check is true both when the permission was never requested and
        // when it was denied for good.
        return !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void showLocationSettingsDialog() {
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(getString(R.string.dialog_enable_location_service_title),
                getString(R.string.dialog_enable_location_service_body),
                getString(R.string.home_missing_permission_dialog_settings_button),
                getString(R.string.home_search_welcome_screen_not_now),
                RECOGNIZED_SEARCH_LOCATION_SERVICES_REQUEST_CODE);
        dialog.show(getFragmentManager(), dialog.getClass().getName());
    }

    private void showPermissionDeniedDialog() {
        String appName = getString(R.string.home_application_name_txt);
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(getString(R.string.dialog_enable_permission_title, appName),
                PermissionManager.generatePermissionDeniedMessage(this, appName, Manifest.permission_group.LOCATION, getString(R.string.dialog_location_permission_description)),
                getString(R.string.home_missing_permission_dialog_settings_button),
                getString(R.string.home_search_welcome_screen_not_now),
                RECOGNIZED_SEARCH_LOCATION_PERMISSION_SETTINGS_REQUEST_CODE);
        dialog.show(getFragmentManager(), dialog.getClass().getName());
    }

    private static void trackEnableLocationAction(String action) {
        TrackingUtil.sendEvent("OnlineSearchEnableLocation", action, "", 0);
    }

    private void trackPermissionDenied() {
        trackEnableLocationAction("EnableLocationPermissionDenied");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from app settings, the permission is checked again. If it is granted,
        // the services check may still show the services dialog.
        if (requestCode == RECOGNIZED_SEARCH_LOCATION_PERMISSION_SETTINGS_REQUEST_CODE) {
            if (LocationUtil.hasLocationPermission(this)) {
                checkLocationServices();
            } else {
                doFinish(false);
            }
        } else if (RECOGNIZED_SEARCH_LOCATION_SERVICES_REQUEST_CODE == requestCode) {
            // The settings screen's result code is ignored, and the service state itself decides
            // the outcome.
            doFinish(LocationUtil.isPositioningServiceEnabled(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionDeniedFlag();
        initOrientation();
        // A recreated activity does not repeat the check. Only the flag is restored, falling back
        // to the intent value.
        if (savedInstanceState == null) {
            checkLocationStatus();
        } else {
            mShowPermissionDeniedForever = savedInstanceState.getBoolean(KEY_SHOW_PERMISSION_DENIED,
                    mShowPermissionDeniedForever);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SHOW_PERMISSION_DENIED, mShowPermissionDeniedForever);
    }

    @Override
    public void onDialogButtonClicked(int which, Bundle result) {
        // The requestCode key is the one written by ConfirmationDialog.finishDialog.
        int requestCode = result.getInt("requestCode");
        // Anything other than the positive button, including a cancel, counts as a denial.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onDialogConfirmed(requestCode);
        } else {
            onDialogDenied(requestCode);
        }
    }

    @Override
    public void onDialogFragmentCreated(HomeDialogFragment dialog) {
    }

    @Override
    public void onDialogFragmentDestroyed(HomeDialogFragment dialog) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == DIALOG_LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // counts as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                trackEnableLocationAction("EnableLocationPermissionAllow");
                checkLocationServices();
            } else {
                // Example: the user denied once before, so the flag stayed true, and this time
                // chose never to be asked again. The rationale check now returns false, so the
                // settings dialog is shown instead of finishing.
                if (mShowPermissionDeniedForever && permissionDeniedForeverAndEver()) {
                    showPermissionDeniedDialog();
                    trackPermissionDenied();
                } else {
                    trackPermissionDenied();
                    doFinish(false);
                }
            }
        }
    }
}
