package com.velnenor.home.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start under Robolectric: a device with a few launcher apps installed,
 * and the platform's launch of the HOME activity. Everything else is the program's own.
 */
public final class HomeHost {
    /** The launcher apps of the device: package, activity, label. */
    public static final String[][] APPS = {
            {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone"},
            {"com.android.messaging",
                    "com.android.messaging.ui.conversationlist.ConversationListActivity",
                    "Messaging"},
            {"com.android.browser", "com.android.browser.BrowserActivity", "Browser"},
            {"com.android.camera2", "com.android.camera.CameraLauncher", "Camera"},
            {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts"},
            {"com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", "Gallery"},
            {"com.android.settings", "com.android.settings.Settings", "Settings"},
            {"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator"},
            {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
    };

    private HomeHost() {
    }

    /** Installs every app of {@link #APPS}. */
    public static void installApps() {
        for (String[] app : APPS) {
            installApp(app[0], app[1], app[2]);
        }
    }

    /** Installs a launcher app with one MAIN/LAUNCHER activity for the device's user. */
    public static void installApp(String packageName, String activityName, String label) {
        Application context = RuntimeEnvironment.getApplication();
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.name = label;
        applicationInfo.nonLocalizedLabel = label;
        applicationInfo.enabled = true;
        applicationInfo.uid = Process.myUid();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        packageInfo.firstInstallTime = System.currentTimeMillis();
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = activityName;
        activityInfo.nonLocalizedLabel = label;
        activityInfo.applicationInfo = applicationInfo;
        activityInfo.enabled = true;
        activityInfo.exported = true;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);

        ComponentName component = new ComponentName(packageName, activityName);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activityInfo);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);

        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        LauncherActivityInfo launcherActivityInfo = ReflectionHelpers.callConstructor(
                LauncherActivityInfo.class, ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activityInfo,
                                new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())));
        shadowOf(launcherApps).addActivity(Process.myUserHandle(), launcherActivityInfo);
        shadowOf(launcherApps).addEnabledPackage(Process.myUserHandle(), packageName);
    }

    /**
     * Starts the activity that the platform resolves for the HOME intent, as it does when the
     * device starts, and waits until {@code shown} holds (at most 20 s).
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> startHome(BooleanSupplier shown) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(home,
                PackageManager.MATCH_DEFAULT_ONLY);
        home.setComponent(new ComponentName(resolved.activityInfo.packageName,
                resolved.activityInfo.name));
        Class<? extends Activity> homeClass =
                (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        ActivityController<Activity> controller =
                (ActivityController<Activity>) Robolectric.buildActivity(homeClass, home);
        controller.setup();
        waitUntil(shown);
        return controller;
    }

    /**
     * Runs the main looper, and lets the program's worker threads run, until the condition holds
     * or 20 s have passed; then lets pending animations end.
     */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        boolean met = false;
        while (!met && System.currentTimeMillis() < end) {
            idle();
            met = condition.getAsBoolean();
        }
        for (int i = 0; i < 20; i++) {
            idle();
        }
        return met;
    }

    /** Runs 100 ms of the main looper's time and gives background threads a moment. */
    public static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        SystemClock.sleep(0);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
