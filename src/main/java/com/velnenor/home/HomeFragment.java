/*
 * Hosts the home screen in its activity. onCreate makes this fragment the one process-wide active
 * instance, fills the shared registries of item view creators and resource loaders, sets up the
 * widget managers and builds the MainView, which the customization-done callback later puts on
 * screen. The lifecycle callbacks forward to MainView and register and unregister receivers for
 * test mode, screen off and orientation requests. Activities started through this fragment as
 * IntentHandler count toward a pending-request total, and results go to listeners keyed by request
 * code. onDetach and onDestroy release shared registry and widget state only while this is still
 * the active instance, so a newer fragment keeps what it registered.
 */
package com.velnenor.home;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.velnenor.flix.components.ComponentDebug;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.gagtmhelper.GaGtmSubscriber;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.ItemCreatorImpl;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourceLoaderFactory;
import com.velnenor.home.presenter.resource.ActivityResourceLoader;
import com.velnenor.home.presenter.resource.AdvWidgetResourceLoader;
import com.velnenor.home.presenter.resource.AppWidgetResourceLoader;
import com.velnenor.home.presenter.resource.FolderResourceLoader;
import com.velnenor.home.presenter.resource.InternalFunctionResourceLoader;
import com.velnenor.home.presenter.resource.ShortcutResourceLoader;
import com.velnenor.home.presenter.resource.TipResourceLoader;
import com.velnenor.home.presenter.view.ActivityItemViewCreator;
import com.velnenor.home.presenter.view.AdvWidgetItemViewCreator;
import com.velnenor.home.presenter.view.FolderItemViewCreator;
import com.velnenor.home.presenter.view.InternalFunctionItemViewCreator;
import com.velnenor.home.presenter.view.ShortcutItemViewCreator;
import com.velnenor.home.presenter.view.TipItemViewCreator;
import com.velnenor.home.presenter.view.WidgetItemViewCreator;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.statistics.periodicevents.GoogleAnalyticsPeriodicReporter;
import com.velnenor.home.statistics.periodicevents.reporters.GoogleAnalyticsReporterList;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetHost;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.xmarshmallow.home.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main fragment of the Home screen.
 */
public class HomeFragment extends Fragment implements FragmentHandler, IntentHandler {

    /**
     * Set by setTestMode and never cleared in this class, so once set it also applies to every
     * fragment created later, which then sets up proxy view testing in onCreate.
     */
    private static boolean sTestMode;
    /**
     * Newest fragment to pass onCreate, kept static so an older fragment can tell it has been
     * superseded; null means none, which isActiveInstance treats as "this one is active".
     */
    private static HomeFragment sActiveInstance = null;
    /**
     * Static and atomic, so request codes stay unique across all instances and threads; the
     * counter is never reset.
     */
    private static final AtomicInteger sIdCounter = new AtomicInteger(100);

    private boolean mPortraitOnlyMode;
    private boolean mFocused;
    private boolean mIsShowing;
    private boolean mShowStatusBar;
    /**
     * -1 matches neither ORIENTATION_PORTRAIT nor ORIENTATION_LANDSCAPE, so the first showMainView
     * in portrait or landscape always takes the forced-layout branch.
     */
    private int mCurrentOrientation = -1;
    /**
     * Recomputed by updateDefaultOrientation from portrait-only mode, user settings and UI mode;
     * it is the fallback whenever no accessory or display state asks for another orientation.
     */
    private int mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
    /**
     * Baseline set in onCreate; onConfigurationChanged compares new values against this and
     * mCurrentMnc to decide whether resources must be reloaded.
     */
    private int mCurrentMcc;
    private int mCurrentMnc;
    /**
     * Set through setRemoved; once true, the customization callback no longer shows the view, and
     * a newer fragment's onCreate does not finish this fragment's activity.
     */
    private boolean mIsRemoved;
    /**
     * True only between onResume and the next onPause or onSaveInstanceState.
     */
    private boolean mCanShowDialogs;

    /**
     * Set and cleared through onDialogFragmentCreated and onDialogFragmentDestroyed; non-null
     * means hasOpenDialog returns true.
     */
    private HomeDialogFragment mCurrentDialogFragment;
    private MainView mMainView;
    private UserSettings mUserSettings;
    private UserSettings.UserSettingsListener mUserSettingsListener;
    private Handler mHandler;
    private GoogleAnalyticsPeriodicReporter mGoogleAnalyticsPeriodicReporter;

    /**
     * Registered in onStart and unregistered in onStop, and only when portrait-only mode is off;
     * its last requested orientation is read when user settings finish loading.
     */
    private final OrientationRequestReceiver mOrientationRequestReceiver =
            new OrientationRequestReceiver();

    private final ActivityResultHandler mActivityResultHandler = new ActivityResultHandler();
    private DialogActionHandler mDialogActionHandler;

