package com.velnenor.home.resourceprovider;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.UserHandle;

import java.util.List;

/**
 * Utility class for getting permission information.
 * The UID to update this database must have one of the
 * following permissions
 *
 * com.velnenor.home.permission.PROVIDER_INSERT_BADGE
 * com.velnenor.home.permission.PROVIDER_INSERT_BADGE_PROXY */

public class PermissionValidator {

    private String[] getCallerPackages(Context context) {
        // Outside a binder call this returns this process's own uid. getPackagesForUid returns
        // null for a uid with no packages.
        int uid = Binder.getCallingUid();
        return context.getPackageManager().getPackagesForUid(uid);
    }

    /**
     * Checks if any of the packages for the caller's uid has the given permission
     *
     * @param context the context to use
     * @param permission the permission to check
     * @return true if the permission is granted
     */
    private boolean hasPermission(Context context, String permission) {
        // The permission counts as granted if any package sharing the calling uid holds it. A null
        // package list means false.
        String[] packages = getCallerPackages(context);
        if (packages != null) {
            for (String pkg : packages) {
                if (context.getPackageManager().checkPermission(permission, pkg)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the caller has the permission to insert badges.
     *
     * @param context the context to use
     * @return true if the caller has the granted permission
     */
    public boolean hasInsertBadgePermission(Context context) {
        // Holding the proxy permission also grants the plain insert permission.
        return hasPermission(context,
                "com.velnenor.home.permission.PROVIDER_INSERT_BADGE")
                || hasInsertBadgeProxyPermission(context);
    }

    /**
     * Checks if the caller has the proxy permission to insert badges.
     *
     * @param context the context to use
     * @return true if the caller has the granted permission
     */
    public boolean hasInsertBadgeProxyPermission(Context context) {
        return hasPermission(context,
                "com.velnenor.home.permission.PROVIDER_INSERT_BADGE_PROXY");
    }

    /**
     * Checks if the caller has the permission to read from the badge provider.
     *
     * @param context the context
     * @return true if the caller has the granted permission
     */
    public boolean hasReadBadgePermission(Context context) {
        return hasPermission(context,
                "com.velnenor.home.permission.PROVIDER_READ_BADGE");
    }

    /**
     * Checks if a package with the specified activity is a launcher activity
     *
     * @param context the context to use
     * @param packageName the package name
     * @param activityName the activity name
     * @param user the user to check for
     * @return true if the activity is a launcher activity
     */
    public boolean isLauncherActivity(Context context, String packageName,
            String activityName, UserHandle user) {
        LauncherApps launcherApps =
                (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // Lists launcher activities of the package for the given user. The match is on the full
        // class name, so a short form such as ".Main" never matches.
        List<LauncherActivityInfo> activities =
                launcherApps.getActivityList(packageName, user);

        boolean found = false;
        for (LauncherActivityInfo info : activities) {
            if (info.getName().equals(activityName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Checks if a package belongs to the same calling uid
     *
     * @param context the context to use
     * @param pkgName Package name to check if it belongs to this uid
     *
     * @return true if the package name belongs to the calling uid
     */
    public boolean verifyPackageBelongsToCallingUid(Context context, String pkgName) {
        String[] packages = getCallerPackages(context);
        // A null package name, or a uid with no packages, gives false.
        if (packages != null && pkgName != null) {
            for (String callerPkgName : packages) {
                if (pkgName.equals(callerPkgName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
