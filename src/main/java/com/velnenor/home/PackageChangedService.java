/*
 * Forwards package add, change and remove broadcasts to a service that handles them on the package
 * handler's executor. The receiver keeps only those three actions with a non-empty package name,
 * and copies the action, the name and the replacing flag into the start intent. For each start the
 * service refreshes the ExternalStoragePreferenceManager data for that package, except on the
 * removal half of a replace. When a package sharing Home's user id is being replaced, it stops
 * that start and then kills its own process.
 */
package com.velnenor.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Process;

import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.HomeUtils;

/**
 * Service to handle package changes on background threads
 */
public class PackageChangedService extends Service {

    /**
     * Receiver connected to the ExternalStoragePreferenceManager. Only handles
     * package changes, it does not handle other system broadcasts.
     */
    public static class PackageChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For a "package:" data URI, the scheme-specific part is the bare package name.
            String changedPackageName = intent.getData().getSchemeSpecificPart();
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            // Broadcasts with an empty name, or any other action, start nothing.
            if (changedPackageName != null && changedPackageName.length() != 0
                    && (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                        || Intent.ACTION_PACKAGE_ADDED.equals(action)
                        || Intent.ACTION_PACKAGE_REMOVED.equals(action))) {

                Intent startIntent = new Intent(context, PackageChangedService.class);
                startIntent.setAction(action);
                // These extra keys must match the ones read back in onStartCommand.
                startIntent.putExtra("com.velnenor.home.intent.extra.PACKAGE_NAME",
                        changedPackageName);
                startIntent.putExtra("com.velnenor.home.intent.extra.REPLACING", replacing);
                HomeUtils.startServiceSafely(context, startIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't want to be bind to
        throw new UnsupportedOperationException();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent.getAction();
        final String packageName =
                intent.getStringExtra("com.velnenor.home.intent.extra.PACKAGE_NAME");
        final boolean replacing =
                intent.getBooleanExtra("com.velnenor.home.intent.extra.REPLACING", false);
        // A removal with the replacing flag set is sent while a package is being updated, not
        // uninstalled.
        final boolean isReplacingRemoveEvent = Intent.ACTION_PACKAGE_REMOVED.equals(action)
                && replacing;

        final Context appContext = getApplicationContext();
        HomeApplication app = (HomeApplication) getApplication();
        PackageHandler packageHandler = app.getPackageHandler();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The preference update is skipped for the replace-removal event.
                if (!isReplacingRemoveEvent) {
                    ExternalStoragePreferenceManager.getInstance(getApplicationContext())
                            .update(packageName);
                }
                if (isReplacingRemoveEvent
                        && PackageHandler.isHomeSharedUserId(packageName, appContext)) {
                    // Home-related package is being replaced. Force Home to be restarted.
                    stopSelf(startId);
                    // The start is stopped first, so its intent is not redelivered after the
                    // process dies.
                    Process.killProcess(Process.myPid());
                } else {
                    stopSelf(startId);
                }
                return null;
            }

        // Executed on the executor corresponding to the package handler
        }.executeOnExecutor(packageHandler.getPackageExecutor(), new Void[0]);
        // If the process dies before a task calls stopSelf with its id, the system redelivers that
        // intent and the work runs again.
        return START_REDELIVER_INTENT;
    }
}
