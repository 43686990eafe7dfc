/*
 * Refreshes external storage preferences after the device finishes booting. The nested receiver
 * starts the service only for the boot-completed action. The service runs the update on the
 * package handler's executor, so the work stays off the main thread, and it stops itself once the
 * update returns.
 */
package com.velnenor.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.HomeUtils;

/**
 * This class listens for BOOT_COMPLETED broadcasts
 * and performs actions after the boot has finished.
 */
public class BootCompletedService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        // The service can only be started, not bound, so any bind attempt fails with this
        // exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        PackageHandler packageHandler = ((HomeApplication) getApplication()).getPackageHandler();

        // Update the external storage preferences on the package executor, then stop.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                ExternalStoragePreferenceManager externalStoragePreferenceManager =
                        ExternalStoragePreferenceManager.getInstance(getApplicationContext());
                // Runs on the package executor's thread, so the main thread is not blocked.
                externalStoragePreferenceManager.updateAll();

                // stopSelf without a start id stops the service even if another start arrived
                // while the update was running.
                stopSelf();
                return null;
            }
        }.executeOnExecutor(packageHandler.getPackageExecutor());

        // If the process dies before stopSelf, the start intent is delivered again and the update
        // runs once more.
        return START_REDELIVER_INTENT;
    }

    /**
     * A BroadcastReceiver that triggers the BootCompletedService
     */
    public static class BootCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Checking the action keeps other intents sent to this receiver from starting the
            // service.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                HomeUtils.startServiceSafely(context, new Intent(context, BootCompletedService.class));
            }
        }
    }
}
