/*
 * Runs remote home-configuration commands: two broadcast receivers wrap each received intent into
 * an explicit start of this service, which waits for application customization on the main thread
 * and then dispatches by action. Set and get configuration requests parse or serialize on the
 * storage executor and answer through the caller's PendingIntent with a success flag, while the
 * home-screen requests work on desktop models. Each command is registered with the tracker by its
 * start id in onStartCommand, and the set, get and home-screen paths finish it through the tracker
 * when done. mErrorSessions holds start ids already answered as failed, so later per-layer
 * callbacks of that session skip their work.
 */
package com.velnenor.home.configuration;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.configuration.parser.jsonParser.HomeConfigJsonParser;
import com.velnenor.home.configuration.serializer.HomeConfigJsonSerializer;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.VerizonDesktopConfig;
import com.velnenor.home.desktop.VerizonDesktopJsonParser;
import com.velnenor.home.desktop.VerizonDesktopJsonSerializer;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.ServiceCommandTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that applies and exports home configurations received through broadcast
 * intents. Every command is tracked by its start id, and sessions that failed are
 * remembered until the service is destroyed.
 */
public class RemoteConfigurationService extends Service implements ServiceCommandTracker.ServiceStopper {

    private static final String TAG = RemoteConfigurationService.class.getSimpleName();

    /**
     * Bound to the main looper so that command handling and customization start on the main thread
     * whatever thread onStartCommand runs on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private HomeApplication mHomeApplication;

    /**
     * Start ids of sessions already answered with a failure; handleError and the per-layer
     * runnables in setConfig check it so that a session gets one failure reply and no further
     * configuring.
     */
    private final Set<Integer> mErrorSessions = new HashSet<Integer>();

    /**
     * Created in onCreate and nulled in onDestroy; it calls back onStopCommand, which stops the
     * service for a given start id.
     */
    private ServiceCommandTracker mCommandTracker;

    /**
     * Puts the serialized configuration, which may be null, together with the success flag on the
     * reply intent.
     */
    private void addIntentData(final Intent intent, final String data, final boolean success) {
        intent.putExtra("configuration", data);
        addResponseResult(intent, success);
    }

    private void addResponseResult(final Intent intent, final boolean success) {
        intent.putExtra("success", success);
    }

    /**
     * Clears any failure mark for the start id before reporting the command finished, so a reused
     * id does not start out marked as failed.
     */
    private void closeSession(final int startId) {
        mErrorSessions.remove(startId);
        mCommandTracker.finishCommand(startId);
    }

