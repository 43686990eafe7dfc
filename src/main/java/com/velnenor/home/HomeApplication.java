/*
 * Sets up the process-wide state of the home screen application. onCreate builds a main-thread
 * handler, a background worker, user settings, a resource manager, a package handler and
 * preferences, and registers for managed-profile changes. customize() waits for the preferences to
 * load, runs a CustomizationProcess, then marks customization done and calls the queued listeners.
 * Desktop and stage models are built lazily on first request and loaded right after construction,
 * with the stage models first because the automatic desktop reads items from the dynamic stage
 * model. Static accessors reach the shared instances through any Context's application context.
 */
package com.velnenor.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.HomePreferences;
import com.velnenor.home.customization.CustomizationProcess;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.AutomaticDesktopModel;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.ManualDesktopModel;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.ga.HomeGtmContainerLoadHelper;
import com.velnenor.home.model.EnsureSearchIconExists;
import com.velnenor.home.model.HomeLauncherApps;
import com.velnenor.home.model.ItemCreatorImpl;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ProfileReceiver;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.SearchSuggestionsModel;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.stage.dynamic.DynamicStageModel;
import com.velnenor.home.stage.fixed.FixedStageModel;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.statistics.periodicevents.GoogleAnalyticsPreferences;
import com.velnenor.home.stk.StkManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.storage.UpgradePreferenceManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetProviderLoader;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.SoftwareUpgradeUtils;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

public class HomeApplication extends Application {
    private static final String LOG_TAG = HomeApplication.class.getSimpleName();

    /** Customization states. */
    private static final int CUSTOMIZATION_STATE_NOT_STARTED = 0;
    /**
     * The state only moves forward: NOT_STARTED to ONGOING in customize(), then to DONE in
     * notifyCustomizationDone(); nothing sets it back.
     */
    private static final int CUSTOMIZATION_STATE_ONGOING = 1;
    private static final int CUSTOMIZATION_STATE_DONE = 2;

    /**
     * Written once in onCreate from a boolean resource and read through useTabletLayout(); it is
     * false until onCreate runs.
     */
    private static boolean sUseTabletLayout;
    /**
     * All four model fields stay null until first requested through getDesktopModel,
     * getDesktopModels, getModels, getModel or getStageModel; peekModels() reads them without
     * creating them.
     */
    private DesktopModel mAutomaticDesktopModel;
    private DesktopModel mManualDesktopModel;
    private SearchSuggestionsModel mSearchSuggestionsModel;
    private StageModel mStageDynamicModel;
    private StageModel mStageFixedModel;
    private ResourceManager mResourceManager;
    private PackageHandler mPackageHandler;
    private Worker mWorker;
    private int mCustomizationState = CUSTOMIZATION_STATE_NOT_STARTED;
    /**
     * Holds listeners that called customize() before customization finished. It is set to null
     * after they are notified, which is safe because by then the state is DONE and customize() no
     * longer adds to it.
     */
    private ArrayList<CustomizationListener> mCustomizationListeners
            = new ArrayList<CustomizationListener>();
    private HomePreferences mHomePreferences;
    private UserSettings mUserSettings;
    private StkManager mStkManager;
    /**
     * Created in onCreate on the main looper, and handed to item creators, the customization
     * callback and the widget exception handler.
     */
    private Handler mHandler;

    /**
     * Set to true when the customization process reports that the stage was
     * added during an upgrade.
     */
    private boolean mStageAddedDuringUpgrade;

    /**
     * Sets the log tag
     */
    static {
        // Runs when the class is loaded, before onCreate, so log lines from the earliest startup
        // code already carry this tag and prefix.
        Logx.setLogTag("Home");
        Logx.setPrefix("<<>>");
    }

    private boolean areDesktopModelsCreated() {
        return mAutomaticDesktopModel != null && mManualDesktopModel != null;
    }

    private boolean areStageModelsCreated() {
        return mStageDynamicModel != null && mStageFixedModel != null;
    }

