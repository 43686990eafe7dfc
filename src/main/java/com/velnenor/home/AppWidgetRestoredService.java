/*
 * Forwards restored-widget broadcasts for one widget host to a service that rewrites widget ids in
 * every desktop model. The nested receiver copies the broadcast extras into a service intent;
 * onStartCommand registers the start id, then on the main thread waits for application
 * customization before onHandleIntent reads the old and new id arrays. Each desktop model, once
 * loaded, maps old ids to new ones, and a shared counter finishes the command after the last
 * model's write completes. The command tracker then calls onStopCommand, which stops the service
 * for that start id.
 */
package com.velnenor.home;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.MutableInt;

import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.ServiceCommandTracker;

import java.util.Arrays;
import java.util.List;

/**
 * This class listens for app widget restored broadcasts and updates all desktop models
 * so that they contain widget ids that are the same as those being reported by the android
 * system.
 */
public class AppWidgetRestoredService extends Service implements ServiceCommandTracker.ServiceStopper {

    private static final String TAG = AppWidgetRestoredService.class.getSimpleName();

    /**
     * Built with this service as its ServiceStopper, so finishing a command leads back to
     * onStopCommand.
     */
    private ServiceCommandTracker mCommandTracker;
    private HomeApplication mHomeApplication;
    /**
     * Bound to the main looper, so customize and the work that follows it start on the main thread
     * no matter which thread delivered the command.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHomeApplication = (HomeApplication) getApplication();
        mCommandTracker = new ServiceCommandTracker(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Registers the start id before any asynchronous work, so the later finishCommand calls,
        // in onHandleIntent or in the write callback, have a started command to match.
        mCommandTracker.startCommand(startId);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mHomeApplication.customize(new HomeApplication.CustomizationListener() {
                    @Override
                    public void onCustomizationDone() {
                        onHandleIntent(intent, startId);
                    }
                });
            }
        });
        // If the process dies before the service stops itself, the system restarts it and delivers
        // the same intent again, so the id update is retried.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onStopCommand(final int startId) {
        // stopSelf with a start id stops the service only if that id is the most recent start, so
        // a newer pending command keeps it alive.
        stopSelf(startId);
    }

    private void onHandleIntent(final Intent intent, final int startId) {
        final int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        final int[] oldWidgetIds = intent.getIntArrayExtra(
                AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS);

        // Ids are paired by index, old[i] becoming new[i]; arrays of different lengths cannot be
        // paired, so no model is touched and the command ends here.
        if (oldWidgetIds.length == widgetIds.length) {
            updateDesktopModels(startId, oldWidgetIds, widgetIds);
        } else {
            Log.e(TAG, "Received id list lengths don't match : old=" + Arrays.toString(oldWidgetIds)
                    + ", new=" + Arrays.toString(widgetIds));
            mCommandTracker.finishCommand(startId);
        }
    }

    private void updateDesktopModels(final int startId, final int[] oldWidgetIds,
            final int[] widgetIds) {
        final List<DesktopModel> desktopModels = mHomeApplication.getDesktopModels();
        // MutableInt gives the anonymous callbacks a shared, changeable count of models whose
        // write is still pending; with three models the command finishes on the third
        // onWriteCompleted.
        final MutableInt modelsToBeLoadedCount = new MutableInt(desktopModels.size());

        for (final DesktopModel desktopModel : desktopModels) {
            // Each update runs from the model's on-loaded runnable, so the id remapping is done on
            // loaded model data.
            desktopModel.addOnLoadedRunnable(new Runnable() {
                @Override
                public void run() {
                    desktopModel.updateAppWidgetIds(oldWidgetIds, widgetIds,
                            new OnWriteCompletedCallback() {
                                @Override
                                public void onWriteCompleted() {
                                    modelsToBeLoadedCount.value--;
                                    if (modelsToBeLoadedCount.value == 0) {
                                        mCommandTracker.finishCommand(startId);
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * The receiver that will be invoked by the android system when an application widget has
     * been restored.
     */
    public static class AppWidgetRestoredReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only handle widgets restored for this launcher's widget host
            if (intent.getIntExtra(AppWidgetManager.EXTRA_HOST_ID, -1) == 171808569) {
                // Copying every extra passes both id arrays, and the host id, on to the service
                // unchanged.
                Intent serviceIntent = new Intent(context, AppWidgetRestoredService.class);
                serviceIntent.putExtras(intent);
                HomeUtils.startServiceSafely(context, serviceIntent);
            }
        }
    }
}
