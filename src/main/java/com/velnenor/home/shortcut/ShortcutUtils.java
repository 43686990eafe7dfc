package com.velnenor.home.shortcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.widget.Toast;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.permissions.PermissionManager;
import com.xmarshmallow.home.R;

/**
 * Utilities for dealing with shortcut objects.
 */
public class ShortcutUtils {

    /**
     * Gets a ActivityItem representation of the given ShortcutItem.
     *
     * @param item the shortcut to get the activity representation of.
     * @return the ActivityItem representing the activity that the given shortcut will launch, or
     *         null if the given shortcut will not launch an activity.
     */
    public static ActivityItem createLauncherActivityFromShortcut(ShortcutItem item) {
        ActivityItem activity = null;

        if (item.isLauncherShortcut()) {
            String packageName = item.getPackageName();
            String className = item.getClassName();
            UserHandle user = item.getUser();
            if (packageName != null && className != null && user != null) {
                activity = new ActivityItem(packageName, className, user);
            }
        }
        return activity;
    }

    /**
     * Launches the given intent with the given options on the given context object.
     *
     * @param intent the intent of the shortcut to launch.
     * @param options bundle of animation options.
     * @param context the Activity context object that will do the launch.
     */
    public static void launchShortcut(Intent intent, Bundle options, Context context)
            throws Exception {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Intent.ACTION_CALL.equals(intent.getAction())) {
            PermissionManager permissionManager =
                    PermissionManager.getInstance(context.getApplicationContext());
            permissionManager.checkCallPhonePermissionAndStartActivityIfAble(intent, options);
        } else {
            context.startActivity(intent, options);
        }
    }

    /**
     * Activates the given shortcut on the given Context object. Will show a toast with an error
     * message if launching the shortcut failed. Does nothing if the shortcut item does not contain
     * an intent or the intent is null.
     *
     * @param item the shortcut to launch.
     * @param options launch options.
     * @param context the context object that will launch the shortcut.
     */
    public static void launchShortcut(ShortcutItem item, Bundle options, Context context) {
        Intent intent = item.getIntent();
        if (intent != null) {
            try {
                launchShortcut(intent, options, context);
            } catch (Exception e) {
                Toast.makeText(context, R.string.home_error_activity_not_found_txt,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
