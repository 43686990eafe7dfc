/*
 * Adds a widget to the desktop from a broadcast. The receiver copies every extra into a start
 * intent for the service. The service reads the package, class and optional user profile,
 * registers the widget asynchronously with callbacks on the main thread, then places it using its
 * default span. Each path ends with stopSelf for its own start id. When the desktop refuses the
 * item or rejects its span, the new widget id is removed again.
 */
package com.velnenor.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.HomeUtils;

/**
 * Service for adding widgets to the desktop
 */
public class WidgetService extends Service {

    /**
     * Receiver for the widget bind intents.
     */
    public static class InstallWidgetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent startIntent = new Intent(context, WidgetService.class);
            startIntent.setAction("WidgetService.INSTALL_WIDGET");
            // The service reads the package, class and profile keys straight from the incoming
            // broadcast's extras.
            startIntent.putExtras(intent);
            HomeUtils.startServiceSafely(context, startIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The handler sends the registration callbacks to the main thread, where the desktop
        // presenter is called.
        Handler handler = new Handler(Looper.getMainLooper());
        // A null intent carries no widget to add, so this start is simply finished.
        if (intent == null) {
            stopSelf(startId);
        } else {
            final String packageName = intent
                    .getStringExtra("com.velnenor.home.extra.PACKAGE_NAME");
            final String className = intent
                    .getStringExtra("com.velnenor.home.extra.CLASS_NAME");
            UserHandle userProfile =
                    intent.getParcelableExtra("com.velnenor.home.extra.USER_PROFILE");
            // Without a profile extra, the widget is registered for the user running this process.
            if (userProfile == null) {
                userProfile = Process.myUserHandle();
            }

            // Both names are needed to identify the widget provider, so a missing one ends this
            // start.
            if (packageName == null || className == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }

            final HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            final DesktopPresenter desktopPresenter = DesktopPresenter.getInstance();
            // Either singleton can be null, and then nothing is registered.
            if (appWidgetManager != null && desktopPresenter != null) {
                // userProfile may be reassigned above, so a final copy is made for the callback to
                // capture.
                final UserHandle user = userProfile;
                appWidgetManager.registerAppWidgetAsync(packageName, className, userProfile,
                        new HomeAppWidgetManager.AppWidgetRegisteredCallback() {

                            @Override
                            public void onAppWidgetRegistered(ComponentName component,
                                    int appWidgetId) {
                                final WidgetItem item = new WidgetItem(appWidgetId,
                                        packageName, className, user);
                                try {
                                    // Index 0 is the horizontal span and index 1 the vertical span
                                    // passed to addItemToDesktop.
                                    int[] spanXY = appWidgetManager.getDefaultSpanXY(appWidgetId);
                                    boolean success = desktopPresenter.addItemToDesktop(item,
                                            spanXY[0], spanXY[1]);
                                    // Removing the registration keeps a widget id from staying
                                    // allocated with no desktop item using it.
                                    if (!success) {
                                        appWidgetManager.removeAppWidget(item.getAppWidgetId());
                                    }
                                } catch (IllegalArgumentException e) {
                                    // An IllegalArgumentException from the span lookup or the
                                    // desktop add is handled like a refused add.
                                    appWidgetManager.removeAppWidget(item.getAppWidgetId());
                                }
                                // stopSelf with this start id leaves the service running if later
                                // starts are still pending.
                                stopSelf(startId);
                            }

                            @Override
                            public void onAppWidgetRegistrationFailed(boolean isInvalid) {
                                // A failed registration allocated no widget, so the start is only
                                // finished.
                                stopSelf(startId);
                            }
                        }, handler);
            } else {
                stopSelf(startId);
            }
        }
        // START_NOT_STICKY: if the process dies, these intents are not redelivered.
        return START_NOT_STICKY;
    }
}