    /**
     * The receiver shares mPackageHandler, so onCreate must create the package handler before this
     * call, as it does.
     */
    private void createAndRegisterProfileReceiver() {
        ProfileReceiver profileReceiver = new ProfileReceiver(mPackageHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
        intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        registerReceiver(profileReceiver, intentFilter);
    }

    /**
     * Builds whatever models are missing. The stage models are created first, then the automatic
     * and manual desktop models are constructed and loaded, and finally they are registered for
     * upgrades when customization reported an added stage.
     */
    private void createDesktopAndStageModels() {
        if (!areDesktopModelsCreated() || !areStageModelsCreated()) {
            // Logs and reports an exception through TrackingUtil only when models are requested
            // before customization reaches DONE; the build goes ahead either way.
            trackCustomizationNotDoneError("Models created before customization done!");

            Context context = getApplicationContext();
            Storage storage = StorageManager.getStorage(context);
            FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler,
                    mWorker);
            BadgeManager badgeManager = StorageManager.getBadgeManager(context);
            ShortcutManager shortcutManager = StorageManager.getShortcutManager(context);

            // Makes sure the shared widget manager instances exist before any model loads. Both
            // calls do nothing when an instance was already set, for example by
            // doCustomizationIfNeeded.
            initAppWidgetManager();
            initAdvWidgetManager();

            // Loaded before any model is constructed, since every model receives this handler.
            mPackageHandler.load();

            TipManager tipManager = TipManager.getInstance();

            ItemCreatorImpl itemCreator = new ItemCreatorImpl(context, mHandler, shortcutManager,
                    folderManager);

            // Must run before the automatic desktop model is built, because that model's callback
            // reads mStageDynamicModel. It returns at once if both stage models already exist.
            createStageModels();

            mAutomaticDesktopModel = new AutomaticDesktopModel(getApplicationContext(), storage,
                    mPackageHandler, null,
                    badgeManager, folderManager, shortcutManager, tipManager, mResourceManager,
                    itemCreator, mUserSettings,
                    new AutomaticDesktopModel.CallbackForStageItems() {
                        // Reads the field on each call, so it returns the dynamic stage model's
                        // items at the time of the call, not at construction.
                        @Override
                        public List<Item> getItems() {
                            return mStageDynamicModel.getItems();
                        }
                    });
            mAutomaticDesktopModel.load();

            // mStageAddedDuringUpgrade is only set by the customization callback, so models built
            // before customization completes get false here.
            mManualDesktopModel = new ManualDesktopModel(getApplicationContext(), storage,
                    mPackageHandler, null,
                    badgeManager, folderManager, shortcutManager, tipManager, mResourceManager,
                    itemCreator, mStageAddedDuringUpgrade, mUserSettings);
            mManualDesktopModel.load();

            // Each desktop model is registered with its own stage: automatic pairs with dynamic
            // and manual pairs with fixed. The stage-side registration is done here because the
            // desktop fields were still null when createStageModels ran just above.
            if (mStageAddedDuringUpgrade) {
                SoftwareUpgradeUtils.registerForUpgrades(getApplicationContext(),
                        mAutomaticDesktopModel, mAutomaticDesktopModel, mStageDynamicModel);

                SoftwareUpgradeUtils.registerForUpgrades(getApplicationContext(),
                        mManualDesktopModel, mManualDesktopModel, mStageFixedModel);

                registerStageModelsForUpgrades();
            }

            EnsureSearchIconExists.ensureExistOnceModelsAreLoaded(this);
        }
    }

    /**
     * Builds the resource manager and, when alternate resources are supported, decides the config
     * state and normalises the stored grid to "6x6". For example, a stored grid of "5x5" forces
     * compression of desktop items, keeps the state UNCHANGED and rewrites both wanted and current
     * grid to "6x6".
     */
    private void createResourceManager() {
        Context context = getApplicationContext();
        ResourceManager resourceManager = new ResourceManager(context);

        boolean isEnabled = context.getResources()
                .getBoolean(R.bool.support_alternate_resources);
        // While this is false, HomeConfigStateHandler.getState() reports UNCHANGED whatever state
        // is set.
        HomeConfigStateHandler.setEnabled(isEnabled);

        if (isEnabled) {
            ConfigPreferenceManager configPreferenceManager
                    = new ConfigPreferenceManager(context);

            String grid = configPreferenceManager.getCurrentGrid();
            HomeConfigStateHandler.ConfigState state;
            // No stored grid: a nonzero readCustomization result records "6x6" with an UNCHANGED
            // state, while zero leaves ONGOING_FIRST_INITIALIZATION and no grid stored.
            if (grid == null) {
                if (CustomizationProcess.readCustomization(context) != 0) {
                    state = HomeConfigStateHandler.ConfigState.UNCHANGED;
                    configPreferenceManager.setWantedGrid("6x6");
                    configPreferenceManager.setCurrentGrid("6x6");
                } else {
                    state = HomeConfigStateHandler.ConfigState.ONGOING_FIRST_INITIALIZATION;
                }
            } else if (!"6x6".equals(grid)) {
                UpgradePreferenceManager.getInstance(context).forceCompressDesktopItems();
                state = HomeConfigStateHandler.ConfigState.UNCHANGED;
                configPreferenceManager.setWantedGrid("6x6");
                configPreferenceManager.setCurrentGrid("6x6");
            } else {
                state = HomeConfigStateHandler.ConfigState.UNCHANGED;
            }

            HomeConfigStateHandler.setState(state);
            // Every enabled branch ends by loading the "6x6" configuration.
            resourceManager.loadConfiguration("6x6");
        } // else not supported on this build

        // Assigned even when the feature is disabled, so mResourceManager is non-null after
        // onCreate but has no configuration loaded in that case.
        mResourceManager = resourceManager;
    }

