/*
 * Checks that analytics pushes follow the system opt-in setting by reading them back from the log.
 * pushed collects messages that start with push under the GaGtmUtils tag, in log order, and
 * hasPush matches by prefix. setUp stores a next-report time one day in the past in the
 * periodic-events preferences, so a report is already due when the home screen checks. startHome
 * clears the log first, so only pushes from the current run count.
 */
package com.velnenor.home.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.velnenor.home.host.HomeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Usage analytics of the running home screen: screen views and the periodic report go out only
 * while the user's system-wide opt-in is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnalyticsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A periodic report was due a day ago.
        mApp.getSharedPreferences("GoogleAnalyticsPeriodicEvents", Context.MODE_PRIVATE).edit()
                .putLong("NEXT_REPORT_TIME",
                        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
                .commit();
    }

    private ActivityController<Activity> startHome() throws Exception {
        ShadowLog.clear();
        return HomeHost.startHome();
    }

    /**
     * Calls HomeHost.idle ten times per second asked for; for example, 5 gives 50 calls.
     */
    private static void idleSeconds(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            HomeHost.idle();
        }
    }

    /** What was pushed to analytics, in order. */
    private static List<String> pushed() {
        List<String> pushes = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GaGtmUtils")) {
            if (item.msg.startsWith("push")) {
                pushes.add(item.msg);
            }
        }
        return pushes;
    }

    private static boolean hasPush(String prefix) {
        for (String push : pushed()) {
            if (push.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withTheOptInTheDesktopViewAndTheDueReportArePushedUntilTheUserOptsOut()
            throws Exception {
        Settings.System.putInt(mApp.getContentResolver(), "usage_analytics_opt_in", 1);
        ActivityController<Activity> home = startHome();

        // The desktop screen view is pushed as the home screen starts, before any idling.
        assertTrue(pushed().contains("pushAppView Desktop"));
        // The report is checked three seconds after the home screen resumes.
        assertTrue(HomeHost.waitUntil(() -> hasPush("pushEvent PeriodicEvents_HomeMode")));
        // The home-mode event carries parameters after its comma, and the pushed list as a whole
        // names the classic mode.
        assertTrue(hasPush("pushEvent PeriodicEvents_HomeMode, ")
                && pushed().toString().contains("ClassicMode"));
        assertTrue(hasPush("pushEvent PeriodicEvents_AppTraySortMode"));

        // The user turns usage analytics off while the home screen runs.
        Settings.System.putInt(mApp.getContentResolver(), "usage_analytics_opt_in", 0);
        // One idle lets the settings change reach the running home screen before tracking is
        // checked.
        HomeHost.idle();
        assertFalse(TrackingUtil.isTrackingEnabled());
        // Makes a report due again, so any push after the resume would show that the opt-out was
        // ignored.
        mApp.getSharedPreferences("GoogleAnalyticsPeriodicEvents", Context.MODE_PRIVATE).edit()
                .putLong("NEXT_REPORT_TIME",
                        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
                .commit();
        // Clears the log so the earlier pushes do not count against the empty list expected below.
        ShadowLog.clear();
        // The pause and resume give the home screen another resume. Idling five seconds then
        // covers the three-second delay of the report check.
        home.pause().resume();
        idleSeconds(5);
        assertEquals(List.of(), pushed());
    }

    @Test
    public void withoutTheOptInNothingIsPushed() throws Exception {
        startHome();
        // The opt-in setting is never written in this test, yet five seconds of idling still push
        // nothing.
        idleSeconds(5);

        assertEquals(List.of(), pushed());
    }
}
