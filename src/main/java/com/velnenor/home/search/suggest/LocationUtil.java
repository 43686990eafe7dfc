/*
 * Supplies device location for the suggestion queries. getLocationSync returns the newer of the
 * network and GPS last known fixes. getLocationAsync runs that lookup on a background thread. If
 * nothing is found, it asks the best enabled provider for a single update through
 * LocationListenerWithTimeout, which reports the first fix or null after 15 seconds and then
 * unregisters. The lookups call LocationManager directly, so the location permission must already
 * be granted; hasLocationPermission and isPositioningServiceEnabled let callers check first.
 */
package com.velnenor.home.search.suggest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class LocationUtil {

    public interface LocationGetter {
        void onLocationReceived(Location location);
    }

    private static final String TAG = LocationUtil.class.getSimpleName();

    private static final long LOCATION_LOCK_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    /**
     * Returns whichever fix is non-null, or the one with the later getTime when both exist. On
     * equal times the old one wins, and two nulls give null.
     */
    private static Location compareLocations(Location newLocation, Location oldLocation) {
        if (newLocation != null) {
            if (oldLocation != null) {
                if (newLocation.getTime() > oldLocation.getTime()) {
                    return newLocation;
                }
            } else {
                return newLocation;
            }
        }
        return oldLocation;
    }

    /**
     * Prefers the network provider when it is enabled and otherwise returns GPS, even if GPS is
     * disabled too.
     */
    private static String getBestProvider(LocationManager locationManager) {
        return (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                ? LocationManager.NETWORK_PROVIDER
                : LocationManager.GPS_PROVIDER;
    }

    /**
     * getLocationAsync calls this on a background thread and AppMetadataQuery.addLocation calls it
     * directly. Because GPS is passed as the old location, GPS wins when both fixes have the same
     * time.
     */
    public static Location getLocationSync(Context context) {
        LocationManager locationManager = getLocationManager(context);

        return compareLocations(
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /**
     * Only fine location is checked, so a grant of coarse location alone returns false.
     */
    public static boolean hasLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPositioningServiceEnabled(Context context) {
        LocationManager locationManager = getLocationManager(context);

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled;
    }

    /**
     * A found fix goes straight to locationGetter from onPostExecute. A null fix triggers a live
     * single-update request instead, and a null getter receives nothing.
     */
    public static void getLocationAsync(final Context context, final LocationGetter locationGetter) {
        new AsyncTask<Void, Void, Location>() {

            @Override
            protected Location doInBackground(Void[] params) {
                return getLocationSync(context);
            }

            @Override
            protected void onPostExecute(Location locationResult) {
                if (locationGetter != null && locationResult != null) {
                    locationGetter.onLocationReceived(locationResult);
                } else if (locationGetter != null) {
                    // onPostExecute runs on the main thread. The listener's Handler and
                    // requestSingleUpdate, which is given a null Looper, both bind to that
                    // thread's looper.
                    registerForLocationUpdates(context, locationGetter);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void registerForLocationUpdates(Context context,
                                                   LocationGetter locationGetter) {
        LocationManager locationManager = getLocationManager(context);
        LocationListener listener = new LocationListenerWithTimeout(locationManager, locationGetter);
        // requestSingleUpdate unregisters after one fix on its own, but the listener also removes
        // itself so the timeout and the fix cannot both stay active.
        locationManager.requestSingleUpdate(getBestProvider(locationManager), listener, null);
    }

    private static class LocationListenerWithTimeout implements LocationListener {

        private final Timer mTimer = new Timer();
        /**
         * Captures the looper of the constructing thread so the timeout result is posted back
         * there instead of being delivered on the Timer's own thread.
         */
        private final Handler mHandler = new Handler(Looper.myLooper());
        private final LocationManager mLocationManager;
        private final LocationGetter mLocationGetter;
        private final TimerTask mTimerTask;

        public LocationListenerWithTimeout(LocationManager locationManager,
                                           LocationGetter locationGetter) {
            mLocationManager = locationManager;
            mLocationGetter = locationGetter;
            mTimerTask = getTimerTask();
            // The timer starts as soon as the listener exists. Whichever of the timeout and
            // onLocationChanged runs first removes the listener and stops the timer.
            mTimer.schedule(mTimerTask, LOCATION_LOCK_TIMEOUT);
        }

        private TimerTask getTimerTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    // Posting keeps the null result on the same thread that a real fix would be
                    // delivered on, so callers like AppMetadataRequester see one thread either
                    // way.
                    mHandler.post(new Runnable() {
                        @Override
                            public void run() {
                            mLocationGetter.onLocationReceived(null);
                        }
                    });
                    mLocationManager.removeUpdates(LocationListenerWithTimeout.this);
                    // Cancelling the Timer ends its background thread; without it, the thread
                    // would stay alive after the single task ran.
                    mTimer.cancel();
                }
            };
        }

        @Override
        public void onLocationChanged(Location location) {
            // Delivers the fix before unregistering. Cancelling both the task and the timer keeps
            // the timeout from later reporting null for the same request.
            mLocationGetter.onLocationReceived(location);
            mLocationManager.removeUpdates(this);
            mTimerTask.cancel();
            mTimer.cancel();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }
}
