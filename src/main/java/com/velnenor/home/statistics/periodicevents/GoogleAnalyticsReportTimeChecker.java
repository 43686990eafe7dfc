package com.velnenor.home.statistics.periodicevents;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.home.statistics.periodicevents.reporters.GoogleAnalyticsReporter;
import com.velnenor.home.time.Clock;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Checks whether the statistics data should be reported to google analytics and if so,
 * reports it.
 */
public class GoogleAnalyticsReportTimeChecker implements Runnable {

    private static final String TAG = GoogleAnalyticsReportTimeChecker.class.getSimpleName();

    public static final long REPORT_INTERVAL_MS = TimeUnit.DAYS.toMillis(7);

    /**
     * eng and userdebug builds use this one-day interval; all other builds use seven days.
     */
    public static final long INTERNAL_REPORT_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);

    private final Context mContext;
    private final Clock mCurrentTimeClock;
    private final GoogleAnalyticsPreferences mGoogleAnalyticsPreferences;
    private final List<GoogleAnalyticsReporter> mGoogleAnalyticsReporters;

    public GoogleAnalyticsReportTimeChecker(Context context, Clock currentTimeClock,
            GoogleAnalyticsPreferences googleAnalyticsPreferences,
            List<GoogleAnalyticsReporter> googleAnalyticsReporters) {
        mContext = context;
        mCurrentTimeClock = currentTimeClock;
        mGoogleAnalyticsPreferences = googleAnalyticsPreferences;
        mGoogleAnalyticsReporters = googleAnalyticsReporters;
    }

    @Override
    public void run() {
        // Unless the system setting allows reporting, nothing is checked or rescheduled.
        if (GaGtmSystemSetting.isSomcGaEnabled(mContext)) {
            if (checkAndUpdateNextReportTime()) {
                report();
            }
        }
    }

    /**
     * @return True if it is time to report and the next report time has been updated successfully.
     *         False if it is not time to report, or the data has not been loaded yet or the report
     *         time is missing or invalid in which case the next report time will be set to now
     *         plus the report interval.
     *         In the case when the data has not been loaded yet, the report time will not be
     *         updated and this method will return false.
     */
    private boolean checkAndUpdateNextReportTime() {
        // If preferences are not loaded yet, the exception leaves this false and nothing is
        // stored, so a later run tries again.
        boolean timeToReport = false;
        try {
            // -1 means no time is stored yet, as on first run.
            long nextReportTime = mGoogleAnalyticsPreferences.getNextReportTime(mContext, -1);
            long currentTime = mCurrentTimeClock.getTimeInMillis();
            // A missing or implausible time only schedules a report one interval from now; nothing
            // is sent on this run.
            if ((nextReportTime == -1) ||
                    isReportTimeInvalid(nextReportTime, currentTime)) {
                setNextReportTime();
            } else {
                // The report and the reschedule happen together, so frequent runs still give one
                // report per interval.
                timeToReport = (currentTime > nextReportTime);
                if (timeToReport) {
                    // The next time counts from now, not from the old due time, so missed
                    // intervals are not made up.
                    setNextReportTime();
                }
            }
        } catch (GoogleAnalyticsPreferences.GoogleAnalyticsNotLoadedException e) {
        }

        return timeToReport;
    }

    private long getReportTimeInterval() {
        return isEngOrUserdebugVariant() ? INTERNAL_REPORT_INTERVAL_MS : REPORT_INTERVAL_MS;
    }

    private boolean isEngOrUserdebugVariant() {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }

    private boolean isReportTimeInvalid(long nextReportTime, long currentTime) {
        // A time more than two intervals away in either direction is reset, e.g. after a clock
        // change. With 7 days, 15 days ahead or behind is reset; exactly 14 is kept.
        return (Math.abs(nextReportTime - currentTime) > (getReportTimeInterval() * 2));
    }

    private void report() {
        // Reporters run one after another on a background thread, in list order.
        GoogleAnalyticsReporter[] reporters = new GoogleAnalyticsReporter[mGoogleAnalyticsReporters.size()];
        new ReportAsync().execute(mGoogleAnalyticsReporters.toArray(reporters));
    }

    private void setNextReportTime() throws GoogleAnalyticsPreferences.GoogleAnalyticsNotLoadedException {
        long currentTime = mCurrentTimeClock.getTimeInMillis();
        long nextReportTime = currentTime + getReportTimeInterval();
        mGoogleAnalyticsPreferences.setNextReportTime(mContext, nextReportTime);
    }

    private static class ReportAsync extends AsyncTask<GoogleAnalyticsReporter, Void, Void> {
        @Override
        protected Void doInBackground(GoogleAnalyticsReporter... reporters) {
            // A null array or null entries are skipped.
            if (reporters != null) {
                for (GoogleAnalyticsReporter reporter : reporters) {
                    if (reporter != null) {
                        reporter.reportDataToGoogle();
                    }
                }
            }

            return null;
        }
    }
}
