package com.velnenor.home.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * Utility class for Home.
 */
public final class HomeUtils {

    private static final String LOG_TAG = HomeUtils.class.getSimpleName();

    /**
     * Checks if array contains data.
     *
     * @param <T>
     *            The generic Type
     * @param container
     *            The array
     * @param data
     *            The data to look for
     * @return True if array contains data, false otherwise.
     */
    public static <T> boolean arrayContains(T[] container, T data) {
        // A null or empty array, or null data, gives false. The array's elements must be non-null,
        // since equals is called on each one.
        if (container != null && container.length > 0 && data != null) {
            for (T t : container) {
                if (t.equals(data)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Validates if intent will start as an Activity.
     *
     * @param intent
     *            The Intent to be verified
     * @return true if intent is an activity, false if it is not.
     */
    public static boolean isActivityIntent(Intent intent) {
        // Matches only the exact shape of a launcher entry: MAIN action, an explicit component,
        // LAUNCHER as the sole category, no extras and no data. One additional category or extra
        // is enough to reject it.
        return intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.getComponent() != null
                && intent.getCategories() != null
                && intent.getCategories().size() == 1
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.getExtras() == null
                && TextUtils.isEmpty(intent.getDataString());
    }

    /**
     * Utility method to start a service, ignoring security exceptions.
     *
     * @param context
     *            Context to use.
     * @param service
     *            Intent pointing to the service to be started.
     * @return Value returned by the context call.
     */
    public static ComponentName startServiceSafely(Context context, Intent service) {
        ComponentName componentName = null;
        // Only SecurityException is caught; any other exception still reaches the caller. A
        // refused start returns null, the same as when no service was found.
        try {
            componentName = context.startService(service);
        } catch (SecurityException exception) {
            Log.w(LOG_TAG, "Failed to start service " + service, exception);
        }
        return componentName;
    }
}
