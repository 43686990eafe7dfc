/*
 * Sends one periodic event naming the home mode, together with the source of that setting.
 */
package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.TrackingUtil;

public class HomeModeGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public HomeModeGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    /**
     * The label is "ModernMode" when isAutomaticDesktopMode returns true and "ClassicMode"
     * otherwise. Unlike the auto arrange reporter, this event is sent in either mode.
     */
    private String getUserReadableString(boolean isModernModeEnabled) {
        return (isModernModeEnabled ? "ModernMode" : "ClassicMode");
    }

    @Override
    public void reportDataToGoogle() {
        TrackingUtil.sendEvent("PeriodicEvents_HomeMode",
                HomeSettingsPreferenceManager.getSourceForHomeMode(mContext),
                getUserReadableString(HomeSettingsPreferenceManager.isAutomaticDesktopMode(mContext)),
                0);
    }
}
