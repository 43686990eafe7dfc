package com.velnenor.home.badge;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.velnenor.home.storage.StorageManager;

/**
 * Service to queue and process badge broadcasts and intents.
 */
public class BadgeService extends IntentService {

    private static final String LOG_TAG = BadgeService.class.getSimpleName();

    /**
     * Empty constructor, uses the class name as the worker thread name.
     */
    public BadgeService() {
        this(BadgeService.class.getName());
    }

    /**
     * Default constructor.
     *
     * @param name the name of the worker thread.
     */
    public BadgeService(String name) {
        super(name);
        // Re-deliver intents which was not fully processed before the service was killed.
        setIntentRedelivery(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service does not support binding.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Let the badge manager handle the intent.
        StorageManager.getBadgeManager(getApplication()).onReceive(intent);
    }

    /**
     * Receiver for when an application requests a badge update. The information which is given
     * here is forwarded to the service to be handled.
     */
    public static class BadgeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forward the intent to the badge service.
            Intent forwardedIntent = new Intent(context, BadgeService.class);
            forwardedIntent.putExtras(intent);
            try {
                context.startService(forwardedIntent);
            } catch (SecurityException e) {
                // The service could not be started; the badge update is dropped.
                Log.w(LOG_TAG, "Ignoring badge update for user=" + Process.myUserHandle()
                        + " intent=" + intent, e);
            }
        }

    }
}
