package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;
import android.os.UserHandle;
import android.view.Display;

import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.resources.ResourceManager;
import com.xmarshmallow.home.R;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hosts the platform's app widgets on Home. Owns the only {@link HomeAppWidgetHost}, allocates,
 * binds and deletes widget ids, and keeps one {@link AppWidget} per registered id. The cache is
 * concurrent so that resource loaders can look widgets up from any thread.
 */
public class HomeAppWidgetManager {

    /**
     * Told the result of registerAppWidgetAsync, always on the handler given there.
     */
    public interface AppWidgetRegisteredCallback {
        /**
         * The widget id is bound to the provider and, if the provider asks for it, configured.
         *
         * @param componentName the widget provider
         * @param appWidgetId the new widget id
         */
        void onAppWidgetRegistered(ComponentName componentName, int appWidgetId);

        /**
         * No widget was registered and the allocated id is already deleted.
         *
         * @param canceled true if the user canceled the bind or configure activity, which is
         * silent. False for a real failure, which shows home_error_loading_widget.
         */
        void onAppWidgetRegistrationFailed(boolean canceled);
    }

    private final Context mContext;

    private final Worker mWorker;

    private final ResourceManager mResourceManager;

    private final AppWidgetManager mAppWidgetManager;

    private final HomeAppWidgetHost mAppWidgetHost;

    private final WidgetSizeCalculator mWidgetSizeCalculator;

    private final WidgetAutoAdvanceManager mAutoAdvanceManager;

    /**
     * Registered widgets by id. An entry is made by getRegisteredAppWidget and dropped by
     * destroyAppWidget, onDetach and onDestroy.
     */
    private final ConcurrentMap<Integer, AppWidget> mAppWidgets =
            new ConcurrentHashMap<Integer, AppWidget>();

    /**
     * Null while no fragment is attached (for example when only WidgetService runs). Without it
     * registerAppWidgetAsync binds only: no bind permission dialog and no configuration.
     */
    private IntentHandler mIntentHandler;

    private int mMinCellWidth;

    private int mMinCellHeight;

    private int mMaxCellWidth;

    private int mMaxCellHeight;

    public HomeAppWidgetManager(Context context, Worker worker, ResourceManager resourceManager) {
        mContext = context;
        mWorker = worker;
        mResourceManager = resourceManager;
        mAppWidgetManager = AppWidgetManager.getInstance(context);
        // The default host id (171808569), the same one the widgets were bound with before.
        mAppWidgetHost = HomeAppWidgetHostFactory.createInstance(context);
        mWidgetSizeCalculator = new WidgetSizeCalculator(resourceManager);
        mAutoAdvanceManager = new WidgetAutoAdvanceManager();
    }

