/*
 * Stores the next periodic report time in the private "GoogleAnalyticsPeriodicEvents" shared
 * preferences under the key "NEXT_REPORT_TIME". preloadPreferences must run first: it reads the
 * file on a background thread and then sets a flag. Until that flag is set, both the getter and
 * the setter throw GoogleAnalyticsNotLoadedException, which the report time checker catches and
 * treats as not yet time to report.
 */
package com.velnenor.home.statistics.periodicevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Wraps the interaction with shared preferences safely.
 */
public class GoogleAnalyticsPreferences {
    private static boolean sLoadingStarted = false;
    /**
     * Volatile because it is written on the AsyncTask pool thread and read by the getter and
     * setter on the caller's thread.
     */
    private static volatile boolean sPreferencesLoaded = false;

    /**
     * Preloads the required preferences.
     */
    public static void preloadPreferences(final Context applicationContext) {
        if (!sLoadingStarted) {
            sLoadingStarted = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SharedPreferences prefs = applicationContext.getSharedPreferences("GoogleAnalyticsPeriodicEvents", Context.MODE_PRIVATE);
                    // Reading every entry forces the file to load here, off the caller's thread,
                    // before the flag below is set.
                    prefs.getAll();
                    sPreferencesLoaded = true;
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * @see {@link GoogleAnalyticsReportTimeChecker#checkAndUpdateNextReportTime()}.
     */
    public long getNextReportTime(Context context, long defaultNextReportTimeMs)
            throws GoogleAnalyticsNotLoadedException {
        if (!sPreferencesLoaded) {
            throw new GoogleAnalyticsNotLoadedException();
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "GoogleAnalyticsPeriodicEvents", Context.MODE_PRIVATE);
        // Returns the default when no time has been stored yet; the checker passes -1 and treats
        // that as missing.
        return prefs.getLong("NEXT_REPORT_TIME", defaultNextReportTimeMs);
    }

    /**
     * @see {@link GoogleAnalyticsReportTimeChecker#checkAndUpdateNextReportTime()}.
     */
    public void setNextReportTime(Context context, long nextReportTime)
            throws GoogleAnalyticsNotLoadedException {
        if (!sPreferencesLoaded) {
            throw new GoogleAnalyticsNotLoadedException();
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "GoogleAnalyticsPeriodicEvents", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("NEXT_REPORT_TIME", nextReportTime);
        editor.apply();
    }

    public static class GoogleAnalyticsNotLoadedException extends Exception {
    }
}
