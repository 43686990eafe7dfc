package com.velnenor.home.ui.widget;

import android.content.Context;

/**
 * HomeAdvWidgetFactory is a factory class for creating HomeAdvWidget instances.
 */
public class HomeAdvWidgetFactory {
    /**
     * When set, createInstance returns this one shared instance for every call and ignores its
     * arguments.
     */
    private static HomeAdvWidget sInjectedTestAdvWidget = null;

    /**
     * Create a HomeAdvWidget instance. It may return a HomeAdvWidget stub if such
     * class has been injected.
     *
     * @param hostContext The home host context
     * @param handler The AdvWidgetExceptionHandler
     * @param appWidgetProviderInfo The AdvWidgetProviderInfo
     * @return HomeAdvWidget
     */
    public static synchronized HomeAdvWidget createInstance(final Context hostContext,
            final AdvWidgetExceptionHandler handler,
            final AdvWidgetProviderInfo appWidgetProviderInfo) {
        // Synchronized on the class, so reading the injected instance is serialized with other
        // synchronized static access.
        return sInjectedTestAdvWidget != null ? sInjectedTestAdvWidget
                : new HomeAdvWidget(hostContext, handler, appWidgetProviderInfo);
    }

}
