/*
 * Builds the fixed set of periodic reporters that the report time checker runs one after another,
 * each built with the same context.
 */
package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalyticsReporterList {

    public static List<GoogleAnalyticsReporter> getReporters(Context context) {
        List<GoogleAnalyticsReporter> list = new ArrayList<GoogleAnalyticsReporter>(5);
        list.add(new AppTraySortModeGoogleAnalyticsReporter(context));
        list.add(new HomeModeGoogleAnalyticsReporter(context));
        list.add(new AutoArrangeItemsGoogleAnalyticsReporter(context));
        list.add(new PageTransitionGoogleAnalyticsReporter(context));
        list.add(new ShowKeyboardInSearchAppsGoogleAnalyticsReporter(context));
        list.add(new OnlineSearchGoogleAnalyticsReporter(context));

        // Wrapped as unmodifiable, so callers can iterate the reporters, but adding or removing
        // one throws UnsupportedOperationException.
        return Collections.unmodifiableList(list);
    }
}