    /**
     * Builds its own storage, folder, badge and shortcut collaborators. It does not create the
     * desktop or stage models or the widget managers.
     */
    private SearchSuggestionsModel createSearchSuggestionsModel() {
        Context context = getApplicationContext();
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler,
                mWorker);
        BadgeManager badgeManager = StorageManager.getBadgeManager(context);
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(context);

        mPackageHandler.load();

        ItemCreatorImpl itemCreator = new ItemCreatorImpl(context, mHandler, shortcutManager, folderManager);

        // Also assigned here, so the field is set even when a caller other than
        // getSearchSuggestionsModel() uses the return value.
        mSearchSuggestionsModel = new SearchSuggestionsModel(context,
                storage, mPackageHandler, badgeManager, folderManager, itemCreator, mUserSettings);
        mSearchSuggestionsModel.load();

        return mSearchSuggestionsModel;
    }

    /**
     * Does nothing when both stage models exist. Otherwise it builds and loads the dynamic model,
     * then the fixed one, from shared storage and folder managers.
     */
    private void createStageModels() {
        if (!areStageModelsCreated()) {
            Context context = getApplicationContext();
            Storage storage = StorageManager.getStorage(context);
            FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler,
                    mWorker);
            BadgeManager badgeManager = StorageManager.getBadgeManager(context);
            ShortcutManager shortcutManager = StorageManager.getShortcutManager(context);

            mPackageHandler.load();

            ItemCreatorImpl itemCreator = new ItemCreatorImpl(context, mHandler, shortcutManager, folderManager);

            mStageDynamicModel = new DynamicStageModel(storage, mPackageHandler,
                    null,
                    badgeManager, folderManager, itemCreator, context);
            mStageDynamicModel.load();

            mStageFixedModel = new FixedStageModel(storage, mPackageHandler,
                    null,
                    badgeManager, folderManager, itemCreator, context);
            mStageFixedModel.load();

            // Only fires when desktop models already exist. On the usual path they do not, and
            // createDesktopAndStageModels registers the stage models after building the desktop
            // ones.
            if (mStageAddedDuringUpgrade && areDesktopModelsCreated()) {
                registerStageModelsForUpgrades();
            }
        }
    }

    /** The desktop models must exist, since the upgrade moves their items to the stage. */
    private void registerStageModelsForUpgrades() {
        // The stage model is passed with its matching desktop model: dynamic with automatic, fixed
        // with manual.
        SoftwareUpgradeUtils.registerForUpgrades(getApplicationContext(),
                mStageDynamicModel, mAutomaticDesktopModel, mStageDynamicModel);

        SoftwareUpgradeUtils.registerForUpgrades(getApplicationContext(), mStageFixedModel,
                mManualDesktopModel, mStageFixedModel);
    }

    /**
     * Runs the customization process once preferences have loaded. Its completion callback is
     * posted on mHandler and always ends with destroy() and notifyCustomizationDone(), so a failed
     * or skipped customization still reaches DONE.
     */
    private void doCustomizationIfNeeded() {
        Context context = getApplicationContext();
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler,
                mWorker);

        initAppWidgetManager();
        initAdvWidgetManager();

        final CustomizationProcess cust = new CustomizationProcess();
        ApplicationCustomizationFactory factory = new ApplicationCustomizationFactory(context,
                mPackageHandler, folderManager, storage, mResourceManager, mUserSettings);

        // Order matters: initialize, then attach the listener, then customize, so the completion
        // callback is in place before the process starts.
        cust.initialize();
        cust.addCustomizationListener(new CustomizationProcess.CustomizeListener() {
            @Override
            public void onCustomizationStarted() {
                Log.i(LOG_TAG, "onCustomizationStarted");
            }

            @Override
            public void onCustomizationCompleted(boolean success, boolean executed,
                    boolean stageAdded) {
                Log.i(LOG_TAG, "onCustomizationCompleted: success=" + success
                        + ", executed=" + executed);

                // Stored before notifyCustomizationDone() so that models built by listeners
                // reacting to it see the flag.
                mStageAddedDuringUpgrade = stageAdded;

                // Finalizing and broadcasting the done action happen only when the process both
                // ran and succeeded.
                if (success && executed) {
                    cust.finalizeCustomization();
                    Intent customizationDoneIntent
                            = new Intent("com.sonyericsson.home.CUSTOMIZATION_DONE");
                    getApplicationContext().sendBroadcast(customizationDoneIntent);
                }
                cust.destroy();
                notifyCustomizationDone();
            }
        }, mHandler);

        cust.customize(context, mPackageHandler, factory);
    }

    /**
     * Gets the global package handler instance.
     * @param context Any context. The global application instance will be found from this.
     * @return The global PackageHandler instance.
     */
    public static PackageHandler getPackageHandler(Context context) {
        // The cast holds only when this class is the process's Application; otherwise it throws
        // ClassCastException.
        return ((HomeApplication) context.getApplicationContext()).getPackageHandler();
    }

    /**
     * Gets the global resource manager instance.
     * @param context Any context. The global application instance will be found from this.
     * @return The global ResourceManager instance.
     */
    public static ResourceManager getResourceManager(Context context) {
        // Returns the field directly, so it is null until onCreate has reached
        // createResourceManager().
        return ((HomeApplication)context.getApplicationContext()).mResourceManager;
    }

    /**
     * Built on first call and reused afterwards.
     */
    private SearchSuggestionsModel getSearchSuggestionsModel() {
        if (mSearchSuggestionsModel == null) {
            mSearchSuggestionsModel = createSearchSuggestionsModel();
        }
        return mSearchSuggestionsModel;
    }

    /**
     * Gets the global search suggestions model.
     * @param context Any context. The global application instance will be found from this.
     * @return The global SearchSuggestionsModel instance.
     */
    public static SearchSuggestionsModel getSearchSuggestionsModel(Context context) {
        return ((HomeApplication) context.getApplicationContext()).getSearchSuggestionsModel();
    }

    private static void initLayoutType(Resources res) {
        sUseTabletLayout = res.getBoolean(R.bool.is_large_screen);
    }

    /**
     * The state is set to DONE before the listeners run, so a listener that calls customize() from
     * its callback is answered at once instead of queued.
     */
    private void notifyCustomizationDone() {
        mCustomizationState = CUSTOMIZATION_STATE_DONE;
        for (CustomizationListener listener : mCustomizationListeners) {
            listener.onCustomizationDone();
        }
        mCustomizationListeners = null;
    }

    /**
     * Does nothing once customization is done, so model creation after that point is never
     * reported.
     */
    private void trackCustomizationNotDoneError(String message) {
        if (!isCustomizationDone()) {
            Log.e(LOG_TAG, message);
            TrackingUtil.trackException(new IllegalStateException(message));
        }
    }

    /**
     * @return True if the current layout type is tablet.
     */
    public static boolean useTabletLayout() {
        return sUseTabletLayout;
    }

    /**
     * Initiates customization.
     * @param listener A listener for customization callbacks.
     */
    public void customize(CustomizationListener listener) {
        // Three cases: if DONE, the listener is called immediately; if ONGOING, it is only queued;
        // if NOT_STARTED, it is queued and the process is started. A null listener is allowed in
        // each case.
        if (mCustomizationState == CUSTOMIZATION_STATE_DONE) {
            if (listener != null) {
                listener.onCustomizationDone();
            }
        } else {
            if (listener != null) {
                mCustomizationListeners.add(listener);
            }

            if (mCustomizationState != CUSTOMIZATION_STATE_ONGOING) {
                mCustomizationState = CUSTOMIZATION_STATE_ONGOING;
                // Customization waits for the preferences loaded in onCreate, so customize() must
                // not be called before onCreate has set mHomePreferences.
                mHomePreferences
                        .addOnLoadedListener(new HomePreferences.OnPreferencesLoadedListener() {
                            @Override
                            public void onPreferencesLoaded(HomePreferences preferences) {
                                // A pending restore switches the config handler on with
                                // ONGOING_CHANGE, making hasConfigChanged() true. The flag is then
                                // cleared so the restore is applied only once.
                                if (preferences.getRestoreCustomization()) {
                                    HomeConfigStateHandler.setEnabled(true);
                                    HomeConfigStateHandler.setState(
                                            HomeConfigStateHandler.ConfigState.ONGOING_CHANGE);
                                    preferences.setRestoreCustomization(false);
                                }
                                doCustomizationIfNeeded();
                            }
                        });

            }
        }
    }

    /**
     * Gets the DesktopModel to be used according to user settings.
     * @return The current desktop model.
     */
    public DesktopModel getDesktopModel() {
        // The setting is read on every call, so toggling it switches between the two existing
        // models without rebuilding them.
        createDesktopAndStageModels();

        return mUserSettings.isAutomaticDesktopEnabled()
                ? mAutomaticDesktopModel
                : mManualDesktopModel;
    }

    /**
     * Gets all available desktop models.
     * @return A set of desktop models.
     */
    public List<DesktopModel> getDesktopModels() {
        createDesktopAndStageModels();

        // Returned in a fixed order, manual before automatic, and both entries are non-null after
        // the call above.
        ArrayList<DesktopModel> models = new ArrayList<DesktopModel>(2);
        models.add(mManualDesktopModel);
        models.add(mAutomaticDesktopModel);
        return models;
    }

    /**
     * Gets the global main thread Handler.
     * @return A Handler for pushing tasks to be run on the main thread.
     */
    @Override
    public Handler getMainThreadHandler() {
        // Returns the main-looper handler created in onCreate; it is null before then.
        return mHandler;
    }

    /**
     * Gets a model from a pageViewName.
     * @param pageViewName the pageViewName of the request model
     * @return The global Model instance.
     */
    public Model getModel(String pageViewName) {
        // Linear search that returns the first model whose page view name matches, or null when
        // the name is null or nothing matches. It creates all models through getModels().
        Model found = null;

        if (pageViewName != null) {
            List<Model> list = getModels();
            for (int i = 0; found == null && i < list.size(); i++) {
                Model m = list.get(i);
                if (pageViewName.equals(m.getPageViewName())) {
                    found = m;
                }
            }
        }

        return found;
    }

    /**
     * Gets all available models. Call this only when all models are required.
     * @return A set of models.
     */
    public List<Model> getModels() {
        createDesktopAndStageModels();

        // This order sets which model getModel() returns when two share a page view name: dynamic
        // stage, fixed stage, manual desktop, then automatic desktop.
        ArrayList<Model> models = new ArrayList<Model>(4);
        models.add(mStageDynamicModel);
        models.add(mStageFixedModel);
        models.add(mManualDesktopModel);
        models.add(mAutomaticDesktopModel);
        return models;
    }

    /**
     * Gets the global package handler instance.
     * @return The global PackageHandler instance.
     */
    public PackageHandler getPackageHandler() {
        return mPackageHandler;
    }

    /**
     * Gets the application preferences instance.
     * @return The HomePreferences instance.
     */
    public HomePreferences getPreferences() {
        return mHomePreferences;
    }

    /**
     * Gets the StageModel to be used according to user settings.
     * @return The current stage model.
     */
    public StageModel getStageModel() {
        // Creates only the stage models; the desktop models stay as they are.
        createStageModels();

        return mUserSettings.isAutomaticDesktopEnabled()
                ? mStageDynamicModel
                : mStageFixedModel;
    }

    /**
     * Gets the StkManager instance.
     * @return The StkManager instance.
     */
    public synchronized StkManager getStkManager() {
        // Synchronized so that concurrent first callers share a single StkManager.
        if (mStkManager == null) {
            mStkManager = new StkManager(getApplicationContext(), getPackageHandler());
        }
        return mStkManager;
    }

    /**
     * Gets the global user settings instance.
     * @return the UserSettings instance
     */
    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    /**
     * Gets the application background worker thread object.
     * @return A Worker instance to push background tasks to.
     */
    public Worker getWorker() {
        return mWorker;
    }

    /**
     * Creates the AdvWidgetManager instance if it does not exist yet.
     */
    public void initAdvWidgetManager() {
        // The exception handler is installed as the default uncaught handler only on the call that
        // creates the manager; later calls change nothing.
        if (HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance() == null) {
            Context context = getApplicationContext();

            AdvWidgetExceptionHandler exceptionHandler = new AdvWidgetExceptionHandler(mHandler);
            exceptionHandler.setDefaultUncaughtExceptionHandler();

            // The static accessor reaches this same instance's mResourceManager, so onCreate must
            // have run createResourceManager() first.
            HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(new HomeAdvWidgetManager(context,
                    new AdvWidgetProviderHelper(HomeApplication.getResourceManager(context)),
                    mWorker,
                    exceptionHandler));
        }
    }

    /**
     * Creates the AppWidgetManager instance if it does not exist yet.
     */
    public void initAppWidgetManager() {
        if (HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance() == null) {
            // Created at most once; the package handler is handed to the factory along with the
            // new manager.
            HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(new HomeAppWidgetManager(getApplicationContext(), mWorker, mResourceManager), mPackageHandler);
        }
    }

    /**
     * Check if customization complete. It does not matter if it was an actual
     * customization happening or not.
     * @return True if customization is done, false otherwise.
     */
    public boolean isCustomizationDone() {
        // True whether or not the process actually executed, since the completion callback sets
        // DONE in every case.
        return mCustomizationState == CUSTOMIZATION_STATE_DONE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler and worker are created before anything that takes them. The resource manager
        // comes before the package handler, which needs it for AdvWidgetProviderHelper. The
        // package handler comes before the profile receiver, and preferences come last.
        HomeGtmContainerLoadHelper.initGaGtmUtils(this);
        initLayoutType(getResources());
        mHandler = new Handler(Looper.getMainLooper());
        mWorker = new Worker("MainWorker", Process.THREAD_PRIORITY_BACKGROUND);

        // Initialization
        Context appContext = getApplicationContext();

        mUserSettings = new UserSettings(appContext, appContext.getResources());
        mUserSettings.load();

        GoogleAnalyticsPreferences.preloadPreferences(getApplicationContext());

        createResourceManager();

        LauncherApps launcherApps
                = (LauncherApps) appContext.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        HomeLauncherApps homeLauncherApps = new HomeLauncherApps(launcherApps);
        HomeAppWidgetProviderLoader appWidgetProviders
                = new HomeAppWidgetProviderLoader(getApplicationContext());
        mPackageHandler = new PackageHandler(
                appContext,
                appContext.getPackageManager(),
                homeLauncherApps,
                new AdvWidgetProviderHelper(mResourceManager),
                appWidgetProviders);

        createAndRegisterProfileReceiver();

        mHomePreferences = new HomePreferences(appContext);
        // Starts the preference load that customize() waits on through addOnLoadedListener.
        mHomePreferences.load();
    }

    /**
     * Gets all available models without ensuring their creation. Call this in the place of {@link #getModels()}
     * only when it's necessary not to trigger models creation.
     * @return A set of models.
     */
    public List<Model> peekModels() {
        // Returns only the models already built, in the same order as getModels(). It never
        // triggers creation or the customization error report.
        ArrayList<Model> models = new ArrayList<Model>(4);
        if (mStageDynamicModel != null) {
            models.add(mStageDynamicModel);
        }

        if (mStageFixedModel != null) {
            models.add(mStageFixedModel);
        }

        if (mManualDesktopModel != null) {
            models.add(mManualDesktopModel);
        }

        if (mAutomaticDesktopModel != null) {
            models.add(mAutomaticDesktopModel);
        }
        return models;
    }

    /**
     * Remove the given customizationListener from the listeners list
     * @param customizationListener The listener to remove
     */
    public void removeCustomizationListener(CustomizationListener customizationListener) {
        // The list is null once listeners have been notified, so removing a listener after DONE
        // does nothing.
        if (mCustomizationListeners != null) {
            mCustomizationListeners.remove(customizationListener);
        }
    }

    /**
     * A listener for customization done notifications.
     */
    public interface CustomizationListener {

        /**
         * Called back on customization process completed.
         */
        void onCustomizationDone();
    }
}
