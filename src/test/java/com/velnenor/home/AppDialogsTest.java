/*
 * Robolectric tests for the dialogs the home screen shows when an app is tapped in the tray's
 * manage mode, or started after its external card is gone. installApp adds a launcher activity and
 * ORs application flags both into the LauncherApps ApplicationInfo and into the package manager's
 * stored package info. setUp marks Music and Phone Services as system apps. Each test starts the
 * home screen itself, taps an app, finds the resulting dialog by the tag of its DialogFactory
 * action, and checks the platform call that follows: an uninstall request, a disabled state, a
 * details-settings activity or a dialog title.
 */
package com.velnenor.home;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.deliver;
import static com.velnenor.home.host.HomeHost.dialog;
import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.longPress;
import static com.velnenor.home.host.HomeHost.press;
import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.settle;
import static com.velnenor.home.host.HomeHost.startHome;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.velnenor.home.host.HomeHost;
import com.velnenor.home.presenter.view.SimpleBadgeView;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The dialogs the home screen shows for an app: uninstall, disable, app info, and the app that
 * lives on external storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppDialogsTest {

    /** Installs a launcher app and marks it with application flags. */
    private static void installApp(String packageName, String label, int flags) {
        // The main activity class is the package name plus ".Main", the same component the
        // external-storage test later removes.
        HomeHost.installApp(packageName, packageName + ".Main", label);
        // get(0) takes the first launcher activity of the package for this user; ORing keeps any
        // flags the install already set.
        app().getSystemService(LauncherApps.class)
                .getActivityList(packageName, Process.myUserHandle()).get(0)
                .getApplicationInfo().flags |= flags;
        // The same flags also go into the package manager's stored package info, so lookups
        // through the package manager see them too.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(packageName)
                .applicationInfo.flags |= flags;
    }

    @Before
    public void setUp() throws Exception {
        // Music, as a system app, is the one the tests expect to be offered for disabling; Phone
        // Services is expected to be neither uninstallable nor disablable.
        installApp("com.android.music", "Music", ApplicationInfo.FLAG_SYSTEM);
        installApp("com.android.phone", "Phone Services", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * An item counts as badged when a SimpleBadgeView is found beneath its view; find gives null
     * when there is none.
     */
    private static boolean hasDeleteBadge(String label) {
        return find(view(label), SimpleBadgeView.class) != null;
    }

    /** Opens the app tray and puts it in manage mode by long-pressing its empty part. */
    private static void openTrayInManageMode() throws Exception {
        // Each test that needs manage mode starts the home screen here, before opening the tray.
        startHome();
        tap(scene().findById(R.id.app_tray_button));
        // These are pixel coordinates on the 720x1280 screen: the horizontal middle, low in the
        // tray.
        longPress(360, 1000);
        up();
    }

    @Test
    public void inManageModeAnAppIsUninstalledAndASystemAppOfferedForDisabling()
            throws Exception {
        openTrayInManageMode();
        // In manage mode both a user app (Calculator) and a system app (Music) carry a delete
        // badge.
        assertTrue(hasDeleteBadge("Calculator"));
        assertTrue(hasDeleteBadge("Music"));

        tap(view("Calculator"));
        // The uninstall dialog is found by its action tag and confirmed with its positive button.
        press(dialog(DialogFactory.Action.UNINSTALL_APP.getTag()),
                DialogInterface.BUTTON_POSITIVE);
        // Confirming hands the removal to the PackageInstaller; its shadow records a status
        // receiver for the package.
        assertNotNull(shadowOf(app().getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.android.calculator2"));

        tap(view("Music"));
        // For a system app the disable dialog appears instead, and confirming it leaves the app in
        // the DISABLED_USER state.
        press(dialog(DialogFactory.Action.DISABLE_APP.getTag()), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                app().getPackageManager().getApplicationEnabledSetting("com.android.music"));
    }

    @Test
    public void anAppThatCanBeNeitherUninstalledNorDisabledGetsItsAppInfo() throws Exception {
        openTrayInManageMode();
        // The app that can be neither uninstalled nor disabled gets no badge.
        assertFalse(hasDeleteBadge("Phone Services"));

        tap(view("Phone Services"));
        // This dialog is the app-info one; its info icon is clicked directly rather than a dialog
        // button.
        dialog(DialogFactory.Action.NON_UNINSTALLABLE_APPINFO.getTag())
                .findViewById(R.id.info_icon).performClick();
        // settle runs the click's follow-up work so that the started activity is recorded before
        // it is read.
        settle();

        Intent appInfo = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        // The details screen is asked for with a package: URI naming the app.
        assertEquals("package:com.android.phone", appInfo.getDataString());
    }

    @Test
    public void anAppOnMissingExternalStorageCannotStartAndSaysSo() throws Exception {
        // FLAG_EXTERNAL_STORAGE marks the app as installed on external storage.
        installApp("com.example.sdcard", "Sd App", ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        startHome();
        // The boot tells the home screen which apps live on external storage.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The test waits for the preference manager to record the package, rather than checking at
        // once.
        HomeHost.waitUntil(() -> ExternalStoragePreferenceManager.getInstance(app())
                .isOnExternalStorage("com.example.sdcard"));
        // Then the card is taken out.
        shadowOf(app().getPackageManager()).removeActivity(
                new ComponentName("com.example.sdcard", "com.example.sdcard.Main"));
        // With checkActivities(true), startActivity throws ActivityNotFoundException for an
        // activity the package manager no longer has, as a missing card makes it on a device.
        shadowOf(app()).checkActivities(true);

        tap(scene().findById(R.id.app_tray_button));
        // The tray is not in manage mode here, so the tap tries to start the app.
        tap(view("Sd App"));

        // The failed start brings up the external-storage dialog, whose title names the app by its
        // label.
        assertEquals("Sd App is on the SD card",
                shadowOf(dialog(DialogFactory.Action.APP_ON_EXTERNAL_STORAGE.getTag()))
                        .getTitle().toString());
    }
}
