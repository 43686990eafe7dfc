/*
 * Stands in for GaGtmSystemSetting of an outside analytics/tag-manager helper library, which is
 * not rebuilt here; this is a local stand-in that lets the app's code run. It has only the
 * members the app calls. The setting key is this stand-in's own.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Reads the system-wide opt-in for usage analytics. Analytics is off unless the opt-in is 1.
 */
public class GaGtmSystemSetting {

    private static final String TAG = "GaGtmSystemSetting";

    /**
     * The {@link Settings.System} key of the usage analytics opt-in: 1 is on, anything else or
     * unset is off.
     */
    static final String SETTING_USAGE_ANALYTICS_OPT_IN = "usage_analytics_opt_in";

    /**
     * Reads the opt-in. This stand-in keeps no analytics state, so the value is only logged;
     * {@link #isSomcGaEnabled(Context)} reads the setting on every call.
     *
     * @param context A context
     */
    public static void readAndSetSomcGa(Context context) {
        Log.d(TAG, "Usage analytics opt-in: " + isSomcGaEnabled(context));
    }

    /**
     * @param context A context
     * @return True if the system setting is 1, otherwise false.
     */
    public static boolean isSomcGaEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                SETTING_USAGE_ANALYTICS_OPT_IN, 0) == 1;
    }
}
