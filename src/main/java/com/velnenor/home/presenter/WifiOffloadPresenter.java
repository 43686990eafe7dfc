/*
 * Tells an outside package that an app was launched, by sending it a broadcast naming the
 * activity. Nothing is sent unless PackageHandler reports the feature as enabled and the activity
 * as having internet permission.
 */
package com.velnenor.home.presenter;

import android.content.Context;
import android.content.Intent;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.model.PackageHandler;

/**
 * Sends broadcast to the Wifi Offload service
 */
public class WifiOffloadPresenter {

    /**
     * Sends a broadcast of the provided activity to the Wifi offload service.
     */
    public static void sendWifiOffloadBroadcast(Context context, String activityName) {
        PackageHandler packageHandler =
                ((HomeApplication) context.getApplicationContext())
                        .getPackageHandler();
        if (packageHandler.isWifiOffloadEnabled() && packageHandler.isInternetPermissionGranted(activityName)) {
            Intent intent = new Intent("com.velnenor.vzwwifioffload.action.APP_LAUNCHED");
            intent.setPackage("com.velnenor.vzwwifioffload");
            intent.putExtra("name", activityName);
            // The flags replace an undelivered earlier broadcast with this one, deliver it at
            // foreground priority, and reach the receiving package even while it is stopped.
            intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING | Intent.FLAG_RECEIVER_FOREGROUND
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        }
    }

}
