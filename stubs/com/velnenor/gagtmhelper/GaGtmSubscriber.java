/*
 * Stands in for GaGtmSubscriber of an outside analytics/tag-manager helper library, which is not
 * rebuilt here; this is a local stand-in that lets the app's code run. It has only the members
 * the app calls.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches the usage analytics opt-in (see {@link GaGtmSystemSetting}) while subscribed and calls
 * {@link #onChange(boolean)} on the main thread when it changes. Subclasses override onChange.
 */
public class GaGtmSubscriber {

    private final Context mContext;

    private final ContentObserver mObserver =
            new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    GaGtmSubscriber.this.onChange(selfChange);
                }
            };

    /**
     * @param context A context
     */
    public GaGtmSubscriber(Context context) {
        mContext = context;
    }

    /**
     * Called when the opt-in setting has changed while subscribed. Does nothing here.
     *
     * @param selfChange True if the change was made through the observing content resolver
     */
    public void onChange(boolean selfChange) {
    }

    /**
     * Starts watching the opt-in setting.
     */
    public void subscribeGaSettingChanges() {
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(GaGtmSystemSetting.SETTING_USAGE_ANALYTICS_OPT_IN),
                false, mObserver);
    }

    /**
     * Stops watching the opt-in setting.
     */
    public void unsubscribeGaSettingChanges() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }
}
