/*
 * Sends two periodic events: one for whether online suggestions are on and one for whether
 * personalized recommendations are used, each paired with the source of that setting.
 */
package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.TrackingUtil;

public class OnlineSearchGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public OnlineSearchGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        // Boolean.toString turns each flag into the label "true" or "false", and both events are
        // sent on every call, whatever the values.
        TrackingUtil.sendEvent("PeriodicEvents_OnlineSuggestionsFeatureEnabled",
                HomeSettingsPreferenceManager.getSourceForOnlineSearchOn(mContext),
                Boolean.toString(HomeSettingsPreferenceManager.isOnlineSuggestionsOn(mContext)),
                0);
        TrackingUtil.sendEvent("PeriodicEvents_OnlineSuggestionsPersonalizationEnabled",
                HomeSettingsPreferenceManager.getSourceForPersonalizeRecommendations(mContext),
                Boolean.toString(HomeSettingsPreferenceManager.usePersonalizedRecommendations(mContext)),
                0);
    }

}
