/*
 * Sets up analytics for the home app by reading the system analytics setting to switch tracking on
 * or off, enabling exception parsing, and then loading a tag manager container with a bundled
 * empty default. When the load succeeds, a listener is attached so that each newly available
 * container reapplies the container defaults. A failed load is only logged.
 */
package com.velnenor.home.ga;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.home.statistics.TrackingUtil;
import com.xmarshmallow.home.R;

public class HomeGtmContainerLoadHelper {

    private static final String LOG_TAG = HomeGtmContainerLoadHelper.class.getSimpleName();

    private static class ContainerAvailableCallback implements
            ContainerHolder.ContainerAvailableListener {
        /**
         * Ignores both arguments and reapplies the defaults through the shared GaGtmUtils
         * instance.
         */
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String s) {
            // Apply the current Container values.
            GaGtmUtils.getInstance().setContainerDefaults();
        }
    }

    public static void initGaGtmUtils(final Context applicationContext) {
        GaGtmSystemSetting.readAndSetSomcGa(applicationContext);
        // Tracking follows the system setting that the previous line read and stored.
        TrackingUtil.setTrackingEnabled(GaGtmSystemSetting.isSomcGaEnabled(applicationContext));
        GaGtmExceptionParser.enableExceptionParsing(applicationContext);

        GaGtmUtils.getInstance().init(applicationContext,
                "GTM-XXXXXX", // ID of the GTM Container to load
                R.raw.gtm_empty_default_container, // Default (local) container.
                false, // Preview mode
                6,
                new GaGtmUtils.OnContainerLoadedListener() {
                    @Override
                    public void onContainerLoaded(boolean isSuccess) {
                        if (isSuccess) {
                            // The container holder is used only on success, so the listener is
                            // never attached after a failed load.
                            GaGtmUtils.getInstance().getContainerHolder()
                                    .setContainerAvailableListener(new ContainerAvailableCallback());
                        } else {
                            Log.w(LOG_TAG, "Failure loading GTM container!");
                        }
                    }
                });
    }

}