    /**
     * The plain call binds for this process's user; a widget of another profile needs the
     * UserHandle variant.
     */
    private boolean bindAppWidgetIdIfAllowed(int appWidgetId, ComponentName provider,
            UserHandle user) {
        if (Process.myUserHandle().equals(user)) {
            return mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, provider);
        }
        return mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, user, provider, null);
    }

    /**
     * Runs on the main thread once the id is bound. The provider's configure activity is started
     * only when the provider has one and an intent handler is set; otherwise the widget is
     * registered at once.
     */
    private void configureAppWidget(final int appWidgetId, final ComponentName provider,
            final AppWidgetRegisteredCallback callback, final Handler handler) {
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        IntentHandler intentHandler = mIntentHandler;
        if (info != null && info.configure != null && intentHandler != null) {
            int requestCode = intentHandler.generateUniqueRequestCode();
            intentHandler.addActivityResultListener(requestCode,
                    new ActivityResultHandler.ActivityResultListener() {

                        @Override
                        public void onActivityResult(int requestCode, int resultCode,
                                Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                notifyAppWidgetRegistered(handler, callback, provider,
                                        appWidgetId);
                            } else {
                                deleteAppWidgetId(appWidgetId);
                                notifyAppWidgetRegistrationFailed(handler, callback, true);
                            }
                        }
                    });
            intentHandler.launchAppWidgetConfigureActivityForResult(appWidgetId, requestCode,
                    requestCode, null, mContext.getString(R.string.home_error_loading_widget));
        } else {
            notifyAppWidgetRegistered(handler, callback, provider, appWidgetId);
        }
    }

    /**
     * Posts to the caller's handler, so the callback runs on that handler's thread.
     */
    private void notifyAppWidgetRegistered(Handler handler,
            final AppWidgetRegisteredCallback callback, final ComponentName provider,
            final int appWidgetId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                callback.onAppWidgetRegistered(provider, appWidgetId);
            }
        });
    }

    private void notifyAppWidgetRegistrationFailed(Handler handler,
            final AppWidgetRegisteredCallback callback, final boolean canceled) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                callback.onAppWidgetRegistrationFailed(canceled);
            }
        });
    }

    /**
     * Asks the user, through the platform's bind activity, to let Home bind the id. A canceled
     * dialog deletes the id and reports a silent failure.
     */
    private void requestBindAppWidget(IntentHandler intentHandler, final int appWidgetId,
            final ComponentName provider, UserHandle user,
            final AppWidgetRegisteredCallback callback, final Handler handler) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, user);
        int requestCode = intentHandler.generateUniqueRequestCode();
        intentHandler.addActivityResultListener(requestCode,
                new ActivityResultHandler.ActivityResultListener() {

                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            configureAppWidget(appWidgetId, provider, callback, handler);
                        } else {
                            deleteAppWidgetId(appWidgetId);
                            notifyAppWidgetRegistrationFailed(handler, callback, true);
                        }
                    }
                });
        intentHandler.launchActivityForResult(intent, requestCode,
                mContext.getString(R.string.home_error_loading_widget));
    }

    /**
     * Reads the desktop cell size of both orientations. The minimum is the smaller of the two and
     * the maximum the larger, per axis. The sizes come from the port and land resources, which
     * hold for any display, so the display itself is not read.
     *
     * @param display the display Home is shown on
     */
    public void calculateCellDimensions(Display display) {
        int portWidth = mResourceManager.getDimensionPixelSize(R.dimen.desktop_cell_width_port);
        int landWidth = mResourceManager.getDimensionPixelSize(R.dimen.desktop_cell_width_land);
        int portHeight = mResourceManager.getDimensionPixelSize(R.dimen.desktop_cell_height_port);
        int landHeight = mResourceManager.getDimensionPixelSize(R.dimen.desktop_cell_height_land);
        mMinCellWidth = Math.min(portWidth, landWidth);
        mMaxCellWidth = Math.max(portWidth, landWidth);
        mMinCellHeight = Math.min(portHeight, landHeight);
        mMaxCellHeight = Math.max(portHeight, landHeight);
    }

    /**
     * Creates the host view of a bound widget and lets it auto advance if it asks to.
     *
     * @param appWidgetId the widget id
     * @return the new host view, or null if the id has no provider info
     */
    public AppWidgetHostView createAppWidgetHostView(int appWidgetId) {
        AppWidgetHostView view = null;
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        if (info != null) {
            view = mAppWidgetHost.createView(mContext, appWidgetId, info);
            mAutoAdvanceManager.addWidgetIfNeeded(view, info);
        }
        return view;
    }

    /**
     * Deletes every widget id of the host, together with the cached widgets.
     */
    public void deleteAllWidgets() {
        for (int appWidgetId : mAppWidgetHost.getAppWidgetIds()) {
            removeAppWidget(appWidgetId);
        }
    }

    /**
     * Gives the id back to the platform. The cached widget, if any, is left to destroyAppWidget.
     */
    public void deleteAppWidgetId(int appWidgetId) {
        mAppWidgetHost.deleteAppWidgetId(appWidgetId);
    }

    /**
     * Releases the cached widget and its host view, and stops advancing it. The id stays
     * allocated, so the widget can be shown again later.
     */
    public void destroyAppWidget(int appWidgetId) {
        AppWidget appWidget = mAppWidgets.remove(appWidgetId);
        if (appWidget != null) {
            AppWidgetHostView view = appWidget.getAppWidgetHostView();
            if (view != null) {
                mAutoAdvanceManager.removeWidget(view);
                appWidget.setAppWidgetHostView(null);
            }
        }
    }

    /**
     * Drops every cached widget and its host view.
     */
    private void dropAppWidgets() {
        for (AppWidget appWidget : mAppWidgets.values()) {
            appWidget.setAppWidgetHostView(null);
        }
        mAppWidgets.clear();
        mAutoAdvanceManager.removeAllWidgets();
    }

    /**
     * Auto advance runs only while enabled, that is while the desktop is shown.
     */
    public void enableAutoAdvance(boolean enable) {
        mAutoAdvanceManager.enable(enable);
    }

    /**
     * @param appWidgetId the widget id
     * @return the span (x,y) of the provider's default size, never null
     * @throws IllegalArgumentException if the id has no provider info
     */
    public int[] getDefaultSpanXY(int appWidgetId) throws IllegalArgumentException {
        return mWidgetSizeCalculator.getDefaultWidgetSpanXY(mContext,
                getAppWidgetInfo(appWidgetId));
    }

    /**
     * Provider info that must exist: an unknown id throws IllegalArgumentException, which the
     * span callers catch.
     */
    private AppWidgetProviderInfo getAppWidgetInfo(int appWidgetId) {
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        if (info == null) {
            throw new IllegalArgumentException("No app widget info for id " + appWidgetId);
        }
        return info;
    }

    public HomeAppWidgetHost getHomeAppWidgetHost() {
        return mAppWidgetHost;
    }

    /**
     * Pixels per cell across the widest orientation. 0 until calculateCellDimensions.
     */
    public int getMaxCellHeight() {
        return mMaxCellHeight;
    }

    public int getMaxCellWidth() {
        return mMaxCellWidth;
    }

    /**
     * Pixels per cell in the orientation where the cell is smaller. 0 until
     * calculateCellDimensions.
     */
    public int getMinCellHeight() {
        return mMinCellHeight;
    }

    public int getMinCellWidth() {
        return mMinCellWidth;
    }

    /**
     * @param appWidgetId the widget id
     * @return the smallest span (x,y) the widget can be resized to, never null
     * @throws IllegalArgumentException if the id has no provider info
     */
    public int[] getMinimumSpanXY(int appWidgetId) throws IllegalArgumentException {
        return mWidgetSizeCalculator.getMinimumSpan(mContext, getAppWidgetInfo(appWidgetId));
    }

    /**
     * May be called from any thread. The same AppWidget is returned for an id until it is
     * destroyed, so its host view is kept between calls.
     *
     * @return the widget, or null unless the id is bound to the given provider
     */
    public AppWidget getRegisteredAppWidget(int appWidgetId, String packageName,
            String className) {
        AppWidget appWidget = null;
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        if (info != null && info.provider.equals(new ComponentName(packageName, className))) {
            appWidget = mAppWidgets.get(appWidgetId);
            if (appWidget == null) {
                AppWidget newAppWidget = new AppWidget(packageName, className);
                newAppWidget.setAppWidgetId(appWidgetId);
                // putIfAbsent keeps the first instance when two threads load the same id.
                appWidget = mAppWidgets.putIfAbsent(appWidgetId, newAppWidget);
                if (appWidget == null) {
                    appWidget = newAppWidget;
                }
            }
        }
        return appWidget;
    }

    /**
     * Never throws.
     *
     * @return the provider's resize mode, or RESIZE_NONE if the id has no provider info
     */
    public int getResizeMode(int appWidgetId) {
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        return info != null ? info.resizeMode : AppWidgetProviderInfo.RESIZE_NONE;
    }

    /**
     * @return true if the provider may be placed on the home screen
     */
    public static boolean isHomeScreenCategory(AppWidgetProviderInfo info) {
        return (info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) != 0;
    }

    /**
     * An id of 0 is never taken by another widget, so it counts as unique.
     *
     * @return false if another widget item in items has the same widget id
     */
    public static boolean isUniqueWidgetId(List<Item> items, WidgetItem item) {
        int appWidgetId = item.getAppWidgetId();
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            for (Item other : items) {
                if (other instanceof WidgetItem
                        && ((WidgetItem) other).getAppWidgetId() == appWidgetId) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return true if the item's id is bound to the item's provider for the item's user
     */
    public static boolean isValidAppWidget(Context context, WidgetItem item) {
        int appWidgetId = item.getAppWidgetId();
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return false;
        }
        AppWidgetProviderInfo info =
                AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        return info != null
                && info.provider.equals(
                        new ComponentName(item.getPackageName(), item.getClassName()))
                && info.getProfile().equals(item.getUser());
    }

    /**
     * @return the provider's label, or null if the id has no provider info
     */
    public CharSequence loadLabel(int appWidgetId) {
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        return info != null ? info.loadLabel(mContext.getPackageManager()) : null;
    }

    /**
     * The activity is going away: the host stops listening and every cached host view is
     * dropped. The next startListening and loads build new views.
     */
    public void onDetach() {
        mAppWidgetHost.stopListening();
        dropAppWidgets();
    }

    /**
     * Releases everything. The ids stay allocated, so the widgets come back with a new manager.
     */
    public void onDestroy() {
        mAppWidgetHost.stopListening();
        dropAppWidgets();
        mAutoAdvanceManager.onDestroy();
        mIntentHandler = null;
    }

    /**
     * Allocates an id and binds it to the provider, off the main thread. If Home may not bind,
     * the platform's bind activity asks the user. Then, if the provider has a configure activity,
     * it is started. Both steps need the intent handler: without one the id is only bound, if
     * allowed. The result is posted to handler; a canceled or failed registration deletes the id.
     */
    public void registerAppWidgetAsync(final String packageName, final String className,
            final UserHandle user, final AppWidgetRegisteredCallback callback,
            final Handler handler) {
        final ComponentName provider = new ComponentName(packageName, className);
        mWorker.post(new Worker.Task() {

            private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

            private boolean mBound;

            private boolean mFailed;

            @Override
            public void onExecute() {
                try {
                    mAppWidgetId = mAppWidgetHost.allocateAppWidgetId();
                    mBound = bindAppWidgetIdIfAllowed(mAppWidgetId, provider, user);
                } catch (RuntimeException e) {
                    Logx.Short.w("Binding app widget failed for " + provider + ": " + e);
                    mFailed = true;
                }
            }

            @Override
            public void onFinish() {
                IntentHandler intentHandler = mIntentHandler;
                if (mFailed || (!mBound && intentHandler == null)) {
                    deleteAppWidgetId(mAppWidgetId);
                    notifyAppWidgetRegistrationFailed(handler, callback, false);
                } else if (mBound) {
                    configureAppWidget(mAppWidgetId, provider, callback, handler);
                } else {
                    requestBindAppWidget(intentHandler, mAppWidgetId, provider, user, callback,
                            handler);
                }
            }
        });
    }

    /**
     * Allocates and binds an id without any UI, on the calling thread.
     *
     * @return the bound id, or 0 (the id is deleted again) if Home may not bind it
     */
    public int registerAppWidgetIdSync(String packageName, String className, UserHandle user) {
        int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
        if (!bindAppWidgetIdIfAllowed(appWidgetId, new ComponentName(packageName, className),
                user)) {
            mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
        return appWidgetId;
    }

    /**
     * Destroys the widget and deletes its id.
     */
    public void removeAppWidget(int appWidgetId) {
        destroyAppWidget(appWidgetId);
        deleteAppWidgetId(appWidgetId);
    }

    /**
     * Removes every widget of the host that is bound to the given provider.
     */
    public void removeAppWidget(String packageName, String className) {
        ComponentName provider = new ComponentName(packageName, className);
        for (int appWidgetId : mAppWidgetHost.getAppWidgetIds()) {
            AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (info != null && provider.equals(info.provider)) {
                removeAppWidget(appWidgetId);
            }
        }
    }

    /**
     * Set by the attached fragment and cleared (null) when it goes away. Needed for the bind and
     * configure activities of registerAppWidgetAsync.
     */
    public void setIntentHandler(IntentHandler intentHandler) {
        mIntentHandler = intentHandler;
    }

    public void startListening() {
        mAppWidgetHost.startListening();
    }
}
