package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.UserHandle;

import java.util.List;

/**
 * Lists the app widget providers installed for a user.
 */
public class HomeAppWidgetProviderLoader {

    private final AppWidgetManager mAppWidgetManager;

    public HomeAppWidgetProviderLoader(Context context) {
        mAppWidgetManager = AppWidgetManager.getInstance(context);
    }

    /**
     * All categories are listed; callers keep the home screen ones.
     *
     * @param user the profile to list the providers of
     * @return the providers, never null (empty if there are none)
     */
    public List<AppWidgetProviderInfo> getAppWidgetProviderInfoList(UserHandle user) {
        return mAppWidgetManager.getInstalledProvidersForProfile(user);
    }
}
