package com.velnenor.home.stk;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.home.HomeApplication;

/**
 * This intent service handles STK Set Up Menu commands from the {@link StkCommandReceiver}.
 * <p>
 * Saves the title in {@link com.velnenor.home.ApplicationPreferenceManager ApplicationPreferenceManager}.
 */
public class StkCommandService extends IntentService {

    /**
     * Creates an {@link StkCommandService} with the name set to the class name.
     */
    public StkCommandService() {
        this(StkCommandService.class.getName());
    }

    /**
     * Creates an {@link StkCommandService} with a specified name for its worker thread.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public StkCommandService(String name) {
        super(name);
        // If the process dies before onHandleIntent completes, the intent is redelivered, so a
        // received title is not lost.
        setIntentRedelivery(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started, never bound.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Assumes the application object is a HomeApplication. A missing title extra is passed
            // on as null, and a missing slot defaults to 0.
            ((HomeApplication) getApplication()).getStkManager().storeSetUpMenuTitle(
                    intent.getStringExtra("set_up_menu_title"),
                    intent.getIntExtra("SLOT_ID", 0));
        }
    }
}