    /**
     * Raised on each launch for result that does not throw and lowered, never below zero, on each
     * result; non-zero means isRequestPending.
     */
    private int mRequestCounter = 0;

    private ResourceHandler mResourceHandler;

    private HomeApplication.CustomizationListener mCustomizationListener;

    /**
     * Only stored and returned here, through the setter and getter.
     */
    private boolean mShouldRecreateFragment;

    private Context mContext;
    private TestModeReceiver mTestModeReceiver;
    private ScreenOffReceiver mScreenOffReceiver;
    private Worker mWorker;
    private GaGtmSubscriber mGaGtmSubscriber;

    /**
     * A fragment starts with dialogs disallowed until onResume and with the status bar shown.
     */
    public HomeFragment() {
        mIsRemoved = false;
        mCanShowDialogs = false;
        mShowStatusBar = true;
        mShouldRecreateFragment = false;
    }

    /**
     * Empties both shared registries and tears down both widget managers. Each manager's factory
     * reference is set to null before its onDestroy runs, so afterwards the factory getters return
     * null. Called when a new fragment supersedes an old one and from the active fragment's
     * onDestroy.
     */
    private static void clearFactoryData() {
        PageItemViewFactory.getFactory().unregisterAllItemViewCreators();
        ResourceLoaderFactory.getFactory().unregisterAllLoaders();

        HomeAppWidgetManager homeAppWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();

        if (homeAppWidgetManager != null) {
            HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(null, null);
            homeAppWidgetManager.onDestroy();
        }

        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(null);
            advWidgetManager.onDestroy();
        }
    }

    /**
     * Dismissing all possible dialog fragment even if current active one is different
     * from the registered one.
     */
    private void dismissAllDialogFragments() {
        // Looks up each possible dialog by the tag of its DialogFactory.Action, so dialogs are
        // found even when mCurrentDialogFragment is null or refers to another one.
        FragmentManager fragmentManager = getFragmentManager();
        for (DialogFactory.Action action : DialogFactory.Action.values()) {
            Fragment fragment = fragmentManager.findFragmentByTag(action.getTag());
            // Only do dismiss, if the fragment is not already being removed
            if (fragment instanceof DialogFragment
                    && !fragment.isRemoving()
                    && (fragment.getActivity() == null || !fragment.getActivity().isFinishing())) {
                // dismissAllowingStateLoss is used because this runs from onDestroy, possibly
                // after instance state was saved, where a plain dismiss would throw.
                try {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                } catch (IllegalStateException ex) {
                    // A failure during this operation is only logged.
                    Log.w("HomeFragment", "Unexpected failure when dismissing dialog", ex);
                }
            }
        }
        // Cleared so hasOpenDialog reports false even if some dismissal was skipped or failed.
        mCurrentDialogFragment = null;
    }

    /**
     * Gets the activity of the currently active fragment.
     * Note: This may not be the activity that the caller is associated with.
     *
     * @return the active activity or null if there is no active fragment.
     */
    public static Activity getActiveActivity() {
        HomeFragment instance = HomeFragment.getActiveInstance();
        return instance != null ? instance.getActivity() : null;
    }

    /**
     * Gets the currently active fragment.
     * Note: This may not be the fragment that the caller is associated with.
     *
     * @return the active fragment or null if there is none.
     */
    public static HomeFragment getActiveInstance() {
        return sActiveInstance;
    }

    /**
     * Check whether or not the active fragment holds the provided scene.
     * @param scene the scene to check for.
     * @return true if the active fragment holds the scene, false otherwise.
     */
    public static boolean holdsActiveScene(Scene scene) {
        HomeFragment fragment = getActiveInstance();
        // Compares view identity; false when there is no active fragment or the scene is null.
        return fragment != null && scene != null && fragment.getMainView() == scene.getView();
    }

    /**
     * A null active instance counts as this one, so a fragment still cleans shared state after the
     * active fragment has already cleared itself.
     */
    private boolean isActiveInstance() {
        return sActiveInstance == this || sActiveInstance == null;
    }

    /**
     * Registers one view creator per item class in the shared factory, most of them sharing the
     * resource manager and user settings. AdvWidgetItem is not registered here; onActivityCreated
     * registers it after the adv widget manager gets the activity.
     */
    private void registerPageItemViewCreators(PackageHandler packageHandler,
            HomeAppWidgetManager manager) {
        ResourceManager resourceManager = HomeApplication.getResourceManager(mContext);
        PageItemViewFactory factory = PageItemViewFactory.getFactory();
        factory.registerItemViewCreator(ActivityItem.class,
                new ActivityItemViewCreator(resourceManager, packageHandler, mUserSettings));
        factory.registerItemViewCreator(FolderItem.class,
                new FolderItemViewCreator(resourceManager, mUserSettings));
        factory.registerItemViewCreator(ShortcutItem.class,
                new ShortcutItemViewCreator(resourceManager, packageHandler, mUserSettings));
        factory.registerItemViewCreator(InternalFunctionItem.class,
                new InternalFunctionItemViewCreator(resourceManager, mUserSettings));
        factory.registerItemViewCreator(WidgetItem.class,
                new WidgetItemViewCreator(manager, packageHandler));
        factory.registerItemViewCreator(TipItem.class,
                new TipItemViewCreator(resourceManager, mUserSettings));
    }

    private static void setActiveInstance(HomeFragment fragment) {
        sActiveInstance = fragment;
    }

    /**
     * Calls setRequestedOrientation only when the requested value actually differs from the one
     * the activity already holds.
     */
    private static void setRequestedOrientationIfChanged(Activity activity, int orientation) {
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    public static void setTestMode() {
        sTestMode = true;
    }

    private void setupSettingsListeners() {
        // Two events are handled: a change of the rotate setting recomputes the default and
        // applies it directly, overriding any orientation a receiver broadcast asked for, while
        // the settings-loaded event keeps such a request.
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onAllowRotateChanged(boolean allowRotate) {
                Activity activity = getActivity();
                updateDefaultOrientation(activity);
                setRequestedOrientationIfChanged(activity, mDefaultOrientation);
            }

            @Override
            public void onUserSettingsLoaded() {
                Activity activity = HomeFragment.this.getActivity();
                HomeFragment.this.updateDefaultOrientation(activity);
                int orientation = mOrientationRequestReceiver.getOrientation();
                // Example: receiver last asked for SENSOR while the default is NOSENSOR, so SENSOR
                // is kept; in portrait-only mode, or if the receiver holds UNSPECIFIED or the
                // default itself, the default is applied instead.
                if (mPortraitOnlyMode || orientation == mDefaultOrientation
                        || orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    setRequestedOrientationIfChanged(activity, mDefaultOrientation);
                } else {
                    setRequestedOrientationIfChanged(activity, orientation);
                }
            }
        };
        // Removed again in onDestroy together with the resource handler registration.
        mUserSettings.addUserSettingsListener(mUserSettingsListener);
    }

    /**
     * Does nothing unless attached. Starts the widget host listening, sets the content view once
     * per attach, then either forces a relayout when the orientation changed or refreshes the
     * content.
     */
    private void showMainView() {
        if (isAdded()) {
            HomeAppWidgetManager homeAppWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            homeAppWidgetManager.startListening();

            if (!mIsShowing && mMainView != null) {
                // mIsShowing is reset in onCreate and onDetach, so the view is re-added to each
                // new activity but not on repeated customization callbacks.
                getActivity().setContentView(mMainView);
                mIsShowing = true;
            }

            int orient = getResources().getConfiguration().orientation;

            // Example: first call in portrait, -1 differs from portrait, so it is recorded and a
            // layout is forced; a second call still in portrait refreshes content instead. An
            // undefined orientation is never recorded and also refreshes.
            if (mCurrentOrientation != orient
                    && (orient == Configuration.ORIENTATION_LANDSCAPE || orient == Configuration
                    .ORIENTATION_PORTRAIT)) {
                mCurrentOrientation = orient;
                if (mMainView != null) {
                    mMainView.forceLayoutInNextLayoutPass();
                }
            } else if (mMainView != null) {
                mMainView.refreshViewContent();
            }
        }
    }

    /**
     * FLAG_FULLSCREEN hides the status bar; clearing it shows the bar again.
     */
    private void showStatusBar(Activity activity, boolean show) {
        Window win = activity.getWindow();
        if (show) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Portrait-only mode always wins. Otherwise system auto-rotate gives USER, which follows the
     * device rotation setting; without it a normal UI mode gives NOSENSOR and any other mode type,
     * such as car, desk or television, gives SENSOR.
     */
    private void updateDefaultOrientation(Activity activity) {
        if (mPortraitOnlyMode) {
            mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            return;
        }
        if(mUserSettings.useSystemAutoRotate()) {
            mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        } else {
            UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(
                    Context.UI_MODE_SERVICE);
            int currentModeType = uiModeManager.getCurrentModeType();
            if (currentModeType == Configuration.UI_MODE_TYPE_NORMAL) {
                mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
            } else {
                mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            }
        }
    }

    @Override
    public void addActivityResultListener(int requestCode,
            ActivityResultHandler.ActivityResultListener listener) {
        // The listener is called from handleActivityResult for results carrying this request code.
        mActivityResultHandler.addListener(requestCode, listener);
    }

    public boolean canShowDialogs() {
        return mCanShowDialogs;
    }

    /**
     * Builds one resource loader per item type, registers each in the shared ResourceLoaderFactory
     * and wraps the factory in a ResourceHandler. mContext, mWorker and mUserSettings must already
     * be set, as onCreate does before calling this.
     */
    public ResourceHandler createResourceHandler(PackageHandler packageHandler) {
        FolderManager folderManager = StorageManager.getFolderManager(mContext, packageHandler,
                mWorker);
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);
        ActivityResourceLoader activityResourceLoader =
                new ActivityResourceLoader(mContext, packageHandler, badgeManager, mUserSettings);
        ShortcutResourceLoader shortcutResourceLoader =
                new ShortcutResourceLoader(mContext, mUserSettings, badgeManager);
        FolderResourceLoader folderResourceLoader =
                new FolderResourceLoader(mContext, folderManager, mUserSettings);
        InternalFunctionResourceLoader internalFunctionResourceLoader =
                new InternalFunctionResourceLoader(mContext, mUserSettings);

        ResourceLoaderFactory resourceLoaderFactory = ResourceLoaderFactory.getFactory();
        resourceLoaderFactory.registerLoader(ActivityItem.class, activityResourceLoader);
        resourceLoaderFactory.registerLoader(ShortcutItem.class, shortcutResourceLoader);
        resourceLoaderFactory
                .registerLoader(InternalFunctionItem.class, internalFunctionResourceLoader);
        resourceLoaderFactory.registerLoader(FolderItem.class, folderResourceLoader);
        resourceLoaderFactory.registerLoader(WidgetItem.class, new AppWidgetResourceLoader());
        // onDetach unregisters this AdvWidgetItem loader while the fragment is active, and
        // onActivityCreated registers a new one for the next activity.
        resourceLoaderFactory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());
        resourceLoaderFactory.registerLoader(TipItem.class, new TipResourceLoader());

        return new ResourceHandler(mContext, packageHandler, resourceLoaderFactory);
    }

    @Override
    public int generateUniqueRequestCode() {
        // Returns the current value and advances it, so each call, in any instance, gets a new
        // code.
        return sIdCounter.getAndIncrement();
    }

    @Override
    public Activity getActivityContext() {
        return getActivity();
    }

    public MainView getMainView() {
        return mMainView;
    }

    public boolean getShouldRecreateFragment() {
        return mShouldRecreateFragment;
    }

    /**
     * Clamped at zero so results for requests not counted here cannot make it negative; for
     * example, a result arriving with the counter at 0 leaves it at 0.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        mRequestCounter = Math.max(mRequestCounter - 1, 0);
        mActivityResultHandler.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks if a dialog is being shown.
     *
     * @return True if a dialog is being shown.
     */
    @Override
    public boolean hasOpenDialog() {
        return mCurrentDialogFragment != null;
    }

    @Override
    public boolean isRequestPending() {
        // True while any launch counted by the launch-for-result methods has not yet received its
        // result.
        return mRequestCounter != 0;
    }

    @Override
    public boolean isStatusBarShown() {
        return mShowStatusBar;
    }

    /**
     * Does nothing when detached; a launch that fails because no activity matches or permission is
     * denied shows a toast instead of throwing.
     */
    @Override
    public void launchActivity(Intent intent) {
        if (isAdded()) {
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(mContext, R.string.home_error_activity_not_found_txt,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void launchActivityForResult(Intent intent, int fragmentRequestCode,
            String errorMessage) {
        // Delegates with null options.
        launchActivityForResult(intent, fragmentRequestCode, errorMessage, null);
    }

    @Override
    public void launchActivityForResult(Intent intent, int fragmentRequestCode,
            String errorMessage, Bundle options) {
        if (isAdded()) {
            try {
                getActivity().startActivityForResult(intent, fragmentRequestCode, options);
                // Counted only after startActivityForResult returns without throwing, so a failed
                // launch leaves isRequestPending unchanged.
                mRequestCounter++;
            } catch (ActivityNotFoundException | SecurityException e) {
                // An empty error message means the failure is silent.
                if (!errorMessage.isEmpty()) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void launchAppWidgetConfigureActivityForResult(int appWidgetId, int activityRequestCode,
            int fragmentRequestCode, Bundle extras, String errorMessage) {
        // Does nothing when detached or when no app widget manager exists; the pending count and
        // error toast follow the same rules as launchActivityForResult.
        if (isAdded()) {
            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            if (appWidgetManager != null) {
                HomeAppWidgetHost host = appWidgetManager.getHomeAppWidgetHost();
                try {
                    host.startAppWidgetConfigureActivityForResult(getActivity(), appWidgetId,
                            0, fragmentRequestCode, extras);
                    mRequestCounter++;
                } catch (ActivityNotFoundException | SecurityException e) {
                    if (!errorMessage.isEmpty()) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreate on every attach to an activity, including recreations, because the
        // instance is retained. It binds the adv widget manager to the new activity, registers its
        // item loader and view creator, updates the view factory configuration and then asks the
        // application to customize.
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        // The application context is cast to HomeApplication, so a differently typed application
        // would throw ClassCastException here.
        HomeApplication application = (HomeApplication) context;

        // Icon sizes are updated before the factory configuration and the main view are refreshed
        // for the new activity.
        mUserSettings.updateIconSizes();

        // Reapplies the stored status bar state, which showStatusBar(boolean) may have changed
        // while no activity was attached.
        showStatusBar(activity, mShowStatusBar);

        application.initAdvWidgetManager();
        HomeAdvWidgetManager advManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        advManager.setActivity(activity);
        ResourceLoaderFactory resourceLoaderFactory = ResourceLoaderFactory.getFactory();
        resourceLoaderFactory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());
        PackageHandler packageHandler = application.getPackageHandler();
        PageItemViewFactory itemViewFactory = PageItemViewFactory.getFactory();
        itemViewFactory.registerItemViewCreator(AdvWidgetItem.class,
                new AdvWidgetItemViewCreator(advManager, packageHandler));
        ResourceManager resourceManager = HomeApplication.getResourceManager(context);
        itemViewFactory.updateConfiguration(resourceManager);

        // The callback shows the view only if this is still the active, unremoved and attached
        // fragment, so a late callback to a superseded fragment does not replace another's
        // content.
        mCustomizationListener = new HomeApplication.CustomizationListener() {
            @Override
            public void onCustomizationDone() {
                if (isActiveInstance() && !mIsRemoved && isAdded()) {
                    showMainView();
                }
            }
        };
        // The listener is kept so onDetach can remove it from the application.
        application.customize(mCustomizationListener);

        // In safe mode a long toast about widgets is shown on each activity creation.
        if (context.getPackageManager().isSafeMode()) {
            Toast.makeText(mContext,
                    R.string.home_safe_mode_remove_widget_toast_txt, Toast.LENGTH_LONG).show();
        }
    }

    public void onBackButtonPressed() {
        if (mMainView != null) {
            mMainView.onBackButtonPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a change in mobile country or network code reloads MainView resources; other
        // configuration changes go only to the superclass here.
        if (newConfig.mcc != mCurrentMcc || newConfig.mnc != mCurrentMnc) {
            mCurrentMcc = newConfig.mcc;
            mCurrentMnc = newConfig.mnc;
            if (mMainView != null) {
                mMainView.reloadResources();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs once per fragment instance because it is retained. Order matters: user settings are
        // assigned before the resource handler, listeners and view creators, which all read them,
        // and the widget manager exists before the MainView that uses it.
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        mContext = activity.getApplicationContext();
        HomeApplication app = (HomeApplication) mContext;
        PackageHandler packageHandler = app.getPackageHandler();

        /*
         * If another Home fragment is still the active one, the factories are cleared and
         * the activity of the previous fragment is finished.
         */
        if (!isActiveInstance()) {
            clearFactoryData();
            HomeFragment fragment = getActiveInstance();
            // The old activity is left alone when that fragment was marked removed or its activity
            // is already destroyed or finishing.
            if ((fragment != null) && !fragment.mIsRemoved) {
                Activity fragmentActivity = fragment.getActivity();
                if (fragmentActivity != null && !fragmentActivity.isDestroyed()
                        && !fragmentActivity.isFinishing()) {
                    Log.w("HomeFragment",
                            "Multiple Home activities and fragments detected. Finishing old Home "
                                    + "activity: " + fragmentActivity);
                    fragmentActivity.finish();
                }
            }
        }
        setActiveInstance(this);

        // A retained instance survives activity recreation, so onCreate and onDestroy are skipped
        // on a configuration change while onDetach and onActivityCreated still run.
        setRetainInstance(true);

        mPortraitOnlyMode = getResources().getBoolean(R.bool.portrait_only);

        mWorker = app.getWorker();
        mHandler = app.getMainThreadHandler();

        mTestModeReceiver = new TestModeReceiver();
        // The broadcast permission restricts delivery to senders holding it; registered on the
        // application context and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.velnenor.home.action.TEST_MODE");
        filter.addAction("com.velnenor.home.action.PRINT_SCENE");
        mContext.registerReceiver(mTestModeReceiver, filter,
                "com.velnenor.home.permission.TEST_MODE", null);

        mScreenOffReceiver = new ScreenOffReceiver();
        mContext.registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // Packages are loaded before widget managers, resource handler and view creators that take
        // the package handler.
        packageHandler.load();

        app.initAppWidgetManager();
        HomeAppWidgetManager homeAppWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        // Routes widget launches through this fragment; the active fragment's onDestroy sets it
        // back to null.
        homeAppWidgetManager.setIntentHandler(this);
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        homeAppWidgetManager.calculateCellDimensions(defaultDisplay);
        app.initAdvWidgetManager();

        // Must be assigned before createResourceHandler and setupSettingsListeners, which both
        // dereference mUserSettings.
        mUserSettings = app.getUserSettings();
        mResourceHandler = createResourceHandler(packageHandler);
        mUserSettings.registerResourceHandler(mResourceHandler);
        // The resource handler is registered with the settings first, so loading the icon pack
        // reaches the handler that is now registered.
        mResourceHandler.loadIconPack(mUserSettings);

        setupSettingsListeners();

        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext);
        shortcutManager.setIntentHandler(this);
        FolderManager folderManager = StorageManager.getFolderManager(mContext, packageHandler,
                mWorker);
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);

        registerPageItemViewCreators(packageHandler, homeAppWidgetManager);
        ItemCreatorImpl itemCreatorImpl = new ItemCreatorImpl(mContext, mHandler, shortcutManager,
                folderManager);
        mDialogActionHandler = new DialogActionHandler();
        mMainView = new MainView(mContext, this, this, packageHandler, mResourceHandler,
                folderManager, badgeManager, mDialogActionHandler, itemCreatorImpl,
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance()
                        .getAdvWidgetExceptionHandler());
        mMainView.onCreate();
        mMainView.setupAccessibility();

        // Baseline for the mcc and mnc comparison in onConfigurationChanged.
        Configuration config = getResources().getConfiguration();
        mCurrentMcc = config.mcc;
        mCurrentMnc = config.mnc;

        mMainView.setupViewWrappers().setFocusListener(mMainView);

        // Test mode may have been switched on by an earlier fragment's receiver, so a new view
        // sets up proxy testing if it has not already.
        if (sTestMode && !mMainView.isProxyViewTestingSetup()) {
            mMainView.setupProxyViewTesting();
        }
        // Ensures the first showMainView after creation calls setContentView.
        mIsShowing = false;

        mGoogleAnalyticsPeriodicReporter = new GoogleAnalyticsPeriodicReporter(mContext,
                GoogleAnalyticsReporterList.getReporters(mContext));
        mGaGtmSubscriber = TrackingUtil.createGaGtmSubscriber(mContext);
        // The subscription is undone in onDestroy.
        mGaGtmSubscriber.subscribeGaSettingChanges();
    }

    @Override
    public void onDestroy() {
        // Teardown runs in every instance, but shared models, intent handlers, factories and the
        // active reference are touched only while this fragment is still active.
        mContext.unregisterReceiver(mTestModeReceiver);
        mContext.unregisterReceiver(mScreenOffReceiver);

        if (mUserSettings != null) {
            mUserSettings.removeUserSettingsListener(mUserSettingsListener);
            mUserSettings.unRegisterResourceHandler(mResourceHandler);
        }

        dismissAllDialogFragments();

        if (mMainView != null) {
            mMainView.onDestroy();
            ViewGroup parent = (ViewGroup) mMainView.getParent();
            if (parent != null) {
                parent.removeView(mMainView);
            }
            mMainView = null;
        }

        // Static bitmaps are cleared whether or not this fragment is still active.
        StaticBitmaps.clearAll();

        // A superseded fragment skips this block so it does not null the newer fragment's intent
        // handlers or empty its registries.
        if (isActiveInstance()) {
            HomeApplication app = (HomeApplication) mContext;
            for (Model model : app.peekModels()) {
                model.setResourceHandler(null);
            }
            StorageManager.getShortcutManager(mContext).setIntentHandler(null);
            HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance().setIntentHandler(null);

            clearFactoryData();

            setActiveInstance(null);
        }

        // The resource handler belongs to this fragment alone and is destroyed regardless of
        // active status.
        mResourceHandler.onDestroy();
        mResourceHandler = null;

        mActivityResultHandler.removeAllListeners();

        mDialogActionHandler.removeAllListeners();
        mDialogActionHandler = null;

        mGaGtmSubscriber.unsubscribeGaSettingChanges();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Runs on every activity recreation of this retained fragment. The adv widget creator,
        // loader and manager are dropped here and rebuilt in onActivityCreated; app widget
        // resources are released while the manager is only detached, not destroyed.
        if (isActiveInstance()) {
            PageItemViewFactory.getFactory().unregisterItemViewCreator(AdvWidgetItem.class);
            ResourceLoaderFactory resourceLoaderFactory = ResourceLoaderFactory.getFactory();
            ResourceLoader resourceLoader =
                    resourceLoaderFactory.getResourceLoader(AdvWidgetItem.class);
            // The AdvWidgetItem loader is unregistered only after its resources are released, and
            // both steps need a live resource handler.
            if (resourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(resourceLoader.getLoaderId());
                resourceLoaderFactory.unregisterLoader(AdvWidgetItem.class);
            }

            HomeAdvWidgetManager manager =
                    HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
            if (manager != null) {
                HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(null);
                manager.onDestroy();
            }

            // Resources of the WidgetItem loader are released, but the loader itself stays
            // registered.
            resourceLoader = resourceLoaderFactory.getResourceLoader(WidgetItem.class);
            if (resourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(resourceLoader.getLoaderId());
            }

            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            if (appWidgetManager != null) {
                appWidgetManager.onDetach();
            }
        }

        if (mCustomizationListener != null) {
            HomeApplication app = (HomeApplication) mContext;
            app.removeCustomizationListener(mCustomizationListener);
        }

        // The view is taken out of the old activity's hierarchy so showMainView can add it to the
        // next activity.
        if (mMainView != null) {
            mMainView.onDetach();
            ViewGroup parent = (ViewGroup) mMainView.getParent();
            if (parent != null) {
                parent.removeView(mMainView);
            }
        }

        // Makes the next showMainView call setContentView on the new activity.
        mIsShowing = false;

        super.onDetach();
    }

    public void onDialogButtonClicked(int buttonAction, Bundle arguments) {
        // Clicks arriving after onDestroy are ignored, since the handler is set to null there.
        if (mDialogActionHandler != null) {
            mDialogActionHandler.handleDialogAction(buttonAction, arguments);
        }
    }

    public void onDialogFragmentCreated(HomeDialogFragment fragment) {
        mCurrentDialogFragment = fragment;
    }

    public void onDialogFragmentDestroyed(HomeDialogFragment fragment) {
        // Clears the reference whatever fragment is passed.
        mCurrentDialogFragment = null;
    }

    public void onHomeButtonPressed(final boolean isInFront) {
        if (mMainView != null) {
            // Posted to the main thread handler; mMainView is checked again inside because the
            // fragment may be destroyed before the runnable runs. An open dialog is cancelled
            // before the view handles the press.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMainView != null) {
                        if (mCurrentDialogFragment != null) {
                            mCurrentDialogFragment.cancelDialog();
                            mCurrentDialogFragment = null;
                        }
                        mMainView.onHomeButtonPressed(isInFront);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMainView != null) {
            mMainView.onPause();
        }

        // Dialogs are disallowed from pause until the next onResume.
        mCanShowDialogs = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMainView != null) {
            mMainView.onResume();
        }

        Intent stkIntent = new Intent("org.codeaurora.action.stk.idle_screen");
        stkIntent.putExtra("SCREEN_IDLE", true);
        getActivity().sendBroadcast(stkIntent);

        mCanShowDialogs = true;

        // The periodic analytics check runs after a 3000 ms delay on each resume.
        mGoogleAnalyticsPeriodicReporter.checkTimeAndReportDelayed(3000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After state is saved, dialogs are disallowed until the next onResume.
        mCanShowDialogs = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mMainView != null) {
            mMainView.onStart();
        }

        // Same condition as in onStop, so each registration is paired with an unregistration.
        if (!mPortraitOnlyMode) {
            mOrientationRequestReceiver.register();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMainView != null) {
            mMainView.onStop();
        }

        if (!mPortraitOnlyMode) {
            mOrientationRequestReceiver.unregister();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Forwarded to the adv widget manager when one exists, which it does not between onDetach
        // and onActivityCreated.
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (manager != null) {
            manager.onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
    }

    public void setRemoved() {
        mIsRemoved = true;
    }

    public void setShouldRecreateFragment(boolean shouldRecreateFragment) {
        mShouldRecreateFragment = shouldRecreateFragment;
    }

    @Override
    public void showStatusBar(boolean showStatusBar) {
        // No-op when unchanged; when detached, only the value is stored and onActivityCreated
        // applies it later.
        if (showStatusBar != mShowStatusBar) {
            mShowStatusBar = showStatusBar;
            Activity activity = getActivity();
            if (activity != null) {
                showStatusBar(activity, mShowStatusBar);
            }
        }
    }

    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        if (mMainView != null) {
            mMainView.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    /**
     * Broadcast receiver for reacting to screen off event.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked as well, and the view may be null after onDestroy.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && mMainView != null) {
                mMainView.onScreenOff();
            }
        }
    }

    /**
     * Broadcast receiver for enabling test mode and printing the scene.
     */
    public class TestModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TEST_MODE sets the static flag, so later fragments also start in test mode;
            // PRINT_SCENE prints the current scene tree when a view and scene exist.
            switch (intent.getAction()) {
                case "com.velnenor.home.action.TEST_MODE":
                    HomeFragment.setTestMode();
                    if (mMainView != null && !mMainView.isProxyViewTestingSetup()) {
                        mMainView.setupProxyViewTesting();
                    }
                    break;
                case "com.velnenor.home.action.PRINT_SCENE":
                    if (mMainView != null) {
                        Scene scene = mMainView.getScene();
                        if (scene != null) {
                            ComponentDebug.printTree(scene, true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static class for handling dialog actions.
     */
    private static class DialogActionHandler extends DialogActionResultHandler
            implements DialogHandler {

        /**
         * Exposes the DialogHandler interface over the inherited listener registry keyed by dialog
         * action; onDialogButtonClicked dispatches into it.
         */
        @Override
        public void addDialogActionListener(int dialogAction,
                DialogActionListener dialogActionListener) {
            addListener(dialogAction, dialogActionListener);
        }

        @Override
        public void removeDialogActionListener(int dialogAction) {
            removeListener(dialogAction);
        }
    }

    /**
     * Listens to accessory configuration changes and Wi-Fi display state changes and
     * requests a matching screen orientation for the activity.
     */
    private class OrientationRequestReceiver extends BroadcastReceiver {

        /**
         * Last orientation requested from a broadcast, or the default when neither condition in
         * onReceive holds; onUserSettingsLoaded reads it.
         */
        private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        /**
         * -1 until the first display-state broadcast arrives.
         */
        private int mWifiDisplayState = -1;
        private int mAccessoryConnectionState = 0;
        private boolean mIsOrientationUpdateAllowed = true;

        public int getOrientation() {
            return mOrientation;
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Each broadcast first refreshes the default, then picks an orientation from the
            // combined accessory and display states; UNSPECIFIED means request nothing.
            Activity activity = getActivity();
            if (activity == null || !mIsOrientationUpdateAllowed) {
                return;
            }

            updateDefaultOrientation(activity);
            int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            if ("com.sonyericsson.extras.liveware.ACCESSORY_CONFIGURATION_CHANGE"
                    .equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // Only broadcasts with the lowest bit of the types value set update the accessory
                // state; others leave the orientation UNSPECIFIED.
                if (extras != null
                        && (extras.getInt("com.sonyericsson.extras.liveware"
                        + ".extra.EXTRA_ACCESSORY_CONFIGURATION_TYPES", 0) & 0x1) != 0) {
                    mAccessoryConnectionState = extras.getInt("com.sonyericsson.extras"
                            + ".liveware.extra.EXTRA_ACCESSORY_CONNECTION_STATE", 0);

                    // Accessory states other than 0 and 1 are stored but request nothing.
                    if (mAccessoryConnectionState == 1) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    } else if (mAccessoryConnectionState == 0) {
                        if (mWifiDisplayState == 5) {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                        } else {
                            orientation = mDefaultOrientation;
                        }
                    }
                }
            } else if ("com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED"
                    .equals(intent.getAction())) {
                mWifiDisplayState = intent.getIntExtra("com.velnenor.tvout.wifidisplay.intent"
                        + ".extra.WIFI_DISPLAY_STATE", -1);
                // A display-state change matters only while the accessory state is 0; otherwise
                // the accessory's orientation stands.
                if (mAccessoryConnectionState == 0) {
                    if (mWifiDisplayState == 5) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                    } else {
                        orientation = mDefaultOrientation;
                    }
                }
            }

            if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                setRequestedOrientationIfChanged(activity, orientation);
                mOrientation = orientation;
            }

            // Example: accessory state 0 and display state 3 give the default both as request and
            // as stored value; accessory state 1 keeps SENSOR stored even when a later broadcast
            // requests nothing.
            if (!(mAccessoryConnectionState == 1 || mWifiDisplayState == 5)) {
                mOrientation = mDefaultOrientation;
            }
        }

        public void register() {
            // Registered on the current activity rather than the application context, and skipped
            // when detached; a failure is only logged.
            if (HomeFragment.this.getActivity() == null) {
                return;
            }

            IntentFilter intentFilter =
                    new IntentFilter("com.sonyericsson.extras.liveware"
                            + ".ACCESSORY_CONFIGURATION_CHANGE");
            intentFilter.addAction(
                    "com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED");

            try {
                HomeFragment.this.getActivity().registerReceiver(this, intentFilter);
            } catch (IllegalArgumentException e) {
                Logx.w("Could not register fragment as broadcastreceiver for activity, this "
                        + "implies serious problems");
            }
        }

        public void unregister() {
            // Skipped when detached; unregistering a receiver that is not registered, for example
            // after a failed register, throws IllegalArgumentException, which is only logged.
            if (HomeFragment.this.getActivity() == null) {
                return;
            }

            try {
                HomeFragment.this.getActivity().unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                Logx.w("Could not unregister fragment as broadcastreceiver from activity");
            }
        }
    }

}