    /**
     * Config objects are collected on the calling thread, then serialized on the storage executor,
     * and onPostExecute replies on the main thread. mSuccess stays false only when the serializer
     * throws, so a null JSON result is still reported as a success with a null configuration.
     */
    private void createConfig(final List<Model> models, final int startId,
            final PendingIntent callback, final Intent intent, final Uri resourceProvider) {

        ArrayList<Config> configs = new ArrayList<Config>();
        for (Model model : models) {
            configs.add(model.createConfig());
        }

        new AsyncTask<Void, Void, String>() {

            private boolean mSuccess;

            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                try {
                    HomeConfigJsonSerializer serializer = new HomeConfigJsonSerializer(getApplicationContext(),
                            resourceProvider);
                    JSONObject jsonConfig = serializer
                            .createHomeConfigJson(configs.toArray(new Config[configs.size()]));
                    if (jsonConfig != null) {
                        result = jsonConfig.toString();
                    }
                    mSuccess = true;
                } catch (ConfigException ex) {
                    ConfigExceptionHandler.trackException(ex, TAG, result);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                addIntentData(intent, result, mSuccess);
                sendResponse(callback, intent, startId, mSuccess);
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Builds the per-layer completion callback for setConfig; the parser doubles as the session's
     * counter. With three layer configs, the third successful call makes the count 3, equal to the
     * map size, and the single reply for the session is sent.
     */
    private OnConfigCompletedCallback createOnConfigCompletedCallback(final Config config,
            final HomeConfigJsonParser parser, final PendingIntent callback, final int startId,
            final Intent intent) {

        return

        new OnConfigCompletedCallback() {

            @Override
            public void onConfigCompleted(boolean success) {
                if (success) {
                    config.setConfigDone(success);
                    parser.increaseNumberOfDoneConfigs();
                    // When all the layer configs are done, send the response for this session
                    if (parser.getNbrOfDoneConfigs() == parser.getLayerConfigs().size()) {
                        // The non-short-circuit & evaluates both operands; the result is true only
                        // if every layer config is marked done and the session was not marked as
                        // failed.
                        boolean allConfigFuturesDone = isConfigSuccessful(parser)
                                & !mErrorSessions.contains(startId);
                        sendResponse(callback, intent, startId, allConfigFuturesDone);
                    }
                } else {
                    // A failure of any layer fails the whole session; handleError makes sure only
                    // the first failure sends a reply.
                    handleError(intent, callback, startId, new ConfigException(
                            "onConfigCompleted failed for config " + config.toString()));
                }
            }
        };
    }

    /**
     * A missing resourceProvider extra gives a null Uri, which the serializer receives as is.
     * Serialization waits until every model reports loaded, so the exported config reflects fully
     * loaded state.
     */
    private void getConfig(final int startId, final PendingIntent callback,
            final String resourceProviderString) {
        final Intent getIntent = new Intent();
        final Uri resourceProvider;
        if (resourceProviderString != null) {
            resourceProvider = Uri.parse(resourceProviderString);
        } else {
            resourceProvider = null;
        }
        final List<Model> models = mHomeApplication.getModels();
        Model.waitForModelsToBeLoaded(models, new Runnable() {

            @Override
            public void run() {
                createConfig(models, startId, callback, getIntent, resourceProvider);
            }
        });
    }

    /**
     * The JSON is built only after the desktop model has loaded. The reply carries just the
     * configuration extra and no success flag, and the command is finished even if sending fails.
     */
    private void getVerizonHomeScreen(final PendingIntent callback, final int startId) {
        final DesktopModel desktopModel = mHomeApplication.getDesktopModel();
        desktopModel.addOnLoadedRunnable(new Runnable() {

            @Override
            public void run() {
                String json = new VerizonDesktopJsonSerializer().createJsonFromItems(
                        desktopModel.getItems(), desktopModel.getLeftPageId(),
                        desktopModel.getPageCount(), desktopModel.getColumnSpan(),
                        desktopModel.getRowSpan());
                sendGetCallbackIntent(callback, json);
                mCommandTracker.finishCommand(startId);
            }
        });
    }

    /**
     * Handles error scenario. Marks the session as failed and sends the failed response.
     *
     * @param intent the response intent.
     * @param startId the id of the session.
     */
    private void handleError(final Intent intent, final PendingIntent callback,
            final int startId, final Exception exception) {
        // The session has already been answered with a failure, so the exception is only recorded.
        if (mErrorSessions.contains(startId)) {
            ConfigExceptionHandler.trackException(exception, TAG);
            return;
        }
        sendResponse(callback, intent, startId, false);
        // Marked after sendResponse, because sendResponse calls closeSession, which removes the
        // id; adding it first would erase the mark at once and let later layer callbacks keep
        // configuring.
        mErrorSessions.add(startId);
        ConfigExceptionHandler.trackException(exception, TAG);
    }

    /**
     * Returns true only if every layer config reports done, stopping at the first one that does
     * not; an empty map gives true.
     */
    private boolean isConfigSuccessful(final HomeConfigJsonParser parser) {
        boolean success = true;

        for (Config config : parser.getLayerConfigs().values()) {
            success &= config.isConfigDone();
            if (!success) {
                break;
            }
        }

        return success;
    }

    private void onHandleIntent(final Intent intent, final int startId) {
        String action = intent.getAction();
        // The action must be non-null, since switching on a null string throws
        // NullPointerException; actions matching no case do nothing.
        switch (action) {
            case "com.velnenor.home.action.SET_CONFIGURATION":
                String configurationString = intent
                        .getStringExtra("configuration");
                // Defaults to false when the caller omits the retain extra.
                boolean retainState = intent.getBooleanExtra("retain", false);
                PendingIntent callback = intent.getParcelableExtra("callback");
                setConfig(configurationString, callback, startId, retainState);
                break;
            case "com.velnenor.home.action.GET_CONFIGURATION":
                String resourceProvider = intent.getStringExtra("resourceProvider");
                PendingIntent getCallback = intent.getParcelableExtra("callback");
                getConfig(startId, getCallback, resourceProvider);
                break;
            case "com.velnenor.home.SET_HOME_SCREEN":
                configurationString = intent.getStringExtra("configuration");
                setVerizonHomeScreen(configurationString, startId);
                break;
            case "com.velnenor.home.GET_HOME_SCREEN":
                callback = intent.getParcelableExtra("callback");
                getVerizonHomeScreen(callback, startId);
                break;
            case "com.velnenor.home.RESTORE_HOME_SCREEN":
                restoreVerizonHomeScreen(startId);
                break;
        }
    }

    /**
     * Persists the restore-customization flag synchronously on the storage executor, then stops
     * the service and ends the whole process with System.exit, so no reply is sent and nothing
     * after that call runs.
     */
    private void restoreVerizonHomeScreen(final int startId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mHomeApplication.getPreferences().setRestoreCustomizationSync(true);
                RemoteConfigurationService.this.stopSelf();
                System.exit(0);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private void sendGetCallbackIntent(final PendingIntent callback, final String json) {
        try {
            final Intent callbackIntent = new Intent();
            callbackIntent.putExtra("configuration", json);
            // Request code 1 matches the one used by sendResponse.
            callback.send(getApplicationContext(), 1, callbackIntent);
        } catch (PendingIntent.CanceledException e) {
            // The PendingIntent has been canceled or have been sent before,
            //there is no need to crash the application.
            Log.w(TAG, "com.velnenor.home.GET_HOME_SCREEN : Failed to send callback intent: "
                    + callback);
        }
    }

    private void sendResponse(final PendingIntent callback, final Intent intent,
            final int startId, final boolean success) {
        try {
            // The success flag is added here as well, so every reply carries it even when
            // handleError sends an intent without any configuration.
            addResponseResult(intent, success);
            callback.send(getApplicationContext(), 1, intent);
        } catch (PendingIntent.CanceledException e) {
            // The PendingIntent has been canceled or have been sent before,
            //there is no need to crash the application.
            ConfigExceptionHandler.trackException(e, TAG, intent);
        }
        // Outside the try block, so the session is closed even when the PendingIntent was
        // canceled.
        closeSession(startId);
    }

    /**
     * Parsing runs on the storage executor and any ConfigException is kept in mException rather
     * than thrown, so the error is reported from onPostExecute on the main thread.
     */
    private void setConfig(final String configuration, final PendingIntent callback,
            final int startId, final boolean retainState) {
        new AsyncTask<Void, Void, HomeConfigJsonParser>() {
            private ConfigException mException;

            @Override
            protected HomeConfigJsonParser doInBackground(Void... params) {
                HomeConfigJsonParser parser = new HomeConfigJsonParser(mHomeApplication);
                try {
                    parser.createConfig(configuration);
                    parser.setRetainState(retainState);
                } catch (ConfigException e) {
                    mException = e;
                }
                return parser;
            }

            @Override
            protected void onPostExecute(final HomeConfigJsonParser parser) {

                final Intent intent = new Intent();
                if (mException != null) {
                    handleError(intent, callback, startId, mException);
                } else {
                    // Loop through all the layers and add the config-done callback
                    for (Map.Entry<Layers, Config> entry : parser.getLayerConfigs().entrySet()) {
                        final Config config = entry.getValue();
                        // Layers whose model lookup returns null are skipped, and no configuring
                        // is registered for them.
                        final Model model = mHomeApplication.getModel(entry.getKey().getLayer());
                        if (model != null) {
                            // Configuring waits until the model has loaded, so these runnables may
                            // run after other layers of the same session have already failed.
                            model.addOnLoadedRunnable(new Runnable() {

                                @Override
                                public void run() {
                                    // Skips configuring once another layer of the same session has
                                    // failed.
                                    if (!mErrorSessions.contains(startId)) {
                                        try {
                                            model.configureModel(
                                                    config,
                                                    createOnConfigCompletedCallback(config,
                                                            parser,
                                                            callback,
                                                            startId,
                                                            intent));
                                        } catch (ConfigException e) {
                                            handleError(intent, callback, startId, e);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    // With no layer configs no completion callback would ever fire, so success is
                    // replied here directly.
                    if (parser.getLayerConfigs().isEmpty()) {
                        sendResponse(callback, intent, startId, true);
                    }
                }
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * The same JSON is applied to each desktop model, and each one finishes the same start id with
     * the tracker when its write completes or its parsing fails.
     */
    private void setVerizonHomeScreen(final String configuration, final int startId) {
        for (DesktopModel desktop : mHomeApplication.getDesktopModels()) {
            setVerizonHomeScreenForModel(configuration, startId, desktop);
        }
    }

    private void setVerizonHomeScreenForModel(final String configuration, final int startId,
            final DesktopModel desktopModel) {
        try {
            // The parser is built with this desktop's column and row spans, so the same JSON is
            // laid out against each model's own grid.
            VerizonDesktopJsonParser jsonParser = new VerizonDesktopJsonParser(
                    getApplicationContext(), desktopModel.getColumnSpan(),
                    desktopModel.getRowSpan());
            final VerizonDesktopConfig desktopConfig = jsonParser
                    .createConfigFromJson(configuration);
            desktopModel.addOnLoadedRunnable(new Runnable() {

                @Override
                public void run() {
                    desktopModel.configureVerizonDesktop(desktopConfig,
                            new OnWriteCompletedCallback() {

                                @Override
                                public void onWriteCompleted() {
                                    mCommandTracker.finishCommand(startId);
                                }
                            });
                }
            });
        } catch (IllegalArgumentException | JSONException e) {
            Log.w(TAG, "com.velnenor.home.SET_HOME_SCREEN : " + e.getMessage());
            // A parsing failure sends no reply; the command is only finished so that the service
            // can stop.
            mCommandTracker.finishCommand(startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // commands.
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
        // Nulling the tracker means any callback that still reaches it after destruction throws
        // NullPointerException.
        mCommandTracker = null;
        // Make sure the errorSessions are cleared.
        mErrorSessions.clear();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Registered before any asynchronous work, so the tracker knows this start id is pending
        // until one of the handlers finishes it.
        mCommandTracker.startCommand(startId);

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                mHomeApplication.customize(new HomeApplication.CustomizationListener() {

                    @Override
                    public void onCustomizationDone() {
                        // The broadcast that reached a receiver arrives wrapped in EXTRA_INTENT;
                        // its action selects the handler in onHandleIntent.
                        Intent configIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        onHandleIntent(configIntent, startId);
                    }
                });
            }
        });

        // If the process is killed before the command stops, the system restarts the service and
        // redelivers this same intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onStopCommand(int startId) {
        // stopSelf(int) stops the service only if startId is the most recent one it received, so
        // later commands keep it alive.
        stopSelf(startId);
    }

    /**
     * Forwards the received broadcast, wrapped in EXTRA_INTENT, to the service through an explicit
     * start.
     */
    public static class RemoteConfigurationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent outintent = new Intent();
            outintent.setClass(context, RemoteConfigurationService.class);
            outintent.putExtra(Intent.EXTRA_INTENT, intent);
            HomeUtils.startServiceSafely(context, outintent);
        }
    }

    /**
     * Behaves identically to RemoteConfigurationReceiver; both wrap the received broadcast and
     * start the service.
     */
    public static class ConfigurationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent outintent = new Intent();
            outintent.setClass(context, RemoteConfigurationService.class);
            outintent.putExtra(Intent.EXTRA_INTENT, intent);
            HomeUtils.startServiceSafely(context, outintent);
        }
    }
}
