/*
 * Starts Home customization when the preload broadcast with the matching action arrives, and stops
 * itself once HomeApplication reports that customization is done. Binding is not supported.
 */
package com.velnenor.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for initiating Home customization work
 */
public class PreloadService extends Service {

    /**
     * Broadcast receiver for the ACTION_PRELOAD-broadcast
     */
    public static class PreloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if ("com.velnenor.home.action.PRELOAD".equals(intent.getAction())) {
                context.startService(new Intent(context, PreloadService.class));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HomeApplication app = (HomeApplication) getApplication();
        // The listener is the only place the service stops, so it stays alive until customization
        // finishes.
        app.customize(new HomeApplication.CustomizationListener() {

            @Override
            public void onCustomizationDone() {
                stopSelf();
            }
        });

        return START_REDELIVER_INTENT;
    }
}
