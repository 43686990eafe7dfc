package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.apptray.AppTrayPreferenceManager;
import com.velnenor.home.statistics.TrackingUtil;

/**
 * Reports the current AppTray sort mode and if it is changed by Sync or not as Google Analytics
 * Events.
 */
public class AppTraySortModeGoogleAnalyticsReporter implements GoogleAnalyticsReporter{

    private final Context mContext;

    public AppTraySortModeGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        // Sends the changed-by-sync value and the sort order's enum name as one event; the last
        // argument is always 0.
        TrackingUtil.sendEvent("PeriodicEvents_AppTraySortMode",
                AppTrayPreferenceManager.readSortOrderChangedBySync(mContext),
                AppTrayPreferenceManager.readSortOrderSync(mContext).name(),
                0);
    }
}
