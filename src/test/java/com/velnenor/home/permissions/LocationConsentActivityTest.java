/*
 * Checks LocationConsentActivity, which finishes with RESULT_OK only once the fine-location
 * permission is granted and location is on, and with RESULT_CANCELED otherwise. setUp switches
 * location off, so each test starts from that state and turns it on only where needed. The flow
 * runs from the permission request to a confirmation dialog offering the location settings, which
 * are started for a result and checked again on return. The "key_show_permission_denied" extra
 * decides what a denial does: false ends the consent at once, while true first offers the app's
 * settings page. Permission results are delivered by hand with request code 1.
 */
package com.velnenor.home.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.velnenor.home.host.HomeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The location consent asked for before personalized recommendations: the location permission,
 * then location services.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationConsentActivityTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private ShadowLocationManager mLocation;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        mLocation = shadowOf(context.getSystemService(LocationManager.class));
        // Location is switched off by default, so a test that needs it on has to turn it on
        // itself.
        mLocation.setLocationEnabled(false);
    }

    @Test
    public void grantedPermissionWithLocationOnConsentsAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        mLocation.setLocationEnabled(true);
        // This test enables the GPS provider and the next one enables only the network provider;
        // both reach RESULT_OK.
        mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // With the permission granted and location on there is nothing to ask, so the activity
        // already finishes during setup.
        LocationConsentActivity consent = start(true);
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
    }

    @Test
    public void grantingThePermissionAndTurningLocationOnGivesConsent() {
        LocationConsentActivity consent = start(false);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(consent).getLastRequestedPermission().requestedPermissions[0]);

        // The user allows the permission; location is still off, so its settings are offered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Request code 1 is the code these tests assume the activity uses for its permission
        // request.
        consent.onRequestPermissionsResult(1, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The positive button starts the location source settings for a result.
        clickDialogButton(consent, DialogInterface.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(consent).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        mLocation.setLocationEnabled(true);
        mLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A cancelled result from the settings still gives consent, because location is now on;
        // the outcome follows the location state, not the result code.
        shadowOf(consent).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
    }

    @Test
    public void deniedPermissionGivesNoConsent() {
        // As search asks: a denial just ends the consent.
        LocationConsentActivity fromSearch = start(false);
        // With the extra set to false, a denial finishes the activity without showing a dialog.
        fromSearch.onRequestPermissionsResult(1, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(fromSearch.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fromSearch).getResultCode());

        // As the settings ask: a denial the system will not ask again for leads to the app's
        // settings page; declining that ends the consent.
        LocationConsentActivity fromSettings = start(true);
        fromSettings.onRequestPermissionsResult(1, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The negative button declines the offer of the app's settings page.
        clickDialogButton(fromSettings, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(fromSettings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fromSettings).getResultCode());
    }

    @Test
    public void rotatingWhileTheLocationDialogShowsKeepsOneDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // recreate() imitates a rotation while the dialog shows, since the permission is held but
        // location is off; one fragment afterwards means the dialog was not added a second time.
        LocationConsentActivity rotated = Robolectric.buildActivity(LocationConsentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationConsentActivity.class))
                .setup().recreate().get();
        assertEquals(1, rotated.getFragmentManager().getFragments().size());
    }

    /**
     * setup() takes the activity through create, start and resume, so its first decision has been
     * made before it is returned.
     */
    private static LocationConsentActivity start(boolean showPermissionDenied) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                LocationConsentActivity.class)
                .putExtra("key_show_permission_denied", showPermissionDenied);
        return Robolectric.buildActivity(LocationConsentActivity.class, intent).setup().get();
    }

    private static void clickDialogButton(Activity activity, int which) {
        // The dialog is looked up by the ConfirmationDialog class name, used as its fragment tag.
        HomeHost.press(HomeHost.dialog(activity, ConfirmationDialog.class.getName()), which);
    }
}
