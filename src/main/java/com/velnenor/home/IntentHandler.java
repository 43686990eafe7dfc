package com.velnenor.home;

import android.content.Intent;
import android.os.Bundle;

/**
 * Launches activities and listens for their results.
 */
public interface IntentHandler {
    /**
     * Launches an activity.
     */
    void launchActivity(Intent intent);

    /**
     * Launches an activity for result.
     */
    void launchActivityForResult(Intent intent, int requestCode, String errorMsg);

    /**
     * Launches an activity for result.
     */
    void launchActivityForResult(Intent intent, int requestCode, String errorMsg, Bundle extras);

    /**
     * Sends a request to launch a configuration activity to an app widget.
     */
    void launchAppWidgetConfigureActivityForResult(int appWidgetId, int activityResultId, int requestCodeAddToHome, Bundle extras, String errorMsg);

    /**
     * Generates a unique request code that can be used by {@link #addActivityResultListener(int, ActivityResultHandler.ActivityResultListener)}.
     * @return Returns a unique request code.
     */
    int generateUniqueRequestCode();

    /**
     * Adds an activity result listener. This listener will listen for onActivityResult callbacks from the system.
     */
    void addActivityResultListener(int requestCode, ActivityResultHandler.ActivityResultListener listener);

    /**
     * Checks whether there is a pending activity result request.
     * @return true if a request is pending, otherwise false
     */
    boolean isRequestPending();
}
