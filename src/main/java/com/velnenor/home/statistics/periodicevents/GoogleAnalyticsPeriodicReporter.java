package com.velnenor.home.statistics.periodicevents;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.statistics.periodicevents.reporters.GoogleAnalyticsReporter;
import com.velnenor.home.time.SystemCurrentTimeClock;

import java.util.List;

/**
 * Checks each time if it's time to report the statistics data and if so it will report the data
 * to google analytics.
 */
public class GoogleAnalyticsPeriodicReporter {

    private final GoogleAnalyticsReportTimeChecker mGoogleAnalyticsReportTimeChecker;
    /**
     * Bound to the main looper, so the time check always runs on the main thread, whatever thread
     * schedules it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public GoogleAnalyticsPeriodicReporter(Context applicationContext,
            List<GoogleAnalyticsReporter> googleAnalyticsReporters) {
        mGoogleAnalyticsReportTimeChecker = new GoogleAnalyticsReportTimeChecker(applicationContext,
                new SystemCurrentTimeClock(), new GoogleAnalyticsPreferences(),
                googleAnalyticsReporters);
    }

    /**
     * @param delayMillis The delay until the next time-check and report (if time is reached).
     */
    public void checkTimeAndReportDelayed(int delayMillis) {
        // When tracking is disabled nothing is posted, and a check queued earlier stays queued.
        if (TrackingUtil.isTrackingEnabled()) {
            // Removing the pending check first keeps at most one queued, so repeated calls only
            // push it back to delayMillis after the latest call.
            mHandler.removeCallbacks(mGoogleAnalyticsReportTimeChecker);
            mHandler.postDelayed(mGoogleAnalyticsReportTimeChecker, delayMillis);
        }
    }
}
