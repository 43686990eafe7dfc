/*
 * Sends one periodic event telling whether the keyboard is shown on entering app search, together
 * with the setting's source.
 */
package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.TrackingUtil;

public class ShowKeyboardInSearchAppsGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public ShowKeyboardInSearchAppsGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        // The flag is sent as "true" or "false" through Boolean.toString, and the last argument is
        // 0, as in the other periodic reporters.
        TrackingUtil.sendEvent("PeriodicEvents_ShowKeyboardInSearchApps",
                HomeSettingsPreferenceManager.getSourceForShowKeyboardInSearchApps(mContext),
                Boolean.toString(HomeSettingsPreferenceManager.isKeyboardShownWhenEnteringSearchApps(mContext)),
                0);

    }
}
