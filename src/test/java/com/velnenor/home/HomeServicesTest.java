/*
 * Robolectric tests that follow each broadcast to the receiver registered for it in the manifest,
 * and from there to the service that receiver starts. Each test then waits for the service's work
 * to show in the app's state. broadcast requires exactly one receiver and exactly one started
 * service of the expected class. One test tracks a package through being added, replaced and
 * removed. Another checks that the preload work is already done when the home screen asks for it.
 * A third installs a widget through a shadow AppWidgetHost, registered for the whole class in
 * @Config, which starts the provider's configure activity itself; the test then feeds that
 * activity's result back to the home activity.
 */
package com.velnenor.home;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.desktop;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetHost;

/**
 * The home screen's services, started as the platform starts them: a broadcast reaches the
 * manifest receiver, which starts the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = HomeServicesTest.ShadowConfiguringAppWidgetHost.class)
public class HomeServicesTest {

    /**
     * The package the tests mark as being on external storage; it is the data URI of each package
     * broadcast.
     */
    private static final String SD_APP = "com.example.sdcard";

    /**
     * The widget provider; its package is also installed as an app with WIDGET_SETUP as its
     * activity.
     */
    private static final ComponentName WIDGET =
            new ComponentName("com.example.weather", "com.example.weather.WeatherWidget");

    /**
     * The configure activity; the shadow always starts this component, whatever widget id it is
     * given.
     */
    private static final ComponentName WIDGET_SETUP =
            new ComponentName("com.example.weather", "com.example.weather.WidgetSetup");

    /**
     * Stands in for the platform's widget service, which starts the provider's configure activity
     * for the host's activity with the flags and request code it is given.
     */
    @Implements(AppWidgetHost.class)
    public static class ShadowConfiguringAppWidgetHost extends ShadowAppWidgetHost {
        /**
         * Builds the ACTION_APPWIDGET_CONFIGURE intent for WIDGET_SETUP with the widget id;
         * setFlags replaces all flags with exactly those passed. It then starts the intent from
         * the given activity with that request code and those options, so the test can read all of
         * these back from the home activity's shadow.
         */
        @Implementation
        protected void startAppWidgetConfigureActivityForResult(Activity activity,
                int appWidgetId, int intentFlags, int requestCode, Bundle options) {
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(WIDGET_SETUP)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    .setFlags(intentFlags);
            activity.startActivityForResult(configure, requestCode, options);
        }
    }

    @Before
    public void setUp() {
        HomeHost.newProcess();
    }

    /**
     * Delivers a broadcast to the receiver the manifest registers for it, and returns the one
     * service it started, of the class given. (The receivers Robolectric registers from the
     * manifest do not match intents with data, as package broadcasts are.)
     */
    private static Service broadcast(Intent intent, Class<? extends Service> serviceClass) {
        // Only receivers that match the intent are returned; the helper fails unless there is
        // exactly one.
        List<BroadcastReceiver> receivers = shadowOf(app()).getReceiversForIntent(intent);
        assertEquals(intent.getAction() + " has a receiver", 1, receivers.size());
        // onReceive is called directly, with the application as context.
        receivers.get(0).onReceive(app(), intent);
        // The services started by the receiver are then run; the helper requires exactly one, of
        // the expected class.
        List<Service> started = runStartedServices();
        assertEquals(intent.getAction() + " starts one service", 1, started.size());
        assertEquals(serviceClass, started.get(0).getClass());
        return started.get(0);
    }

    /**
     * Builds a package: URI for SD_APP with EXTRA_REPLACING; true marks the removal that is half
     * of an update.
     */
    private static Intent packageBroadcast(String action, boolean replacing) {
        return new Intent(action, Uri.fromParts("package", SD_APP, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing);
    }

    private static boolean onExternalStorage() {
        return ExternalStoragePreferenceManager.getInstance(app()).isOnExternalStorage(SD_APP);
    }

    @Test
    public void packageBroadcastsKeepTrackOfAppsOnExternalStorage() {
        HomeHost.installApp(SD_APP, SD_APP + ".Main", "Sd App");
        // The flag is set only in the package manager's info; the LauncherApps list is left
        // untouched here.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(SD_APP)
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;

        broadcast(packageBroadcast(Intent.ACTION_PACKAGE_ADDED, false),
                PackageChangedService.class);
        // waitUntil gives back the condition's last result, which is asserted.
        assertTrue(HomeHost.waitUntil(HomeServicesTest::onExternalStorage));

        // An update removes the old package first; that is not a removal.
        shadowOf(app().getPackageManager()).deletePackage(SD_APP);
        // A removal with replacing set to true must leave the external-storage mark in place.
        Service update = broadcast(packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, true),
                PackageChangedService.class);
        // Nothing is expected to change here, so the test waits for the service to stop itself
        // before checking the mark.
        HomeHost.waitUntil(() -> shadowOf(update).isStoppedBySelf());
        assertTrue(onExternalStorage());

        broadcast(packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, false),
                PackageChangedService.class);
        // A plain removal clears the mark; the test waits until it is gone.
        assertTrue(HomeHost.waitUntil(() -> !onExternalStorage()));
    }

    @Test
    public void preloadRunsTheCustomizationAndStops() {
        HomeHost.installApps();
        Service preload = broadcast(new Intent("com.velnenor.home.action.PRELOAD"),
                PreloadService.class);

        // The preload service stops itself once its work is done.
        assertTrue(HomeHost.waitUntil(() -> shadowOf(preload).isStoppedBySelf()));
        // The home screen, when it starts, finds the work done.
        boolean[] done = new boolean[1];
        // The one-element array lets the lambda set a flag; asserting it right after the call
        // means the callback ran before customize returned.
        app().customize(() -> done[0] = true);
        assertTrue(done[0]);
    }

    /**
     * Asks the running home screen to install the widget, as a widget picker does, and lets its
     * configure activity finish with the result given.
     */
    private static ShadowActivity.IntentForResult installWidget(int configureResult) {
        // The shadow of the home screen's own widget host; the next widget id it allocates is set
        // to 7.
        ShadowAppWidgetHost host = Shadow.extract(HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance().getHomeAppWidgetHost());
        host.setAppWidgetIdToAllocate(7);
        // The install broadcast names the provider by its package and class names.
        Service install = broadcast(new Intent("com.velnenor.home.action.INSTALL_WIDGET")
                .putExtra("com.velnenor.home.extra.PACKAGE_NAME", WIDGET.getPackageName())
                .putExtra("com.velnenor.home.extra.CLASS_NAME", WIDGET.getClassName()),
                WidgetService.class);
        ShadowActivity home = shadowOf(HomeHost.home().get());
        // The configure activity is started for a result from the home activity, so the test waits
        // for it on that activity's shadow.
        HomeHost.waitUntil(() -> home.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult configure = home.getNextStartedActivityForResult();
        // The result goes back to the home activity for the request code of that very intent.
        home.receiveResult(configure.intent, configureResult, new Intent());
        // Waits until the install service has called stopSelf with start id 1, the id of its first
        // start.
        HomeHost.waitUntil(() -> shadowOf(install).getStopSelfId() == 1);
        return configure;
    }

    @Test
    public void anInstalledWidgetIsConfiguredFirstAndPlacedOnlyIfThatIsDone() throws Exception {
        // Builds a home-screen provider with a configure activity; its uid is this process's uid.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = WIDGET;
        info.configure = WIDGET_SETUP;
        info.minWidth = 100;
        info.minHeight = 100;
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = WIDGET.getPackageName();
        info.providerInfo.name = WIDGET.getClassName();
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.uid = Process.myUid();
        shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(info);
        // The provider is registered both in the global list and for the current user's profile.
        shadowOf(AppWidgetManager.getInstance(app()))
                .addInstalledProvidersForProfile(Process.myUserHandle(), info);
        // Binding is allowed, so binding a widget id succeeds without asking the user.
        shadowOf(AppWidgetManager.getInstance(app())).setAllowedToBindAppWidgets(true);
        // Installs the provider's package with the setup activity as its activity, so the package
        // manager knows both.
        HomeHost.installApp(WIDGET.getPackageName(), WIDGET_SETUP.getClassName(), "Weather");
        HomeHost.startHome();

        // A cancelled configuration places no widget on the desktop.
        installWidget(Activity.RESULT_CANCELED);
        assertNull(item(desktop(), WidgetItem.class));

        // After a successful configuration, the intent the shadow built is checked field by field.
        ShadowActivity.IntentForResult configure = installWidget(Activity.RESULT_OK);
        assertEquals(WIDGET_SETUP, configure.intent.getComponent());
        assertEquals("no intent flags", 0, configure.intent.getFlags());
        // A request code of 100 or more passes.
        assertTrue("a request code of the home screen's own", configure.requestCode >= 100);
        assertEquals(7, configure.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(7, item(desktop(), WidgetItem.class).getAppWidgetId());
    }
}
