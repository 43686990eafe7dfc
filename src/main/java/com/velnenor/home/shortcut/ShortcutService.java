/*
 * Forwards install-shortcut broadcasts to a started service that adds the shortcut to the desktop.
 * InstallShortcutReceiver copies the broadcast's extras into an intent with action
 * "ShortcutService.INSTALL_SHORTCUT", the action ShortcutManager.onReceive accepts. onStartCommand
 * registers the start id with a ServiceCommandTracker, posts to the main thread, waits for
 * HomeApplication customization, then handles the intent on the storage executor. The shortcut is
 * added only when home resolves to this package or to "android"; every handled command is then
 * finished, so the tracker can call onStopCommand.
 */
package com.velnenor.home.shortcut;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.ServiceCommandTracker;

/**
 * Service that will handle adding of shortcuts to the correct desktop.
 */
public class ShortcutService extends Service implements ServiceCommandTracker.ServiceStopper {

    /**
     * Broadcast receiver that will receive install shortcut broadcasts and then start the
     * ShortcutService which will handle the request.
     */
    public static class InstallShortcutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent installShortcutIntent = new Intent(context, ShortcutService.class);
            // This action must equal the string ShortcutManager.onReceive compares against, or
            // nothing is added.
            installShortcutIntent.setAction("ShortcutService.INSTALL_SHORTCUT");
            // Copies the sender's extras (shortcut intent, name, icon, duplicate flag) for
            // getItemFromIntent to read.
            installShortcutIntent.putExtras(intent);
            HomeUtils.startServiceSafely(context, installShortcutIntent);
        }
    }

    /**
     * Created in onCreate and cleared in onDestroy; it tracks which start ids are still pending.
     */
    private ServiceCommandTracker mCommandTracker;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HomeApplication mHomeApplication;

    private static boolean isDefaultHomeScreen(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // With flags 0 this resolves the activity that handles HOME; the check below passes when
        // it belongs to this package or to "android".
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        boolean isDefaultHomeScreen = false;
        String packageName = context.getPackageName();
        if (res.activityInfo != null
                && (packageName.equals(res.activityInfo.packageName)
                        || "android".equals(res.activityInfo.packageName))) {
            isDefaultHomeScreen = true;
        }
        return isDefaultHomeScreen;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHomeApplication = (HomeApplication) getApplication();
        mCommandTracker = new ServiceCommandTracker(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCommandTracker = null;
    }

    /**
     * Runs on the storage executor; finishCommand is called whether or not a shortcut was added.
     */
    protected void onHandleIntent(Intent intent, int startId) {
        if (isDefaultHomeScreen(this)) {
            StorageManager.getShortcutManager(getApplication()).onReceive(intent);
        }
        mCommandTracker.finishCommand(startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Registered before posting, so the tracker counts this id as pending while the work is
        // queued.
        mCommandTracker.startCommand(startId);

        // Post to the Handler to ensure the HomeApplication has been customized
        final Intent finalIntent = intent;
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                mHomeApplication.customize(new HomeApplication.CustomizationListener() {

                    @Override
                    public void onCustomizationDone() {
                        // The storage write runs on StorageManager's executor rather than the main
                        // thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... args) {
                                onHandleIntent(finalIntent, startId);
                                return null;
                            }
                        }.executeOnExecutor(StorageManager.getStorageExecutor());
                    }
                });
            }
        });

        // If the process dies before this id is stopped, the system restarts the service and
        // delivers the same intent again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onStopCommand(int startId) {
        // stopSelf(startId) stops the service only when startId is the most recent start request.
        stopSelf(startId);
    }

}
