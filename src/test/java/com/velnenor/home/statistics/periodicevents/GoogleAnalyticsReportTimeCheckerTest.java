/*
 * Drives GoogleAnalyticsReportTimeChecker directly with a controlled clock. runAt sets mTime,
 * which the checker reads through the lambda passed as its time source, and then calls run. The
 * two reporters only append their names to mReports, so a test can see which ran and in what
 * order. nextReportTime reads back what the checker stored in the preferences. setUp waits until
 * those preferences have loaded, since reading them earlier throws
 * GoogleAnalyticsNotLoadedException.
 */
package com.velnenor.home.statistics.periodicevents;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.velnenor.home.host.HomeHost;
import com.velnenor.home.statistics.periodicevents.reporters.GoogleAnalyticsReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * When the periodic analytics report is sent, and when the next one is due.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleAnalyticsReportTimeCheckerTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * A fixed instant in epoch milliseconds, so every expected report time is an exact sum of NOW
     * and whole days.
     */
    private static final long NOW = 1_700_000_000_000L;

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final GoogleAnalyticsPreferences mPreferences = new GoogleAnalyticsPreferences();

    private final List<String> mReports = new ArrayList<String>();

    private long mTime = NOW;

    private GoogleAnalyticsReportTimeChecker mChecker;

    @Before
    public void setUp() {
        // A user build uses a seven-day interval. The debug test switches to userdebug, which
        // gives a one-day interval.
        ShadowBuild.setType("user");
        // Reports run at once instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GoogleAnalyticsPreferences.preloadPreferences(mApp);
        // Polls until a read no longer throws the not-loaded exception.
        HomeHost.waitUntil(() -> {
            try {
                mPreferences.getNextReportTime(mApp, -1);
                return true;
            } catch (GoogleAnalyticsPreferences.GoogleAnalyticsNotLoadedException e) {
                return false;
            }
        });
        List<GoogleAnalyticsReporter> reporters = new ArrayList<GoogleAnalyticsReporter>();
        reporters.add(() -> mReports.add("home mode"));
        reporters.add(() -> mReports.add("sort mode"));
        // The clock is a lambda over mTime, so later writes to mTime are what the checker sees as
        // now.
        mChecker = new GoogleAnalyticsReportTimeChecker(mApp, () -> mTime, mPreferences,
                reporters);
        // Opt-in is on by default here; the debug test turns it off to show that nothing happens
        // then.
        Settings.System.putInt(mApp.getContentResolver(), "usage_analytics_opt_in", 1);
    }

    private long nextReportTime() throws Exception {
        return mPreferences.getNextReportTime(mApp, -1);
    }

    private void runAt(long time) {
        mTime = time;
        mChecker.run();
    }

    @Test
    public void theFirstRunSchedulesAReportAWeekLaterAndADueReportGoesOutOnce() throws Exception {
        // The first run only schedules, at NOW + 7 days, and reports nothing.
        runAt(NOW);
        assertEquals(NOW + 7 * DAY, nextReportTime());
        // Exactly at the due time nothing goes out yet, so the time must have passed the stored
        // one.
        runAt(NOW + 7 * DAY);
        assertEquals(List.of(), mReports);

        // Nine days: the reporters run in order and the next report counts from now.
        runAt(NOW + 9 * DAY);
        // On day 9 both reporters run, in list order. The next time counts from now: 9 + 7 = 16,
        // not 7 + 7 = 14.
        assertEquals(List.of("home mode", "sort mode"), mReports);
        assertEquals(NOW + 16 * DAY, nextReportTime());
        // Day 10 is before day 16, so nothing more is reported and the count stays at two.
        runAt(NOW + 10 * DAY);
        assertEquals(2, mReports.size());
    }

    @Test
    public void aReportTimeMoreThanTwoIntervalsAwayIsResetWithoutReporting() throws Exception {
        // 14 days ahead is exactly two 7-day intervals and is kept. 15 days is beyond that, so it
        // is reset to NOW + 7.
        mPreferences.setNextReportTime(mApp, NOW + 14 * DAY);
        runAt(NOW);
        assertEquals(NOW + 14 * DAY, nextReportTime());

        mPreferences.setNextReportTime(mApp, NOW + 15 * DAY);
        runAt(NOW);
        assertEquals(NOW + 7 * DAY, nextReportTime());

        // After the clock jumped forward.
        mPreferences.setNextReportTime(mApp, NOW - 15 * DAY);
        // A time 15 days in the past is also reset to NOW + 7, without reporting, even though it
        // is overdue.
        runAt(NOW);
        assertEquals(NOW + 7 * DAY, nextReportTime());
        assertEquals(List.of(), mReports);
    }

    @Test
    public void debugBuildsReportDailyAndNothingHappensWithoutTheUsersConsent() throws Exception {
        ShadowBuild.setType("userdebug");
        // On userdebug the interval is one day, so the first run schedules NOW + 1 day.
        runAt(NOW);
        assertEquals(NOW + DAY, nextReportTime());

        Settings.System.putInt(mApp.getContentResolver(), "usage_analytics_opt_in", 0);
        // With the opt-in off, a run three days later is past due, yet it neither reports nor
        // moves the stored time.
        runAt(NOW + 3 * DAY);
        assertEquals(NOW + DAY, nextReportTime());
        assertEquals(List.of(), mReports);
    }
}
