/*
 * Checks that a call shortcut launched without the call-phone permission starts the system's
 * permission request instead of the call. Robolectric does not answer that request, so each test
 * reads the recorded request code and delivers the result itself through
 * onRequestPermissionsResult. After a grant, the call that was held back is started, and later
 * calls go out directly. After a denial nothing is started; the confirmation dialog's positive
 * button then opens this app's details page in the system settings.
 */
package com.velnenor.home.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.shortcut.ShortcutUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A call shortcut on the running home screen needs the call-phone permission, which the home
 * screen asks for before it calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallPhonePermissionTest {

    /**
     * One permission, matching the one-element grant-result arrays passed with it.
     */
    private static final String[] CALL_PHONE = {Manifest.permission.CALL_PHONE};

    private Application mApplication;
    private Activity mHome;
    /**
     * The same intent is launched and then compared by equals with the started one.
     */
    private final Intent mCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));

    @Before
    public void startHome() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        mHome = HomeHost.startHome().get();
    }

    @Test
    public void callShortcutCallsOnceThePermissionIsAllowed() throws Exception {
        ShortcutUtils.launchShortcut(mCall, null, mHome);
        // The system's prompt comes instead of the call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(mApplication).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(mHome).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(mApplication).grantPermissions(CALL_PHONE);
        // The recorded request code is passed back so the result matches the request the home
        // screen made.
        mHome.onRequestPermissionsResult(shadowOf(mHome).getLastRequestedPermission().requestCode,
                CALL_PHONE, new int[] {PackageManager.PERMISSION_GRANTED});
        // The call held back before the prompt is started once the grant arrives.
        assertEquals(mCall, shadowOf(mApplication).getNextStartedActivity());

        // Allowed now: the next call goes out at once.
        ShortcutUtils.launchShortcut(mCall, null, mHome);
        assertEquals(mCall, shadowOf(mApplication).getNextStartedActivity());
    }

    @Test
    public void permissionDeniedForGoodOffersTheAppSettings() throws Exception {
        ShortcutUtils.launchShortcut(mCall, null, mHome);
        // The permission prompt's intent is taken off the queue so that the null check below looks
        // only at what follows the denial.
        shadowOf(mApplication).getNextStartedActivity();
        int requestCode = shadowOf(mHome).getLastRequestedPermission().requestCode;
        mHome.onRequestPermissionsResult(requestCode, CALL_PHONE,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Pending main-looper work is run so the denial's dialog gets shown.
        HomeHost.idle();
        assertNull(shadowOf(mApplication).getNextStartedActivity());

        HomeHost.press(HomeHost.dialog(DialogFactory.Action.CONFIRMATION_DIALOG.getTag()),
                DialogInterface.BUTTON_POSITIVE);
        // The settings intent has to be the next one started, right after the positive press.
        Intent settings = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's own package.
        assertEquals("package:" + mApplication.getPackageName(), settings.getDataString());
    }
}
