/*
 * Reports the desktop arrangement setting as one periodic event, together with the source of that
 * setting. The event is sent only while HomeSettingsPreferenceManager.isAutomaticDesktopMode is
 * true.
 */
package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.TrackingUtil;

public class AutoArrangeItemsGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public AutoArrangeItemsGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    private String getUserReadableString(boolean isAutoArrangeEnabled) {
        // Maps the auto arrange flag to the event label, so false gives "FreePlacementAndPush".
        return (isAutoArrangeEnabled ? "AutoArrangeItems" : "FreePlacementAndPush");
    }

    @Override
    public void reportDataToGoogle() {
        // In the other mode nothing is sent for this reporter.
        if (HomeSettingsPreferenceManager.isAutomaticDesktopMode(mContext)) {
            TrackingUtil.sendEvent("PeriodicEvents_AutoArrangeItems",
                    HomeSettingsPreferenceManager.getSourceAutoArrange(mContext),
                    getUserReadableString(HomeSettingsPreferenceManager.isAutoArrangeEnabled(mContext)),
                    0);
        }
    }
}
