/*
 * Sends one periodic event on every call, with the current page transition as the label and the
 * source of that setting.
 */
package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.TrackingUtil;

public class PageTransitionGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public PageTransitionGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle(){
        // The transition value is passed straight through as the label, with no mapping.
        TrackingUtil.sendEvent("PeriodicEvents_PageTransition",
                HomeSettingsPreferenceManager.getSourceForPageTransition(mContext),
                HomeSettingsPreferenceManager.getCurrentPageTransition(mContext),
                0);
    }
}
