/*
 * Forwards activity listing, package-enabled checks, callback registration and activity launching
 * to the platform LauncherApps service. Each call passes the same arguments through and returns
 * the platform's result unchanged. The class targets Lollipop, the API level that introduced
 * LauncherApps.
 */
package com.velnenor.home.model;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.List;

/**
 * Readonly application information retrieval, based
 * on new API.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HomeLauncherApps {
    private final LauncherApps mLauncherApps;
    public HomeLauncherApps(LauncherApps launcherApps) {
        mLauncherApps = launcherApps;
    }

    /**
     * Results are scoped to the user profile given by the UserHandle argument.
     */
    public List<LauncherActivityInfo> getActivityList(String packageName, UserHandle user) {
        return mLauncherApps.getActivityList(packageName, user);
    }

    public boolean isPackageEnabled(String packageName, UserHandle user) {
        return mLauncherApps.isPackageEnabled(packageName, user);
    }

    public void registerCallback(LauncherApps.Callback callback) {
        mLauncherApps.registerCallback(callback);
    }

    /**
     * Source bounds and the options bundle reach the platform launch call unchanged.
     */
    public void startMainActivity(ComponentName component, UserHandle user, Rect sourceBounds, Bundle opts) {
        mLauncherApps.startMainActivity(component, user, sourceBounds, opts);
    }
}
