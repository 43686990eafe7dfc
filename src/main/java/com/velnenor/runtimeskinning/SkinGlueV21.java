/*
 * Implements the skin operations by looking up PackageInfo and ActivityInfo fields and the
 * getRuntimeSkin and setRuntimeSkin methods on IPackageManager through ReflectionUtils. init
 * caches each lookup and reports support only when all five were found. getSkin invokes the
 * looked-up method on the package manager and rethrows any failure as a RemoteException.
 */
package com.velnenor.runtimeskinning;

import android.app.AppGlobals;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Glue implementation for Lollipop
 */
/* package */ class SkinGlueV21 implements SkinGlue {

    private Field mFieldIsSkin;
    private Field mFieldIsVerifiedSkin;
    private Field mFieldConfigSkinPackage;
    private Method mMethodGetRuntimeSkin;
    private Method mMethodSetRuntimeSkin;

    /**
     * Synchronized so concurrent callers do not race on the cached members; members that were not
     * found are looked up again on every call.
     */
    private synchronized boolean init() {
        if (mFieldIsSkin == null) {
            mFieldIsSkin = ReflectionUtils.getField(PackageInfo.class, "isSkin", boolean.class);
        }
        if (mFieldIsVerifiedSkin == null) {
            mFieldIsVerifiedSkin = ReflectionUtils.getField(PackageInfo.class, "isVerifiedSkin", boolean.class);
        }
        if (mFieldConfigSkinPackage == null) {
            mFieldConfigSkinPackage = ReflectionUtils.getField(ActivityInfo.class, "CONFIG_SKIN_PACKAGE", int.class);
        }
        if (mMethodGetRuntimeSkin == null) {
            // Requires a String return and a single int user id parameter.
            mMethodGetRuntimeSkin = ReflectionUtils.getMethod(IPackageManager.class, "getRuntimeSkin", String.class, int.class);
        }
        if (mMethodSetRuntimeSkin == null) {
            mMethodSetRuntimeSkin = ReflectionUtils.getMethod(IPackageManager.class, "setRuntimeSkin", boolean.class, int.class, String.class);
        }
        return mFieldIsSkin != null && mFieldIsVerifiedSkin != null &&
                mFieldConfigSkinPackage != null && mMethodGetRuntimeSkin != null &&
                mMethodSetRuntimeSkin != null;
    }

    @Override
    public String getSkin(Context context, int userid) throws RemoteException {
        if (!init()) {
            return null;
        }

        // A new handler for each call, so a failure from an earlier call is never rethrown here.
        ExceptionHandler exceptionHandler = new ExceptionHandler();
        IPackageManager packageManager = AppGlobals.getPackageManager();
        String skin = ReflectionUtils.invokeMethod(mMethodGetRuntimeSkin, packageManager, exceptionHandler, String.class, userid);
        // Needed because invokeMethod swallows errors; without it, a failed call would quietly
        // return null.
        exceptionHandler.reThrow();
        return skin;
    }

    @Override
    public boolean isApplicable(Context context) {
        // Requires API level 21 or higher, and all five members must resolve.
        return Build.VERSION.SDK_INT > 20 && init();
    }

    @Override
    public int myUserId(Context context) {
        return UserHandle.myUserId();
    }
}
