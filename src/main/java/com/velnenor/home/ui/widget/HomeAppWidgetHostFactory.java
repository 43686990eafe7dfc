package com.velnenor.home.ui.widget;

import android.content.Context;

/**
 * The factory for home app widget host creator. Returns the injected test host if one is set,
 * otherwise a new instance.
 */
public class HomeAppWidgetHostFactory {

    /**
     * When set, every createInstance call returns this same object and ignores the context and
     * host id.
     */
    private static HomeAppWidgetHost sInjectedTestAppWidgetHost = null;

    /**
     * Creates a {@code HomeAppWidgetHost} with the default host id.
     *
     * @param context for the host
     * @return a new {@code HomeAppWidgetHost}
     */
    public static synchronized HomeAppWidgetHost createInstance(Context context) {
        // Default host id. It must stay the same across calls so the host matches widgets it has
        // already bound.
        return createInstance(context, 171808569);
    }

    /**
     * Creates a {@code HomeAppWidgetHost} with the given host id.
     *
     * @param context for the host
     * @param hostId App widget host id to use for the host
     * @return a new {@code HomeAppWidgetHost}
     */
    public static synchronized HomeAppWidgetHost createInstance(Context context, int hostId) {
        HomeAppWidgetHost appWidgetHost;
        if (sInjectedTestAppWidgetHost != null) {
            appWidgetHost = sInjectedTestAppWidgetHost;
        } else {
            appWidgetHost = new HomeAppWidgetHost(context, hostId);
        }
        return appWidgetHost;
    }
}
